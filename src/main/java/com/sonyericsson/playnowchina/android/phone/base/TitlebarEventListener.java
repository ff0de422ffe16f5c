/*
 * Callbacks a title bar raises for title clicks and refresh requests.
 */
package com.sonyericsson.playnowchina.android.phone.base;

public interface TitlebarEventListener {

    /** title clicked */
    void onTitleClick();

    /** refresh */
    void onRefresh();
}
