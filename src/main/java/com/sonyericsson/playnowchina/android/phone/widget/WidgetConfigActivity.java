/*
 * Finishes widget setup as soon as it is created, with no screen of its own. If at most one
 * SonySelectWidgetProvider widget exists and the launch intent has extras, it sends a tracking
 * event, stores the widget id in GlobalCachedData and returns RESULT_OK with that id; otherwise it
 * shows a toast and returns RESULT_CANCELED.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;

public class WidgetConfigActivity extends Activity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                this, SonySelectWidgetProvider.class));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // A widget count of 0 or 1 passes. Without extras there is no widget id to report, so that
        // case is cancelled as well.
        if (mAppWidgetIds.length <= 1 && extras != null) {
            EasyTrackerUtil.sendEvent("添加Widget", "Widget", "系统事件");
            // If the extra is missing, this falls back to INVALID_APPWIDGET_ID, and that value is
            // still stored and returned.
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Records this id as the last widget added, for other code that reads
            // GlobalCachedData.
            GlobalCachedData.getInstance(this).setLastWidgetId(appWidgetId);
            setResult(RESULT_OK, resultValue);
        } else {
            Toast.makeText(this, R.string.ssp_widget_more_than_one, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        // Both branches finish at once, so the activity only ever returns a result.
        finish();
    }
}
