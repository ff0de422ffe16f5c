/*
 * Loads one properties resource bundle the first time the class is used and serves string values
 * from it; ServerResponse.getClientMsg reads its error texts here. Any load or lookup failure is
 * logged and yields an empty string instead of an exception.
 */
package com.sonyericsson.playnowchina.android.phone.pay;

import android.util.Log;

import java.util.ResourceBundle;

public class PropertyLoader {

    private static String TAG = "";

    static ResourceBundle rb = null;

    static {
        init();
    }

    private static void init() {
        Log.d(TAG, "calling PropertyLoader.init()");
        try {
            rb = ResourceBundle
                    .getBundle("com.draratro.playnow.android.billing.props.config");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        Log.d(TAG, "called PropertyLoader.init()");
    }

    static String getValue(String k) {
        String ret = "";
        try {
            if (rb != null) {
                ret = rb.getString(k);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        Log.d(TAG, "PropertyLoader.getValue(" + k + ")=" + ret);
        return ret;
    }
}
