/*
 * App widget provider for the small widget. On each update it counts the placed instances of this
 * provider and compares that with the count saved in PlaynowPreferences to send an add event and
 * store the new count. It then sets the enabled flag on SonyStoreApplication and starts the widget
 * service and the show service. Deletion sends a remove event and stores the current count.
 * Disabling clears the flag and stops the show service; it stops the widget service only when
 * isAddWidget() is false and isFinish is set. Services start only once getLawAcceptedFlag() is
 * true; until then blind() makes taps open the home page.
 */
package com.sonyericsson.playnowchina.android.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.util.List;

public class PnsSmallWidget extends AppWidgetProvider {
    private static final String TAG = "PnsSmallWidget";
    public static final Handler smallPnsWidgetHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> list = mAppWidgetManager.getInstalledProviders();
        // Scans all installed providers to find this class's ComponentName, which is then used to
        // count its placed instances.
        for(int i=0;i<list.size();i++){
            ComponentName provider = list.get(i).provider;
            if(PnsSmallWidget.class.getName().endsWith(provider.getClassName())) {
                // 获取当前实例的 id 个数
                int newUpdateId = mAppWidgetManager.getAppWidgetIds(provider).length;
                if(newUpdateId >= 0) {
                    int saveTime = PlaynowPreferences.getInstance(context).getSmallWidgetUpdateTimes();
                    // Example: saved 1 and now 2 sends the add event and saves 2; saved 2 and now
                    // 1 sends nothing but saves 1; equal counts write nothing.
                    if(saveTime < newUpdateId) {
                        // 添加
                        EasyTrackerUtil.sendEvent("添加Widget", "Widget", "系统事件");
                    }
                    if(saveTime != newUpdateId) {
                        PlaynowPreferences.getInstance(context).saveSmallWidgetUpdateTimes(newUpdateId);
                    }
                }
            }
        }
        log("widget on update.   is Widget Enabled: "
                + ((SonyStoreApplication) (context.getApplicationContext())).bSmallWidgetEnabled
                + ", small show service: "
                + ((SonyStoreApplication) context.getApplicationContext()).bSmallShowServiceStarted);

        ((SonyStoreApplication) context.getApplicationContext()).bSmallWidgetEnabled = true;
        startWidgetService(context);
        // The show service is started only when the application flag says it is not running;
        // startWidgetService makes its own check on mIsWidgetServiceStarted.
        if (!((SonyStoreApplication) context.getApplicationContext()).bSmallShowServiceStarted) {
            startShowService(context, "com.sonyericsson.playnowchina.android.Widget.SmallShowService", true, context.getPackageName());
        }

        // Runs after the services and changes the widget only while the agreement is not accepted.
        blind(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // 移除
        EasyTrackerUtil.sendEvent("移除Widget", "Widget", "系统事件");

        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> list = mAppWidgetManager.getInstalledProviders();
        for(int i=0;i<list.size();i++){
            ComponentName provider = list.get(i).provider;
            if(PnsSmallWidget.class.getName().endsWith(provider.getClassName())) {
                // 获取当前实例的 id 个数
                int newUpdateId = mAppWidgetManager.getAppWidgetIds(provider).length;
                // 保存下现在widget的个数
                PlaynowPreferences.getInstance(context).saveSmallWidgetUpdateTimes(newUpdateId);
            }
        }
        log("widget on Deleted ");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("widget on disable");
        ((SonyStoreApplication) context.getApplicationContext()).bSmallWidgetEnabled = false;
        startShowService(context, "com.sonyericsson.playnowchina.android.Widget.SmallShowService", false, context.getPackageName());
        // The widget service is kept running unless no widget is reported added and isFinish is
        // set; the show service above is stopped in every case.
        if (!((SonyStoreApplication) context.getApplicationContext()).isAddWidget() && ((SonyStoreApplication) context.getApplicationContext()).isFinish) {
                Intent intentService = new Intent("com.sonyericsson.playnowchina.android.Widget.WidgetService");
                intentService.setPackage(context.getPackageName());
                context.stopService(intentService);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("widget on enable");
        ((SonyStoreApplication) context.getApplicationContext()).bSmallWidgetEnabled = true;
        startWidgetService(context);
        startShowService(context, "com.sonyericsson.playnowchina.android.Widget.SmallShowService", true, context.getPackageName());
    }

    private void startWidgetService(Context context) {
        // Skipped when mIsWidgetServiceStarted is already true or the agreement is not accepted;
        // this method never sets that flag itself.
        if (!((SonyStoreApplication) context.getApplicationContext()).mIsWidgetServiceStarted && PlaynowPreferences.getInstance(context).getLawAcceptedFlag()) {
            log("Start widget service from pnswidget");
            Intent startIntent = new Intent("com.sonyericsson.playnowchina.android.Widget.WidgetService");
            // The request carries ShowService.WidgetType.SMALL as the widget_type extra.
            startIntent.putExtra("widget_type", ShowService.WidgetType.SMALL);
            Utils.startCurrentAppService(context, startIntent);
        }
    }

    /**
     * When b is true the service starts only if the agreement was accepted; when b is false it is
     * stopped with no check. setPackage limits the action intent to this app's own services.
     */
    private void startShowService(Context context, String action, boolean b, String pkgname) {
        log("to start show service? " + b);
        Intent oIntent = new Intent(action);
        oIntent.setPackage(pkgname);
        if (b) {
            if (PlaynowPreferences.getInstance(context).getLawAcceptedFlag())
            context.startService(oIntent);
        } else {
            context.stopService(oIntent);
        }
    }

    /**
     * 协议未接受时，点击 widget 打开首页
     */
    public void blind(Context context) {
        // Acts only when at least one small widget is placed and the agreement has not been
        // accepted.
        if (((SonyStoreApplication) (context.getApplicationContext())).isAddWidget(PnsSmallWidget.class)) {
            if (!PlaynowPreferences.getInstance(context).getLawAcceptedFlag()) {
                log("small-wiget------------");
                RemoteViews mWidgetRemoteViews = new RemoteViews(context.getPackageName(), R.layout.pns_widget_layout_small);
                Intent clickIntent = new Intent();
                clickIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                clickIntent.putExtra("intent_from_id", 1);
                clickIntent.setAction("com.velnenor.playnowchina.android.action.HOME_PAGE");
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each
                // call and replaces its extras.
                PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0,
                        clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mWidgetRemoteViews.setOnClickPendingIntent(R.id.small_widget_img_playnow, pendingIntent2);
                // The icon and the three-box area share one click target.
                mWidgetRemoteViews.setOnClickPendingIntent(R.id.small_widget_linear_3box, pendingIntent2);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Updating by ComponentName replaces the views of every placed instance of this
                // provider at once.
                manager.updateAppWidget(new ComponentName(context, PnsSmallWidget.class), mWidgetRemoteViews);
            }
        }
    }

    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }

}
