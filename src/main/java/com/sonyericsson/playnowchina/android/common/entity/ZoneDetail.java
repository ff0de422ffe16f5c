package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses a JSON string and stores the zone detail data.
 */
public class ZoneDetail implements Serializable {
    public static final long serialVersionUID = 1000L;

    private static final String TAG = "ZoneDetail";

    public static final String ZONE_ID = "ZoneId";

    public static final String ZONE_NAME = "Name";

    public static final String ZONE_ALIAS = "Alias";

    public static final String ZONE_DESCRIPTION = "Description";

    public static final String ZONE_ICON = "Icon";

    public static final String ZONE_UPDATE_TIME = "UpdateTime";

    private int zoneId;

    private String zoneName;

    private String zoneAlias;

    private String zoneDescription;

    private String zoneIcon;

    private String zoneUpdateTime;

    private List<AppInfo> appInfoList;

    /**
     * Generate a ZoneDetail object including app info list from JSON string.
     * 
     * @param jstr The JSON String to parse.
     * @param id The id of the caller; the alias is only read when it is 5.
     * @return A ZoneDetail object, null if no info.
     */
    public static ZoneDetail getZoneDetail(String jstr, int id) {
        // The entire response body is written to the debug log before parsing.
        log(jstr);
        ZoneDetail zoneDetail = new ZoneDetail();
        JSONObject json;
        try {
            json = new JSONObject(jstr);
            int code = json.getInt("ResultCode");
            // Only ResultCode 1 yields a ZoneDetail; every other code returns null.
            if (code == 1) {

                zoneDetail.setZoneIcon(json.getString(ZONE_ICON));
                zoneDetail.setZoneId(json.getInt(ZONE_ID));
                zoneDetail.setZoneName(json.getString(ZONE_NAME));
                // Alias is read only when id is 5; for other ids zoneAlias stays null even if the
                // response contains it.
                if (5 == id) {

                    zoneDetail.setZoneAlias(json.getString(ZONE_ALIAS));
                }
                zoneDetail.setZoneDescription(json.getString(ZONE_DESCRIPTION));
                zoneDetail.setZoneUpdateTime(json.getString(ZONE_UPDATE_TIME));

                // getJSONArray throws rather than returning null, so a missing AppInfoList ends in
                // the catch block and a null return.
                JSONArray list = json.getJSONArray("AppInfoList");
                if (list == null) {
                    return null;
                }

                List<AppInfo> appInfoList = new ArrayList<AppInfo>();
                int len = list.length();

                for (int i = 0; i < len; i++) {
                    AppInfo appInfo;
                    JSONObject value = list.getJSONObject(i);

                    String appInfoID = value.getString("Id");
                    String appInfoName = value.getString("Name");
                    String appInfoPN = value.getString("PackageName");
                    // Size and Price are narrowed from double to float, so very precise values
                    // lose digits.
                    float appInfoSize = (float) value.getDouble("Size");
                    // Round grade to the nearest half
                    float appInfoGrade = Math.round(value.getDouble("Grade") * 2.0) / 2.0F;
                    String appInfoSmall = value.getString("SmallIcon");
                    boolean appInfoIsFree = value.getBoolean("IsFree");
                    float appInfoPrice = (float) value.getDouble("Price");
                    String appInfoVersionName = value.getString("VersionName");
                    // VersionCode is read as an int here, unlike WidgetContent, which keeps it as
                    // a string.
                    int appInfoVersionCode = value.getInt("VersionCode");
                    String appInfoPublisher = value.getString("Publisher");
                    appInfo = new AppInfo(appInfoID, appInfoName, appInfoPN, appInfoSize,
                            appInfoGrade, appInfoSmall, appInfoIsFree, appInfoPrice,
                            appInfoVersionName, appInfoVersionCode, appInfoPublisher);
                    appInfoList.add(appInfo);
                }
                // The app list is attached only after all entries parsed, so a returned ZoneDetail
                // always has a complete, non-null list.
                zoneDetail.setAppInfoList(appInfoList);
                return zoneDetail;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getZoneDetail", e);
        }
        return null;
    }

    /**
     * Check if the String is empty or null. true is empty or null.
     * 
     * @param input The String to check.
     * @return boolean true if the String is empty or null, else return false.
     */
    private static boolean isEmptyOrNull(String input) {
        // Both null and "" count as empty; a string of only spaces does not.
        if (input == null || input.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Get the zone id.
     * 
     * @return int Zone id.
     */
    public int getZoneId() {
        return zoneId;
    }

    /**
     * Set id of zone.
     * 
     * @param zoneId id of zone
     */
    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Get name of zone.
     * 
     * @return zoneName
     */
    public String getZoneName() {
        return zoneName;
    }

    /**
     * Set name of zone.
     * 
     * @param zoneName name of zone
     */
    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    /**
     * Get zone alias.
     * 
     * @return return zone alias.
     */
    public String getZoneAlias() {
        return zoneAlias;
    }

    /**
     * Set zone alias.
     * 
     * @param zoneAlias zone alias.
     */
    public void setZoneAlias(String zoneAlias) {
        this.zoneAlias = zoneAlias;
    }

    /**
     * Get description which introduces the zone.
     * 
     * @return Get zone decription.
     */
    public String getZoneDescription() {
        return zoneDescription;
    }

    /**
     * Set description which introduces the zone.
     * 
     * @param zoneDescription The zone description.
     */
    public void setZoneDescription(String zoneDescription) {
        this.zoneDescription = zoneDescription;
    }

    /**
     * Get the icon for the zone.
     * 
     * @return Get The icon URL address of the zone.
     */
    public String getZoneIcon() {
        return zoneIcon;
    }

    /**
     * Set the icon for the zone.
     * 
     * @param zoneIcon the icon URL address.
     */
    public void setZoneIcon(String zoneIcon) {
        this.zoneIcon = zoneIcon;
    }

    /**
     * Get the update time of the zone.
     * 
     * @return Get zone's update time.
     */
    public String getZoneUpdateTime() {
        return zoneUpdateTime;
    }

    /**
     * Set the update time of the zone.
     * 
     * @param zoneUpdateTime the update time.
     */
    public void setZoneUpdateTime(String zoneUpdateTime) {
        this.zoneUpdateTime = zoneUpdateTime;
    }

    /**
     * Get the app information list in the zone.
     * 
     * @return The AppInfoList.
     */
    public List<AppInfo> getAppInfoList() {
        return appInfoList;
    }

    /**
     * Set the app information list in the zone.
     * 
     * @param appInfoList the appInfoList to set.
     */
    public void setAppInfoList(List<AppInfo> appInfoList) {
        // Stores the caller's list reference without copying it.
        this.appInfoList = appInfoList;
    }

    /**
     * Print log message.
     * 
     * @param lstr The String to print.
     */
    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }
}
