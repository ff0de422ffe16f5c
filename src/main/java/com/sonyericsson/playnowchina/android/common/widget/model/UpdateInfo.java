/*
 * Parses one channel's update summary from a JSON response and holds it. getUpdateInfo reads
 * ResultCode and the ChannelUpDateInfo object, and only for code 1 builds an instance from
 * TotalCount and UpdateTime. The channel id comes from the caller, not from the JSON. Any other
 * code or any JSON error returns null.
 */
package com.sonyericsson.playnowchina.android.common.widget.model;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Title: 记录更新信息的类
 * </p>
 * 
 */
public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = -431387250200997835L;

    private static final String TAG = "UpdateInfo";

    private static final String ROOT_LIST = "ChannelUpDateInfo";

    private static final String ID = "ChannelId";

    private static final String TOTAL_COUNT = "TotalCount";

    private static final String UPDATE_TIME = "UpdateTime";

    private static final String RESULT_CODE = "ResultCode";

    private int ChannelId;

    private int TotalCount;

    private String UpdateTime;

    public UpdateInfo(int channelId, int totalCount, String updateTime) {
        this.ChannelId = channelId;
        this.TotalCount = totalCount;
        this.UpdateTime = updateTime;
    }

    /**
     * The object is fetched before the code check, so a non-1 response without it fails in the
     * catch and is logged as an error; both ways return null. For example,
     * {"ResultCode":1,"ChannelUpDateInfo":{"TotalCount":30,"UpdateTime":"t"}} with ChannelId 5
     * gives (5, 30, "t").
     */
    public static UpdateInfo getUpdateInfo(int ChannelId, String json) {
        try {
            JSONObject root = new JSONObject(json);
            int resultCode = root.getInt(RESULT_CODE);
            JSONObject updateInfo = root.getJSONObject(ROOT_LIST);
            if (1 == resultCode) {
                int TotalCount = updateInfo.getInt(TOTAL_COUNT);
                String UpdateTime = updateInfo.getString(UPDATE_TIME);
                return new UpdateInfo(ChannelId, TotalCount, UpdateTime);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getUpdateInfo", e);
        }
        return null;
    }

    public int getChannelId() {
        return ChannelId;
    }

    public void setChannelId(int channelId) {
        this.ChannelId = channelId;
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
}
