/*
 * Turns a broadcast carrying a data URI into an activity launch chosen by substrings of the URI
 * path, passing the URI on as data with the welcome screen disabled.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ThirdPartyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            Intent jumpIntent = new Intent();
            // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TASK
            // clears that task first.
            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String path = uri.getPath();
            if (path != null) {
                // The checks run in order, so a path containing "zone" goes to the zone screen
                // even if a later case also matches. A download path sets no class, and any other
                // path launches nothing.
                if (path.contains("zone")) {
                    jumpIntent.setClass(context, ZoneDetailActivity.class);
                    jumpIntent.putExtra("intent_from_id", 5);
                } else if (path.contains("channel/homepage")) {
                    jumpIntent.setClass(context, MainActivity.class);
                    jumpIntent.putExtra("intent_from_id", 5);
                } else if (path.contains("function/download")) {
                    // 不指定目标页面
                } else {
                    return;
                }
                jumpIntent.setData(uri);
                jumpIntent.putExtra("extra_key_start_welcome", false);
                context.startActivity(jumpIntent);
            }
        }
    }
}
