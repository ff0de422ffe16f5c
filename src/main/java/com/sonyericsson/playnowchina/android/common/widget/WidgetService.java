/*
 * Keeps the widgets' data refreshed on a timer. Each start runs execTask: when BackManager reports
 * a connection, it requests the channel list through WidgetRequestManager and schedules a
 * REFRESH_ACTION service intent six hours later. Otherwise it marks the state blocked, registers a
 * connectivity receiver and schedules the same intent one hour later. A connectivity broadcast
 * received while blocked cancels that alarm and refreshes at once. After every attempt, the show
 * services for widget providers with placed instances are started. The static status is shared by
 * onStart and the receiver, and onDestroy cancels the alarm and unregisters both receivers.
 */
package com.sonyericsson.playnowchina.android.common.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.widget.ShowService.WidgetType;

import java.util.List;

public class WidgetService extends Service {

    private static final String TAG = "WidgetService";

    public static final String WIDGET_SERVICE_URI = "com.sonyericsson.playnowchina.android.Widget.WidgetService";
    public static final String BOTH_SERVICE_URL = "com.sonyericsson.playnowchina.android.Widget.both";
    public static final String ACTION_KEY = "action";
    public static final String WIDGET_TYPE = "widget_type";

    public static final int REFRESH_ACTION = 0;

    /**
     * Retry delay of 3,600,000 ms, scheduled by execTask when no network is found.
     */
    private static final long TIMEGAP_INIT_SHORT = 60 * 60 * 1000; // 1小时

    /**
     * Delay of 21,600,000 ms, scheduled by execTask after the channel list has been requested.
     */
    private static final long TIMEGAP_INIT = 6 * 60 * 60 * 1000; // 6小时

    /**
     * Static, so it is shared by every instance in the process; onStart and the connectivity
     * receiver both read it to decide whether the state receiver is registered.
     */
    private static int status = Status.STATUS_INITED; // 0 : is inited 1: is running ,2: is blocked by
                                          // network;

    private static class Status {
        static int STATUS_INITED = 0;

        static int STATUS_RUNNING = 1;

        static int STATUS_BLOCKED = 2;
    }

    private AlarmManager mAlarmManager = null;

    /**
     * The most recently scheduled alarm intent, set by AlarmObject.enact; null means cancelAlarmer
     * has nothing to cancel.
     */
    private PendingIntent mPendingIntent = null;

    private BroadcastReceiver mWakeReceiver;

    /**
     * Registered only while the status is blocked, and unregistered before each new execTask so
     * that at most one registration is kept.
     */
    private BroadcastReceiver mStateChangeReceiver;

    private Context context;

    /**
     * onCreate runs before onStart, so WidgetRequestManager is initialized before execTask can
     * request the channel list; the connectivity receiver is only built here, not registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        log("oncreate");
        ((SonyStoreApplication)context).mIsWidgetServiceStarted = true;
        mAlarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        WidgetRequestManager.init(getApplicationContext());
        mStateChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing extra defaults to false, so netStatus is true unless the broadcast
                // explicitly reports no connectivity.
                boolean netStatus = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                log("net status " + netStatus);
                // execTask sets the state to blocked before registering this receiver, so only a
                // broadcast that arrives while blocked and reports connectivity runs a refresh.
                if (status != Status.STATUS_BLOCKED || !netStatus) {
                    log("not blocked or still offline,return directly ");
                    return;
                }
                // Unregister first: execTask registers the receiver again if BackManager still
                // reports no connection.
                unregisterStateReceiver();
                log("will cancel alarmer now");
                // Drops the pending one-hour retry; execTask schedules a fresh alarm on either
                // branch.
                cancelAlarmer();
                log("will exec task now");
                // 0 equals REFRESH_ACTION; execTask only logs the action and type.
                execTask(0, WidgetType.BOTH);

            }
        };

        registerSaveReceiver();
        // Starts the back service by action, limited to this package.
        Intent it = new Intent("com.sonyericsson.playnowchina.android.backservice");
        it.setPackage(context.getPackageName());
        context.startService(it);
    }

    /**
     * Safe to call with no alarm scheduled; clears the reference so a second call does nothing.
     */
    private void cancelAlarmer() {
        if (mPendingIntent != null) {
            try {
                mAlarmManager.cancel(mPendingIntent);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            mPendingIntent = null;
        }
    }

    /**
     * Called only from execTask's offline branch.
     */
    private void registerStateChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mStateChangeReceiver, intentFilter);
    }

    /**
     * Any network state string other than "NOT CONNECTED" counts as available.
     */
    public boolean isNetworkAvailable() {
        boolean isNetworkAvailable = !BackManager.getNetworkState().equals(
                "NOT CONNECTED");
        return isNetworkAvailable;
    }

    /**
     * A null intent returns without refreshing and without scheduling any alarm.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            Logger.e(TAG, "onStart  intent is null");
            return;
        }
        // While blocked, the state receiver is registered; removing it here keeps execTask from
        // adding a second registration.
        if (status == Status.STATUS_BLOCKED) {
            log("status is blocked,change it first");
            unregisterStateReceiver();
            log("unregistered StateReceiver");
        }
        // A missing action gives -1 and a missing type gives null; both are only logged, so every
        // non-null start refreshes.
        int action = intent.getIntExtra(ACTION_KEY, -1);
        WidgetType type = (WidgetType)intent.getSerializableExtra(WIDGET_TYPE);
        log("will execTask now");
        execTask(action, type);
    }

    /**
     * Both branches schedule an alarm through AlarmObject, so each run replaces the previous alarm
     * and leaves exactly one pending.
     */
    private void execTask(int action, WidgetType type) {
        log("execTask: action = " + action + " type:" + type);
        log("set status to running");
        status = Status.STATUS_RUNNING;
        log("will check the network now");
        boolean isNetOK = isNetworkAvailable();
        if (isNetOK) {
            log("has network");
            log("updata channelist");
            WidgetRequestManager.requestChannelList();
            log("updata channelist finished");
            log("will add monitor of 6 hours now");
            AlarmObject ao = new AlarmObject(TIMEGAP_INIT, context);
            ao.enact();
            log("added monitor of 6 hours");
        } else {
            log("no network,set status to blocked first");
            // The status must be blocked before registration, because the receiver ignores every
            // broadcast unless the status is blocked.
            status = Status.STATUS_BLOCKED;
            log("will add network listener now");
            registerStateChangeReceiver();
            log("added network listener");
            log("will add monitor of 1 hour now");
            AlarmObject ao = new AlarmObject(TIMEGAP_INIT_SHORT, context);
            ao.enact();
            log("added monitor of 1 hour");
        }
        log("will call checkWidgetShowService()");
        // Runs on both branches, so widgets are redrawn from existing data even when offline.
        checkWidgetShowService();
        log("called checkWidgetShowService()");
    }

    /**
     * Registers WidgetServiceReceiver for boot completion, which starts this service again if the
     * legal terms were accepted.
     */
    private void registerSaveReceiver() {
        IntentFilter wakeFilter = new IntentFilter();
        wakeFilter.addAction(Intent.ACTION_BOOT_COMPLETED);

        mWakeReceiver = new WidgetServiceReceiver();
        registerReceiver(mWakeReceiver, wakeFilter);
    }

    /**
     * Cancelling the alarm stops any scheduled restart; receivers that were never registered only
     * produce logged exceptions.
     */
    @Override
    public void onDestroy() {
        log("on destroy!");
        super.onDestroy();
        ((SonyStoreApplication)context).mIsWidgetServiceStarted = false;
        cancelAlarmer();
        log("will release state receiver");
        releaseStateReceiver();
        log("will release wake receiver");
        releaseWakeReceiver();
    }

    private void releaseStateReceiver() {
        unregisterStateReceiver();
        mStateChangeReceiver = null;
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, which happens whenever the
     * status is not blocked, so the exception is caught and logged.
     */
    private void unregisterStateReceiver() {
        try {
            unregisterReceiver(mStateChangeReceiver);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private void releaseWakeReceiver() {
        try {
            unregisterReceiver(mWakeReceiver);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        mWakeReceiver = null;
    }

    /**
     * Binding is not supported; the service is only used through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind  intent: " + intent.getAction());
        return null;
    }

    /**
     * One-shot alarm whose delay is fixed at construction; enact writes the outer mPendingIntent
     * so cancelAlarmer can find it.
     */
    private class AlarmObject {

        private long sleepTime;

        private Context context;

        AlarmObject(long sleepTime, Context context) {
            this.sleepTime = sleepTime;
            this.context = context;
        }

        void enact() {
            Intent it = new Intent(WIDGET_SERVICE_URI);
            it.setPackage(context.getPackageName());
            it.putExtra(ACTION_KEY, REFRESH_ACTION);
            it.putExtra(WIDGET_TYPE, WidgetType.BOTH);
            // Request code 0 and FLAG_CANCEL_CURRENT replace any matching earlier PendingIntent,
            // so only the newest one stays live.
            mPendingIntent = PendingIntent.getService(context, 0, it,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Elapsed realtime counts time asleep and the alarm wakes the device; for example, now
            // plus 21,600,000 ms fires six hours later.
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + sleepTime, mPendingIntent);
        }
    }

    /**
     * <p>
     * Title: 启动显示widget的service
     * </p>
     */
    private void checkWidgetShowService() {
        log("will checkWidgetShowService() ");
        Context context = getApplicationContext();
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        // getInstalledProviders lists every installed provider, not only this package's, so each
        // entry is matched by class name.
        List<AppWidgetProviderInfo> list = mAppWidgetManager.getInstalledProviders();
        for (int i = 0; i < list.size(); i++) {
            AppWidgetProviderInfo info = list.get(i);
            ComponentName comp = info.provider;
            // The fixed full class name is tested to end with the provider's class name; an exact
            // fully qualified match qualifies, and a provider with no placed widgets (empty id
            // array) starts nothing.
            if (PnsWidget.class.getName().endsWith(comp.getClassName())) {
                int[] wids = mAppWidgetManager.getAppWidgetIds(comp);
                if (0 < wids.length) {
                    Intent it = new Intent("com.sonyericsson.playnowchina.android.Widget.ShowService");
                    it.setPackage(context.getPackageName());
                    context.startService(it);
                }
            } else if (PnsSmallWidget.class.getName().endsWith(comp.getClassName())) {
                int[] wids = mAppWidgetManager.getAppWidgetIds(comp);
                if (0 < wids.length) {
                    Intent it = new Intent("com.sonyericsson.playnowchina.android.Widget.SmallShowService");
                    it.setPackage(context.getPackageName());
                    context.startService(it);
                }
            } else if ("com.sonyericsson.playnowchina.android.tablet.widget.PntBigWidget"
                    .endsWith(comp.getClassName())) {
                int[] wids = mAppWidgetManager.getAppWidgetIds(comp);
                if (0 < wids.length) {
                    Intent it = new Intent("com.sonyericsson.playnowchina.android.widget.ShowBigService");
                    it.setPackage(context.getPackageName());
                    context.startService(it);
                }
            }
        }
        log("done checkWidgetShowService() ");
    }

    private static void log(String lstr) {
        Logger.d(TAG, lstr);
    }
}
