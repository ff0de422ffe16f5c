/*
 * Stores the front page's widget state, mirroring CachedDataBehind but under keys ending in
 * "_front" and reporting page 1. One lazily built instance per process reads each value from the
 * default shared preferences and commits each change straight back, so changes survive the process
 * and are visible to any factory using it.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CachedDataFront implements CachedDataAccessor {

    private static final String INDEX_KEY_FRONT = "index_key_front";
    private static final String PRE_INDEX_KEY_FRONT = "pre_index_key_front";
    private static final String COUNT_KEY_FRONT = "count_key_front";
    private static final String ALL_UPDATE_KEY_FRONT = "update_all_key_front";

    private static CachedDataFront mInstance = null;
    private SharedPreferences mPrefs;
    private Context mContext;

    /**
     * Holds the application context rather than the caller's, since the static instance can
     * outlive the service that first requests it.
     */
    private CachedDataFront(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static synchronized CachedDataFront getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CachedDataFront(context);
        }
        return mInstance;
    }

    @Override
    public int getCurrentIndex() {
        return mPrefs.getInt(INDEX_KEY_FRONT, -1);
    }

    @Override
    public void setCurrentIndex(int currentIndex) {
        // Order matters: reading the old current index after writing would copy the new value into
        // the previous slot; from the default, setting 0 gives last -1 and current 0.
        setInt(PRE_INDEX_KEY_FRONT, getCurrentIndex());
        setInt(INDEX_KEY_FRONT, currentIndex);
    }

    @Override
    public boolean isUpdateAll() {
        return mPrefs.getBoolean(ALL_UPDATE_KEY_FRONT, false);
    }

    @Override
    public void setIsUpdateAll(boolean isUpdateAll) {
        setBoolean(ALL_UPDATE_KEY_FRONT, isUpdateAll);
    }

    public int getCount() {
        return mPrefs.getInt(COUNT_KEY_FRONT, 0);
    }

    public void prepareNextFrame() {
        // advance the count by one frame of 9 items
        setInt(COUNT_KEY_FRONT,
                getCount() + 9);
    }

    @Override
    public int getLastIndex() {
        // Stays -1 until setLastIndex or a second setCurrentIndex call stores a real value.
        return mPrefs.getInt(PRE_INDEX_KEY_FRONT, -1);
    }

    @Override
    public void setLastIndex(int lastIndex) {
        setInt(PRE_INDEX_KEY_FRONT, lastIndex);
    }

    private void setInt(String key, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    @Override
    public int getWidgetPageIndex() {
        return 1;
    }
}
