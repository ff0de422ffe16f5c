/*
 * Checks, under Robolectric, two paths for a download started from a home list row. In the first,
 * tapping the app's state button downloads and installs version 3, reports download and install
 * completion to the store server, and posts a notification; tapping again starts the app. In the
 * second, the server is unreachable, so the download ends in the init-failed state. The static
 * button helper finds a row by its shown name. It is polled inside AppHost.idleUntil because rows
 * appear only once the list has loaded asynchronously.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.util.CommonConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {

    /** The state button of the list's row that shows the app, or null. */
    static Button button(ListView list, String name) {
        // Only the rows currently attached as children are searched, so an app whose row is off
        // screen or not yet bound yields null rather than failing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.sscp_app_item_name);
            // The name view is null-checked because header or other rows may lack it.
            if (text != null && text.getText().toString().equals(name)) {
                return row.findViewById(R.id.sscp_app_item_download_btn);
            }
        }
        return null;
    }


    @Test
    public void aDownloadFromAHomeRowIsInstalledReportedAndRun() throws Exception {
        Application app = MainScreen.afterFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.recommendation_list);
        AppHost.idleUntil(() -> button(home, "Quick Notes") != null);
        // The current count of download-completed reports for 1001 is taken as a baseline, so the
        // later wait expects exactly one more than this rather than an absolute number.
        int downloads = StoreServer.reports("app.downCompleted", "1001");

        button(home, "Quick Notes").performClick();
        String run = app.getString(R.string.list_run);
        // The button's label turning to the run string is the visible sign that the install has
        // finished.
        AppHost.idleUntil(() -> run.equals(button(home, "Quick Notes").getText().toString()));
        assertEquals(3, app.getPackageManager().getPackageInfo("com.example.quicknotes", 0).versionCode);
        // Both reports arrive asynchronously, so they are waited for together: one more download
        // report than the baseline, and exactly one install report.
        AppHost.idleUntil(() -> StoreServer.reports("app.downCompleted", "1001") == downloads + 1
                && StoreServer.reports("app.installCompleted", "1001") == 1);
        // The notification is looked up by an id of 10000 plus the app id, so 10000 + 1001 gives
        // 11001.
        Notification installed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10000 + 1001);
        assertEquals(app.getString(R.string.run_app), installed.extras.getString(Notification.EXTRA_TEXT));

        // The same button, now labelled as run, should launch the installed app's main activity
        // once queued services have run.
        button(home, "Quick Notes").performClick();
        AppHost.runServices();
        assertEquals(new ComponentName("com.example.quicknotes", "com.example.quicknotes.MainActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aDownloadWhoseAddressCannotBeFetchedEndsFailed() {
        MainScreen.afterFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.recommendation_list);
        AppHost.idleUntil(() -> button(home, "Pocket Calculator") != null);

        // The server is made unreachable only after the row has loaded, so the list itself still
        // fills and only the download's address fetch fails.
        AppHost.setServerReachable(false);
        button(home, "Pocket Calculator").performClick();
        // The failure is reached asynchronously, so the test waits for the state instead of
        // asserting it at once.
        AppHost.idleUntil(() -> DownloadCacheManager.getDownloadInfoState("1002") == CommonConstants.DOWNLOAD_STATE_INIT_FAILED);
    }
}
