/*
 * Polls a server for one push message at a time on a Timer and shows it as a status-bar
 * notification. onStart registers connectivity and clock-change receivers and schedules an
 * immediate run. Each run goes through processMain: a successful or empty fetch reschedules in 24
 * hours, and a failure reschedules in one hour and arms the connectivity receiver so that a
 * reconnect triggers a run at once. Timer tasks, both receivers and onRestart lock on the
 * instance, so the task field and the connection flags change under one lock. The last handled
 * message id and the last success time live in preferences, and onDestroy unregisters both
 * receivers and stops the timer.
 */
package com.sonyericsson.playnowchina.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AppDetail;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically fetches push messages from the server and shows them as notifications.
 */

public class PushMessagePoxy {

    private static final String TAG = "PushMessagePoxy";
    private Timer timer;
    private Context mContext;
    /**
     * True when the network is believed up; seeded in the constructor and updated by every
     * connectivity broadcast.
     */
    private boolean bConnect;

    /**
     * Armed after a failed run so that the next connected broadcast starts a run at once; cleared
     * after success so that later connectivity changes cause no extra fetches.
     */
    private boolean bNetMonitor;
    /**
     * The one pending run tracked here; every scheduling method cancels it before replacing it.
     */
    private TimerTask task;

    private static final byte GET_MESSAGE_TRY_TIMES = 3;
    private static final byte GET_CONTENT_TRY_TIMES = 3;
    /**
     * Each retry loop makes up to 3 attempts and sleeps 5 s after every failure, including the
     * last, so a full failure holds the timer thread about 15 s plus request time.
     */
    private static final long TRY_SLEEP_TIME = 5 * 1000l;

    private static final int TIME_ONE_HOUR = 1 * 60 * 60 * 1000;
    private static final int TIME_TWENTY_FOUR_HOUR = 24 * 60 * 60 * 1000;
    /**
     * Minimum gap between successful fetches. It is shorter than the 24-hour reschedule, so the
     * next scheduled run passes the check even if it fires a little early.
     */
    private static final int TIME_INTERVAL_TWENTY_HOUR = 20 * 60 * 60 * 1000;

    /**
     * Every push notification uses this id, so a new one replaces the one still shown.
     */
    private static final int NOTIFICATION_ID = 1000;

    public PushMessagePoxy(Context context) {
        mContext = context;
        timer = new Timer();
        bNetMonitor = false;
        // Any state string other than "NOT CONNECTED" counts as connected.
        bConnect = !"NOT CONNECTED".equals(BackManager
                .getNetworkState());
        Logger.d(TAG, "PushMessagePoxy -----------");
    }

    private void setNetMonitor(boolean netmonitor) {

        bNetMonitor = netmonitor;
    }

    /**
     * Starts an immediate run only when the previous run failed and the network is now up.
     */
    private void netMonitor() {
        if (bNetMonitor && bConnect) {
            createAtOncTask();
        }
    }

    /**
     * Runs processMain on the timer thread after 1 ms. After onDestroy the timer is null, so the
     * task is built but never scheduled.
     */
    private void createAtOncTask() {
        Logger.d(TAG, "createAtOncetask");
        cancelTask();
        task = createTask();
        if (timer != null) {
            timer.schedule(task, 1);
        }

    }

    // 网络状态监听
    private BroadcastReceiver netStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            synchronized (PushMessagePoxy.this) {

                // A broadcast without EXTRA_NO_CONNECTIVITY falls back to false and so counts as
                // connected.
                bConnect = !intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Logger.d(TAG, "网络连接状态:" + bConnect);
                netMonitor();
            }
        }
    };

    // 手机时间监听
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            synchronized (PushMessagePoxy.this) {
                // A clock change drops the pending run and starts a fresh one, so the 20-hour gap
                // is checked against the new clock at once.
                if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                    Logger.e(TAG, "系统时间被修改了");
                    onRestart();
                }
            }
        }
    };

    private void reginstTimerChangerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        mContext.registerReceiver(timeChangeReceiver, filter);
    }

    private void registerNetStateReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(netStateReceiver, intentFilter);
    }

    private void unRegisterReceiver(final BroadcastReceiver receiver) {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
    }

    public void onStart() {
        Logger.d(TAG, "onStart");
        registerNetStateReceiver();
        reginstTimerChangerReceiver();
        createAtOncTask();

    }

    // User has changed the time on this device.
    private void onRestart() {
        Logger.d(TAG, "onRestart");

        // Called from timeChangeReceiver, which already holds this lock; Java monitors are
        // re-entrant, so the nested lock does not block.
        synchronized (this) {
            cancelAll();
            createAtOncTask();
        }
    }

    /**
     * onStart must have run first, because unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        unRegisterReceiver(timeChangeReceiver);
        unRegisterReceiver(netStateReceiver);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Asks for the message that follows the last stored id and returns null after three failed
     * attempts; an interrupt is swallowed and the loop goes on.
     */
    private Message getMessage() {
        Message message = null;
        for (int i = 0; i < GET_MESSAGE_TRY_TIMES; i++) {
            message = HttpRequestManager.getMessage(getMessageId());
            if (message != null) {
                break;
            }
            try {
                Thread.sleep(TRY_SLEEP_TIME);
            } catch (InterruptedException e) {

            }
        }
        return message;
    }

    private AppDetail getAppDetail(String id) {
        AppDetail appDetail = null;
        for (int i = 0; i < GET_CONTENT_TRY_TIMES; i++) {
            appDetail = HttpRequestManager.getAppDetailData(id, null);
            if (appDetail != null) {
                break;
            }
            try {
                Thread.sleep(TRY_SLEEP_TIME);
            } catch (InterruptedException e) {

            }
        }

        return appDetail;
    }

    /**
     * Returns true when nothing more is needed now (too soon, no message on the server, unhandled
     * type, or notification shown) and false only when a fetch fails, which processMain turns into
     * a one-hour retry. Example: with the last success at 08:00, a run at 03:59 the next day is 19
     * h 59 min later and is skipped, while a run at 04:00 fetches.
     */
    private boolean processMessage() {
        // 1.get message
        if (Math.abs(System.currentTimeMillis() - getMessageLastSuccessTime()) < TIME_INTERVAL_TWENTY_HOUR) {
            Logger.d(TAG, "时间间隔过小，不再获取新消息");
            return true;
        }

        Message message = getMessage();
        if (message == null) {
            Logger.e(TAG, "获取消息失败");
            return false;
        }
        if (!message.isValid()) {
            Logger.d(TAG, "服务器暂时无消息");
            return true;
        }

        Serializable content = null;
        // Type 1 carries an app id whose detail is fetched and attached; types 2 and 3 need no
        // extra content. Type 4 with an empty album id and every unknown type only record the id,
        // so the server does not return that message again.
        switch (message.getType()) {
            case 1:
                String appId = message.getContent();
                AppDetail appDetail = getAppDetail(appId);
                if (appDetail == null) {
                    Logger.e(TAG, "获取应用详情失败");
                    return false;
                }
                content = appDetail;
                break;
            case 3:
                break;
            case 2:
                Logger.d(TAG, "广告类型");
                break;
            case 4:
                String albumId = message.getContent();
                if (TextUtils.isEmpty(albumId)) {
                    saveMessageId(message.getId());
                    return true;
                }
                break;
            default:
                Logger.d(TAG, "未知的消息类型");
                // unHandled message
                saveMessageId(message.getId());
                return true;

        }

        // 3.show notify
        // 3.1 store the latest message ID

        String iconPath = ImageLoader.getInstance(mContext).synGetImage(
                message.getIcon(), mContext);
        // The icon was downloaded synchronously on the timer thread just above. The id and time
        // are stored before the notification is built, so this message counts as handled even if
        // showing it fails.
        saveMessageId(message.getId());
        saveMessageLastSuccessTime(System.currentTimeMillis());

        /* 3.2 new Notification */
        showNotification(mContext, message.getContent(), content,
                message.getTitle(), message.getDescription(), iconPath,
                message.getType());
        return true;

    }

    /**
     * Handle all message operator.
     */
    private void processMain() {
        // With no connection, processMessage is skipped and the retry branch arms the monitor, so
        // a reconnect brings the next run forward.
        if (bConnect && processMessage()) {
            setNetMonitor(false);
            createTwentyFourHourTask();
        } else {
            setNetMonitor(true);
            createOneHourTask();
        }

    }

    private void createOneHourTask() {
        Logger.i(TAG, "createOneHourTask");
        cancelTask();
        task = createTask();
        if (timer != null) {
            timer.schedule(task, TIME_ONE_HOUR);
        }
    }

    /**
     * Each run takes the instance lock, so it cannot interleave with the receivers changing the
     * flags or the pending task.
     */
    private TimerTask createTask() {
        return new TimerTask() {
            @Override
            public void run() {
                synchronized (PushMessagePoxy.this) {
                    Logger.d(TAG, "task is running");
                    processMain();
                }

            }
        };
    }

    /**
     * TimerTask.cancel returns false for a task that has already run. When processMain calls this
     * from inside the running task, that task is simply replaced.
     */
    private void cancelTask() {
        if (task != null) {
            boolean iscanceled = task.cancel();
            task = null;
            Logger.e(TAG, "cancelTask :" + iscanceled);
        }
    }

    private void createTwentyFourHourTask() {
        Logger.d(TAG, "createTwentyFourHourTask");
        cancelTask();
        task = createTask();
        if (timer != null) {
            timer.schedule(task, TIME_TWENTY_FOUR_HOUR);

        }
    }

    /**
     * purge drops cancelled tasks from the timer's queue so that they no longer hold memory.
     */
    public void cancelAll() {
        cancelTask();

        if (timer != null)
            timer.purge();

    }

    /**
     * processMessage passes the message content (an app id or album id) as msgId. A non-null
     * content is always cast to AppDetail, and from processMessage only type 1 supplies one.
     */
    public static void showNotification(final Context context,
            final String msgId, final Serializable content, final String title,
            final String text, final String iconPath, final int messageType) {

        if (content != null) {
            EasyTrackerUtil.sendEvent(
                    "显示消息",
                    "消息推送",
                    ((AppDetail) content).getName());
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();

        // All four known types get the same flags and intent_from_id 4 and differ only in action
        // and extras; any other type leaves a bare Intent.
        if (messageType == 2) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_from_id", 4);
            intent.setAction("com.velnenor.playnowchina.android.action.AD_PAGE");
            intent.putExtra("app_id", msgId);
        } else if (messageType == 1) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_from_id", 4);
            intent.setAction("com.velnenor.playnowchina.android.action.NOTIFICATION_APP_DETAIL_PAGE");
            intent.putExtra("app_id", msgId);
            intent.putExtra("extra_key_app_detail_body", content);
            if (content != null) {
                intent.putExtra("name", ((AppDetail) content).getName());
            }
        } else if (messageType == 3) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_from_id", 4);
            intent.setAction("com.velnenor.playnowchina.android.action.MUSIC_PAGE");
        } else if (messageType == 4) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_from_id", 4);
            intent.setAction("com.velnenor.playnowchina.android.action.MUSIC_ALBUM_PAGE");
            intent.putExtra("extra_key_album_id", msgId);
        }

        // The request code is the current time cut to int, so each notification gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context.getApplicationContext(),
                (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setTicker(title)
                // Set top left icon
                .setSmallIcon(R.drawable.message_icon)
                .setWhen(System.currentTimeMillis()).build();

        // Sets the icon and the content intent again on the built object, alongside the builder
        // values.
        notification.icon = R.drawable.message_icon;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Set Default
        notification.defaults |= Notification.DEFAULT_SOUND;

        // Set PendingIntent
        notification.contentIntent = contentIntent;

        // When a content view exists, type 3 uses the bundled icon. Other types use the downloaded
        // bitmap only when it exists and can be decoded.
        if (messageType == 3) {
            if (notification.contentView != null) {
                notification.contentView.setImageViewResource(
                        android.R.id.icon, R.drawable.message_icon);
            }
        } else {
            if (iconPath != null) {
                Logger.d(TAG, "icon path:" + iconPath);
                Bitmap bitmap = ImageLoader.getInstance(context)
                        .getLocalImage(iconPath);
                if (bitmap != null && notification.contentView != null) {
                    notification.contentView.setImageViewBitmap(
                            android.R.id.icon, bitmap);
                }
           }
        }

        /* Send Notification */
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }

    private void saveMessageId(int messageId) {
        final PlaynowPreferences instance = PlaynowPreferences
                .getInstance(mContext);
        instance.savaMessageId(messageId);
    }

    /**
     * The stored id sent to the server, which answers with the message that follows it.
     */
    private int getMessageId() {
        final PlaynowPreferences instance = PlaynowPreferences
                .getInstance(mContext);
        return instance.getMessageId();
    }

    private void saveMessageLastSuccessTime(long time) {
        final PlaynowPreferences instance = PlaynowPreferences
                .getInstance(mContext);
        instance.saveMessageLastSuccessTime(time);
    }

    private long getMessageLastSuccessTime() {
        final PlaynowPreferences instance = PlaynowPreferences
                .getInstance(mContext);
        return instance.getMessageLastSuccessTime();
    }

}
