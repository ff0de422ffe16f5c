/*
 * Runs as a long-lived started service that owns the queue of app and music downloads kept in
 * DownloadCacheManager, keyed by app id. Intents sent to onStartCommand choose an action. Start
 * requests pass through one HandlerThread, which decides whether a task fetches its download
 * parameters from HttpRequestManager, starts a DownloadThread worker, or retries later. Each
 * worker streams into a .tmp file with HTTP range resume, and its finally block hands the outcome
 * to the finish, pause, delete, pending or failed handler. Every state change goes through
 * updateDownloadState, which sends list broadcasts, notification updates and percentage
 * broadcasts. Receivers for package, network, setting, login and system-download events feed back
 * into the same paths, and a per-minute time tick saves the cache to private serialized files,
 * alongside the update, ignore and per-user my-app lists.
 */
package com.sonyericsson.playnowchina.android.common.download;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.PushMessagePoxy;
import com.sonyericsson.playnowchina.android.common.back.AppManager;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestProxy;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.BackupMusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.DownloadParam;
import com.sonyericsson.playnowchina.android.common.entity.MusicFileInfo;
import com.sonyericsson.playnowchina.android.common.entity.MusicNewsInfo;
import com.sonyericsson.playnowchina.android.common.entity.MusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.CommonConstants;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.MainActivity;
import com.sonyericsson.playnowchina.android.phone.pay.MusicOrderLocalCacheManager;
import com.velnenor.home.resourceprovider.BadgeProviderContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binding is not supported, so clients reach the service only through intents; its shared state
 * lives in DownloadCacheManager and in the maps and flags below, which the main thread, the
 * handler thread and worker threads all use.
 */
public class DownloadBackService extends Service {

    private static final String TAG = "DownloadBackService";

    /**
     * Limit on tracked workers: dispatchDownloadMessage starts a new DownloadThread only while
     * mCurrentThreadSize is below this, and otherwise retries the task 5 seconds later; it also
     * sizes the worker map.
     */
    private static final int MAX_DOWNLOAD = 6;

    /**
     * The only message code UIHandler reacts to; the toast text is read from the message data
     * under ERROR_MSG_KEY.
     */
    private static final int SHOW_FAILED_ERROR_MSG = 1;

    private static final String ERROR_MSG_KEY = "error_msg";

    /**
     * Save types for persistDataCache; each one selects the busy flag that guards its background
     * write, so a second write of the same kind is dropped while one is in progress.
     */
    private static final int SAVE_TYPE_UPDATE_LIST = 1;
    
    private static final int SAVE_TYPE_UPDATE_IGNORE = 2;
    
    private static final int SAVE_TYPE_MYAPP_ADD = 3;
    
    private static final int SAVE_TYPE_MYAPP_REMOVE = 4;
    
    /**
     * One hour in milliseconds; checkAppUpdate contacts the server only when more than this has
     * passed since mLastCheckAppUpdateTime, e.g. a check 59 minutes after the last success just
     * rebroadcasts the cached list.
     */
    private static final long APP_CHECK_INTERVAL_TIME = 60 * 60 * 1000; //ms
    
    /**
     * Workers keyed by app id. startDownload and releaseDownloadThread update it under its own
     * monitor, and after each change its size is copied into mCurrentThreadSize;
     * releaseDownloadThread also prunes entries whose thread has ended.
     */
    private Map<String, DownloadThread> mDownloadThreadsMap;

    //key=appid value = DownloadNotification
    private Map<String, DownloadNotification> mDownloadNotificationsMap;
    
    /**
     * Each receiver field is filled when the receiver is registered in onCreate and nulled when it
     * is unregistered in onDestroy, so the null checks in the unregister helpers make a second
     * unregister a no-op.
     */
    private BroadcastReceiver mSaveReceiver;

    private BroadcastReceiver mApkInstalledAndRemovedReceriver;
    
    private BroadcastReceiver mLoginLogoutReceiver;

    private BroadcastReceiver mNetworkStateChangeReceiver = null;
    
    private BroadcastReceiver mSmartDownloadSettingChangeReceiver = null;
    
    private BroadcastReceiver mBannerADDownloadSuccessReceiver = null;
    
    /**
     * Handler on mDownloadHandlerThread's looper; start-task and save messages sent through it are
     * handled one at a time there, away from the main thread.
     */
    private DownloadHandler mDownloadHandler;

    private HandlerThread mDownloadHandlerThread;
    
    /**
     * Copy of the worker map size, refreshed after every put and removal, so
     * canStartNewDownloadThread can compare it with MAX_DOWNLOAD without taking the map lock.
     */
    private int mCurrentThreadSize = 0;

    /**
     * Set for the duration of the background write in persistDownloadInfos.
     */
    private boolean mIsSaving = false;

    /**
     * Busy flags for persistDataCache, one per save type; a write that finds its flag set returns
     * without writing anything.
     */
    private boolean mIsUpdateListSaving = false;

    private boolean mIsUpdateIgnoreSaving = false;
    
    private boolean mIsMyAppAddListSaving = false;

    private boolean mIsMyAppRemoveListSaving = false;
    
    /**
     * Wall-clock time of the last successful update check, loaded from preferences in onCreate and
     * stored back after each successful response.
     */
    private long mLastCheckAppUpdateTime = 0;
    
    private MusicFileManager mMusicFileManager;
    
    private PushMessagePoxy pushMessagePoxy;
    
    @Override
    public void onCreate() {

        // Until the law clause is accepted the service stops itself before super.onCreate, so no
        // caches, receivers, handler thread, push proxy or alarms are set up.
        if (!PlaynowPreferences.getInstance(this).getLawAcceptedFlag()) {
            Logger.d(TAG, "have not accepte law clause, return");
            stopSelf();
            return;
        }

        super.onCreate();
        // App first start up flag set to 0
        if (PlaynowPreferences.getInstance(this).getBaseActivityIniTimes() != 0) {
            PlaynowPreferences.getInstance(this).saveBaseActivityIniTimes(0);
        }

        // The persisted stores are loaded into DownloadCacheManager first, because resetDownload
        // below walks the restored download cache.
        DownloadCacheManager.resetDownloadInfoTotalCache(readDownloadInfosFromFile());
        DownloadCacheManager.resetAppUpdateListCache(readAppUpdateListFromFile());
        DownloadCacheManager.resetAppUpdateIgnoreCache(readAppUpdateIgnoreMapFromFile());
        
        // The per-user my-app add and remove queues are restored only for a logged-in user with an
        // id, since their file names contain that id.
        Boolean isLogin = PlaynowPreferences.getInstance(this).getLoginFlag();
        if(isLogin) {
            String somcId = PlaynowPreferences.getInstance(this).getUserSomcID();
            if(somcId != null) {
                DownloadCacheManager.resetMyAppAddCache(readMyAppAddListFromFile(somcId));
                DownloadCacheManager.resetMyAppRemoveCache(readMyAppRemoveListFromFile(somcId));
            }
        }
        
        mLastCheckAppUpdateTime  = PlaynowPreferences.getInstance(this).getAppUpdateLastCheckTime();
        
        // Must run after the download cache is loaded and before any dispatching: a new process
        // has no workers and no outstanding parameter requests, so resetDownload rolls back the
        // states that assumed them.
        resetDownload();
        mDownloadThreadsMap = new HashMap<String, DownloadThread>(MAX_DOWNLOAD);
        // A dedicated looper thread keeps dispatching and the periodic saves off the main thread;
        // onDestroy quits it.
        mDownloadHandlerThread = new HandlerThread("DownloadHandlerThread");
        mDownloadHandlerThread.start();
        mDownloadHandler = new DownloadHandler(mDownloadHandlerThread.getLooper());
        // Synchronized because notifications are updated from worker threads as well as from the
        // main thread and the handler thread.
        mDownloadNotificationsMap = Collections.synchronizedMap(new HashMap<String, DownloadNotification>());
        registerSaveReceiver();
        registerApkInstalledAndRemovedReceriver();
        registerLoginLogoutReceiver();
        registerNetworkStateChangeReceiver();
        registerBannerADDownloadSuccessReceiver();
        registerSmartDownloadSettingChangeReceiver();

        pushMessagePoxy = new PushMessagePoxy(this);
        pushMessagePoxy.onStart();
        
        mMusicFileManager = MusicFileManager.getInstanse(this);
        
        // The extra carries ACTION_REQUEST_ANALYTICS_CONFIG, one of the actions onStartCommand
        // accepts without an id, which starts resetAnalyticsConfig.
        Intent intent = new Intent("com.sonyericsson.playnowchina.android.backservice");
        intent.putExtra("extra_key_download_service_action", CommonConstants.ACTION_REQUEST_ANALYTICS_CONFIG);
        intent.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for an equal intent, so each
        // creation of the service schedules the request afresh.
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                pendingIntent);
        // Setting the same PendingIntent replaces the alarm above, so the daily one starts now.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), 24 * 60
                        * 60 * 1000,
                pendingIntent);
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when it recreates a sticky service, does nothing,
        // and START_STICKY is still returned.
        if (intent != null) {
            // Missing extras give an action of -1 and a type of 1.
            int action = intent.getIntExtra("extra_key_download_service_action", -1);
            int type = intent.getIntExtra("extra_key_download_service_type", 1);
            String id;
            // When the type extra is 3 the key is built from the music and album ids with
            // Utils.generateMusicDownloadInfoId; otherwise the app id extra is the key. Either way
            // it is the key into DownloadCacheManager.
            if (type == 3) {
                String musicId = intent
                        .getStringExtra("extra_key_download_service_musicid");
                String albumid = intent
                        .getStringExtra("extra_key_download_service_albumid");
                id = Utils.generateMusicDownloadInfoId(musicId, albumid);
            } else {
                id = intent.getStringExtra("extra_key_download_service_appid");
            }

            // A request without an id is handled only for the listed actions, which don't act on
            // one cached download; any other id-less request is dropped.
            if (id != null || action == CommonConstants.DOWNLOAD_ACTION_INSTALL
                    || action == CommonConstants.DOWNLOAD_ACTION_RUN
                    || action == CommonConstants.DOWNLOAD_ACTION_CHECK_UPDATE
                    || action == CommonConstants.DOWNLOAD_ACTION_BR_REQUEST
                    || action == CommonConstants.DOWNLOAD_ACTION_BR_REMOVE
                    || action == CommonConstants.ACTION_REQUEST_ANALYTICS_CONFIG
                    || action == CommonConstants.DOWNLOAD_ACTION_MUSIC_ORDERS_REQUEST) {
                String packageName = intent
                        .getStringExtra("extra_key_download_service_packagename");
                // Looked up before the switch; it is null for an unknown id, and the NEW and
                // UPDATE branch replaces it with the serialized extra when a new task is inserted.
                DownloadInfo di = DownloadCacheManager.getDownloadInfo(id);
                log("onStartCommand, action: " + action + " appId: " + id);
                switch (action) {
                    case CommonConstants.DOWNLOAD_ACTION_NEW:
                    case CommonConstants.DOWNLOAD_ACTION_UPDATE:
                        // checkInsertNewDownloadTask removes a finished, deleted, init-failed or
                        // installed entry and returns true so the incoming info is inserted fresh;
                        // for an entry in any other state it returns false and the cached info is
                        // reused.
                        if (checkInsertNewDownloadTask(id, action)) {
                            di = (DownloadInfo) intent
                                    .getSerializableExtra("extra_key_download_service_downloadinfo");
                            // Without a serialized DownloadInfo in the intent nothing is inserted
                            // or dispatched.
                            if (di == null) {
                                return START_STICKY;
                            }

                            // A music info receives the composed id as its app id, so the cache
                            // key, the handler message and the info agree.
                            if (type == 3) {
                                di.setAppId(id);
                            }

                            DownloadCacheManager.insertDownloadInfo(di);
                            log("DownloadCacheManager.insertDownloadInfo, appName: "
                                    + di.getAppName() + " state: " + di.getState());
                            EasyTrackerUtil.sendEvent("下载开始",
                                    "内容状态", di.getAppName());
                        }

                        // A task already queued as INITED or waiting for WLAN keeps its state; any
                        // other state becomes INITING so that the dispatcher fetches its download
                        // parameters first.
                        if (di.getState() != CommonConstants.DOWNLOAD_STATE_INITED && di.getState() != CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN && di.getState() != CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN_INITING) {
                            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_INITING, true, false, true);
                        }

                        // The dispatch decision runs later on the handler thread, based on the
                        // state set just above.
                        sendDownloadMessage(id);
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_DELETE:
                        if (di != null) {
                            EasyTrackerUtil.sendEvent("下载停止",
                                    "内容状态", di.getAppName());
                            deleteDownloadTask(di);
                        }
                        break;
                    // Restart and resume share restartDownload, which does nothing for a null
                    // info.
                    case CommonConstants.DOWNLOAD_ACTION_RESTART:
                        restartDownload(di);
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_PAUSE:
                        pauseDownload(di);
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_RESUME:
                        resumetDownload(di);
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_INSTALL:
                        if (di != null) {
                            EasyTrackerUtil.sendEvent("调用安装",
                                    "内容状态", di.getAppName());
                        }
                        // The app is queued for the my-app list before the installer is launched;
                        // both calls return early on a null info.
                        backupDownloadedApp(di);
                        installApplication(di);
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_RUN:
                        if (di != null) {
                            EasyTrackerUtil.sendEvent("调用运行",
                                    "内容状态", di.getAppName());
                        }
                        if (!TextUtils.isEmpty(packageName)) {
                            runApplication(packageName);
                        }
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_CHECK_UPDATE:
                        checkAppUpdate();
                        checkSonyMusicNewsUpdate();                        
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_UPDATE_IGNORE:
                        String versionCode = intent.getStringExtra("extra_key_download_service_versioncode");
                        ignoreAppUpdate(id, packageName, versionCode);
                        break;
                    // Pushes the queued additions, then the queued removals, then refetches the
                    // server list; each push also refetches the list after it succeeds.
                    case CommonConstants.DOWNLOAD_ACTION_BR_REQUEST: {
                        Boolean isLogin = PlaynowPreferences.getInstance(this).getLoginFlag();
                        if (isLogin) {
                            String userId = PlaynowPreferences.getInstance(this).getUserSomcID();
                            addToMyApp(userId);
                            removeFromMyApp(userId);
                            requestMyAppList(userId);
                        }
                        break;
                    }
                    case CommonConstants.DOWNLOAD_ACTION_BR_REMOVE: {
                        // Unlike the request case, the login flag is not checked here, only that a
                        // user id is stored.
                        String userId = PlaynowPreferences.getInstance(this).getUserSomcID();
                        if (userId != null) {
                            removeFromMyApp(userId, packageName);
                        }
                        break;
                    }
                    case CommonConstants.DOWNLOAD_ACTION_BROADCAST_PERCENTAGE_UPDATE:
                        sendDownloadPercentageUpdateBroadcast(di);
                        break;
                    case CommonConstants.ACTION_REQUEST_ANALYTICS_CONFIG:
                        log("request analytics config");
                        resetAnalyticsConfig();
                        break;
                    case CommonConstants.DOWNLOAD_ACTION_MUSIC_ORDERS_REQUEST:
                        requestMyMusicOrderList();
                        break;
                    default:
                        break;
                }
            }
        }
        // START_STICKY is returned for every intent, handled or not, so the system recreates the
        // service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The download cache snapshot is taken before the receivers are unregistered; the file
        // write itself runs on the thread that persistDownloadInfos starts.
        persistDownloadInfos();
        unregisterSaveReceiver();
        unregisterApkInstalledAndRemovedReceriver();
        unregisterLoginLogoutReceiver();
        unregisterNetworkStateChangeReceiver();
        unregisterBannerADDownloadSuccessReceiver();
        unregisterSmartDownloadSettingChangeReceiver();
        
        if (pushMessagePoxy != null) {
            pushMessagePoxy.onDestroy();
            pushMessagePoxy = null;
        }
        
        // With the map nulled, sendDownloadUpdateNotification returns early for any worker that
        // reports after destruction.
        if (mDownloadNotificationsMap != null) {
            mDownloadNotificationsMap.clear();
            mDownloadNotificationsMap = null;
        }
        
        if (mMusicFileManager != null) {
            mMusicFileManager.destroy();
        }
        // Quitting the looper discards start and save messages still queued on it.
        if (mDownloadHandlerThread != null) {
            mDownloadHandlerThread.quit();
        }
        log("service destoryed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerSaveReceiver() {
        mSaveReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_TIME_TICK arrives once a minute; removing a pending save first keeps at
                // most one save queued behind whatever the handler is running.
                mDownloadHandler.removeMessages(CommonConstants.DOWNLOAD_ACTION_SAVE);
                mDownloadHandler.obtainMessage(CommonConstants.DOWNLOAD_ACTION_SAVE)
                        .sendToTarget();
            }

        };
        // TIME_TICK can only be received by a receiver registered in code, not through the
        // manifest.
        registerReceiver(mSaveReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void registerApkInstalledAndRemovedReceriver() {

        mApkInstalledAndRemovedReceriver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                log("mApkInstalledAndRemovedReceriver onReceive, "
                        + " intent action: " + intent.getAction()
                        + " packageName: " + intent.getDataString());

                String action = intent.getAction();
                // The data string has the form package:name; the prefix is stripped before the
                // download is looked up by package name.
                String packageName = intent.getDataString();

                if (action != null && !action.equals("")
                        && packageName != null && !packageName.equals("")) {
                    DownloadInfo downloadInfo = DownloadCacheManager
                            .getDownloadInfoWithPackageName(packageName.replace("package:", ""));
                    if (downloadInfo != null) {
                        // Only a download in FINISH state gets a success log, and none when
                        // DownloadCacheManager flagged this install as one without a download;
                        // that flag is cleared instead.
                        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                            if (downloadInfo.getState() == CommonConstants.DOWNLOAD_STATE_FINISH) {

                                PackageInfo appInfo = getInstalledApkInfo(downloadInfo
                                        .getPackageName());
                                String appId = downloadInfo.getAppId();

                                if (DownloadCacheManager.isInstallationWithoutDownload(appId)) {
                                    DownloadCacheManager.removeInstallationWithoutDownloadCache(appId);
                                } else {
                                    // The installed package counts as this download when either
                                    // the version code or the version name matches, e.g. equal
                                    // codes with different names, or different codes with equal
                                    // names.
                                    if (appInfo != null &&
                                            (appInfo.versionCode == downloadInfo.getVersionCode()
                                            || appInfo.versionName.equals(downloadInfo
                                                    .getVersionName()))) {
                                        HttpRequestManager.addDownloadSuccessLog(
                                                downloadInfo.getPageName(),
                                                downloadInfo.getIntentFormId(), appId, null);
                                    }
                                }
                            }
                            // Any added package that has a tracked download becomes INSTALLED
                            // whatever its previous state, receives a run-app notification, and
                            // the cache is persisted at once.
                            updateDownloadState(downloadInfo, CommonConstants.DOWNLOAD_STATE_INSTALLED, true, false, false);
                            DownloadNotification.sendRunAppNotification(context, downloadInfo);
                            persistDownloadInfos();
                        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                            // A removal moves the entry back to FINISH and cancels its
                            // notification; the cache is not persisted here, so the next tick
                            // saves it.
                            updateDownloadState(downloadInfo, CommonConstants.DOWNLOAD_STATE_FINISH, true, false, false);
                            cancelDownloadNotification(downloadInfo);
                        }
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and an intent with data matches only a
        // filter that names its scheme.
        filter.addDataScheme("package");
        registerReceiver(mApkInstalledAndRemovedReceriver, filter);
    }

    /**
     * Linear scan of all installed packages; returns null for a null or empty name, or when no
     * package matches.
     */
    private PackageInfo getInstalledApkInfo(String packageName) {
        PackageInfo appInfo = null;
        if (packageName == null || packageName.equals("")) {
            return appInfo;
        }
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (packageInfo.packageName != null && packageInfo.packageName.equals(packageName)) {
                appInfo = packageInfo;
                break;
            }
        }
        return appInfo;
    }

    private void registerLoginLogoutReceiver() {
        mLoginLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a web-view login that reports status 2 with a user id, the add and remove
                // queues are reloaded for that id, the my-app list cache is cleared and the server
                // list is requested.
                if ("com.sonyericsson.playnowchina.android.web_view_callback_broadcast".equals(intent.getAction())) {
                    int resultCode = intent.getIntExtra("web_view_request_status", -1);
                    String somcId = intent.getStringExtra("SonySelectID");
                    if (resultCode == 2 &&
                            !TextUtils.isEmpty(somcId)) {
                        DownloadCacheManager.resetMyAppAddCache(readMyAppAddListFromFile(somcId));
                        DownloadCacheManager.resetMyAppRemoveCache(readMyAppRemoveListFromFile(somcId));
                        DownloadCacheManager.resetMyAppListCache(null);
                        requestMyAppList(somcId);
                    }
                } else if ("com.sonyericsson.playnowchina.android.logout_broadcast".equals(intent.getAction())) {
                    DownloadCacheManager.resetMyAppAddCache(null);
                    DownloadCacheManager.resetMyAppRemoveCache(null);
                    DownloadCacheManager.resetMyAppListCache(null);
                    DownloadCacheManager.resetMusicOrderListCache(null);
                    sendMyAppBroadcast(2);
                    sendMyMusicBroadcast(2);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.playnowchina.android.web_view_callback_broadcast");
        filter.addAction("com.sonyericsson.playnowchina.android.logout_broadcast");
        registerReceiver(mLoginLogoutReceiver, filter);
    }
    
    private void registerNetworkStateChangeReceiver() {
        mNetworkStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {                
                // Wi-Fi takes precedence: WLAN-parked tasks become INITED and are started. On a
                // mobile connection with smart download off, queued INITED tasks are dispatched
                // again; with smart download on, nothing happens here.
                if (Utils.isWifiConnected(context)) {
                    log("mNetworkStateChangeReceiver onReceive,  wifi connected");
                    refreshPendingDownloads( true );
                } else if (isMobielNetworkConnected() &&
                        !PlaynowPreferences.getInstance(DownloadBackService.this).getSmartDownloadEnabled()) {
                    log("mNetworkStateChangeReceiver onReceive, MobielNetworkConnected getSmartDownloadEnabled");
                    restartAllDownloads();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateChangeReceiver, intentFilter);
    }
    
    private void registerSmartDownloadSettingChangeReceiver() {
        mSmartDownloadSettingChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSmartDownloadEnabled = intent.getBooleanExtra(
                        "extra_key_smartdownload_enabled", false);
                
                //1. disable smart download
                //2. enable smart download, connect to wifi
                //3. enable smart download, does't connect to wifi
                if (!isSmartDownloadEnabled) {
                    // Turning smart download off releases parked tasks: WLAN-waiting ones start
                    // only when mobile data is connected and otherwise just become INITED, while
                    // tasks waiting to fetch parameters are dispatched either way.
                    refreshPendingDownloads( isMobielNetworkConnected() );
                } else {
                    // Turning it on without Wi-Fi parks queued INITED tasks and marks running
                    // workers WAITTING_WLAN so their loops exit; with Wi-Fi, queued tasks are
                    // dispatched again.
                    if (!Utils.isWifiConnected( DownloadBackService.this) ) {
                        pendingInitedDownloads();
                        pendingDownloadingDownloads();
                    } else {
                        restartAllDownloads();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.sonyericsson.playnowchina.android.intent_action_smartdownload_setting_broadcast");
        registerReceiver(mSmartDownloadSettingChangeReceiver, intentFilter);
    }
    
    private void registerBannerADDownloadSuccessReceiver() {
        mBannerADDownloadSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles completions reported by the system DownloadManager, not by
                // DownloadThread; the id defaults to 0 when the extra is missing.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Logger.d("DownloadBackServicereceive id is " + downloadID);

                // Query the system download manager for the finished download
                DownloadManager.Query dq = new DownloadManager.Query();
                dq.setFilterById(downloadID);
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(dq);

                // The cursor is empty when the id is unknown, for example after the download was
                // removed; it is closed in every branch.
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String mimeType = c.getString(c
                            .getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                            Logger.d("down", "STATUS_RUNNING");
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            Logger.d(TAG, "Download completed!");
                            String appName = c.getString(c
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            // The local file path is passed as the name and the download id,
                            // narrowed to int, becomes the notification id, so separate downloads
                            // get separate notifications.
                            showDownloadSuccessNotification(context, appName, (int) downloadID,
                                    mimeType);
                            break;
                        }
                        case DownloadManager.STATUS_FAILED: {
                            Logger.d("down", "STATUS_FAILED");
                            // A failed system download is removed from DownloadManager, which also
                            // deletes its partial file.
                            dm.remove(downloadID);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    Logger.e(TAG, "no download info matched with given ID!");
                }
                if (c != null) {
                    c.close();
                }
            }

        };
        registerReceiver(mBannerADDownloadSuccessReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void showDownloadSuccessNotification(Context context, String appName, int downloadID,
            String mimeType) {
        // Only the last path segment is used as the title, e.g. /sdcard/dl/game.apk gives
        // game.apk, while the full path backs the ACTION_VIEW intent with the reported MIME type.
        String[] appNameSplits = appName.split("/");
        String notificationAppName = appNameSplits[appNameSplits.length - 1];
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setAction(android.content.Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(new File(appName)), mimeType);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context).setContentTitle(notificationAppName)
                .setContentText(getString(R.string.ssp_banner_ad_download_complete))
                .setContentIntent(contentIntent).build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once it is tapped; the small icon is set on the
        // built Notification rather than through the builder.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.icon = android.R.drawable.stat_sys_download_done;
        notificationManager.notify(downloadID, notification);
    }
    
    /**
     * Each unregister helper checks and nulls its field, so calling it twice does nothing.
     */
    private void unregisterSaveReceiver() {
        if (mSaveReceiver != null) {
            unregisterReceiver(mSaveReceiver);
            mSaveReceiver = null;
        }
    }

    private void unregisterApkInstalledAndRemovedReceriver() {
        if (mApkInstalledAndRemovedReceriver != null) {
            unregisterReceiver(mApkInstalledAndRemovedReceriver);
            mApkInstalledAndRemovedReceriver = null;
        }
    }
    
    private void unregisterLoginLogoutReceiver() {
        if (mLoginLogoutReceiver != null) {
            unregisterReceiver(mLoginLogoutReceiver);
            mLoginLogoutReceiver = null;
        }
    }

    private void unregisterBannerADDownloadSuccessReceiver() {
        if (mBannerADDownloadSuccessReceiver != null) {
            unregisterReceiver(mBannerADDownloadSuccessReceiver);
            mBannerADDownloadSuccessReceiver = null;
        }
    }
    
    private void unregisterNetworkStateChangeReceiver() {
        if (mNetworkStateChangeReceiver != null) {
            unregisterReceiver(mNetworkStateChangeReceiver);
            mNetworkStateChangeReceiver = null;
        }
    }
    
    private void unregisterSmartDownloadSettingChangeReceiver() {
        if (mSmartDownloadSettingChangeReceiver != null) {
            unregisterReceiver(mSmartDownloadSettingChangeReceiver);
            mSmartDownloadSettingChangeReceiver = null;
        }
    }
    
    /**
     * Resume has no separate handling and takes the restart path.
     */
    private void resumetDownload(DownloadInfo di) {
        restartDownload(di);
    }

    private void restartDownload(DownloadInfo di) {
        if (di != null) {
            int state = di.getState();
            // A DOWNLOADING task whose worker thread is still alive is left alone, so repeated
            // restart requests don't disturb the running download.
            if (state == CommonConstants.DOWNLOAD_STATE_DOWNLOADING
                     && (mDownloadThreadsMap.get(di.getAppId()) != null && mDownloadThreadsMap
                            .get(di.getAppId()).isAlive())) {
                return;
            }
            // Without a usable URL, or after a parameter failure, the task goes back to INITING so
            // the dispatcher fetches parameters again; otherwise it is queued as INITED, or parked
            // as WAITTING_WLAN when smart download is on and Wi-Fi is not connected.
            if (state == CommonConstants.DOWNLOAD_STATE_INIT_FAILED || di.getUrl() == null
                    || di.getUrl().equals("")) {
                updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_INITING, true, false, true);
            } else {
                if (PlaynowPreferences.getInstance(this).getSmartDownloadEnabled() &&
                        !Utils.isWifiConnected(this)) {
                    updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN,
                            true, true, true);
                } else {
                    updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_INITED,
                            true, true, true);
                }
            }
            // The message is sent in every branch; a WAITTING_WLAN task hits the default case in
            // dispatchDownloadMessage and stays parked until the network receiver releases it.
            sendDownloadMessage(di.getAppId());
            EasyTrackerUtil.sendEvent("下载继续",
                    "内容状态", di.getAppName());
        }
    }

    /**
     * Rolls back states of a freshly loaded cache: DOWNLOADING becomes INITED, INITING becomes
     * UNINIT and DELETED entries are dropped. UNINIT tasks are ignored by dispatchDownloadMessage,
     * so they wait for a user action.
     */
    private void resetDownload() {
        Iterator<Map.Entry<String, DownloadInfo>> iterator = 
                DownloadCacheManager.getDownloadInfoTotalCache().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DownloadInfo> entry = iterator.next();
            int state = entry.getValue().getState();
            if (state == CommonConstants.DOWNLOAD_STATE_DOWNLOADING) {
                entry.getValue().setState(CommonConstants.DOWNLOAD_STATE_INITED);
            } else if (state == CommonConstants.DOWNLOAD_STATE_INITING) {
                entry.getValue().setState(CommonConstants.DOWNLOAD_STATE_UNINIT);
            } else if (state == CommonConstants.DOWNLOAD_STATE_DELETED) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // cache map while it is being walked.
                iterator.remove();
            }
        }
    }
    
    /**
     * True only for a connected active network of type TYPE_MOBILE; false when there is no active
     * network.
     */
    private boolean isMobielNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() &&
                info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
    
    /**
     * WAITTING_WLAN tasks become INITED and are dispatched only when startDownload is true;
     * WAITTING_WLAN_INITING tasks go back to INITING and are dispatched in either case.
     */
    private void refreshPendingDownloads(boolean startDownload) {
        log("refreshPendingDownloads startDownload=" + startDownload);
        Iterator<Map.Entry<String, DownloadInfo>> iterator = 
                DownloadCacheManager.getDownloadInfoTotalCache().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DownloadInfo> entry = iterator.next();
            int state = entry.getValue().getState();
            if (state == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN) {
                log("refreshPendingDownloads name=" + entry.getValue().getAppName() +
                        " id=" + entry.getValue().getAppId());
                updateDownloadState(entry.getValue(), CommonConstants.DOWNLOAD_STATE_INITED,
                        true, true, true);
                if (startDownload) {
                    EasyTrackerUtil.sendEvent("下载继续",
                            "内容状态", entry.getValue().getAppName());
                    sendDownloadMessage(entry.getKey());
                }
            }
            if (state == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN_INITING) {
                updateDownloadState(entry.getValue(), CommonConstants.DOWNLOAD_STATE_INITING,
                        true, true, true);
                sendDownloadMessage(entry.getKey());
            }
        }
    }
    
    //重新分发所有等待中的下载
    private void restartAllDownloads() {
        log("restartAllDownloads");
        Iterator<Map.Entry<String, DownloadInfo>> iterator = 
                DownloadCacheManager.getDownloadInfoTotalCache().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DownloadInfo> entry = iterator.next();
            int state = entry.getValue().getState();
            // Only INITED entries are queued again; dispatchDownloadMessage applies the worker
            // limit and the smart-download Wi-Fi check once more.
            if (state == CommonConstants.DOWNLOAD_STATE_INITED) {
                log("restartAllDownloads name=" + entry.getValue().getAppName() +
                        " id=" + entry.getValue().getAppId());
                sendDownloadMessage(entry.getKey());
            }
        }
    }
    
    //非wifi条件下，把等待中的下载置为挂起
    private void pendingInitedDownloads() {
        log("pendingAllDownloads");
        Iterator<Map.Entry<String, DownloadInfo>> iterator = 
                DownloadCacheManager.getDownloadInfoTotalCache().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DownloadInfo> entry = iterator.next();
            int state = entry.getValue().getState();
            if (state == CommonConstants.DOWNLOAD_STATE_INITED) {
                log("pendingAllDownloads name=" + entry.getValue().getAppName() +
                        " id=" + entry.getValue().getAppId());
                updateDownloadState(entry.getValue(), CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN,
                        true, true, true);
                // A queued start message for this task is cancelled too; the key is interned so
                // that it matches the object sendDownloadMessage queued.
                mDownloadHandler.removeMessages(CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK, entry.getKey().intern());
            }
        }
    }
    
    //非wifi条件下，把正在下载的任务置为挂起
    private void pendingDownloadingDownloads() {
        // Only the state is changed and no broadcast is sent; each worker's read loop sees it on
        // the next chunk, exits, and its finally block reports through onDownloadPending.
        synchronized (mDownloadThreadsMap) {
            for (DownloadThread dt : mDownloadThreadsMap.values()) {
                dt.di.setState(CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN);
            }
        }
    }
    
    private void startDownload(DownloadInfo di) {
        if (di != null) {
            // An existing map entry is reused: its thread is started only if it is not alive, and
            // the count is refreshed.
            if (mDownloadThreadsMap.containsKey(di.getAppId())) {
                DownloadThread dt = mDownloadThreadsMap.get(di.getAppId());
                if (dt != null && !dt.isAlive()) {
                    dt.start();
                }
                mCurrentThreadSize = mDownloadThreadsMap.size();
                log("startDownload, old thread appId: " + di.getAppId() +
                        " mCurrentThreadSize: " + mCurrentThreadSize);
            } else {
                // New workers run at minimum priority and are registered in the map under its
                // lock.
                DownloadThread downloadThread = new DownloadThread(di);
                downloadThread.setPriority(Thread.MIN_PRIORITY);
                downloadThread.start();
                synchronized (mDownloadThreadsMap) {
                    mDownloadThreadsMap.put(di.getAppId(), downloadThread);
                    mCurrentThreadSize = mDownloadThreadsMap.size();
                }
                log("startDownload, new thread appId: " + di.getAppId() +
                        " mCurrentThreadSize: " + mCurrentThreadSize);
            }
        }
    }

    private void pauseDownload(DownloadInfo di) {
        if (di != null) {
            // With a worker in the map only the state changes, with a list and percentage
            // broadcast; the worker's loop stops and its finally block calls onDownloadPaused,
            // which also updates the notification. Without one, any queued start message is
            // cancelled and the state set here.
            if (mDownloadThreadsMap.containsKey(di.getAppId())) {
                updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_PAUSE, false, false, true);
            } else {
                removeDownloadMessage(di.getAppId());
                // For INITING or UNINIT tasks only the list broadcast is sent; tasks in other
                // states also get a notification update and a percentage broadcast.
                if (di.getState() == CommonConstants.DOWNLOAD_STATE_INITING
                        || di.getState() == CommonConstants.DOWNLOAD_STATE_UNINIT) {
                    updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_PAUSE, true, false, false);
                } else {
                    updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_PAUSE,
                            true, true, true);
                }
            }

            EasyTrackerUtil.sendEvent("下载暂停",
                    "内容状态", di.getAppName());
        }
    }

    /**
     * Compares the server's news version with the one stored in preferences, and every callback
     * broadcasts a result locally: the stored info on a cache hit, a failure or an incomplete
     * response, and the server info flagged as updated when the versions differ.
     */
    private void checkSonyMusicNewsUpdate() {
        final long currentTime = System.currentTimeMillis();
        final MusicNewsInfo

        oldMusicInfo = PlaynowPreferences.getInstance(getApplicationContext())
                .getSonyMusicNewsInfo();

        RequestCallback<MusicNewsInfo> newsCallback = new RequestCallback<MusicNewsInfo>() {
            @Override
            public void onSuccess(MusicNewsInfo serverData, PageInfo pageInfo) {
                if (serverData == null || serverData.getNewsUrl() == null || serverData.getSonyMusicNewsVersion() == null ||
                        serverData.getNewsUrl().length() == 0 || serverData.getSonyMusicNewsVersion().length() == 0) {
                    sendSonyMusicNewsUpdateBroadcast(oldMusicInfo);
                } else {
                    // When the versions differ only the URL is written into the stored info, whose
                    // version stays as it was, so the same server version is reported as new again
                    // on the next check; with nothing stored, nothing is saved.
                    if (oldMusicInfo == null || oldMusicInfo.getSonyMusicNewsVersion() == null ||
                            !(oldMusicInfo.getSonyMusicNewsVersion().equals(serverData.getSonyMusicNewsVersion()))) {
                        if (oldMusicInfo != null) {
                            oldMusicInfo.setNewsUrl(serverData.getNewsUrl());
                            PlaynowPreferences.getInstance(getApplicationContext())
                                    .saveSonyMusicNewsInfo(oldMusicInfo);
                        }
                        serverData.setUpdateNews(true);
                        sendSonyMusicNewsUpdateBroadcast(serverData);
                    } else {
                        sendSonyMusicNewsUpdateBroadcast(oldMusicInfo);
                    }
                }
            }

            @Override
            public void onFindCache(MusicNewsInfo cacheData, PageInfo pageInfo) {
                sendSonyMusicNewsUpdateBroadcast(oldMusicInfo);
            }

            @Override
            public void onFailed(int responseCode, String message) {
                log("getAppUpdateList onFailed, responseCode: " + responseCode + " message: "
                        + message);
                sendSonyMusicNewsUpdateBroadcast(oldMusicInfo);
            }

        };

        HttpRequestManager.getSonyMusicNewsVersion(newsCallback);
    }

    private void checkAppUpdate() {
        final long currentTime = System.currentTimeMillis();
        // The interval is measured against the time taken before the request and advances only on
        // success, so after a failed request the next call asks the server again.
        if (currentTime - mLastCheckAppUpdateTime > APP_CHECK_INTERVAL_TIME) {
            HttpRequestManager.getAppUpdateList(AppManager.getInstance(this).getInstalledAppList(),
                    new RequestCallback<List<AppInfo>>() {

                        @Override
                        public void onSuccess(List<AppInfo> serverData, PageInfo pageInfo) {
                            // Order matters: the ignore map is pruned against the new update list
                            // before the broadcast, whose badge count reads the filtered update
                            // list.
                            DownloadCacheManager.resetAppUpdateListCache(serverData);
                            persistAppUpdateList(serverData);
                            checkAppUpdateIgnoreList();
                            mLastCheckAppUpdateTime = currentTime;
                            PlaynowPreferences.getInstance(getApplicationContext()).setAppUpdateLastCheckTime(mLastCheckAppUpdateTime);
                            sendAppUpdateBroadcast(2);
                        }

                        // Cached responses are ignored here; only a fresh server list replaces the
                        // update cache.
                        @Override
                        public void onFindCache(List<AppInfo> cacheData, PageInfo pageInfo) {

                        }

                        @Override
                        public void onFailed(int responseCode, String message) {
                            log("getAppUpdateList onFailed, responseCode: " + responseCode + " message: "
                                    + message);
                        }
                    });
        } else {
            sendAppUpdateBroadcast(2);
        }
    }
    
    /**
     * Records the ignored version under the package name, saves the ignore map, then refreshes the
     * single item and the update list with its badge.
     */
    private void ignoreAppUpdate(String appId, String packageName, String versionCode) {
        DownloadCacheManager.insertAppUpdateIgnore(packageName, versionCode);
        persistAppUpdateIgnoreCache();
        sendDownloadStateChangeBroadcast(appId);
        sendAppUpdateBroadcast(2);
    }
    
    //不在Ignore列表或者Version比Ignore表里高，则需要询问用户更新
    private int checkAppUpdateIgnoreList() {
        int updatedCount = 0;
        
        Map<String, String> ignoreCache = DownloadCacheManager.getAppUpdateIgnoreCache();
        List<AppInfo> appUpdateList = DownloadCacheManager.getAppUpdateListCache();
        
        for (Iterator<Map.Entry<String, String>> iterator = DownloadCacheManager.getAppUpdateIgnoreCache()
                .entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> appUpdateIgnore = iterator.next();
            for (AppInfo subAppUpdate : appUpdateList) {
                if (appUpdateIgnore.getKey().equals(subAppUpdate.getPackageName())) {
                    // An ignore entry is dropped once the server offers a higher version code,
                    // e.g. ignored "5" with server code 6 removes it, while server code 5 keeps
                    // it; a stored value that is not an integer makes Integer.parseInt throw
                    // NumberFormatException.
                    if (subAppUpdate.getVersionCode() > Integer.parseInt(appUpdateIgnore.getValue())) {
                        iterator.remove();
                        updatedCount++;
                        sendDownloadStateChangeBroadcast(subAppUpdate.getId());
                    }
                    // Stops at the first package match, so each ignore entry is compared with one
                    // update entry at most.
                    break;
                }
            }
        }
        
        // The ignore file is rewritten only when an entry was removed; the return value is that
        // count.
        if (updatedCount > 0) {
            persistAppUpdateIgnoreCache();
        }
        
        return updatedCount;
    }
    
    private boolean canStartNewDownloadThread() {
        return mCurrentThreadSize < MAX_DOWNLOAD;
    }

    private void releaseDownloadThread(DownloadInfo di) {
        log("release thread, appId: " + di.getAppId());
        synchronized (mDownloadThreadsMap) {
            log("release thread, appId: " + di.getAppId());
            // Called from each worker's finally block and from persistDownloadInfos; besides this
            // task's entry, every ended thread is pruned so its slot counts as free.
            mDownloadThreadsMap.remove(di.getAppId());
            mCurrentThreadSize = mDownloadThreadsMap.size();
            //防止线程没在run的时候已经被其他从状态置成了停止，没有释放
            for (Iterator<Map.Entry<String, DownloadThread>> iter = mDownloadThreadsMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, DownloadThread> entry = iter.next();
                if (entry.getValue() != null && !entry.getValue().isAlive()) {
                    iter.remove();
                    mCurrentThreadSize = mDownloadThreadsMap.size();
                }
            }
        }
    }

    private void initDownload(final DownloadInfo di) {
        if (di != null) {
            String user;
            // A user who is not logged in is sent with a fixed anonymous name.
            if (PlaynowPreferences.getInstance(this).getLoginFlag()) {
                user = PlaynowPreferences.getInstance(this).getUserSomcID();
            } else {
                user = "匿名用户";
            }

            // Music tasks are identified by music id and app tasks by app id; for any other type
            // the id stays null and is sent as null.
            String id = null;
            if (Utils.isMusic(di.getType())) {
                id = di.getMusicId();
            } else if (Utils.isApp(di.getType())) {
                id = di.getAppId();
            }

            HttpRequestManager.getDownloadParamsForPlaynow3nd(this, user, id,
                    di.getPageName(), di.getIntentFormId(), di.getType(),
                    new HttpRequestManager.DownloadListener() {

                        @Override
                        public void onCompleted(String response) {
                            // The cache is checked again when the response arrives; a task whose
                            // info object is marked DELETED by then is removed with its
                            // notification instead of moving on.
                            DownloadInfo diInCache = DownloadCacheManager
                                    .getDownloadInfo(di.getAppId());
                            if (diInCache == null) {
                                log("diInCache is null, return");
                            } else {
                                if (di.getState() == CommonConstants.DOWNLOAD_STATE_DELETED) {
                                    DownloadCacheManager.removeDownloadInfo(di.getAppId());
                                    cancelDownloadNotification(di);
                                    return;
                                }

                                DownloadParam dp = DownloadParam.getDownloadParam(response);

                                // With no parameters parsed, the task is parked as
                                // WAITTING_WLAN_INITING when smart download is on without Wi-Fi,
                                // which refreshPendingDownloads later sends back to INITING;
                                // otherwise it becomes INIT_FAILED, which restartDownload also
                                // sends back to INITING.
                                if (dp == null) {
                                    if (PlaynowPreferences.getInstance(DownloadBackService.this)
                                            .getSmartDownloadEnabled() &&
                                            !Utils.isWifiConnected(DownloadBackService.this)) {
                                        updateDownloadState(di,
                                                CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN_INITING,
                                                true, true, true);
                                    } else {
                                        updateDownloadState(di,
                                                CommonConstants.DOWNLOAD_STATE_INIT_FAILED, true,
                                                true, true);
                                    }
                                    EasyTrackerUtil.recordDownloadFail(di.getAppId(),
                                            di.getAppName(), di.getUrl(), di.getState());
                                } else {
                                    // The order id, URL and name from the server overwrite the
                                    // local values before the state moves on.
                                    di.setOrderId(dp.getOrderId());
                                    di.setUrl(dp.getUrl());
                                    di.setAppName(dp.getAppName());
                                    // Only a task still waiting for parameters advances; one
                                    // paused while the request was out keeps its state but has the
                                    // new URL.
                                    if (di.getState() == CommonConstants.DOWNLOAD_STATE_INITING 
                                            || di.getState() == CommonConstants.DOWNLOAD_STATE_UNINIT) {
                                        if (PlaynowPreferences.getInstance(DownloadBackService.this)
                                                .getSmartDownloadEnabled() &&
                                                !Utils.isWifiConnected(DownloadBackService.this)) {
                                            updateDownloadState(di,
                                                    CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN,
                                                    true, true, true);
                                        } else {
                                            updateDownloadState(di,
                                                    CommonConstants.DOWNLOAD_STATE_INITED,
                                                    true, true, true);
                                            // Only the INITED branch dispatches again; a
                                            // WAITTING_WLAN task waits for the network or setting
                                            // receivers.
                                            sendDownloadMessage(di.getAppId());
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure() {//下载地址获取失败
                            // For a music task, an order that MusicOrderLocalCacheManager reports
                            // as failed during backup is handed to backupSuccessPaidOrder; the
                            // download state is not changed on this path.
                            if(di.getType() == CommonConstants.DOWNLOAD_TYPE_MUSIC){
                                MusicOrderLocalCacheManager orderCacheManager = MusicOrderLocalCacheManager.getInstanse(); 
                                BackupMusicOrder order = orderCacheManager.isOrderFailedWhenBackupToServer(di.getMusicId(), di.getAlbumId(), di.getOrderId());
                                if(order != null){
                                    MusicOrderLocalCacheManager.backupSuccessPaidOrder(order);
                                }
                            }
                        }
                    });
        }
    }

    //取消下载，正在下载的任务由下载线程结束后处理
    private void deleteDownloadTask(DownloadInfo di) {
        if (di != null) {
            // DELETED is set first so a running worker's loop stops and its finally block runs
            // onDownloadDeleted; the map check decides whether that cleanup happens here instead.
            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_DELETED,
                    true, true, true);

            if (!mDownloadThreadsMap.containsKey(di.getAppId())) {
                //不存在下载中的，处理移除
                onDownloadDeleted(di);
            }
        }

    }

    /**
     * Cancels by the info's own notification id and drops the map entry, so a later update creates
     * a new notification.
     */
    private void cancelDownloadNotification(DownloadInfo di) {
        if (di != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(di.getNotificationId());
            mDownloadNotificationsMap.remove(di.getAppId());
        }
    }

    /**
     * Returns false when the package has no launch intent or starting it throws; the exception is
     * logged.
     */
    private boolean runApplication(String packageName) {
        try {
            Intent it = getPackageManager().getLaunchIntentForPackage(packageName);
            if (it != null) {
                startActivity(it);
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "runApplication", e);
        }
        return false;
    }

    /**
     * Installer callbacks drive the state: INSTALLING while it runs and FINISH on failure or
     * completion; INSTALLED is set only when the package-added broadcast arrives.
     */
    private void installApplication(final DownloadInfo di) {
        if (di != null) {
            ApkInstallHelper apkInstallHelper = new ApkInstallHelper();
            apkInstallHelper.installApplication(this, di,
                    new ApkInstallHelper.OnInstallListener() {

                        @Override
                        public void onInstallStart() {
                            di.setState(CommonConstants.DOWNLOAD_STATE_INSTALLING);
                            sendDownloadStateChangeBroadcast(di.getAppId());
                            // Only downloads whose isFromPlayNow is true get a notification update
                            // at install start.
                            if (di.isFromPlayNow()) {
                                sendDownloadUpdateNotification(di);
                            }
                        }

                        @Override
                        public void onInstallFailed(
                                int status,
                                String msg) {
                            di.setState(CommonConstants.DOWNLOAD_STATE_FINISH);
                            handleInstallFailed(status, msg, di);
                            sendDownloadStateChangeBroadcast(di.getAppId());
                        }

                        @Override
                        public void onInstallCompleted() {
                            di.setState(CommonConstants.DOWNLOAD_STATE_FINISH);
                            sendDownloadStateChangeBroadcast(di.getAppId());
                        }

                    });

        }
    }

    /**
     * Whatever the status, an install-error notification with the message is posted after any file
     * cleanup.
     */
    protected void handleInstallFailed(int status, String msg,
            DownloadInfo downloadInfo) {
        // remove apk file so that a retry downloads it again
        if (status == -3) {
            deleteApkFile(downloadInfo);
        }

        DownloadNotification.sendInstallErrorNotification(this, downloadInfo, msg);
    }

    /**
     * Besides deleting the file, progress is reset to 0 and the task marked FAILED without a
     * broadcast, which the caller sends; a later NEW or UPDATE request for a FAILED entry
     * re-queues it.
     */
    private void deleteApkFile(DownloadInfo downloadInfo) {
        File file = new File(Utils.getRealFilePath(downloadInfo.getType(),
                downloadInfo.getFileName()));
        if (file.exists() && file.delete()) {
            Logger.d(TAG, "file deleted Successfully");
        }
        downloadInfo.setCompleteSize(0);
        downloadInfo.setState(CommonConstants.DOWNLOAD_STATE_FAILED);
    }

    /**
     * Runs on the handler thread for each start message, whose obj is the interned app id: INITING
     * tasks fetch parameters, INITED tasks start a worker when a slot is free, and all other
     * states are ignored.
     */
    public void dispatchDownloadMessage(Message msg) {
        String appId = (String) msg.obj;

        if (appId != null && !appId.equals("")) {
            DownloadInfo di = DownloadCacheManager.getDownloadInfo(appId);
            if (di != null) {
                int state = di.getState();
                switch (state) {
                    case CommonConstants.DOWNLOAD_STATE_INITING:
                        initDownload(di);
                        break;
                    case CommonConstants.DOWNLOAD_STATE_INITED:
                        if (PlaynowPreferences.getInstance(this)
                                .getSmartDownloadEnabled() &&
                                !Utils.isWifiConnected(this)) {
                            // Under smart download without Wi-Fi, every queued INITED task is
                            // parked at once, not only this one.
                            pendingInitedDownloads();
                            break;
                        }
                        if (canStartNewDownloadThread()) {
                            startDownload(di);
                        } else {
                            // With all slots busy the task is retried in 5 seconds; the delayed
                            // send replaces any queued message for the same id.
                            sendDownloadMessageDelayed(appId, 5000);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void onDownloadFinish(DownloadInfo di) {
        EasyTrackerUtil.sendEvent("下载成功",
                "内容状态", di.getAppName());

        String fileName = di.getFileName();
        String newName = "";
        // Downloads land in a .tmp file. Music is renamed through MusicFileManager, keeping the
        // tmp name when it returns null; apps are cut at the last .tmp, e.g. Game1.0.tmp becomes
        // Game1.0.
        if (fileName != null && fileName.contains(".tmp")) {
            if (Utils.isMusic(di.getType())) {
                newName = mMusicFileManager.renameMusicFileName(di.getMusicId(), di.getAlbumId(),
                        di.getFormat());
                if (newName == null) {
                    newName = fileName;
                }
            } else if (Utils.isApp(di.getType())) {
                newName = fileName.substring(0, fileName.lastIndexOf(".tmp"));
            }
        } else {
            newName = fileName;
        }
        log("new name=" + newName);
        File file = new File(Utils.getRealFilePath(di.getType(), fileName));
        // A failed rename is only logged; the info's file name is set to the new name regardless.
        if (file.exists() && !file.renameTo(new File(Utils.getRealFilePath(di.getType(), newName))) ) {
            Logger.e(TAG, "renameTo " + newName + " failed.");
        }
        di.setFileName(newName);
        if (Utils.isApp(di.getType())) {
            // For apps no list broadcast is sent at this point; the installer callbacks send it.
            // The package name is read from the renamed APK before the install starts.
            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_FINISH,
                    false, true, true);
            di.setPackageName(AppManager.getInstance(this).
                    getApkPackageName(Utils.getRealFilePath(di.getType(), di.getFileName())));
            installApplication(di);
            backupDownloadedApp(di);
        } else if (Utils.isMusic(di.getType())) {
            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_FINISH,
                    true, true, true);
            mMusicFileManager.addMusicFileInfo(new MusicFileInfo(di.getMusicId(), di.getAlbumId(),
                    di.getFileName()));
            mMusicFileManager.persistMusicFileInfo();
            // Below API 18 the scan request is broadcast to a separate media scanner action; from
            // 18 on MediaScannerConnection scans the file with an audio/format MIME type.
            if (Build.VERSION.SDK_INT < 18) {
                Uri uri = Uri.parse("file://" + Utils.getRealFilePath(di.getType(), di.getFileName()));
                Intent intent = new Intent(
                        "com.draratro.walkman.database.media.GenieMediaScannerService.ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE",
                        uri);
                sendBroadcast(intent);
            } else {
                MediaScannerConnection.scanFile(
                        this,
                        new String[] { Utils.getRealFilePath(di.getType(), di.getFileName()) },
                        new String[] { "audio/" + di.getFormat() }, null);
            }
        }

        // Completion is reported to the server with the order id for every download type.
        HttpRequestManager.sendDownloadCompleted(di.getOrderId(),
                di.getIntentFormId(), null);
    }
    
    private void backupDownloadedApp(DownloadInfo di) {
        if (di == null) {
            return;
        }        
        // Apps already in the server-side my-app list cache are skipped; for a logged-in user with
        // an id the app is queued for adding and pushed. The my-app broadcast is sent in every
        // case.
        if (!DownloadCacheManager.includeInMyAppListCache(di.getPackageName())) {
            boolean isLogin = PlaynowPreferences.getInstance(this).getLoginFlag();
            if (isLogin) {
                String somcId = PlaynowPreferences.getInstance(this).getUserSomcID();
                if (somcId != null) {
                    // Size in megabytes rounded to two decimals, e.g. 5,500,000 bytes is 5.2452
                    // MB, times 100 rounds to 525, giving 5.25.
                    float size = Math.round(
                            (di.getLength() / (1024f * 1024f)) * 100) / (float) 100;
                    // String.valueOf turns a null icon, version name or publisher into the text
                    // "null".
                    AppInfo appInfo = new AppInfo(di.getAppId(), di.getAppName(), di.getPackageName(), size,
                            0, String.valueOf(di.getIconUri()), true, 0,
                            String.valueOf(di.getVersionName()), di.getVersionCode(), String.valueOf(di.getPublisher()));
                    addToMyApp(somcId, appInfo);
                }
            }
        }
        sendMyAppBroadcast(2);
    }

    private void onDownloadPaused(DownloadInfo di) {
        updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_PAUSE, true, true, true);
    }

    /**
     * The failure is recorded with analytics after the state has been set, so the recorded state
     * is FAILED.
     */
    private void onDownloadFailed(DownloadInfo di) {
        updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_FAILED, true, true,
                true);

        EasyTrackerUtil.recordDownloadFail(di.getAppId(), di.getAppName(), di.getUrl(),
                di.getState());
    }

    /**
     * Parks the task as WAITTING_WLAN; the network receiver or a smart-download setting change
     * releases it.
     */
    private void onDownloadPending(DownloadInfo di) {
        log("onDownloadPending appid=" + di.getAppId());
        updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN, true, true,
                true);
    }
    
    /**
     * 0. clear cache download info
     * 1. notify update download band
     * 2. notify update app list
     *
     * @param di
     */
    private void onDownloadDeleted(DownloadInfo di) {
        // Acts only while the info is still DELETED; a task restarted in between is left
        // untouched.
        if (di.getState() == CommonConstants.DOWNLOAD_STATE_DELETED) {
            log("onDownloadDeleted, appId: " + di.getAppId());
            
            // The path is resolved while the info still holds its file name, and the file is
            // removed on its own thread.
            final String fileName = Utils.getRealFilePath(di.getType(), di.getFileName());
            new Thread(new Runnable() {

                @Override
                public void run() {
                    //删除文件需要时间
                    Utils.deleteFile(fileName);
                }
            }, "del_apkfile_thread").start();

            DownloadCacheManager.removeDownloadInfo(di.getAppId());
            removeDownloadMessage(di.getAppId());
            cancelDownloadNotification(di);
            // The DELETED state is sent again after the entry left the cache and its notification
            // was cancelled, with list and percentage broadcasts but no notification update.
            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_DELETED, true, false, true);
        }
    }

    /**
     * Central state setter: sets the state, then optionally sends the list broadcast (music or app
     * variant by type), updates the notification and sends the percentage broadcast. Nothing is
     * persisted here; the minute tick and explicit persistDownloadInfos calls save it.
     */
    private void updateDownloadState(DownloadInfo di, int newState,
            boolean sendDownloadStateChangeBroadcast, boolean sendDownloadUpdateNotification,
            boolean sendDownloadPercentageUpdateBroadcast) {
        int oldState = di.getState();
        log("updateDownloadState, DownloadInfo, appId: " + di.getAppId() + " appName: "
                + di.getAppName() + " oldState: " + oldState + " newState: " + newState
                + " sendDownloadStateChangeBroadcast: " + sendDownloadStateChangeBroadcast
                + " sendDownloadUpdateNotification: " + sendDownloadUpdateNotification
                + " sendDownloadPercentageUpdateBroadcast: " + sendDownloadPercentageUpdateBroadcast);
        di.setState(newState);
        // New states 12 and 13 additionally send the pause analytics event.
        if (newState == 12
                || newState == 13) {
            EasyTrackerUtil.sendEvent("下载暂停",
                    "内容状态", di.getAppName());
        }
        if (sendDownloadStateChangeBroadcast) {
            if (Utils.isMusic(di.getType())) {
                sendMusicDownloadStateChangeBroadcast(di.getMusicId(), di.getAlbumId());
            } else if (Utils.isApp(di.getType())) {
                sendDownloadStateChangeBroadcast(di.getAppId());
            }
        }
        if (sendDownloadUpdateNotification) {
            sendDownloadUpdateNotification(di);
        }
        if (sendDownloadPercentageUpdateBroadcast) {
            sendDownloadPercentageUpdateBroadcast(di);
        }
    }

    private void sendDownloadMessage(String appId) {
        if (mDownloadHandler != null && appId != null && !appId.equals("")) {
            // Handler.removeMessages compares obj by reference, so the id is interned: equal ids
            // held in different strings map to one object, and an already queued message for the
            // same task is replaced instead of duplicated.
            mDownloadHandler.removeMessages(CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK, appId.intern());
            mDownloadHandler.obtainMessage(CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK,
                    appId.intern()).sendToTarget();
        }
    }
    
    /**
     * Same replacement rule as sendDownloadMessage, with the new message delivered after
     * delayMillis.
     */
    private void sendDownloadMessageDelayed(String appId, long delayMillis) {
        if (mDownloadHandler != null && appId != null && !appId.equals("")) {
            mDownloadHandler.removeMessages(CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK, appId.intern());
            mDownloadHandler.sendMessageDelayed(
                    mDownloadHandler.obtainMessage(CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK,
                            appId.intern()), delayMillis);
        }
    }
    
    private void removeDownloadMessage(String appId) {
        if (mDownloadHandler != null && appId != null && !appId.equals("")) {
            mDownloadHandler.removeMessages(CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK, appId.intern());
        }
    }

    /**
     * The blocking request runs on a new thread. With ResultCode 1 the analyzer name is saved and
     * Google Analytics is enabled only when it equals GoogleAnalytics; an empty response, another
     * result code or a JSON error leaves the setting unchanged.
     */
    private void resetAnalyticsConfig() {
        new Thread(){
            @Override
            public void run() {
                String strResult = HttpRequestManager.getAnalyzerName("");
                if (strResult == null || strResult.equals("")) {
                    log("reset AnalyticsConfig failed jason result is invalid");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(strResult);
                    log("jsonObject  " + jsonObject.toString());

                    int resultCodeObject = jsonObject.getInt("ResultCode");
                    if (resultCodeObject == 1) {
                        // A missing LogAnalyzer object or AnalysisName key throws JSONException,
                        // which is caught and logged below.
                        String analyzerName = ((JSONObject) jsonObject.get("LogAnalyzer"))
                                .getString("AnalysisName");
                        PlaynowPreferences.getInstance(DownloadBackService.this).saveAnalysisConfig(
                                analyzerName);
                        if (analyzerName.equals("GoogleAnalytics")) {
                            EasyTrackerUtil.setGAEnable(true);
                            EasyTrackerUtil
                                    .setContext(getApplicationContext(), true);
                        } else {
                            EasyTrackerUtil.setGAEnable(false);
                        }
                    } else {
                        log("reset AnalyticsConfig failed resultCodeObject is not 1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    log("reset AnalyticsConfig failed JSONException " + e.getMessage());
                }
            }
        }.start();        
    }

    /**
     * Runs on mDownloadHandlerThread: start-task messages go to dispatchDownloadMessage, and save
     * messages write the download cache and the music file info.
     */
    private class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CommonConstants.DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK:
                    dispatchDownloadMessage(msg);
                    break;
                case CommonConstants.DOWNLOAD_ACTION_SAVE:
                    persistDownloadInfos();
                    mMusicFileManager.persistMusicFileInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a GET through HttpRequestProxy with a 30 s connect and 60 s read timeout, optionally
     * requesting bytes from completeSize onward, e.g. completeSize 4096 sends bytes=4096-.
     */
    private HttpURLConnection getConnection(String url, boolean addRange, int completeSize)
            throws Exception {
        URL downloadUrl = new URL(url);
        HttpURLConnection con = HttpRequestProxy.getFastWapConnection(
                BackManager.getContext(),
                downloadUrl.toString());
        con.setConnectTimeout(30000);
        con.setReadTimeout(60000);
        con.setRequestMethod("GET");

        if (addRange) {
            String range = "bytes=" + completeSize + "-";
            log("range=" + range);
            con.setRequestProperty("RANGE", range);
        }

        con.connect();

        // A 307 reply is followed by reconnecting to its Location header with the same range;
        // other response codes, including other redirects, are returned as they are.
        if (con.getResponseCode() == 307) {
            String location = con.getHeaderField("location");
            con.disconnect();
            con = getConnection(location, addRange, completeSize);
        }

        return con;
    }

    /**
     * Shows an error toast from message data; the context is held weakly, so a message still
     * queued does not keep it alive, and nothing is shown once it is collected.
     */
    private static class UIHandler extends Handler {
        private WeakReference<Context> mContext;

        public UIHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_FAILED_ERROR_MSG) {
                showMessage(msg);
            }
        }

        private void showMessage(Message msg) {
            if (isInstanceAlive()) {
                String errorMsg = msg.getData().getString(ERROR_MSG_KEY);
                Toast.makeText(mContext.get(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }

        private boolean isInstanceAlive() {
            boolean isAlive = false;
            if (mContext != null && mContext.get() != null) {
                isAlive = true;
            }
            return isAlive;
        }
    }

    /**
     * One worker per task: it streams the URL into the task's .tmp file with progress updates, and
     * in finally releases its slot and picks the outcome handler from downloadSuccess and the
     * state other code set meanwhile.
     */
    private class DownloadThread extends Thread {

        /**
         * The same object as in the cache: other threads set its state to pause, delete or park
         * the worker, and the loop reads it on every chunk.
         */
        private DownloadInfo di;

        /**
         * True only for a read to end of stream or an already complete file; it selects
         * onDownloadFinish over the state-based handlers.
         */
        private boolean downloadSuccess = false;

        /**
         * Elapsed-realtime stamp of the last progress report, used to limit reports to one per 1.5
         * seconds.
         */
        private long timePrevious;

        DownloadThread(DownloadInfo dip) {
            this.di = dip;
        }

        public void run() {
            // A task parked after it was queued releases its slot and reports pending without
            // opening a connection.
            if (di.getState() == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN) {
                releaseDownloadThread(di);
                onDownloadPending(di);
                return;
            }
            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_DOWNLOADING, true, true, true);

            // Remembered so that, under smart download, a failure after Wi-Fi was lost during the
            // download is reported as pending instead of failed.
            boolean isWifiConnectedWhenStart = Utils.isWifiConnected(DownloadBackService.this);
            
            byte buf[] = null;
            RandomAccessFile file = null;
            InputStream is = null;
            HttpURLConnection con = null;
            downloadSuccess = false;
            try {
                // Recorded progress equal to a nonzero length counts as finished; returning here
                // still runs finally, which calls onDownloadFinish.
                if (di.getCompleteSize() > 0 && di.getCompleteSize() == di.getLength()) {
                    downloadSuccess = true;
                    return;
                }
                timePrevious = SystemClock.elapsedRealtime();

                // 断点续传时，先判断当前已下文件是否存在，存在的设置complete否则从0开始下载
                int completeSize = 0;
                File tmpFile = new File(Utils.getRealFilePath(di.getType(), di.getFileName()));
                if (tmpFile.exists()) {
                    // Resume progress comes from the file on disk under the name stored before the
                    // rename below, not from the stored count.
                    completeSize = (int) tmpFile.length();
                    Logger.w(TAG, " tmp file complete: " + di.getCompleteSize()
                            + " completeSize: " + completeSize + " tmpFile: " + tmpFile.getPath());
                }

                if (di.getType() == CommonConstants.DOWNLOAD_TYPE_MUSIC) {
                    // The tmp name is rebuilt on each run, from the composed ids for music or from
                    // the app name plus version name otherwise, with path separators replaced.
                    di.setFileName(toFileName(Utils.generateMusicDownloadInfoId(di.getMusicId(),
                            di.getAlbumId()) + ".tmp"));
                } else {
                    di.setFileName(toFileName(di.getAppName() + di.getVersionName() + ".tmp"));//带当前版本号防止更新下载时文件名相同
                }    
                    
                di.setCompleteSize(completeSize);
                log("DownloadThread url:" + di.getUrl() + " appName:" + di.getAppName()
                        + " filename=" + di.getFileName()
                        + " completeSize: " + di.getCompleteSize());
                // A fresh start clears the expected length so it is read again from
                // Content-Length; a resume sends a Range header starting at the on-disk size.
                if (completeSize == 0) {
                    di.setLength(0);
                    con = getConnection(di.getUrl(), false, di.getCompleteSize());
                } else {
                    con = getConnection(di.getUrl(), true, di.getCompleteSize());
                }
                int code = con.getResponseCode();

                // Codes below 200 end the attempt without success; for error codes getInputStream
                // below throws an IOException, which the catch blocks handle.
                if (200 > code) {
                    return;
                }

                // When the server ignored the range (no Content-Range or not 206), the body is the
                // whole file, so progress and the write offset restart at 0 over the old partial
                // data.
                if ((con.getHeaderField("Content-Range") == null || code != 206) &&
                        completeSize > 0) {
                    di.setCompleteSize(0);
                }

                int len = 0;
                is = con.getInputStream();
                // On a resume the stored length is kept; on a fresh start a missing or zero
                // Content-Length ends the attempt, which finally then handles as a failure unless
                // the state changed.
                if (di.getLength() == 0) {
                    int length = con.getContentLength();
                    if (length <= 0) {
                        return;
                    }
                    di.setLength(length);
                }

                buf = new byte[8192];
                File dir = null;
                if (di.getType() == CommonConstants.DOWNLOAD_TYPE_MUSIC) {
                    dir = new File(ServerConfig.MUSIC_ROOT_PATH);
                } else if (di.getType() == CommonConstants.DOWNLOAD_TYPE_APP
                        || di.getType() == CommonConstants.DOWNLOAD_TYPE_GAME) {
                    dir = new File(ServerConfig.APK_PATH);
                }

                // A mkdirs failure is only logged; opening the file below then throws and the
                // attempt ends.
                if (dir != null && !dir.exists()) {
                    if (!dir.mkdirs()) {
                        Logger.e(TAG, "Create folder " + ServerConfig.APK_PATH + " failed.");
                    }
                }
                // The rwd mode writes file content to storage synchronously on every write.
                file = new RandomAccessFile(Utils.getRealFilePath(
                        di.getType(), di.getFileName()), "rwd");
                file.seek(di.getCompleteSize());

                // The loop runs only while the state stays DOWNLOADING, so a pause, delete or WLAN
                // parking from another thread stops it after the current 8 KB chunk.
                while (di.getState() == CommonConstants.DOWNLOAD_STATE_DOWNLOADING) {

                    len = is.read(buf, 0, buf.length);
                    if (len == -1) {
                        break;
                    }
                    file.write(buf, 0, len);

                    di.increaseCompleteSize(len);
                    // Progress goes out at most every 1.5 seconds, and once more when the count
                    // reaches the length exactly.
                    if (SystemClock.elapsedRealtime() - timePrevious > 1500L      
                            || di.getCompleteSize() == di.getLength()) {
                        timePrevious = SystemClock.elapsedRealtime();
                        sendDownloadUpdateNotification(di);
                        sendDownloadPercentageUpdateBroadcast(di);
                    }
                    if (di.getState() == CommonConstants.DOWNLOAD_STATE_DOWNLOADING) {
                        if (di.getCompleteSize() > di.getLength()) {//complete 大于 length 则表示下载文件列表里于此id的文件已不是一个文件
                            // Overshooting the length resets progress, closes and deletes the
                            // partial file, and leaves the loop with len not -1, so the attempt is
                            // not a success.
                            di.setCompleteSize(0);
                            file.close();
                            file = null;
                            tmpFile.delete();
                            break;
                        }
                    }
                }

                // Success requires reaching end of stream; leaving the loop because the state
                // changed does not count.
                if (len == -1) {
                    downloadSuccess = true;
                }

                return;
            } catch (MalformedURLException e) {
                Logger.e(TAG, "DownloadThread", e);
                return;
            } catch (ProtocolException e) {
                Logger.e(TAG, "DownloadThread", e);
                return;
            } catch (FileNotFoundException e) {
                Logger.e(TAG, "DownloadThread", e);
                return;
            } catch (IOException e1) {
                Logger.e(TAG, "DownloadThread", e1);
                // An out-of-space error is detected from the message text and sent as an analytics
                // exception.
                if (e1 != null && e1.getMessage() != null &&
                        e1.getMessage().contains("No space left on device")) {//这个空间不足只要判断字段即可
                    EasyTrackerUtil.sendException("空间不足", true);
                }
                return;
            } catch (Exception e) {
                Logger.e(TAG, "DownloadThread", e);
                return;
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e1) {
                        Logger.e(TAG, "DownloadThread", e1);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        Logger.e(TAG, "DownloadThread", e1);
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e1) {
                        Logger.e(TAG, "DownloadThread", e1);
                    }
                }
                // The slot is released before the outcome is handled, so a follow-up dispatch for
                // this task can start a new worker.
                releaseDownloadThread(di);
                if (downloadSuccess) {
                    onDownloadFinish(di);
                } else {
                    // Without success, a state set by other code picks the handler: PAUSE, DELETED
                    // or WAITTING_WLAN; any other state is a failure.
                    if (di.getState() == CommonConstants.DOWNLOAD_STATE_PAUSE) {
                        onDownloadPaused(di);
                    } else if (di.getState() == CommonConstants.DOWNLOAD_STATE_DELETED) {
                        onDownloadDeleted(di);
                    } else if (di.getState() == CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN) {
                        onDownloadPending(di);
                    } else {
                        log("onDownloadFailed isWifiConnected=" + Utils.isWifiConnected(DownloadBackService.this));
                        // Under smart download, a failure that began on Wi-Fi and ends without it
                        // counts as waiting for WLAN instead of failed.
                        if (PlaynowPreferences.getInstance(DownloadBackService.this)
                                .getSmartDownloadEnabled() &&
                                isWifiConnectedWhenStart &&
                                !Utils.isWifiConnected(DownloadBackService.this)) {
                            onDownloadPending(di);
                        } else {
                            onDownloadFailed(di);
                        }
                    }
                }

            }
        }
    }

    public void persistDownloadInfos() {
        // Snapshots the cache into a new map on the calling thread and serializes the snapshot to
        // downloads_opt.db on a new thread; an empty cache writes nothing and leaves any older
        // file in place.
        if (DownloadCacheManager.getDownloadInfoTotalCache().size() > 0) {
            final Map<String, DownloadInfo> tempDataMap = new HashMap<String, DownloadInfo>();
            tempDataMap.putAll(DownloadCacheManager.getDownloadInfoTotalCache());

            //已下载的文件不存在时，重置对应的下载状态
            for( Iterator<Map.Entry<String, DownloadInfo>> iter = tempDataMap.entrySet().iterator(); iter.hasNext();) {
                DownloadInfo di = iter.next().getValue();
                int state = di.getState();
                // The snapshot holds the same DownloadInfo objects as the cache, so changes here
                // reach the live entries. Tasks past the parameter stage with progress are
                // checked: if their file is gone, DOWNLOADING or FINISH ones restart from zero as
                // FAILED, and each such task's worker entry is released.
                if ( state != CommonConstants.DOWNLOAD_STATE_UNINIT &&
                        state != CommonConstants.DOWNLOAD_STATE_INITING &&
                        state != CommonConstants.DOWNLOAD_STATE_INITED &&
                        state != CommonConstants.DOWNLOAD_STATE_INIT_FAILED &&
                        di.getCompleteSize() > 0 ) {
                    String filename = Utils.getRealFilePath(di.getType(), di.getFileName());
                    File file = new File(filename);
                    if ( !file.exists() ) {
                        if (di.getState() == CommonConstants.DOWNLOAD_STATE_DOWNLOADING ||
                                di.getState() == CommonConstants.DOWNLOAD_STATE_FINISH) {
                            di.setCompleteSize(0);
                            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_FAILED,
                                    true, true, true );
                        }
                        releaseDownloadThread(di);
                    }
                }
            }

            new Thread() {
                public void run() {
                    // Writes synchronize on the service, so overlapping saves don't interleave in
                    // the file.
                    synchronized (DownloadBackService.this) {
                        mIsSaving = true;
                        FileOutputStream fos = null;
                        ObjectOutputStream oos = null;
                        try {
                            fos = DownloadBackService.this.openFileOutput(
                                    "downloads_opt.db", MODE_PRIVATE);
                            oos = new ObjectOutputStream(fos);
                            oos.writeObject(tempDataMap);
                            oos.flush();
                            fos.flush();
                            log("save file " + tempDataMap.toString());
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                        } finally {
                            if (oos != null) {
                                try {
                                    oos.close();
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                }
                            }
                        }
                        mIsSaving = false;
                    }

                }
            }.start();

        }
    }
    
    /**
     * The caller's list is copied into a new list before it is handed to the background writer.
     */
    private void persistAppUpdateList(List<AppInfo> list) {
        String fileName = "appupdate_opt.db";
        final List<AppInfo> tmpDataList = new ArrayList<AppInfo>();
        tmpDataList.addAll(list);
        persistDataCache(SAVE_TYPE_UPDATE_LIST, fileName, tmpDataList);        
    }
    
    /**
     * Snapshots the ignore map before the background write, so later changes to the cache don't
     * reach the write.
     */
    private void persistAppUpdateIgnoreCache() {
        String fileName = "appupdateignore_opt.db";
        final Map<String, String> tempDataMap = new HashMap<String, String>();
        tempDataMap.putAll(DownloadCacheManager.getAppUpdateIgnoreCache());
        persistDataCache(SAVE_TYPE_UPDATE_IGNORE, fileName, tempDataMap);
    }

    /**
     * Reads the persisted download infos; interrupted downloads are marked as failed.
     */
    @SuppressWarnings("unchecked")
    public Map<String, DownloadInfo> readDownloadInfosFromFile() {
        // The file is looked up in fileList() first, so a missing file yields an empty map without
        // an exception.
        String[] fileList = fileList();
        Map<String, DownloadInfo> dataMap = null;
        boolean isExists = false;
        for (String fn : fileList) {
            if ("downloads_opt.db".equals(fn)) {
                isExists = true;
                break;
            }
        }
        if (isExists) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = openFileInput("downloads_opt.db");
                ois = new ObjectInputStream(fis);
                dataMap = (HashMap<String, DownloadInfo>) ois.readObject();
                if (dataMap != null) {
                    for (Iterator<Map.Entry<String, DownloadInfo>> iter = dataMap.entrySet().iterator(); iter
                            .hasNext();) {
                        DownloadInfo info = iter.next().getValue();
                        if (info.getState() == CommonConstants.DOWNLOAD_STATE_DOWNLOADING) {
                            info.setState(CommonConstants.DOWNLOAD_STATE_FAILED);
                        }
                    }
                }
            } catch (Exception e) {
                // A file that cannot be read or cast yields an empty map, so all saved tasks are
                // dropped.
                dataMap = new HashMap<String, DownloadInfo>();
                Logger.e(TAG, "" + e.getMessage());
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }
        }
        if (dataMap == null) {
            dataMap = new HashMap<String, DownloadInfo>();
        }
        return dataMap;
    }

    /**
     * Returns null when the file is missing or unreadable, as readDataFromFile does.
     */
    public ArrayList<AppInfo> readAppUpdateListFromFile() {
        return readDataFromFile("appupdate_opt.db");
    }

    public Map<String, String> readAppUpdateIgnoreMapFromFile() {
        return readDataFromFile("appupdateignore_opt.db");
    }

    /**
     * A global broadcast that carries only the app id; nothing is sent for a null id.
     */
    private void sendDownloadStateChangeBroadcast(String appId) {
        if (appId != null) {
            Intent it = new Intent("com.sonyericsson.playnowchina.android.dowload_applist_update_broadcast");
            it.putExtra("extra_key_download_broadcast_appid", appId);
            sendBroadcast(it);
        }
    }

    /**
     * Sent only when both ids are non-empty.
     */
    private void sendMusicDownloadStateChangeBroadcast(String musicId, String albumId) {
        if (!TextUtils.isEmpty(musicId) && !TextUtils.isEmpty(albumId)) {
            Intent it = new Intent("com.sonyericsson.playnowchina.android.dowload_musiclist_update_broadcast");
            it.putExtra("extra_key_download_broadcast_musicid", musicId);
            it.putExtra("extra_key_download_broadcast_albumid", albumId);
            sendBroadcast(it);
        }
    }

    private void sendDownloadUpdateNotification(DownloadInfo di) {
        // The field is read once into a local, so onDestroy nulling it meanwhile cannot cause a
        // NullPointerException later in this method.
        Map<String, DownloadNotification> notificationsMap = mDownloadNotificationsMap;
        if (notificationsMap == null) {
            return;
        }
            // for notification bar
        if (di != null && (di.getState() != CommonConstants.DOWNLOAD_STATE_UNINIT && di.getState() != CommonConstants.DOWNLOAD_STATE_INIT_FAILED)
                && di.getState() != CommonConstants.DOWNLOAD_STATE_DELETED) {
            // The first report creates the notification unless the task is FAILED, and later
            // reports update it; UNINIT, INIT_FAILED and DELETED only drop the map entry, and
            // cancelling is left to cancelDownloadNotification.
            DownloadNotification dn = notificationsMap.get(di.getAppId());
            if (dn == null) {// 第一次发通知
                log("sendDownloadUpdateNotification, new Notification appId: " + di.getAppId()
                        + " completeSize: " + di.getCompleteSize() + " length: " + di.getLength()
                        + " percentage: " + di.calculatePercentage());
                if (di.getState() != CommonConstants.DOWNLOAD_STATE_FAILED) {
                    dn = new DownloadNotification(di);
                    notificationsMap.put(di.getAppId(), dn);
                }
            } else {
                log("sendDownloadUpdateNotification, update appId: " + di.getAppId()
                        + " completeSize: " + di.getCompleteSize() + " length: " + di.getLength()
                        + " percentage: " + di.calculatePercentage());
                dn.update(di);
            }
        } else if (di != null) {
            notificationsMap.remove(di.getAppId());
        }
    }

    /**
     * Music and app variants use different actions and id extras, and both carry complete size,
     * length, percentage and state; other types send nothing.
     */
    private void sendDownloadPercentageUpdateBroadcast(DownloadInfo di) {
        if (di != null) {
            Intent it = null;
            if (Utils.isMusic(di.getType())) {
                it = new Intent(
                        "com.sonyericsson.playnowchina.android.music_download_percentage_update_broadcast");
                it.putExtra("extra_key_download_broadcast_musicid", di.getMusicId());
                it.putExtra("extra_key_download_broadcast_albumid", di.getAlbumId());
                it.putExtra("extra_key_download_broadcast_complete_size",
                        di.getCompleteSize());
                it.putExtra("extra_key_download_broadcast_length", di.getLength());
                it.putExtra("extra_key_download_broadcast_percentage",
                        di.calculatePercentage());
                it.putExtra("extra_key_download_broadcast_state",
                        di.getState());
            } else if (Utils.isApp(di.getType())) {
                it = new Intent("com.sonyericsson.playnowchina.android.download_percentage_update_broadcast");
                it.putExtra("extra_key_download_broadcast_appid", di.getAppId());
                it.putExtra("extra_key_download_broadcast_complete_size",
                        di.getCompleteSize());
                it.putExtra("extra_key_download_broadcast_length", di.getLength());
                it.putExtra("extra_key_download_broadcast_percentage",
                        di.calculatePercentage());
                it.putExtra("extra_key_download_broadcast_state",
                        di.getState());
            }

            if (it != null) {
                sendBroadcast(it);
            }
        }
    }

    /**
     * Every caller here passes type 2; the launcher badge is also refreshed with the size of
     * AppManager's filtered update list.
     */
    private void sendAppUpdateBroadcast(int type) {
        Intent it = new Intent("com.sonyericsson.playnowchina.android.appupdate_applist_update_broadcast");
        it.putExtra("extra_key_appupdate_broadcast_type", type);
        sendBroadcast(it);

        sendBadgeBroadcast(AppManager.getInstance(this).getFilteredAppUpdateList().size());
    }

    /**
     * A local broadcast, so only receivers in this process get it; the info may be null when
     * nothing is stored.
     */
    private void sendSonyMusicNewsUpdateBroadcast(MusicNewsInfo newInfo) {
        Intent it = new Intent("com.sonyericsson.playnowchina.android.update_news_update_broadcast");
        it.putExtra("extra_key_newsupdate_broadcast_info", newInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }

    /**
     * Below Android M the badge goes out as a permission-protected broadcast and a count of 0
     * hides it; from M on the count is inserted into the badge provider, where argument and
     * permission errors are swallowed.
     */
    private void sendBadgeBroadcast(int count) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent badgeIntent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                        getPackageName());
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                        "com.sonyericsson.playnowchina.android.app.LoginActivity");
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                        String.valueOf(count));
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
                        count > 0);
                sendBroadcast(badgeIntent, "com.sonyericsson.home.permission.RECEIVE_BADGE");
            } else {
                String activityName = MainActivity.class.getName();
                String packageName = getPackageName();
                ContentValues contentValues = new ContentValues();
                contentValues.put("badge_count", count);
                contentValues.put("package_name", packageName);
                contentValues.put("activity_name", activityName);

                try {
                    getContentResolver().insert(BadgeProviderContract.CONTENT_URI, contentValues);
                } catch (IllegalArgumentException | SecurityException e) {
                }
            }
        } catch (Exception e) {
            Logger.e(TAG,"sendBadgeBroadcast failed exception="+e);
        }
    }

    /**
     * Every caller here passes type 2.
     */
    private void sendMyAppBroadcast(int type) {
        Intent it = new Intent("com.sonyericsson.playnowchina.android.myapp_list_broadcast");
        it.putExtra("extra_key_myapp_broadcast_type", type);
        sendBroadcast(it);
    }

    private void sendMyMusicBroadcast(int type) {
        Intent it = new Intent("com.sonyericsson.playnowchina.android.mymusic_list_broadcast");
        it.putExtra("extra_key_mymusic_broadcast_type", type);
        sendBroadcast(it);
    }

    /**
     * Returns true when the incoming info should be inserted: no cached entry, or one in FINISH,
     * DELETED, INIT_FAILED or INSTALLED, which is removed with its notification first. An entry in
     * any other state is kept and false returned, and a FAILED one is re-queued as INITED or
     * WAITTING_WLAN. A null or empty id returns false.
     */
    private boolean checkInsertNewDownloadTask(String appId, int action) {
        boolean result = true;
        if (appId != null && !appId.equals("")) {
            DownloadInfo di = DownloadCacheManager.getDownloadInfo(appId);
            if (di != null) {
                int state = di.getState();
                log("checkInsertNewDownloadTask, action: " + action + " state: " + state);
                if (state == CommonConstants.DOWNLOAD_STATE_FINISH
                        || state == CommonConstants.DOWNLOAD_STATE_DELETED
                        || state == CommonConstants.DOWNLOAD_STATE_INIT_FAILED
                        || state == CommonConstants.DOWNLOAD_STATE_INSTALLED) {
                    cancelDownloadNotification(di);
                    DownloadCacheManager.removeDownloadInfo(appId);
                } else {
                    if (state == CommonConstants.DOWNLOAD_STATE_FAILED) {
                        cancelDownloadNotification(di);
                        if (PlaynowPreferences.getInstance(this)
                                .getSmartDownloadEnabled() &&
                                !Utils.isWifiConnected(this)) {
                            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_WAITTING_WLAN,
                                    true, true, true);
                        } else {
                            updateDownloadState(di, CommonConstants.DOWNLOAD_STATE_INITED,
                                    true, true, true);
                        }
                    }
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }
    
    private void log(String message) {
        Logger.d(TAG, message);
    }

    /**
     * Replaces '/' and the platform separator with '_', e.g. "A/B1.0.tmp" becomes "A_B1.0.tmp", so
     * a name cannot reach into a subdirectory.
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace(File.separatorChar, '_');
    }
    
    /**
     * Returns null when the file is missing or cannot be read; the cast is unchecked, so a type
     * mismatch surfaces at the caller that uses the result.
     */
    @SuppressWarnings("unchecked")
    private <T> T readDataFromFile(String fileName) {
        
        String[] fileList = fileList();
        T dataList = null;

        boolean isExists = false;        
        for (String fn : fileList) {
            if (fileName.equals(fn)) {
                isExists = true;
                break;
            }
        }
        
        if (isExists) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = openFileInput(fileName);
                ois = new ObjectInputStream(fis);
                dataList = (T) ois.readObject();

            } catch (Exception e) {
                dataList = null;
                Logger.e(TAG, "" + e.getMessage());
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }
        }
        
        Logger.d(TAG, "readListFromFile dataList.size=" + dataList);
        
        return dataList;
    }
    
    /**
     * The user id is embedded in the file name, e.g. id abc reads myapp_add_abc_opt.db.
     */
    private List<AppInfo> readMyAppAddListFromFile(String somcId) {
        String fileName = String.format("myapp_add_%s_opt.db", somcId);//每个用户单独的
        return readDataFromFile(fileName);
    }
    
    private List<String> readMyAppRemoveListFromFile(String somcId) {
        String fileName = String.format("myapp_remove_%s_opt.db", somcId);//每个用户单独的
        return readDataFromFile(fileName);
    }
    
    /**
     * Snapshots the add queue into a new list before the background write, under the same per-user
     * name the reader uses.
     */
    private void persistMyAppAddCache(String somcId) {
        String fileName = String.format("myapp_add_%s_opt.db", somcId);//每个用户单独的
        final List<AppInfo> dataCopy = new ArrayList<AppInfo>();
        dataCopy.addAll(DownloadCacheManager.getMyAppAddCache());
        Logger.d(TAG, "persistMyAppAddCache getMyAppAddCache.size=" + dataCopy.size());
        persistDataCache(SAVE_TYPE_MYAPP_ADD, fileName, dataCopy);
    }

    /**
     * Snapshots the remove queue into a new list before the background write, under the same
     * per-user name the reader uses.
     */
    private void persistMyAppRemoveCache(String somcId) {
        String fileName = String.format("myapp_remove_%s_opt.db", somcId);//每个用户单独的
        final List<String> dataCopy = new ArrayList<String>();
        dataCopy.addAll(DownloadCacheManager.getMyAppRemoveCache());
        Logger.d(TAG, "persistMyAppRemoveCache getMyAppRemoveCache.size=" + dataCopy.size());
        persistDataCache(SAVE_TYPE_MYAPP_REMOVE, fileName, dataCopy);
    }

    /**
     * Writes on a fresh thread; when the busy flag for its save type is already set, the thread
     * returns without writing, so that data is dropped rather than queued.
     */
    private <T> void persistDataCache(final int saveType, final String fileName, final T data) {
        new Thread() {
            public void run() {
                switch (saveType) {
                    case SAVE_TYPE_UPDATE_LIST:
                        if (!mIsUpdateListSaving) {//avoid multi thread
                            mIsUpdateListSaving = true;
                        } else {
                            return;
                        }
                        break;
                    case SAVE_TYPE_UPDATE_IGNORE:
                        if (!mIsUpdateIgnoreSaving) {//avoid multi thread
                            mIsUpdateIgnoreSaving = true;
                        } else {
                            return;
                        }
                        break;
                    case SAVE_TYPE_MYAPP_ADD:
                        if (!mIsMyAppAddListSaving) {//avoid multi thread
                            mIsMyAppAddListSaving = true;
                        } else {
                            return;
                        }
                        break;
                    case SAVE_TYPE_MYAPP_REMOVE:
                        if (!mIsMyAppRemoveListSaving) {//avoid multi thread
                            mIsMyAppRemoveListSaving = true;
                        } else {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                FileOutputStream fos = null;
                ObjectOutputStream oos = null;
                try {
                    fos = openFileOutput(fileName, MODE_PRIVATE);
                    oos = new ObjectOutputStream(fos);
                    oos.writeObject(data);
                    oos.flush();
                    fos.flush();
                    log("save file " + data.toString());
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                        }
                    }
                }
                // The busy flag is cleared after the streams are closed, whether or not the write
                // succeeded.
                switch (saveType) {
                    case SAVE_TYPE_UPDATE_LIST:
                        mIsUpdateListSaving = false;
                        break;
                    case SAVE_TYPE_UPDATE_IGNORE:
                        mIsUpdateIgnoreSaving = false;
                        break;
                    case SAVE_TYPE_MYAPP_ADD:
                        mIsMyAppAddListSaving = false;
                        break;
                    case SAVE_TYPE_MYAPP_REMOVE:
                        mIsMyAppRemoveListSaving = false;
                        break;
                    default:
                        break;
                }
            }
        }.start();
    }

    /**
     * Does nothing for an empty id. On success the server list replaces the cache; on failure code
     * 100 the cache is cleared; the my-app lists are told to refresh in both callbacks.
     */
    private void requestMyAppList(final String somcId) {
        if (!TextUtils.isEmpty(somcId)) {
            HttpRequestManager.getMyAppsList(somcId, new RequestCallback<List<AppInfo>>() {

                @Override
                public void onSuccess(List<AppInfo> serverData, PageInfo pageInfo) {
                    DownloadCacheManager.resetMyAppListCache(serverData);
                    sendMyAppBroadcast(2);
                }

                @Override
                public void onFindCache(List<AppInfo> cacheData, PageInfo pageInfo) {

                }

                @Override
                public void onFailed(int responseCode, String message) {
                    log("getAppUpdateList onFailed, responseCode: " + responseCode + " message: "
                            + message);
                    // should clear the cache
                    if (responseCode == 100) {
                        DownloadCacheManager.resetMyAppListCache();
                    }
                    sendMyAppBroadcast(2);
                }
            });
        }
    }
    
    /**
     * The result of insertMyAppRemoveCache selects the branch: on true the remove queue is saved
     * and pushed, on false the add queue is saved and pushed instead; the my-app broadcast follows
     * either way.
     */
    private void removeFromMyApp(String userId, String packageName) {
        if (DownloadCacheManager.insertMyAppRemoveCache(packageName)) {
            persistMyAppRemoveCache(userId);
            removeFromMyApp(userId);
        } else {
            persistMyAppAddCache(userId);
            addToMyApp(userId);
        }
        sendMyAppBroadcast(2);
    }
    
    /**
     * Sends the whole remove queue; on success it is emptied, saved and the server list refetched,
     * while on failure the queue stays for the next push.
     */
    private void removeFromMyApp(final String userId) {
        if (DownloadCacheManager.getMyAppRemoveCache().size() > 0) {
            HttpRequestManager.sendRemoveMyAppRequest(userId,
                    DownloadCacheManager.getMyAppRemoveCache(),
                    new RequestCallback<List<AppInfo>>() {

                        @Override
                        public void onSuccess(List<AppInfo> serverData, PageInfo pageInfo) {
                            DownloadCacheManager.resetMyAppRemoveCache(null);//传null清空
                            persistMyAppRemoveCache(userId);
                            requestMyAppList(userId);
                        }

                        @Override
                        public void onFindCache(List<AppInfo> cacheData, PageInfo pageInfo) {

                        }

                        @Override
                        public void onFailed(int responseCode, String message) {

                        }

                    });
        }
    }
    
    /**
     * The result of insertMyAppAddCache selects the branch: on true the add queue is saved and
     * pushed, on false the remove queue is saved and pushed instead; the my-app broadcast follows
     * either way.
     */
    private void addToMyApp(String userId, AppInfo appInfo) {
        if (DownloadCacheManager.insertMyAppAddCache(appInfo)) {
            persistMyAppAddCache(userId);
            addToMyApp(userId);
        } else {
            persistMyAppRemoveCache(userId);
            removeFromMyApp(userId);
        }
        sendMyAppBroadcast(2);
    }
    
    /**
     * Sends the whole add queue; on success it is emptied, saved and the server list refetched,
     * while on failure the queue stays for the next push.
     */
    private void addToMyApp(final String userId) {
        if (DownloadCacheManager.getMyAppAddCache().size() > 0) {
            HttpRequestManager.sendAddMyAppRequest(userId,
                    DownloadCacheManager.getMyAppAddCache(), new RequestCallback<List<AppInfo>>() {

                        @Override
                        public void onSuccess(List<AppInfo> serverData, PageInfo pageInfo) {
                            DownloadCacheManager.resetMyAppAddCache(null);
                            persistMyAppAddCache(userId);
                            requestMyAppList(userId);
                        }

                        @Override
                        public void onFailed(int responseCode, String message) {

                        }

                        @Override
                        public void onFindCache(List<AppInfo> cacheData, PageInfo pageInfo) {

                        }
                    });
        }
    }
    
    /**
     * A user who is not logged in is sent with a null id. Only a non-null result replaces the
     * order cache and triggers the my-music refresh; failures and cache hits leave it unchanged.
     */
    private void requestMyMusicOrderList() {
            String soncId = null;
            if (PlaynowPreferences.getInstance(DownloadBackService.this).getLoginFlag()) {
                soncId = PlaynowPreferences.getInstance(DownloadBackService.this)
                        .getUserSomcID();
            }
            HttpRequestManager.getPayedOrderList(soncId,
                    new RequestCallback<List<MusicOrder>>() {

                        @Override
                        public void onSuccess(List<MusicOrder> serverData, PageInfo pageInfo) {                            
                            if (serverData != null) {
                                DownloadCacheManager.resetMusicOrderListCache(serverData);
                                sendMyMusicBroadcast(2);
                            }
                        }

                        @Override
                        public void onFindCache(List<MusicOrder> cacheData, PageInfo pageInfo) {

                        }

                        @Override
                        public void onFailed(int responseCode, String message) {

                        }
                    });
    }
}
