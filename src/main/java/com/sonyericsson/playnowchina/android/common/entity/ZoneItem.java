package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class store the zone to show in the homepage.
 */
public class ZoneItem implements Serializable {
    private static final String TAG = "ZoneItem";

    private static final String ROOT_BANNER_LIST = "ZoneBannerList";

    private static final String ROOT_LIST = "ZoneList";

    private static final String RESULT_CODE = "ResultCode";

    public static final String ID = "ZoneId";

    public static final String NAME = "Name";

    public static final String ALIAS = "Alias";

    public static final String ICON = "Icon";

    private String id;

    private String name;

    private String icon;

    /**
     * Get the zone infomations to show in the banner of homepage.
     * 
     * @param jstr The JSON string of banner zones.
     * @return The List of ZoneItem.
     */
    public static List<ZoneItem> getZoneBannerList(String jstr) {
        // The entire response body is written to the debug log before parsing.
        log(jstr);
        // The list may still come back empty when the server sends an empty ZoneBannerList with
        // ResultCode 1.
        List<ZoneItem> bannerList = new ArrayList<ZoneItem>();
        JSONObject json;
        try {
            json = new JSONObject(jstr);
            int code = json.getInt(RESULT_CODE);
            if (code == 1) {
                JSONArray list = json.getJSONArray(ROOT_BANNER_LIST);
                // getJSONArray throws rather than returning null, so a missing array is handled by
                // the catch block.
                if (list == null) {
                    return null;
                }

                int len = list.length();
                for (int j = 0; j < len; j++) {
                    JSONObject value = list.getJSONObject(j);
                    ZoneItem item = new ZoneItem();

                    // ZoneId is read with getString, so a numeric id in the response is converted
                    // to its text form.
                    item.setId(value.getString(ID));
                    item.setName(value.getString(NAME));
                    // Alias is never read, although a key for it is declared.
                    item.setIcon(value.getString(ICON));

                    bannerList.add(item);
                }
                // Entries are kept in server order; a missing field in any entry makes the method
                // return null instead of a partial list.
                return bannerList;
            }

        } catch (JSONException e) {
            Logger.e(TAG, "getZoneBannerList", e);
        }
        return null;
    }

    /**
     * Get the zone infomations to show in the lower zone list of homepage.
     * 
     * @param jstr The JSON string of the zone list.
     * @return The List of ZoneItem.
     */
    public static List<ZoneItem> getZoneList(String jstr) {
        log(jstr);
        List<ZoneItem> zoneList = new ArrayList<ZoneItem>();
        JSONObject json;
        try {
            json = new JSONObject(jstr);
            int code = json.getInt(RESULT_CODE);
            if (code == 1) {
                // Same parsing as the banner list, but it reads the ZoneList key.
                JSONArray list = json.getJSONArray(ROOT_LIST);
                if (list == null) {
                    return null;
                }

                int len = list.length();
                for (int j = 0; j < len; j++) {
                    JSONObject value = list.getJSONObject(j);
                    ZoneItem item = new ZoneItem();

                    item.setId(value.getString(ID));
                    item.setName(value.getString(NAME));
                    item.setIcon(value.getString(ICON));

                    zoneList.add(item);
                }
                return zoneList;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getZoneList", e);
        }

        return null;
    }

    /**
     * Print log message.
     * 
     * @param lstr The String to print.
     */
    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }

    /**
     * Get the zone id.
     * 
     * @return The id of zone.
     */
    public String getId() {
        return id;
    }

    /**
     * Set the zone id.
     * 
     * @param id The id of zone.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the zone name.
     * 
     * @return The name of zone.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the zone name.
     * 
     * @param name The zone name of zone.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get icon URL from the zone info.
     * 
     * @return The zone icon URL.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Set icon URL from the zone info.
     * 
     * @param icon The zone icon URL.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }
}
