/*
 * Checks that an update the user ignored at an older version is offered again, and disappears once
 * ignored for the current one. Before MainActivity starts, the test seeds the ignore file with
 * version 2 for the test package while the device holds version 1. It then expects the action bar
 * count and the launcher badge both to read 1, and the home to name the app. Ignoring it from the
 * updates list and confirming the dialog should hide the count, drop the badge to 0 and show the
 * no-update view.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.velnenor.home.resourceprovider.BadgeProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private int badge(Application app) {
        // Only the first row of the badge provider is read, and it must belong to MainActivity.
        // The cursor is closed by try-with-resources; an empty result would make the column reads
        // fail.
        try (Cursor badges = app.getContentResolver().query(BadgeProviderContract.CONTENT_URI, null, null, null, null)) {
            badges.moveToFirst();
            assertEquals(MainActivity.class.getName(), badges.getString(badges.getColumnIndex("activity_name")));
            return badges.getInt(badges.getColumnIndex("badge_count"));
        }
    }

    /** The app with its terms accepted on a device that has Quick Notes (com.example.quicknotes) at the version. */
    static Application withQuickNotes(int versionCode) {
        Application app = MainScreen.afterFirstRun();
        // A bare PackageInfo with just a package name and version code is enough for
        // getPackageInfo lookups in these tests.
        PackageInfo quickNotes = new PackageInfo();
        quickNotes.packageName = "com.example.quicknotes";
        quickNotes.versionCode = versionCode;
        // Registering it with the shadow package manager makes it visible to the app's own
        // PackageManager calls.
        shadowOf(app.getPackageManager()).installPackage(quickNotes);
        return app;
    }

    @Test
    public void anUpdateIgnoredAtAnOlderVersionShowsAgainUntilItIsIgnored() throws Exception {
        Application app = withQuickNotes(1);
        // An earlier run of the app: the user ignored version 2.
        Map<String, String> ignored = new HashMap<>();
        // The map holds the ignored version as a string keyed by package name. Version 2 is newer
        // than the installed 1, so this entry marks an older ignore.
        ignored.put("com.example.quicknotes", "2");
        // Mode 0 is Context.MODE_PRIVATE. The file is written before MainActivity is built, so it
        // already exists when the screen starts.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("appupdateignore_opt.db", 0))) {
            out.writeObject(ignored);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView count = main.getActionBar().getCustomView().findViewById(R.id.menu_update_num);
        // The count view and the badge are updated asynchronously, so both are waited for
        // together.
        AppHost.idleUntil(() -> count.isShown() && badge(app) == 1);
        assertEquals("1", count.getText().toString());
        assertEquals("Quick Notes", ((TextView) main.findViewById(R.id.ssp_app_update_message_detail)).getText());

        main.getActionBar().getCustomView().findViewById(R.id.menu_update).performClick();
        // Tapping the update menu only records the intent, so the test builds the updates activity
        // itself from that captured intent.
        AppUpdateActivity updates = Robolectric.buildActivity(AppUpdateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = updates.findViewById(R.id.update_list);
        AppHost.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Quick Notes", ((TextView) list.getChildAt(0).findViewById(R.id.app_item_name)).getText());
        shadowOf(list).performItemClick(0);
        // The row is clicked before its ignore button. The ignore only takes effect once the
        // positive button of the confirmation dialog is pressed.
        list.getChildAt(0).findViewById(R.id.app_item_ignore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the ignore is confirmed, both the main screen's count and the launcher badge must
        // drop, showing that the ignore reaches views outside the updates screen.
        AppHost.idleUntil(() -> !count.isShown() && badge(app) == 0);
        assertEquals(View.VISIBLE, updates.findViewById(R.id.no_update).getVisibility());
    }
}
