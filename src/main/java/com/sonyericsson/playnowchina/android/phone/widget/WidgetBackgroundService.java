/*
 * Keeps the home-screen widget's app, game and ad lists filled and its views refreshed, as a
 * started, unbound service driven by integer action codes in incoming intents. Each list is
 * fetched over HTTP into a shared in-memory cache, saved to a file cache and has its icons
 * pre-downloaded, after which update broadcasts tell the widget provider to redraw. A Handler
 * built at creation carries the delayed work: failed-request retries, the three-second reset of a
 * selected grid item, and a thirty-second whole-widget refresh. An alarm re-sends the fetch action
 * every twenty-four hours while a widget is placed, and static busy flags keep two requests of the
 * same kind from overlapping.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class WidgetBackgroundService extends Service {
    private static final String TAG = WidgetBackgroundService.class.getSimpleName();
    /**
     * Set while a grid item is showing its selected state; the whole-widget refresh waits while it
     * is true. It is cleared when the selection is reset or action 1 arrives, and is static so the
     * static handler and callbacks share it.
     */
    private static boolean isWidgetItemShowingDetail = false;
    /**
     * Per-kind busy flags, static so the request callbacks can clear them; while one is true, any
     * further request of that kind returns without doing anything, including a queued retry.
     */
    private static boolean mIsWidgetAppRequesting = false;
    private static boolean mIsWidgetGameRequesting = false;
    private static boolean mIsWidgetADRequesting = false;
    private Context mContext;
    private Handler mHandler;
    private AlarmManager mAlarmManager = null;
    private BroadcastReceiver mUpdateReceiver = null;
    private BroadcastReceiver mCongurationOrStatusChangedReceiver = null;
    /**
     * Kept so cancelAlarmer can remove the pending alarm; replaced each time an AlarmObject is
     * enacted.
     */
    private PendingIntent mPendingIntent = null;
    /**
     * Handler message codes; REFRESH_WHOLE_MESSAGE is only logged when handled.
     */
    private final static int AUTO_CANCEL_MESSAGE = 1;
    private final static int REFRESH_WHOLE_MESSAGE = 2;
    private final static int REQUEST_WIDGET_APP_MESSAGE = 3;
    private final static int REQUEST_WIDGET_GAME_MESSAGE = 4;
    private final static int REQUEST_WIDGET_AD_MESSAGE = 5;
    private final static int AUTO_REFRESH_WHOLE_MESSAGE = 6;
    private final static int REQUEST_WIDGET_ALL_ICONS = 7;
    /**
     * Starting retry counts: a request started with 0 can be retried until the count reaches 5,
     * while one started with 5 gets no retry at all.
     */
    private final static int REQUEST_WIDGET_CONTENT_RETRY_FIRST_TIME = 0;
    private final static int REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES = 5;
    /**
     * Delays in milliseconds: 5000 between retries, 3000 before a selected item is reset, 10000
     * for each postponement of the whole refresh while an item is selected, and 30000 from a timer
     * reset to that refresh.
     */
    private final static int REQUEST_WIDGET_CONTENT_RETRY_INTERVAL_TIME = 5000;
    private final static int AUTO_CANCEL_TIMER = 3000;
    private final static int WIDGET_AUTO_UPDATE_ALL_DELAYL = 10000;
    private final static int WIDGET_AUTO_UPDATE_ALL_INTERVAL = 30000;
    /**
     * Page size of 100 items passed with each list request.
     */
    private static final int WIDGET_CONTENT_PAGE_SIZE = 100;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the gap between scheduled fetches.
     */
    private final static long TIMEGAP_INIT = 24L * 60L * 60L * 1000L;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }
    
    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        super.onCreate();
        // The flag on the application object lets other components see that the service is
        // running; onDestroy sets it back to false.
        mContext = this;
        // init WidgetServiceStarted Boolean
        ((SonyStoreApplication)mContext.getApplicationContext()).mIsWidgetServiceStarted = true;
        
        // Seeds the in-memory lists from the file cache before any network fetch, so the widget
        // has content at once. Keys 13, 11 and 12 match the keys the ad, app and game success
        // handlers save under, and the second argument 1 or 2 picks the app or game list.
        DownloadCacheManager.resetWidgetADListCache(CacheDataManager.getWidgetContentCache(13));
        DownloadCacheManager.resetWidgetAppOrGameListCache(CacheDataManager.getWidgetContentCache(11), 1);
        DownloadCacheManager.resetWidgetAppOrGameListCache(CacheDataManager.getWidgetContentCache(12), 2);
        // Created on the thread running onCreate, so its delayed messages run on that thread; it
        // refers to the service only weakly.
        mHandler = new MessageHandler(this);
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Both receivers stay registered until onDestroy unregisters them.
        registerAppStateChangeReceiver();
        registerCongurationOrStatusChangedReceiver();
    }
    
    /**
     * Update Widget immediately
     */
    private static void refreshWidget(final Context context, int widgetPage, int widgetId) {
        // Setting the page's current index to -1 clears its selected item, and notifying that
        // grid's view id makes the widget reload the page; page 1 is the front grid and page 2 the
        // behind grid, while any other value only clears the flag. The AUTO_CANCEL_MESSAGE calls
        // this three seconds after a selection.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (widgetPage == 1) {
            CachedDataFront data = CachedDataFront.getInstance(context);
            data.setCurrentIndex(-1);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.front_grid_in_flipper);
        } else if ((widgetPage == 2)) {
            CachedDataBehind data = CachedDataBehind.getInstance(context);
            data.setCurrentIndex(-1);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.behind_grid_in_flipper);
        }
        isWidgetItemShowingDetail = false;
    }
    
    /**
     * Handle launch intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned only for a null intent, which the system passes when it
        // restarts a sticky service; otherwise the value comes from Service's default
        // implementation.
        int ret = START_STICKY;
        if (intent != null) {
            // Action codes: 1 restarts the refresh timer, 2 schedules the reset of a selected
            // item, 3 runs the scheduled fetch, 4 to 6 fetch the app, game or ad list once, and 7
            // loads one icon. A missing code (-1) or an unknown one does nothing.
            int action = intent.getIntExtra("extra_key_widget_service_action", -1);
            Logger.d(TAG, "onStartCommand, action: " + action);
            switch(action) {
                // reset the auto refresh timer
                case 1: {
                    // Drops any pending item reset and clears the selection flag before restarting
                    // the 30-second timer, so that refresh is not postponed.
                    mHandler.removeMessages(AUTO_CANCEL_MESSAGE);
                    isWidgetItemShowingDetail = false;
                    resetRefreshTime();
                    break;
                }
                
                case 2: {
                    handleAutoCancelMessage(intent);
                    break;
                }
                
                case 3: {
                    execTask();
                    break;
                }
                
                case 4: {
                    // Passing the maximum as the retry count gives a single attempt: on failure no
                    // retry is queued, and the widget is told at once to redraw from its cache.
                    requestWidgetAppContent(mContext, mHandler, REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES);
                    break;
                }
                
                case 5: {
                    requestWidgetGameContent(mContext, mHandler, REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES);
                    break;
                }
                
                case 6: {
                    requestWidgetADContent(mContext, mHandler, REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES);
                    break;
                }
                
                case 7: {
                    // There is no break, so control continues into the default branch, which only
                    // breaks.
                    loadIcon(mContext, intent.getStringExtra("extra_key_widget_service_iconurl"));
                }
                
                default: {
                    break;
                }
            }

            ret = super.onStartCommand(intent, flags, startId);
        }
        return ret;
    }
    
    private void resetRefreshTime() {
        // Records now as the last update time and replaces any pending refresh with one due in 30
        // s. That refresh fires once; another is queued only when this method runs again.
        if (mHandler != null) {
            GlobalCachedData.getInstance(mContext).setLastUpdateTime(System.currentTimeMillis());
            mHandler.removeMessages(AUTO_REFRESH_WHOLE_MESSAGE);
            Message refreshMessage = new Message();
            refreshMessage.what = AUTO_REFRESH_WHOLE_MESSAGE;
            mHandler.sendMessageDelayed(refreshMessage, WIDGET_AUTO_UPDATE_ALL_INTERVAL);
        }
    }
    
    /**
     * Handle AUTO_CANCEL_MESSAGE
     */
    private void handleAutoCancelMessage(Intent intent) {
        if (mHandler != null) {
            // drop any pending auto cancel message before scheduling a new one
            mHandler.removeMessages(AUTO_CANCEL_MESSAGE);
            
            // Only page index 1 or 2 with a selected item (current index not -1) schedules a
            // reset. Any other case, including a missing extra (-1), only drops the earlier
            // message.
            int wigetPageIndex  = intent.getIntExtra("extra_key_widget_page_index", -1);
            if (isNeedSendAutoCancelMessage(wigetPageIndex)) {
                // Marking detail as showing makes the whole-widget refresh wait until this reset
                // has run.
                isWidgetItemShowingDetail = true;
                // get widgetId
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                sendAutoCancelMessageToHandler(wigetPageIndex, appWidgetId);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Undoes onCreate's setup: the started flag, both receivers, the daily alarm, then the
        // in-memory widget lists.
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        if(mContext != null) {
            // reset WidgetServiceStarted Boolean
            ((SonyStoreApplication)mContext.getApplicationContext()).mIsWidgetServiceStarted = false;
        }
        
        unregisterAppStateChangeReceiver();
        unregisterCongurationOrStatusChangedReceiver();
        cancelAlarmer();
        // reset content
        DownloadCacheManager.clearWidgetContentCache();
    }
    
    /**
     * True only when the given page has a selected item; index -1 means nothing is selected, and
     * pages other than 1 and 2 always give false.
     */
    private boolean isNeedSendAutoCancelMessage(int wigetPageIndex) {
        boolean isNeedSendMessage = false;
        if (wigetPageIndex == 1) {
            if (CachedDataFront.getInstance(this).getCurrentIndex() != -1) {
                isNeedSendMessage = true;
            }
        } else if (wigetPageIndex == 2) {
            if (CachedDataBehind.getInstance(this).getCurrentIndex() != -1) {
                isNeedSendMessage = true;
            }
        }
        return isNeedSendMessage;    
    }
    
    /**
     * Page index goes in arg1 and widget id in arg2, so the handler can call refreshWidget with
     * both 3 s later.
     */
    private void sendAutoCancelMessageToHandler(int widgetPageIndex, int appWidgetId) {
        Message msg = new Message();
        msg.what = AUTO_CANCEL_MESSAGE;
        msg.arg1 = widgetPageIndex;
        msg.arg2 = appWidgetId;
        mHandler.sendMessageDelayed(msg, AUTO_CANCEL_TIMER);
    }
    
    /**
     * request widget content, which contains ad, app, game
     */
    private void requestWidgetContent() {
        // All three start at retry count 0, so each may be retried up to five times. The calls
        // only start requests and return at once, and a kind that is already in flight is skipped.
        requestWidgetGameContent(mContext, mHandler, REQUEST_WIDGET_CONTENT_RETRY_FIRST_TIME);
        requestWidgetAppContent(mContext, mHandler, REQUEST_WIDGET_CONTENT_RETRY_FIRST_TIME);
        requestWidgetADContent(mContext, mHandler, REQUEST_WIDGET_CONTENT_RETRY_FIRST_TIME);
    }
    
    /**
     * Sends the provider's custom REFRESH action once per placed widget, reusing one intent whose
     * widget-id extra is overwritten before each send; with no placed widgets, nothing is sent.
     */
    public static void sendRefreshMessage(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intent intent = new Intent(context, SonySelectWidgetProvider.class);
        intent.setAction("com.sonyericsson.sonyselect.REFRESH");
        ComponentName cn = new ComponentName(context, SonySelectWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(cn);
        for (int widgetId : widgetIds) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            context.sendBroadcast(intent);
        }
    }
    
    /*
     * request the app list; on failure retries through the handler until the max retry count is reached
     */
    private static void requestWidgetAppContent(final Context context, final Handler hanlder, final int retryTimes) {
        // Checked and set without locking; whichever callback arrives clears the flag again.
        if (!mIsWidgetAppRequesting) {            
            mIsWidgetAppRequesting = true;
            HttpRequestManager.getWidgetContentList(1, 1, 0, WIDGET_CONTENT_PAGE_SIZE, new RequestCallback<List<Map<String, String>>>() {
                @Override
                public void onSuccess(List<Map<String, String>> list, PageInfo pageInfo) {
                    Logger.d(TAG, "requestWidgetAppContent onSuccess");
                    mIsWidgetAppRequesting = false;
                    // A null or empty list keeps the previous cache, file and icons, yet the
                    // widget is still told to redraw.
                    if(list != null && list.size() > 0) {
                        DownloadCacheManager.resetWidgetAppOrGameListCache(list, 1);
                        getWidgetIcons(context, list);
                        // Saved under key 11, the key onCreate reads back on the next start.
                        CacheDataManager.saveWidgetContentCache2File(11, list);
                    }
                    WidgetBackgroundService.sendUpdateWidgetBroadcast(context);
                    sendWidgetConentChangedBroadcast(context, 1);
                }
    
                @Override
                public void onFailed(int responseCode, String message) {
                    mIsWidgetAppRequesting = false;
                    Logger.d(TAG, "requestWidgetAppContent onFailed, responseCode: " + responseCode + " message: " + message + " hanlder: " + hanlder + " retryTimes: " + retryTimes);
                    // Retry trace: a first call with 0 that fails queues a message with arg1 0.
                    // The handler increments it and calls again with 1, and so on until a call
                    // with 5 fails; that call queues nothing and broadcasts below instead. That is
                    // one attempt plus five retries, 5 s apart. removeMessages keeps at most one
                    // retry of this kind queued.
                    if (hanlder != null && retryTimes >= 0 && retryTimes < REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                        hanlder.removeMessages(REQUEST_WIDGET_APP_MESSAGE);
                        hanlder.sendMessageDelayed(hanlder.obtainMessage(REQUEST_WIDGET_APP_MESSAGE, retryTimes, 0), REQUEST_WIDGET_CONTENT_RETRY_INTERVAL_TIME);
                    }
                    
                    // Only the last failed attempt makes the widget redraw, from whatever cache it
                    // already has.
                    if (retryTimes >= REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                        sendUpdateWidgetBroadcast(context);
                        sendWidgetConentChangedBroadcast(context, 1);
                    }
                }
                
                @Override
                public void onFindCache(List<Map<String, String>> list, PageInfo pageInfo) {
                    // Reached when the request module found cached data and no update is needed;
                    // the list is not stored again, and only the redraw broadcasts are sent.
                    mIsWidgetAppRequesting = false;
                    sendUpdateWidgetBroadcast(context);
                    sendWidgetConentChangedBroadcast(context, 1);
                    Logger.d(TAG, "requestWidgetAppContent, no need update");
                }
            });
        }
    }
    
    /*
     * request the game list; on failure retries through the handler until the max retry count is reached
     */
    private static void requestWidgetGameContent(final Context context, final Handler hanlder, final int retryTimes) {
        // Same flow as the app request, for the game list, with list type 2, file key 12 and
        // broadcast type 2.
        if (!mIsWidgetGameRequesting) {
            mIsWidgetGameRequesting = true;
            HttpRequestManager.getWidgetContentList(1, 2, 0, WIDGET_CONTENT_PAGE_SIZE, new RequestCallback<List<Map<String, String>>>() {
                @Override
                public void onSuccess(List<Map<String, String>> list, PageInfo pageInfo) {
                    Logger.d(TAG, "requestWidgetGameContent onSuccess");
                    mIsWidgetGameRequesting = false;
                    if(list != null && list.size() > 0) {
                        DownloadCacheManager.resetWidgetAppOrGameListCache(list, 2);
                        getWidgetIcons(context, list);
                        CacheDataManager.saveWidgetContentCache2File(12, list);
                    }
                    WidgetBackgroundService.sendUpdateWidgetBroadcast(context);
                    sendWidgetConentChangedBroadcast(context, 2);
                }
        
                @Override
                public void onFailed(int responseCode, String message) {
                    mIsWidgetGameRequesting = false;
                    Logger.d(TAG, "requestWidgetGameContent onFailed, responseCode: " + responseCode + " message: " + message + " hanlder: " + hanlder + " retryTimes: " + retryTimes);
                    if (hanlder != null && retryTimes >= 0 && retryTimes < REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                        hanlder.removeMessages(REQUEST_WIDGET_GAME_MESSAGE);
                        hanlder.sendMessageDelayed(hanlder.obtainMessage(REQUEST_WIDGET_GAME_MESSAGE, retryTimes, 0), REQUEST_WIDGET_CONTENT_RETRY_INTERVAL_TIME);
                    }
                    
                    if (retryTimes >= REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                        sendUpdateWidgetBroadcast(context);
                        sendWidgetConentChangedBroadcast(context, 2);
                    }
                }
                
                @Override
                public void onFindCache(List<Map<String, String>> list, PageInfo pageInfo) {
                    mIsWidgetGameRequesting = false;
                    sendUpdateWidgetBroadcast(context);
                    sendWidgetConentChangedBroadcast(context, 2);
                    Logger.d(TAG, "requestWidgetGameContent, no need update");
                }
            });
        }
    }
    
    /**
     * Same flow for the ad list under file key 13, except that no broadcast is sent on success, on
     * a cache hit or after the last failure; a failed ad request only queues a retry.
     */
    private static void requestWidgetADContent(final Context context, final Handler hanlder, final int retryTimes) {
        if (!mIsWidgetADRequesting) {
            mIsWidgetADRequesting = true;
            HttpRequestManager.getWidgetContentList(2, 0, 0, WIDGET_CONTENT_PAGE_SIZE, new RequestCallback<List<Map<String, String>>>() {
                @Override
                public void onSuccess(List<Map<String, String>> list, PageInfo pageInfo) {
                    mIsWidgetADRequesting = false;
                    if(list != null && list.size() > 0) {
                        DownloadCacheManager.resetWidgetADListCache(list);
                        getWidgetIcons(context, list);
                        CacheDataManager.saveWidgetContentCache2File(13, list);
                    }
                }
        
                @Override
                public void onFailed(int responseCode, String message) {
                    mIsWidgetADRequesting = false;
                    Logger.d(TAG, "requestWidgetADContent onFailed, responseCode: " + responseCode + " message: " + message + " hanlder: " + hanlder + " retryTimes: " + retryTimes);
                    if (hanlder != null && retryTimes >= 0 && retryTimes < REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                        hanlder.removeMessages(REQUEST_WIDGET_AD_MESSAGE);
                        hanlder.sendMessageDelayed(hanlder.obtainMessage(REQUEST_WIDGET_AD_MESSAGE, retryTimes, 0), REQUEST_WIDGET_CONTENT_RETRY_INTERVAL_TIME);
                    }
                }
                
                @Override
                public void onFindCache(List<Map<String, String>> list, PageInfo pageInfo) {
                    mIsWidgetADRequesting = false;
                    Logger.d(TAG, "requestWidgetADContent, no need update");
                }
            });
        }
    }
    
    /**
     * Starts an icon load for each item's ContentIcon URL. A null list does nothing, and loadIcon
     * skips items without that key.
     */
    private static void getWidgetIcons(Context context, List<Map<String, String>> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                loadIcon(context, list.get(i).get("ContentIcon"));
            }
        }
    }
    
    private static void loadIcon(final Context context, final String iconUrl) {
        if (iconUrl != null) {
            // Skips URLs whose decorated bitmap is already in memory, so repeated fetches download
            // only new icons.
            if(CacheData.getDecoratedBitmap(iconUrl) == null) {
                ImageLoader.getInstance(context).getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        if (filePath != null) {
                            // Decodes the downloaded file, decorates it as an APP-type icon with
                            // the app's resources, and caches it in memory under its URL; a null
                            // path stores nothing.
                            Bitmap bmp = BitmapUtilities.decorateBitmap(BitmapFactory.decodeFile(filePath), CacheData.BmpType.APP, context.getResources());
                            CacheData.putDecoratedBitmap(iconUrl, bmp);
                            Logger.d(TAG, "iconUrl is downloaded successfully " + iconUrl);
                        }
                    }
                    
                    @Override
                    public void onFailed(int responseCode, String errorMessage) {
                        Logger.e(TAG, "image load fail, iconUrl: " + iconUrl + " responseCode: " + responseCode + " errorMessage: " + errorMessage);
                    }
                });   
            }
        }
    }
    
    /**
     * The list kind (1 app, 2 game) travels as an extra so receivers know which list changed; a
     * null context sends nothing.
     */
    private static void sendWidgetConentChangedBroadcast(Context context, int type) {
        if (context != null) {
            Logger.d(TAG, "sendWidgetConentChangedBroadcast, type: " + type);
            Intent it = new Intent("com.sonyericsson.playnowchina.android.WIDGET_CONTENT_CHANGED_BROADCAST");
            it.putExtra("extra_key_widget_content_app_type", type);
            context.sendBroadcast(it);
        }
    }
    
    /**
     * Asks the provider for a standard update of every placed widget in one broadcast by passing
     * all their ids.
     */
    private static void sendUpdateWidgetBroadcast(Context context) {
        if (context != null) {
            Logger.d(TAG, "sendUpdateWidgetBroadcast");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Intent widgetIntent = new Intent(context, SonySelectWidgetProvider.class);
            widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            ComponentName cn = new ComponentName(context, SonySelectWidgetProvider.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(cn);
            widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(widgetIntent);
        }
    }
    
    private void execTask() {
        // With no widget of this provider placed, the service stops itself instead of fetching,
        // and no new alarm is set, so the daily cycle ends.
        if (!((SonyStoreApplication)getApplicationContext()).isAddWidget(SonySelectWidgetProvider.class)) {
            Logger.d(TAG, "execTask, widget removed, stop service");
            stopSelf();
        } else {
            log("will check the network now");
            // Any state string other than exactly NOT CONNECTED counts as online.
            boolean isNetOK = isNetworkAvailable();
            if (isNetOK == true) {
                // A new 24-hour alarm is set only after an online fetch; when offline, the widget
                // just redraws from its cache and no alarm is set here.
                requestWidgetContent();
                log("add monitor of 24 hours now");
                AlarmObject ao = new AlarmObject(TIMEGAP_INIT, mContext);
                ao.enact();
            } else {
                sendUpdateWidgetBroadcast(mContext);
            }
        }
    }
    
    private void cancelAlarmer() {
        Logger.d(TAG, "cancelAlarmer");
        // The field is cleared afterwards, so a second call does nothing; a failure while
        // cancelling is only logged.
        if (mPendingIntent != null) {
            try {
                mAlarmManager.cancel(mPendingIntent);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            mPendingIntent = null;
        }
    }
    
    private boolean isNetworkAvailable() {
        return (!BackManager.getNetworkState().equals("NOT CONNECTED"));
    }
    
    /**
     * Schedules one wake-up that re-sends action 3, which runs execTask, to the service after
     * sleepTime of elapsed real time. It uses the outer service's AlarmManager and stores its
     * PendingIntent in the outer field.
     */
    private class AlarmObject {
        private long sleepTime;
        private Context context;

        AlarmObject(long sleepTime, Context context) {
            super();
            this.sleepTime = sleepTime;
            this.context = context;
        }

        void enact() {
            // setPackage keeps this action intent within this app's package.
            Intent intent = new Intent("com.sonyericsson.playnowchina.android.action.WIDGET_SERVICE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("extra_key_widget_service_action", 3);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for an equal intent, so only
            // the newest one stays live.
            mPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including time asleep, and wakes the
            // device when the alarm is due.
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sleepTime, mPendingIntent);
        }
    }

    private static void log(String lstr) {
        Logger.d(TAG, lstr);
    }
    
    /**
     * Static, with a weak reference to the service, so delayed messages do not keep the service
     * alive; once the reference is cleared, every message is ignored.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<Context> mParent;
        MessageHandler(Context context) {
            super();
            mParent = new WeakReference<Context>(context);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (mParent.get() != null) {
                switch(msg.what) {
                    case AUTO_CANCEL_MESSAGE: {
                        Logger.d(TAG, "handleMessage: will refresh Message, widget page: " + msg.arg1 + " widgetId: " + msg.arg2);
                        refreshWidget(mParent.get(), msg.arg1, msg.arg2);
                        break;
                    }
                    
                    case REFRESH_WHOLE_MESSAGE: {
                        Logger.d(TAG, "Will update whole Widget ");
                        break;
                    }
                    
                    case REQUEST_WIDGET_APP_MESSAGE: {
                        // arg1 holds the count queued by the failed callback; it is incremented
                        // before the call, so each retry passes a count one higher, e.g. 4 becomes
                        // 5, the last attempt.
                        if (msg.arg1 >= 0 && msg.arg1 <= REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                            requestWidgetAppContent(mParent.get(), this, ++msg.arg1);
                        }
                        break;
                    }
                    
                    case REQUEST_WIDGET_GAME_MESSAGE: {
                        if (msg.arg1 >= 0 && msg.arg1 <= REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                            requestWidgetGameContent(mParent.get(), this, ++msg.arg1);
                        }
                        break;
                    }
                    
                    case REQUEST_WIDGET_AD_MESSAGE: {
                        if (msg.arg1 >= 0 && msg.arg1 <= REQUEST_WIDGET_CONTENT_RETRY_MAX_TIMES) {
                            requestWidgetADContent(mParent.get(), this, ++msg.arg1);
                        }
                        break;
                    }
                    
                    case AUTO_REFRESH_WHOLE_MESSAGE: {
                        // While an item is selected, the refresh is pushed back 10 s at a time
                        // until the selection is reset; after that, sendRefreshMessage runs once.
                        if (isWidgetItemShowingDetail) {
                            removeMessages(AUTO_REFRESH_WHOLE_MESSAGE);
                            sendEmptyMessageDelayed(AUTO_REFRESH_WHOLE_MESSAGE, WIDGET_AUTO_UPDATE_ALL_DELAYL);
                        } else {
                            sendRefreshMessage(mParent.get());
                        }
                        break;
                    }
                    
                    case REQUEST_WIDGET_ALL_ICONS: {
                        // Loads any icons missing from memory for all three cached lists; a
                        // download broadcast with clearCache set queues this.
                        getWidgetIcons(mParent.get(), DownloadCacheManager.getWidgetAppListCache());
                        getWidgetIcons(mParent.get(), DownloadCacheManager.getWidgetGameListCache());
                        getWidgetIcons(mParent.get(), DownloadCacheManager.getWidgetADListCache());
                        break;
                    }
    
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    private void registerAppStateChangeReceiver() {
        // The filter is built anew on each call, while the receiver object is created only once
        // and then reused.
        IntentFilter filter = new IntentFilter("com.sonyericsson.playnowchina.android.dowload_applist_update_broadcast");
        if (mUpdateReceiver == null) {
            mUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String appId = intent.getStringExtra("extra_key_download_broadcast_appid");
                    boolean clearCache = intent.getBooleanExtra("extra_key_download_broadcast_clearcache", false);
                    // With clearCache set, any queued icon reload is replaced by one sent at once;
                    // removing first stops several broadcasts from queuing several reloads.
                    if (clearCache && mHandler != null) {
                        mHandler.removeMessages(REQUEST_WIDGET_ALL_ICONS);
                        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_WIDGET_ALL_ICONS));
                    } else {
                        // Looks the app up in list type 2 first, then type 1, and rewrites the
                        // AppState entry of the cached map in place, so the next widget redraw
                        // shows the new state; an id found in neither list is ignored.
                        Map<String, String> appItem = DownloadCacheManager.getAppDataFromWidget(appId, 2); 
                        if (appItem == null) {
                            appItem = DownloadCacheManager.getAppDataFromWidget(appId, 1); 
                        }
                        if (appItem != null) {
                            appItem.put("AppState", String.valueOf(Utils.getWidgetItemState(appItem)));
                        }
                    }
                }
            };
        }
        registerReceiver(mUpdateReceiver, filter);
    }
    
    private void registerCongurationOrStatusChangedReceiver() {
        if (mCongurationOrStatusChangedReceiver == null) {
            mCongurationOrStatusChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any screen-on, screen-off or configuration-change broadcast makes every
                    // placed widget update.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName cn = new ComponentName(context, SonySelectWidgetProvider.class);
                    Intent updateintent = new Intent(context, SonySelectWidgetProvider.class);
                    updateintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] widgetIds = appWidgetManager.getAppWidgetIds(cn);
                    updateintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                    context.sendBroadcast(updateintent);                    
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        // Screen-on and screen-off broadcasts are delivered only to receivers registered in code,
        // like this one.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mCongurationOrStatusChangedReceiver, filter);
    }
    
    /**
     * The field is cleared after unregistering, so a later register call builds a new receiver.
     */
    private void unregisterAppStateChangeReceiver() {
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
        }
        mUpdateReceiver = null;
    }

    private void unregisterCongurationOrStatusChangedReceiver() {
        if (mCongurationOrStatusChangedReceiver != null) {
            unregisterReceiver(mCongurationOrStatusChangedReceiver);
        }
        mCongurationOrStatusChangedReceiver = null;
    }
}
