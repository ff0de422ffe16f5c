/*
 * Keeps widget-wide settings in default shared preferences behind a process-wide singleton: widget
 * size, last update time, last widget id, and a type that alternates between 1 and 2 alongside an
 * offset counter. updateCurrentOffset drives the rotation by flipping the type first and then
 * bumping the offset, so callers should read the type and offset after it returns.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GlobalCachedData {

    private static final String CURRENT_TYPE_KEY = "current_type_key";
    private static final String CURRENT_OFFSET = "current_offset";
    private static final String WIDGET_SIZE = "widget_size";
    private static final String LAST_UPDATE_TIME_KEY = "last_update_time";
    private static final String LAST_APPWIDGET_ID = "last_appwidget_id";
    /**
     * Used when no size has been stored.
     */
    private static final int DEFAULT_WIDGET_SIZE = 3;
    private static GlobalCachedData mInstance = null;
    private Context mContext;
    private SharedPreferences mPrefs;

    private GlobalCachedData(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static synchronized GlobalCachedData getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GlobalCachedData(context);
        }
        return mInstance;
    }

    public int getCurrentOffset() {
        return mPrefs.getInt(CURRENT_OFFSET, 0);
    }

    public int getCurrentWidgetSize() {
        return mPrefs.getInt(WIDGET_SIZE, DEFAULT_WIDGET_SIZE);
    }

    public void setCurrentOffset(int offset) {
        setInt(CURRENT_OFFSET, offset);
    }

    public void updateCurrentOffset() {
        switchBetweenGameAndApp();
        // the offset advances each time the type flips to 2
        if(getCurrentType() == 2) {
            setInt(CURRENT_OFFSET, getCurrentOffset() + 1);
        }
    }

    private void switchBetweenGameAndApp() {
        int type = getCurrentType();
        // Any stored value other than 1, not just 2, turns into 1.
        if (type == 1) {
            setCurrentType(2);
        } else {
            setCurrentType(1);
        }

    }

    public void setCurrentWidgetSize(int widgetSize) {
        setInt(WIDGET_SIZE, widgetSize);
    }

    public void setLastUpdateTime(long updateTime) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(LAST_UPDATE_TIME_KEY, updateTime);
        editor.commit();
    }

    public long getLastUpdateTime() {
        // 0 means no update time was ever stored.
        return mPrefs.getLong(LAST_UPDATE_TIME_KEY, 0);
    }

    public int getCurrentType() {
        // Defaults to 1, so the first switch moves to type 2.
        return mPrefs.getInt(CURRENT_TYPE_KEY, 1);
    }

    public void setCurrentType(int type) {
        setInt(CURRENT_TYPE_KEY, type);
    }

    private void setInt(String key, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLastWidgetId(int lastWidgetId) {
        setInt(LAST_APPWIDGET_ID, lastWidgetId);
    }

    public int getLastWidgetId() {
        return mPrefs.getInt(LAST_APPWIDGET_ID, 0);
    }
}
