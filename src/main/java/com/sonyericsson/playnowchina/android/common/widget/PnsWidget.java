/*
 * Drives the big home-screen widget's lifecycle and decides when its two background services run.
 * On each update or deletion it counts this provider's placed instances, keeps that count in
 * preferences and sends an analytics event when the count has grown. Enable and update start the
 * widget service and ShowService and set bMidWidgetEnabled on the application object; disable
 * clears that flag and stops them. Both starts are gated on the terms-accepted preference. blind()
 * fills the widget with a tap-to-open-home layout when terms are not yet accepted.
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

import java.util.List;

public class PnsWidget extends AppWidgetProvider {

    private static final String TAG = "SonyStoreApplication";

    /**
     * Shared with ShowService, which posts downloaded icon updates through it; the no-argument
     * constructor binds it to the looper of the thread that first loads this class.
     */
    public static final Handler pnsWidgetHandler = new Handler();

    /*
     * 每隔一段時間更新廣播
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Finds this provider among the installed providers and reads how many instances of it are
        // placed now.
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> list = mAppWidgetManager.getInstalledProviders();
        for (int i = 0; i < list.size(); i++) {
            AppWidgetProviderInfo info = list.get(i);
            ComponentName cName = info.provider;

            if (PnsWidget.class.getName().endsWith(cName.getClassName())) {
                int[] appWids = mAppWidgetManager.getAppWidgetIds(cName);
                int wCount = appWids.length;

                if (wCount >= 0) {
                    // The saved value is the instance count recorded last time. Stored 1 and now 2
                    // sends the add event and saves 2; stored 2 and now 1 sends nothing and saves
                    // 1.
                    int saveTime = PlaynowPreferences.getInstance(context).getWidgetUpdateTimes();
                    if (saveTime < wCount) {
                        EasyTrackerUtil.sendEvent("添加Widget", "Widget", "系统事件");
                    }
                    if (saveTime != wCount) {
                        PlaynowPreferences.getInstance(context).saveWidgetUpdateTimes(wCount);
                    }
                }
            }
        }

        log("widget on Update. is Widget Enabled: "
                + ((SonyStoreApplication) context.getApplicationContext()).bMidWidgetEnabled
                + ", show service: "
                + ((SonyStoreApplication) context.getApplicationContext()).bMidShowServiceStarted);

        ((SonyStoreApplication) context.getApplicationContext()).bMidWidgetEnabled = true;

        // Starts nothing if the application already reports the widget service running or terms
        // are not accepted.
        startWidgetService(context);

        // ShowService sets this flag in its own init and clears it in onDestroy, so a service that
        // is already running is not started again here.
        if (!((SonyStoreApplication) context.getApplicationContext()).bMidShowServiceStarted) {
            startShowService(context, ShowService.SHOW_SERVICE_URI, true);
        }
        // Acts only when terms are not accepted, which is exactly the case in which the start
        // calls above did nothing.
        blind(context);
    }

    public void onDeleted(Context context, int[] appWidgetIds) 
    {
        // The removal event is sent on every deletion; the count is saved again so the next
        // onUpdate compares against the reduced number.
        EasyTrackerUtil.sendEvent("移除Widget", "Widget", "系统事件");
        
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> list = mAppWidgetManager.getInstalledProviders();
        for (int i = 0; i < list.size(); i++) 
        {
            AppWidgetProviderInfo info = list.get(i);
            ComponentName cName = info.provider;

            if (PnsWidget.class.getName().endsWith(cName.getClassName())) {
                int[] appWids = mAppWidgetManager.getAppWidgetIds(cName);
                int wCount = appWids.length;
                PlaynowPreferences.getInstance(context).saveWidgetUpdateTimes(wCount);
            }
        }

        log("widget on Deleted -- widget Ids: " + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Stops ShowService regardless of the terms flag. The widget service is stopped only when the
     * application reports no widget added and its isFinish flag is set.
     */
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("widget on disabled");
        ((SonyStoreApplication) context.getApplicationContext()).bMidWidgetEnabled = false;
        startShowService(context, ShowService.SHOW_SERVICE_URI, false);
        if (!((SonyStoreApplication) context.getApplicationContext()).isAddWidget() && ((SonyStoreApplication) context
                .getApplicationContext()).isFinish) {
            final Intent widgetService = new Intent("com.sonyericsson.playnowchina.android.Widget.WidgetService");
            widgetService.setPackage(context.getPackageName());
            context.stopService(widgetService);
        }
    }

    /**
     * Runs when the first instance is placed; the ShowService start is still subject to the terms
     * check inside startShowService.
     */
    public void onEnabled(Context context) 
    {
        super.onEnabled(context);

        log("on enabled  -- widget service: "
                + ((SonyStoreApplication) context.getApplicationContext()).mIsWidgetServiceStarted);

        ((SonyStoreApplication) context.getApplicationContext()).bMidWidgetEnabled = true;

        startWidgetService(context);
        startShowService(context, ShowService.SHOW_SERVICE_URI, true);
    }


    private void startWidgetService(Context context) 
    {
        if (((!((SonyStoreApplication) context.getApplicationContext()).mIsWidgetServiceStarted)
                && PlaynowPreferences.getInstance(context).getLawAcceptedFlag())) 
        {
            log("Start widget service from pnsWidget");
            final Intent widgetService = new Intent("com.sonyericsson.playnowchina.android.Widget.WidgetService");
            // setPackage limits resolution of the action to this app's own components.
            widgetService.setPackage(context.getPackageName());
            widgetService.putExtra("widget_type", ShowService.WidgetType.BIG);
            context.startService(widgetService);
        }
    }

    /**
     * type true starts the service only once terms are accepted; false stops it unconditionally.
     */
    private void startShowService(Context context, String uriString, boolean type) 
    {
        log("to start showService? " + type);
        Intent showService = new Intent(uriString);
        showService.setPackage(context.getPackageName());
        if (type) {
            if (PlaynowPreferences.getInstance(context).getLawAcceptedFlag()) {
                context.startService(showService);
            }
        } else {
            context.stopService(showService);
        }
    }


    /**
     * When this provider has an instance but terms are not accepted, pushes a fresh layout in
     * which both the logo and the three-box area open the home page action with intent_from_id 1.
     * Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
     * refresh its extras.
     */
    public  void blind(Context context) 
    {
     final boolean isAdded=((SonyStoreApplication) context.getApplicationContext()).isAddWidget( PnsWidget.class);
     final boolean agreeLaw=PlaynowPreferences.getInstance(context).getLawAcceptedFlag();
     
     if(isAdded&&!agreeLaw)
     {
         log("big-widget-----------");
         RemoteViews mWidgetRemoteViews = new RemoteViews(context.getPackageName(), R.layout.pns_widget_layout);
         Intent intent = new Intent();
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("intent_from_id", 1);
         intent.setAction("com.velnenor.playnowchina.android.action.HOME_PAGE");

         PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent,
                 PendingIntent.FLAG_UPDATE_CURRENT);

         mWidgetRemoteViews.setOnClickPendingIntent(R.id.my_widget_img_playnow, pendingIntent2);
         mWidgetRemoteViews.setOnClickPendingIntent(R.id.big_widget_linear_3box, pendingIntent2);
         //更新组建
         AppWidgetManager manager = AppWidgetManager.getInstance(context);
         ComponentName thisWidget = new ComponentName(context, PnsWidget.class);
         // Updating by ComponentName replaces the views of every placed instance of this provider.
         manager.updateAppWidget(thisWidget, mWidgetRemoteViews);   
     }
     
    }
    
    public static void log(String string) {
        Logger.d(TAG, string);
    }
}
