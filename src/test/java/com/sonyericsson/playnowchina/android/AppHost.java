package com.sonyericsson.playnowchina.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnenor.home.resourceprovider.BadgeProviderContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storeserver.StoreServer;

/**
 * The host's part under Robolectric, for the tests and the start: what Android, the device and
 * the user do around the app. The store server runs; the storage is mounted; the permissions the
 * user would grant are granted; each service the app starts is created once and gets each start, as Android does;
 * the app starts from its launcher icon, and each activity it starts shows until it finishes;
 * the package installer installs each APK the app hands to it; the home launcher takes the app's badge.
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int startId;
    private static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

    private AppHost() {
    }

    /** The app's Application with the store server running and the user's grants given. */
    public static Application boot() {
        StoreServer.start();
        ProxySelector.setDefault(DEFAULT_PROXY);
        services.clear();
        activities.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        Robolectric.setupContentProvider(Launcher.class, BadgeProviderContract.CONTENT_URI.getAuthority());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return application;
    }

    /** Creates each service the app started and hands it each start intent. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Android stops the app's services, as when it reclaims them: each is destroyed; a later start creates it anew. */
    public static void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** Runs the main looper and the started services until done holds, for at most 30 seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            installHandedApks();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from its launcher icon, as the home screen does; returns the screen that shows. */
    public static Activity launch() {
        Application application = RuntimeEnvironment.getApplication();
        application.startActivity(application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName()));
        return showing();
    }

    /**
     * Runs the main looper and the started services, creates each activity of the app that was
     * started (its intent resolved as Android resolves it; screens of other apps, such as the
     * permission request, are left out) and destroys each one that finished; returns the activity
     * on top, or null when none shows.
     */
    @SuppressWarnings("unchecked")
    public static Activity showing() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            installHandedApks();
            intent = shadowOf(application).getNextStartedActivity();
            ResolveInfo target = intent == null ? null : application.getPackageManager().resolveActivity(intent, 0);
            if (target != null && target.activityInfo.packageName.equals(application.getPackageName())) {
                ActivityController<? extends Activity> activity;
                try {
                    activity = Robolectric.buildActivity(
                            (Class<? extends Activity>) Class.forName(target.activityInfo.name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                if (!activity.get().isFinishing()) {
                    activity.start().postCreate(null).resume().visible();
                }
                activities.add(activity);
            }
            for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
                if (activity.get().isFinishing()) {
                    if (activity.get().isResumed()) {
                        activity.pause().stop();
                    }
                    activity.destroy();
                    activities.remove(activity);
                }
            }
        } while (intent != null);
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Waits until an alert dialog with the title shows; returns the latest such. */
    public static AlertDialog dialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        List<AlertDialog> found = new ArrayList<>();
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    found.add(0, (AlertDialog) dialog);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The texts a user reads on the view and the views in it, in order: those that show on the screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0
                    && view.getGlobalVisibleRect(new Rect())) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * The device joins a network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE): it
     * becomes the active network, and Android sends CONNECTIVITY_ACTION.
     */
    public static void connect(int type) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                        true, NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The device's package installer, the user tapping "install": while the next activity the app
     * started is the view of an APK, installs that package with its activities into the package
     * manager and sends what Android sends (on a replacement PACKAGE_REMOVED and PACKAGE_REPLACED
     * around PACKAGE_ADDED, with EXTRA_REPLACING), each with the "package:" data. Returns how
     * many it installed.
     */
    public static int installHandedApks() {
        Application application = RuntimeEnvironment.getApplication();
        int installed = 0;
        Intent intent;
        while ((intent = shadowOf(application).peekNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && "application/vnd.android.package-archive".equals(intent.getType())) {
            shadowOf(application).getNextStartedActivity();
            PackageParser.Package apk = ShadowPackageParser.callParsePackage(Paths.get(intent.getData().getPath()));
            boolean replacing;
            try {
                replacing = application.getPackageManager().getPackageInfo(apk.packageName, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                replacing = false;
            }
            shadowOf(application.getPackageManager()).addPackageInternal(apk);
            for (String action : replacing ? new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED,
                    Intent.ACTION_PACKAGE_REPLACED} : new String[] {Intent.ACTION_PACKAGE_ADDED}) {
                application.sendBroadcast(new Intent(action, Uri.fromParts("package", apk.packageName, null))
                        .putExtra(Intent.EXTRA_REPLACING, replacing));
            }
            installed++;
        }
        return installed;
    }

    /**
     * The home launcher's badge provider, outside the app: keeps the last badge row (badge_count,
     * package_name, activity_name) inserted for each package and activity, and answers a query
     * with them.
     */
    public static class Launcher extends ContentProvider {
        private static final String[] COLUMNS = {"badge_count", "package_name", "activity_name"};
        private final Map<String, ContentValues> badges = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            badges.put(values.getAsString(COLUMNS[1]) + "/" + values.getAsString(COLUMNS[2]), values);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (ContentValues badge : badges.values()) {
                cursor.addRow(new Object[] {badge.get(COLUMNS[0]), badge.get(COLUMNS[1]), badge.get(COLUMNS[2])});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Fires each alarm of the app whose time has come, as the device's alarm manager does. */
    public static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * The device's download manager keeps the legacy external storage of an app that targets an
     * SDK below 29, as this one does: a download may go to any folder there. Robolectric's own
     * request allows only the standard folders, as for newer apps. (@Config(shadows = ...))
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /**
     * What the script of the page a web view shows would do, as Robolectric's WebView runs none:
     * fetches the page the view last loaded and makes the script's first call
     * {@code name.method('argument')} on the object the app registered under that name.
     */
    public static void callJavascriptInterface(WebView webView, String name) throws Exception {
        String page;
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = Pattern.compile(Pattern.quote(name) + "\\.(\\w+)\\('([^']*)'\\)").matcher(page);
        if (!call.find()) {
            throw new AssertionError("the page calls no " + name);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        bridge.getClass().getMethod(call.group(1), String.class).invoke(bridge, call.group(2));
    }

    /**
     * Whether the app reaches the store server: when false, its connections go to a port where
     * nothing listens and fail, as when the network is down.
     */
    public static void setServerReachable(boolean reachable) {
        ProxySelector.setDefault(reachable ? DEFAULT_PROXY : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * Robolectric's own TabHost shadow puts the tab indicators into the TabHost, not its
     * TabWidget; these empty shadows (robolectric.properties) let the real TabHost run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
