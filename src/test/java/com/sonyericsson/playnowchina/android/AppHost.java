package com.sonyericsson.playnowchina.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * The host's part under Robolectric, for the tests and the start: what Android, the device and
 * the user do around the app. The store server runs; the storage is mounted; the permissions the
 * user would grant are granted; each service the app starts is created once and gets each start, as Android does;
 * the app starts from its launcher icon, and each activity it starts shows until it finishes.
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int startId;

    private AppHost() {
    }

    /** The app's Application with the store server running and the user's grants given. */
    public static Application boot() {
        StoreServer.start();
        services.clear();
        activities.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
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

    /** Runs the main looper and the started services until done holds, for at most 30 seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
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
