/*
 * Declares a single callback, startAppInfo, that receives an item's list position.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

public interface AdapterIntent {
    public void startAppInfo(int position);
}
