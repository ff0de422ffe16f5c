/*
 * Contract for one widget page's persisted view state: the current and previous item index, an
 * update-all flag, and the page's fixed number.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

public interface CachedDataAccessor {
    public int getCurrentIndex();
    public void setCurrentIndex(int currentIndex);
    public boolean isUpdateAll();
    public void setIsUpdateAll(boolean isUpdateAll);
    public int getLastIndex();
    public void setLastIndex(int lastIndex);
    public int getWidgetPageIndex();
}
