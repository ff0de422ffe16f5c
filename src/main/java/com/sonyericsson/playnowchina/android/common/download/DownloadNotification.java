/*
 * Posts and updates status-bar notifications for downloads and installs. The static context must
 * be set with setContext before any constructor or instance method runs. The DownloadInfo
 * constructor posts a custom-layout progress notification under the record's notificationId, and
 * update(DownloadInfo) later replaces it with a plain finished, failed, paused or waiting
 * notification, cancels it, or refreshes the progress bar held in remoteViews. The String
 * constructor together with update(int, int, String) forms a separate path under the fixed id 0
 * for an apk named "PlayNowChina" plus the device revision. The static methods post
 * install-success and install-error notifications without an instance.
 */
package com.sonyericsson.playnowchina.android.common.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.util.CommonConstants;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;

public class DownloadNotification {

    private static final String TAG = "DownloadNotification";
    /**
     * Shared by all instances; until setContext runs it is null and the constructors throw
     * NullPointerException.
     */
    private static Context context;
    private NotificationManager notificationManager;
    private Notification notificationM;
    private PendingIntent defaultPendingIntent;
    /**
     * Kept so later update calls can change the same layout and re-post notificationM instead of
     * rebuilding it.
     */
    RemoteViews remoteViews;

    public DownloadNotification(DownloadInfo di) {

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int state = di.getState();
        String tickerInfo;
        if (state == CommonConstants.DOWNLOAD_STATE_INSTALLING) {
            tickerInfo = " 开始安装";
        } else {
            tickerInfo = " 开始下载";
        }

        // The title stays empty when the type is neither music nor app.
        String title = "";
        if (Utils.isMusic(di.getType())) {
            title = di.getMusicName();
        } else if (Utils.isApp(di.getType())) {
            title = di.getAppName();
        }
        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.download_progress_layout);
        // Both waiting-for-WLAN states hide the progress bar and show the pending text; every
        // other state shows the initializing text and the current percentage.
        if (di.getState() == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN_INITING
                || di.getState() == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN) {
            remoteViews
                    .setTextViewText(
                            R.id.notification_textview,
                            context.getString(R.string.ssp_str_smart_download_pending_for_wlan));
            remoteViews.setViewVisibility(R.id.notification_progress, View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.notification_textview,
                    context.getString(R.string.initing));
            remoteViews.setViewVisibility(R.id.notification_progress,
                    View.VISIBLE);
            remoteViews.setProgressBar(R.id.notification_progress, 100,
                    di.calculatePercentage(), false);
        }

        remoteViews.setTextViewText(R.id.notification_app_name, title);

        Intent it = getEnterDetailIntent(di);
        // Using notificationId as the request code keeps each download's PendingIntent separate;
        // with FLAG_UPDATE_CURRENT, a shared code and equal intent would overwrite another
        // download's extras.
        defaultPendingIntent = PendingIntent.getActivity(context,
                di.getNotificationId(), it, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationM = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setWhen(System.currentTimeMillis())
                .setTicker(title + tickerInfo).build();
        // The icon and the custom contentView go on the built Notification's public fields so the
        // RemoteViews layout is what gets shown.
        notificationM.icon = android.R.drawable.stat_sys_download;
        notificationM.contentView = remoteViews;
        log("appid=" + di.getAppId() + " versioncode=" + di.getVersionCode()
                + " packageName=" + di.getPackageName());
        notificationM.contentIntent = defaultPendingIntent;
        // Later notify calls with this same id replace this notification rather than adding one.
        notificationManager.notify(di.getNotificationId(), notificationM);
    }

    /**
     * An app opens its detail page keyed by app_id, and music opens its album page with the album
     * and music ids. Any other type gets an intent with no action, only the flags.
     */
    private static Intent getEnterDetailIntent(DownloadInfo downloadInfo) {
        Intent it = new Intent();
        if (Utils.isApp(downloadInfo.getType())) {
            it.setAction("com.velnenor.playnowchina.android.action.NOTIFICATION_APP_DETAIL_PAGE");
            it.putExtra("app_id", downloadInfo.getAppId());
        } else if (Utils.isMusic(downloadInfo.getType())) {
            it.setAction("com.velnenor.playnowchina.android.action.MUSIC_ALBUM_PAGE");
            it.putExtra("extra_key_album_id", downloadInfo.getAlbumId());
            it.putExtra("extra_key_music_id",
                    downloadInfo.getMusicId());
        }
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return it;
    }

    /**
     * The self-download path: it posts under the fixed id 0, and both its tap intent and
     * defaultPendingIntent wrap empty intents with request code 0.
     */
    public DownloadNotification(String name) {

        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.download_progress_layout);
        remoteViews.setProgressBar(R.id.notification_progress, 100, 0, false);
        remoteViews.setTextViewText(R.id.notification_textview,
                context.getString(R.string.initing));
        remoteViews.setTextViewText(R.id.notification_app_name, name);

        notificationM = new Notification.Builder(context).build();
        notificationM.icon = android.R.drawable.stat_sys_download;
        notificationM.contentView = remoteViews;

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent it = new Intent();

        notificationM.contentIntent = PendingIntent.getActivity(context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager.notify(0, notificationM);

        it = new Intent();

        defaultPendingIntent = PendingIntent.getActivity(context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * The order of the checks matters. Installing is tested first, then completion, so a record
     * whose completeSize equals its length, for example 500 of 500, gets the play or install
     * notification even if its state is failed or paused.
     */
    public void update(DownloadInfo di) {
        int state = di.getState();
        String title = "";
        if (Utils.isMusic(di.getType())) {
            title = di.getMusicName();
        } else if (Utils.isApp(di.getType())) {
            title = di.getAppName();
        }
        if (state == CommonConstants.DOWNLOAD_STATE_INSTALLING) {
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(
                            context.getString(R.string.notification_download_installing))
                    .setContentIntent(defaultPendingIntent).build();
            // Auto-cancel removes the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            notificationManager.notify(di.getNotificationId(), notification);
        } else if (di.getCompleteSize() > 0
                && di.getCompleteSize() == di.getLength()) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            PendingIntent pi = null;
            // Music uses whatever intent Utils.getMusicPlayIntent returns, and a null result
            // leaves pi null. An app opens its apk file with the package-archive MIME type, which
            // hands it to the system installer.
            if (Utils.isMusic(di.getType())) {
                it = Utils.getMusicPlayIntent(di.getFileName(),
                        di.getFormat(), context);
                if (it != null) {
                    pi = PendingIntent.getActivity(context, 0, it,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else if (Utils.isApp(di.getType())) {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setDataAndType(
                        Uri.fromFile(new File(Utils.getRealFilePath(
                                di.getType(), di.getFileName()))),
                        "application/vnd.android.package-archive");
                pi = PendingIntent.getActivity(context, 0, it,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // With no intent, nothing is posted, so the previous notification stays as it was.
            if (pi != null) {
                String text = "";
                if (Utils.isMusic(di.getType())) {
                    text = context.getString(R.string.play);
                } else if (Utils.isApp(di.getType())) {
                    text = context.getString(R.string.install);
                }
                Notification notification = new Notification.Builder(context)
                        .setContentTitle(title).setContentText(text)
                        .setContentIntent(pi).build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.icon = android.R.drawable.stat_sys_download_done;
                notificationManager.notify(di.getNotificationId(), notification);
            }
        } else if (state == CommonConstants.DOWNLOAD_STATE_FAILED) {
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(
                            context.getString(R.string.notification_download_failed))
                    .setContentIntent(defaultPendingIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            notificationManager.notify(di.getNotificationId(), notification);
        } else if (state == CommonConstants.DOWNLOAD_STATE_PAUSE) {
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(
                            context.getString(R.string.notification_download_pause))
                    .setContentIntent(defaultPendingIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            notificationManager.notify(di.getNotificationId(), notification);
        } else if (state == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN
                || state == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN_INITING) {
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(
                            context.getString(R.string.ssp_str_smart_download_pending_for_wlan))
                    .setContentIntent(defaultPendingIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            notificationManager.notify(di.getNotificationId(), notification);
        } else if (state == CommonConstants.DOWNLOAD_STATE_DELETED) {
            // A deleted download removes its notification without posting a new one.
            notificationManager.cancel(di.getNotificationId());
        } else {
            // Any other state counts as in progress: the shared remoteViews is updated and
            // notificationM is re-posted under the same id, so 300 of 1200 shows a bar at 25 and
            // the text "25%".
            remoteViews.setProgressBar(R.id.notification_progress, 100,
                    di.calculatePercentage(), false);
            remoteViews.setTextViewText(R.id.notification_app_name, title);
            remoteViews.setViewVisibility(R.id.notification_progress,
                    View.VISIBLE);
            remoteViews.setTextViewText(R.id.notification_textview,
                    String.valueOf(di.calculatePercentage()) + "%");
            notificationM.contentView = remoteViews;
            notificationManager.notify(di.getNotificationId(), notificationM);
        }
    }

    public void delete(DownloadInfo di) {
        notificationManager.cancel(di.getNotificationId());
    }

    /**
     * Progress for the self-download posted by the String constructor, always under id 0. Both
     * sizes 0 count as equal and take the install branch.
     */
    public void update(int completeSize, int length, String name) {
        // Truncated float percentage, for example 512 of 2048 gives 25; it is computed before the
        // branch but used only for the progress view.
        int percent = (int) (completeSize * 100.0f / length);
        if (completeSize == length) {
            Intent it = new Intent();
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setAction(Intent.ACTION_VIEW);
            // The installer intent points at the apk built from ServerConfig.APK_PATH, the fixed
            // name and the device revision, so this path has to match where the file was saved.
            String path = ServerConfig.APK_PATH + "PlayNowChina"
                    + DeviceConfig.getAppRevision() + ".apk";
            it.setDataAndType(Uri.fromFile(new File(path)),
                    "application/vnd.android.package-archive");
            PendingIntent pi = PendingIntent.getActivity(context, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(name)
                    .setContentText(context.getString(R.string.install))
                    .setContentIntent(pi).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            notificationManager.notify(0, notification);
        } else {
            remoteViews.setProgressBar(R.id.notification_progress, 100,
                    percent, false);
            remoteViews.setTextViewText(R.id.notification_app_name, name);
            remoteViews.setViewVisibility(R.id.notification_progress,
                    View.VISIBLE);
            remoteViews.setTextViewText(R.id.notification_textview,
                    String.valueOf(percent) + "%");
            notificationM.contentView = remoteViews;
            notificationManager.notify(0, notificationM);
        }
    }

    public static void sendRunAppNotification(Context mContext,
            DownloadInfo downloadInfo) {
        // In the log line, multiplying by 100L keeps the arithmetic in long, because an int would
        // overflow once completeSize passed about 21,474,836 bytes.
        if (downloadInfo.getCompleteSize() < downloadInfo.getLength()) {
            log(downloadInfo.getPackageName() + "未下载完成 Percentage = "
                    + downloadInfo.getCompleteSize() * 100L
                    / downloadInfo.getLength());
        } else {
            NotificationManager notiMgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent it = null;
            // PackageManager returns null when the package has no launchable activity, so an empty
            // intent is used instead and tapping launches nothing.
            it = mContext.getPackageManager().getLaunchIntentForPackage(
                    downloadInfo.getPackageName());
            Logger.d(TAG, "launchIntent = " + it);
            if (null == it) {
                it = new Intent();
            }
            PendingIntent pi = PendingIntent.getActivity(
                    mContext,
                    0,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String title = downloadInfo.getAppName() + " 安装成功";
            Notification notification = new Notification.Builder(mContext)
                    .setTicker(title).setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.install_successful)
                    .setContentTitle(downloadInfo.getAppName())
                    .setContentText(mContext.getString(R.string.run_app))
                    .setContentIntent(pi).build();
            notification.icon = R.drawable.install_successful;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Reusing the download's notificationId replaces its download notification with this
            // success notice.
            notiMgr.notify(downloadInfo.getNotificationId(), notification);
        }

    }

    public static void sendInstallErrorNotification(Context context,
            DownloadInfo downloadInfo, String errorMessage) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getInstallErrorNotification(context,
                downloadInfo, errorMessage);
        // Posted under the download's notificationId, so it replaces whatever notification that
        // download was showing.
        notificationManager.notify(downloadInfo.getNotificationId(),
                notification);
    }

    private static Notification getInstallErrorNotification(Context context,
            DownloadInfo downloadInfo, String errorMessage) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setTicker(context.getString(
                R.string.install_app_install_failed_ticker,
                downloadInfo.getAppName()));
        builder.setContentTitle(downloadInfo.getAppName());
        builder.setContentText(errorMessage);
        // The request code is the download's notificationId, and a tap opens the app detail or
        // album page from getEnterDetailIntent.
        PendingIntent pi = PendingIntent.getActivity(context,
                downloadInfo.getNotificationId(),
                getEnterDetailIntent(downloadInfo),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        // getNotification is the older name for build and yields the same Notification.
        return builder.getNotification();
    }

    /**
     * Sends the message to Logger under the shared DownloadNotification tag.
     */
    public static void log(String s) {
        Logger.d(TAG, s);
    }
}
