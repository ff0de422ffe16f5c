/*
 * Holds one channel from the server's channel list and parses that list from JSON. getChannelList
 * reads ResultCode and, only for 1, walks the ChannelList array, building a Channel from six
 * required fields per element. Any other code or any JSON error returns null instead of a list.
 * The integer constants name known ChannelId values.
 */
package com.sonyericsson.playnowchina.android.common.widget.model;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {

    private static final long serialVersionUID = 2966993208011137785L;

    private static final String TAG = "Channel";

    public static final int ID_HOME = 1;

    public static final int ID_SUBJECT = 2;

    public static final int ID_FREE_RANK_APP = 3;

    public static final int ID_FREE_RANK_GAME = 4;

    public static final int ID_CATEGORY_APP = 5;

    public static final int ID_CATEGORY_GAME = 6;

    public static final int ID_HOME_BANNER = 7;

    public static final int ID_NEW_PRODUCTS_APP = 8;

    public static final int ID_NEW_PRODUCTS_GAME = 9;

    public static final int ID_WIDGET_APP = 10;
    
    public static final int ID_WIDGET_GAME = 11;

    public static final int ID_WIDGET_AD = 12;

    public static final int ID_ALBUM_CATEGORY = 13;
    
    public static final int ID_ALBUM_LIST = 14;
    
    public static final int ID_ALBUM_DETAIL = 15;
    
    public static final int USABLE_FOR_WIDGET = 1;

    private static final String ROOT_LIST = "ChannelList";

    private static final String RESULT_CODE = "ResultCode";

    /**
     * Public, unlike the other keys, so other code can read the same JSON key.
     */
    public static final String ID = "ChannelId";

    private static final String NAME = "ChannelName";

    private static final String ICON = "ChannelIcon";

    private static final String IS_USABLE = "IsUsable";

    private static final String TOTAL_COUNT = "TotalCount";

    private static final String UPDATE_TIME = "UpdateTime";

    public static final int DEFAULT_COUNT = 30;

    private int ChannelId;

    private String ChannelName;

    private String ChannelIcon;

    private int IsUsable;

    private int TotalCount;

    private String UpdateTime;

    public Channel(int channelId, String channelName, String channelIcon, int isUsable,
            int totalCount, String updateTime) {
        this.ChannelId = channelId;
        this.ChannelName = channelName;
        this.ChannelIcon = channelIcon;
        this.IsUsable = isUsable;
        this.TotalCount = totalCount;
        this.UpdateTime = updateTime;
    }

    /**
     * An empty array gives an empty list, while null means failure. For example,
     * {"ResultCode":1,"ChannelList":[]} returns [], and {"ResultCode":0} returns null without
     * reading the array. One element missing a field throws, so the channels already parsed are
     * discarded and null is returned.
     */
    public static List<Channel> getChannelList(String json) {
        // Logs the whole response at debug level.
        log(json);
        List<Channel> list = new ArrayList<Channel>();
        try {
            JSONObject root = new JSONObject(json);
            int resultCode = root.getInt(RESULT_CODE);
            if (1 == resultCode) {
                // org.json throws when ChannelList is missing or not an array, so that case
                // reaches the catch and returns null.
                JSONArray jsonArray = root.getJSONArray(ROOT_LIST);
                if (null == jsonArray)
                    return null;
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject appInfo = jsonArray.getJSONObject(i);
                    // All six keys are required per element; none has a default.
                    Channel channel = new Channel(appInfo.getInt(ID), appInfo.getString(NAME),
                            appInfo.getString(ICON), appInfo.getInt(IS_USABLE),
                            appInfo.getInt(TOTAL_COUNT), appInfo.getString(UPDATE_TIME));
                    list.add(channel);
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getChannelList", e);
            return null;
        }
        return list;
    }

    public int getChannelId() {
        return ChannelId;
    }

    public void setChannelId(int channelId) {
        this.ChannelId = channelId;
    }

    public int getIsUsable() {
        return IsUsable;
    }

    public void setIsUsable(int isUsable) {
        this.IsUsable = isUsable;
    }

    public int getTotalCount() {
        return TotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.TotalCount = totalCount;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.UpdateTime = updateTime;
    }

    public String getChannelName() {
        return ChannelName;
    }

    public void setChannelName(String channelName) {
        this.ChannelName = channelName;
    }

    public void setChannelIcon(String channelIcon) {
        this.ChannelIcon = channelIcon;
    }

    public String getChannelIcon() {
        return ChannelIcon;
    }

    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }
}
