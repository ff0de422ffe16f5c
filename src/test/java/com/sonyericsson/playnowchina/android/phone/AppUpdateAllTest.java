/*
 * Checks that the update-all button on the updates screen raises an installed app from version 2
 * to version 3 and leaves the update list empty.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateAllTest {

    /**
     * This gives -1 instead of throwing when the package is absent, so the polled condition keeps
     * waiting if the package is briefly missing during reinstall.
     */
    private static int installedVersion(Application app) {
        try {
            return app.getPackageManager().getPackageInfo("com.example.quicknotes", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    @Test
    public void updateAllInstallsTheNewerVersionAndEmptiesTheList() {
        Application app = AppUpdateTest.withQuickNotes(2);

        AppUpdateActivity updates = Robolectric.buildActivity(AppUpdateActivity.class,
                new Intent(app, AppUpdateActivity.class)).setup().get();
        ListView list = updates.findViewById(R.id.update_list);
        // The single row confirms that exactly one update is offered before the button is pressed.
        AppHost.idleUntil(() -> list.getChildCount() == 1);
        updates.findViewById(R.id.upadte_btn).performClick();
        // Both conditions must hold at once: the new version is installed and the adapter has
        // dropped its row, not just hidden it.
        AppHost.idleUntil(() -> installedVersion(app) == 3 && list.getAdapter().getCount() == 0);
    }
}
