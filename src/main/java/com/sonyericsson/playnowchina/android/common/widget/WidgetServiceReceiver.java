/*
 * Starts the widget refresh service for each broadcast it receives, but only once the legal-terms
 * flag in PlaynowPreferences is set; before that the broadcast is ignored. WidgetService registers
 * it for boot completion.
 */
package com.sonyericsson.playnowchina.android.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.util.Logger;

public class WidgetServiceReceiver extends BroadcastReceiver {
    
    /**
     * log tag
     */
    private static final String TAG = "WidgetServiceReceiver";
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        log("receive action = " + intent.getAction());
        // start WidgetService
        boolean isLawAccept = PlaynowPreferences.getInstance(ctx).getLawAcceptedFlag();
        if (isLawAccept) {
            // Same action as WidgetService.WIDGET_SERVICE_URI; with no extras, onStart reads
            // action -1 and a null type.
            Intent it = new Intent("com.sonyericsson.playnowchina.android.Widget.WidgetService");
            it.setPackage(ctx.getPackageName());
            ctx.startService(it);
        }
    }
    
    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }
    
}
