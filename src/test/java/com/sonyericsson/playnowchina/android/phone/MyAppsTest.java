/*
 * Signs an account in before launch and downloads an app from the home screen. The drawer then
 * opens the account's apps, which must list three rows including the download and set the drawer
 * count to 3. Expanding the second row and confirming its delete must leave two rows and an empty
 * removal cache.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {

    @Test
    public void aDownloadedAppJoinsTheAccountsAppsAndDeleteRemovesOne() {
        MainScreen.signIn("ss1001", "1", "Alice");
        MainActivity main = MainScreen.start();
        // The app is found by its visible title anywhere under the window, since it sits inside
        // nested lists.
        AppHost.idleUntil(() -> MainScreen.findText(main.getWindow().getDecorView(), "Quick Notes") != null);
        View row = MainScreen.findText(main.getWindow().getDecorView(), "Quick Notes");
        // Walks up from the title to the first ancestor holding a download button, which is the
        // app's row.
        while (row.findViewById(R.id.sscp_app_item_download_btn) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.sscp_app_item_download_btn).performClick();
        // Waits until the download cache holds an entry for id 1001 in state 10.
        AppHost.idleUntil(() -> DownloadCacheManager.getDownloadInfo("1001") != null
                && DownloadCacheManager.getDownloadInfo("1001").getState() == 10);

        main.findViewById(R.id.ssp_sliding_menu_cloud_manage).performClick();
        // The drawer only records the started intent, so the activity is built from it.
        AppBackupRestoreActivity myApps = Robolectric.buildActivity(AppBackupRestoreActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = myApps.findViewById(R.id.update_list);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 3);
        // names reads the laid-out rows, so this checks what the user sees, in order.
        assertEquals("Weather Now Block Puzzle Quick Notes", names(list));
        assertEquals(main.getString(R.string.ssp_str_sliding_menu_cloud_myapp_count_txt, 3),
                ((TextView) main.findViewById(R.id.ssp_sliding_menu_cloud_backup_restore_count)).getText().toString());

        // Clicking the second row expands it; idling the looper lets the expanded row show its
        // delete button.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.app_item_ignore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the list and the removal cache, so the delete has finished its work
        // before the names are read.
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 2 && DownloadCacheManager.getMyAppRemoveCache().isEmpty());
        assertEquals("Weather Now Quick Notes", names(list));
    }

    /**
     * Joins the titles of the currently laid-out rows with single spaces, e.g. three rows give "A
     * B C"; rows not laid out are not counted.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(R.id.app_item_name)).getText());
        }
        return names.toString();
    }
}
