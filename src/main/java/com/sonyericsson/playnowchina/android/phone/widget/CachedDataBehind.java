/*
 * Persists the back page's widget state in the app's default shared preferences, committing each
 * write immediately. A single lazily created instance serves the whole process. Its index,
 * previous-index, count and update-all values live under keys ending in "_end", and
 * getWidgetPageIndex marks it as page 2.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CachedDataBehind implements CachedDataAccessor {

    /**
     * These keys share one preference file with CachedDataFront and GlobalCachedData, so they must
     * not collide with theirs.
     */
    private static final String INDEX_KEY_BEHIND = "index_key_end";
    private static final String PRE_INDEX_KEY_BEHIND = "pre_index_key_end";
    private static final String COUNT_KEY_BEHIND = "count_key_end";
    private static final String ALL_UPDATE_KEY_BEHIND = "update_all_key_end";

    private static CachedDataBehind mInstance = null;
    private Context mContext;
    private SharedPreferences mPrefs;

    private CachedDataBehind(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static synchronized CachedDataBehind getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CachedDataBehind(context);
        }
        return mInstance;
    }

    @Override
    public int getCurrentIndex() {
        // -1 means no index has been stored yet.
        return mPrefs.getInt(INDEX_KEY_BEHIND, -1);
    }

    @Override
    public void setCurrentIndex(int currentIndex) {
        // Shifts the stored current index into the previous slot before overwriting it: with
        // current 4, setCurrentIndex(7) leaves last 4 and current 7; the two commits are separate
        // writes.
        setInt(PRE_INDEX_KEY_BEHIND, getCurrentIndex());
        setInt(INDEX_KEY_BEHIND, currentIndex);
    }

    @Override
    public boolean isUpdateAll() {
        return mPrefs.getBoolean(ALL_UPDATE_KEY_BEHIND, false);
    }

    @Override
    public void setIsUpdateAll(boolean isUpdateAll) {
        setBoolean(ALL_UPDATE_KEY_BEHIND, isUpdateAll);
    }

    public void prepareNextFrame() {
        // advance the count by one frame of 9 items
        setInt(COUNT_KEY_BEHIND,
                getCount() + 9);
    }

    public int getCount() {
        // Starts at 0, so successive prepareNextFrame calls give 9, 18, 27.
        return mPrefs.getInt(COUNT_KEY_BEHIND, 0);
    }

    @Override
    public int getLastIndex() {
        return mPrefs.getInt(PRE_INDEX_KEY_BEHIND, -1);
    }

    @Override
    public void setLastIndex(int lastIndex) {
        setInt(PRE_INDEX_KEY_BEHIND, lastIndex);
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
        return 2;
    }
}
