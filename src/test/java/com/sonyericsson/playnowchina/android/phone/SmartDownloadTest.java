/*
 * Exercises smart download on mobile data. setUp turns smart download on and connects over mobile
 * data, so a download tapped on the detail screen waits for Wi-Fi. One test stops the services,
 * checks that the wait is written to downloads_opt.db and clears the in-memory cache, then
 * restarts the service as a new process would. It then expects the home list to show the waiting
 * state until Wi-Fi turns it into Run. The other test cancels a waiting download and expects both
 * its cache entry and its notification gone.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadBackService;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/** Smart download on, the device on mobile data: downloads from the detail header wait for Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SmartDownloadTest {

    private Application app;

    @Before
    public void setUp() {
        app = MainScreen.afterFirstRun();
        PlaynowPreferences.getInstance(app).setSmartDownloadEnabled(true);
        // With smart download on and only mobile data, a tapped download waits for Wi-Fi instead
        // of starting.
        AppHost.connect(ConnectivityManager.TYPE_MOBILE);
    }

    /** The app's detail screen, its download tapped once it shows; returns when the download waits. */
    private AppDetailActivity downloadFromDetail(String appId) {
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(app, AppDetailActivity.class).putExtra("app_id", appId)).setup().get();
        Button button = detail.findViewById(R.id.app_download_btn);
        // The button shows only after the detail has loaded, so the wait must come before the
        // click.
        AppHost.idleUntil(button::isShown);
        button.performClick();
        // Returns only once the status label shows the pending-for-WLAN text.
        AppHost.idleUntil(() -> waiting(detail));
        return detail;
    }

    private boolean waiting(AppDetailActivity detail) {
        TextView status = detail.findViewById(R.id.app_download_status);
        return status.isShown() && status.getText().toString().equals(
                app.getString(R.string.ssp_str_smart_download_pending_for_wlan));
    }

    @SuppressWarnings("unchecked")
    private Map<String, ?> persisted() {
        // downloads_opt.db is read as one serialized map keyed by app id. A missing or unreadable
        // file yields an empty map, so callers can poll until the entry appears.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("downloads_opt.db"))) {
            return (Map<String, ?>) in.readObject();
        } catch (Exception e) {
            return new HashMap<String, Object>();
        }
    }

    @Test
    public void aWaitingDownloadSurvivesARestartOfTheAppAndStartsOnWifi() {
        downloadFromDetail("1002");
        AppHost.stopServices();
        // Stopping the services is expected to write the waiting download to the file.
        AppHost.idleUntil(() -> persisted().containsKey("1002"));
        // A new process: its memory is empty, and Android starts the sticky service again.
        DownloadCacheManager.resetDownloadInfoTotalCache(new HashMap<>());
        app.startService(new Intent(app, DownloadBackService.class));
        // runServices lets the restarted service do its work before the home screen opens.
        AppHost.runServices();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.recommendation_list);
        String waiting = app.getString(R.string.ssp_str_smart_download_pending);
        // Pocket Calculator is the home-list row of app 1002, the download made above; its button
        // must read the pending text.
        AppHost.idleUntil(() -> AppDownloadTest.button(home, "Pocket Calculator") != null
                && waiting.equals(AppDownloadTest.button(home, "Pocket Calculator").getText().toString()));
        // Switching to Wi-Fi releases the wait, and the button reads the run label once the
        // download has finished.
        AppHost.connect(ConnectivityManager.TYPE_WIFI);
        String run = app.getString(R.string.list_run);
        AppHost.idleUntil(() -> run.equals(AppDownloadTest.button(home, "Pocket Calculator").getText().toString()));
    }

    @Test
    public void cancellingAWaitingDownloadDropsItAndItsNotification() {
        AppDetailActivity detail = downloadFromDetail("1007");
        // Stopping the waiting download brings the detail screen back to its download button.
        detail.findViewById(R.id.app_download_stop).performClick();
        Button button = detail.findViewById(R.id.app_download_btn);
        AppHost.idleUntil(button::isShown);
        assertNull(DownloadCacheManager.getDownloadInfo("1007"));
        // The download's notification id is 10000 plus the app id, here 11007.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10000 + 1007));
    }
}
