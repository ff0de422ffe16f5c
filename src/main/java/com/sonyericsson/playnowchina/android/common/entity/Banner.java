/*
 * Holds one promotional banner entry and turns a server JSON reply into a list of them.
 * getBannerList logs the raw text and parses it with org.json. Only when ResultCode is 1 does it
 * build one Banner per element of the BannerList array through the setters; any other code or any
 * JSON error gives null. The string constants are the JSON key names the parser reads, and
 * TYPE_APP, TYPE_SUBJECTION and TYPE_AD are the values expected in the Type field.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner implements Serializable {

    /**
     * Fixed version id; changing it makes Banner objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -9000204503709708707L;

    private static final String TAG = "Banner";

    private static final String ROOT_LIST = "BannerList";

    public static final String ID = "AppId";

    public static final String CONTENT_ID = "ContentId";

    public static final String NAME = "Name";

    public static final String ICON = "Icon";
    
    public static final String BANNER_ICON = "BannerIcon";
    
    public static final String TYPE = "Type";
    
    public static final int TYPE_APP = 1;//应用
    
    public static final int TYPE_SUBJECTION = 2;//专题
    
    public static final int TYPE_AD = 3;//链接
    
    public static final String LINK = "Link";//网址url
    
    /**
     * The parser sets this only when an element has a Link key, so otherwise it stays null.
     */
    private String link;
    
    private static final String RESULT_CODE = "ResultCode";

    private String id;

    private String name;

    private String icon;
    
    private String bannerIcon;
    
    private int type;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Banner() {
    }

    /**
     * Leaves bannerIcon null; only the parser fills it.
     */
    public Banner(String id, String name, String iconUrl, int type, String link) {
        this.id = id;
        this.name = name;
        this.icon = iconUrl;
        this.type = type;
        this.link = link;
    }

    public static List<Banner> getBannerList(String jsonStr) {
        log(jsonStr);
        List<Banner> list = new ArrayList<Banner>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getInt throws if ResultCode is absent, which lands in the catch and returns null.
            int resultCode = jsonObject.getInt(RESULT_CODE);
            switch (resultCode) {
                case 1:
                    JSONArray jsonArray = jsonObject.getJSONArray(ROOT_LIST);
                    if (jsonArray == null) {
                        return null;
                    }
                    // A missing ContentId, Name, Icon, BannerIcon or Type key in any element
                    // throws, so the whole call returns null rather than a partial list.
                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                        JSONObject newBannerJsonObject = jsonArray.getJSONObject(i);
                        Banner newBanner = new Banner();
                        // The id comes from the ContentId key, not the AppId key named by ID.
                        newBanner.setId(newBannerJsonObject.getString(CONTENT_ID));
                        newBanner.setName(newBannerJsonObject.getString(NAME));
                        newBanner.setIcon(newBannerJsonObject.getString(ICON));
                        newBanner.setBannerIcon(newBannerJsonObject.getString(BANNER_ICON));
                        newBanner.setType(newBannerJsonObject.getInt(TYPE));
                        // Link is optional; has() avoids the exception getString would throw for a
                        // missing key.
                        if (newBannerJsonObject.has(LINK)) {
                            newBanner.setLink(newBannerJsonObject.getString(LINK));
                        }
                        list.add(newBanner);
                    }
                    return list;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getBannerList", e);
        }
        // Reached for any ResultCode other than 1 and after a logged JSONException.
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public static void log(String jsonString) {
        Logger.d(TAG, jsonString);
    }

    public String getBannerIcon() {
        return bannerIcon;
    }

    public void setBannerIcon(String bannerIcon) {
        this.bannerIcon = bannerIcon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
