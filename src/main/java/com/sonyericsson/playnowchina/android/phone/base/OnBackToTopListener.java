/*
 * Callback for scrolling the current content back to its top.
 */
package com.sonyericsson.playnowchina.android.phone.base;

public interface OnBackToTopListener {
    void onBackToTop();
}
