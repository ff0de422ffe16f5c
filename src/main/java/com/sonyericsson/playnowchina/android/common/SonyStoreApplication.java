/*
 * Wires process-wide helpers to the application context at startup, starts the background service
 * only once the user has accepted the legal terms, and gives the shared ImageLoader its cache
 * manager, downloader and cache directory. It also holds public widget and service flags for other
 * components to read and set, and checks whether any home-screen widget of this app is placed.
 * StrictMode setup is gated by a compile-time constant.
 */
package com.sonyericsson.playnowchina.android.common;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.StrictMode;

import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.SonyHttpDownloader;
import com.sonyericsson.playnowchina.android.common.back.SonyImageCacheManager;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadNotification;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.common.widget.PnsSmallWidget;
import com.sonyericsson.playnowchina.android.common.widget.PnsWidget;

import java.util.List;

public class SonyStoreApplication extends Application {
    /**
     * Reset to false at each creation; nothing here reads it.
     */
    public boolean isFinish;

    /**
     * This flag and the service flags below start false and are only set by callers.
     */
    public boolean bSmallWidgetEnabled = false;
    public boolean bMidWidgetEnabled = false;
    public boolean bBigWidgetEnabled = false;
    private Handler mHandler;

    public boolean mIsWidgetServiceStarted = false;
    public boolean bSmallShowServiceStarted = false;
    public boolean bMidShowServiceStarted = false;
    public boolean bBigShowServiceStarted = false;

    public ImageLoader.CacheManagerInterface mCacheManagerInterface;
    public ImageLoader.HttpDownloader mHttpDownloader;
	/**
	 * While false, enableStrictMode installs no policies.
	 */
	public final static boolean isDebug = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isFinish = false;
        // onCreate runs on the main thread, so this handler posts work to the UI thread.
        mHandler = new Handler();

        EasyTrackerUtil.setContext(this, true);
        HttpRequestManager.setContext(this);
        BackManager.setContext(this);
        DownloadNotification.setContext(this);

        // Without the stored acceptance flag, the background service is not started here.
        boolean lawAccepted = PlaynowPreferences.getInstance(this)
                .getLawAcceptedFlag();
        if (lawAccepted) {
            Intent it = new Intent("com.sonyericsson.playnowchina.android.backservice");
            Utils.startCurrentAppService(this, it);
        }

        initImageLoader();

        // The thread policy applies to the calling thread, which is the main thread here.
        enableStrictMode();

    }

    private void enableStrictMode() {
		if (isDebug) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectCustomSlowCalls()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectActivityLeaks().detectLeakedClosableObjects()
					.detectLeakedSqlLiteObjects().penaltyLog().build());
		}
    }

    private void initImageLoader() {
        mCacheManagerInterface = new SonyImageCacheManager();
        mHttpDownloader = new SonyHttpDownloader(this);
        // All three settings go to the same ImageLoader singleton before any component asks it for
        // images.
        ImageLoader.getInstance(this).setHttpDownloader(mHttpDownloader);
        ImageLoader.getInstance(this).setCacheManager(mCacheManagerInterface);

        ImageLoader.getInstance(this).setCacheDir(ServerConfig.IMAGE_PATH);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns true as soon as an installed provider matching PnsWidget or PnsSmallWidget has at
     * least one placed instance. A provider matches when the full class name of PnsWidget or
     * PnsSmallWidget ends with the provider's class name, so an identical name matches, and so
     * does a shorter trailing part of it.
     */
    public boolean isAddWidget() {
        AppWidgetManager mAppWidgetManager = AppWidgetManager
                .getInstance(this);
        List<AppWidgetProviderInfo> appList = mAppWidgetManager
                .getInstalledProviders();
        boolean ret = false;
        for (int i = 0; i < appList.size(); i++) {
            ComponentName com = appList.get(i).provider;
            if (PnsWidget.class.getName().endsWith(com.getClassName())
                    || PnsSmallWidget.class.getName().endsWith(
                            com.getClassName())) {
                int[] ids = mAppWidgetManager.getAppWidgetIds(com);
                if (ids.length > 0) {
                    log("widget " + com.getShortClassName() + " is already add");
                    ret = true;
                    break;
                }

            }
        }
        return ret;
    }

    /**
     * Same suffix match and placed-instance check as above, limited to the one given provider
     * class.
     */
    public boolean isAddWidget(Class<? extends AppWidgetProvider> cl) {
        AppWidgetManager mAppWidgetManager = AppWidgetManager
                .getInstance(this);
        List<AppWidgetProviderInfo> appList = mAppWidgetManager
                .getInstalledProviders();
        boolean ret = false;
        for (int i = 0; i < appList.size(); i++) {
            ComponentName com = appList.get(i).provider;
            if (cl.getName().endsWith(com.getClassName())) {
                int[] ids = mAppWidgetManager.getAppWidgetIds(com);
                if (ids.length > 0) {
                    log("widget " + com.getShortClassName() + " is already add");
                    ret = true;
                    break;
                }

            }
        }
        return ret;
    }

    private static final String TAG = "SonyStoreApplication";

    /**
     * Static helper that writes debug-level logs under this class's tag.
     */
    public static void log(String str) {
        Logger.d(TAG, str);
    }

}
