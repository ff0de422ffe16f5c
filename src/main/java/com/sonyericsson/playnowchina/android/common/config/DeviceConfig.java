package com.sonyericsson.playnowchina.android.common.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.util.Logger;

/**
 * The device and app values sent with the requests. The telephony values are read by init, once
 * READ_PHONE_STATE may be granted, and are null until then or when the device gives none. The
 * other values work before init: the welcome page shows the version on a first run before any
 * init.
 */
public class DeviceConfig {

    private static final String TAG = "DeviceConfig";

    /**
     * The revision of this build. A constant, because PlaynowPreferences reads it in its static
     * initialisers, which run before any context is handed on.
     */
    private static final String APP_REVISION = "1";

    private static Context sContext;

    private static String sImei;

    private static String sImsi;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            sImei = tm.getDeviceId();
            sImsi = tm.getSubscriberId();
        } catch (SecurityException e) {
            // Without the permission, or on a platform that keeps the ids from apps, the device
            // gives none.
            Logger.e(TAG, "init", e);
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getImei() {
        return sImei;
    }

    public static String getImsi() {
        return sImsi;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPlatform() {
        return Build.DISPLAY;
    }

    /**
     * The app's own version name (sent as clientver and shown on the welcome page).
     */
    public static String getAndroidVersionName() {
        return getAppVersionName(getContext());
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The accepted-terms keys and the upgrade APK name carry it.
     */
    public static String getAppRevision() {
        return APP_REVISION;
    }

    /**
     * Before init, the application context that SonyStoreApplication hands to BackManager first.
     */
    private static Context getContext() {
        return sContext != null ? sContext : BackManager.getContext();
    }
}
