/*
 * Checks the optional update. The first start shows one update dialog, which the user dismisses. A
 * second start from the same intent must show none, while the drawer's upgrade row becomes
 * visible. That row's update button shows the dialog again, and accepting it must finish the
 * activity. It must also leave version 2 installed, as SettingsUpgradeTest.installedVersion reads
 * it, and a file in ServerConfig.APK_PATH.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionalUpgradeTest {

    @Test
    public void anOptionalUpdatePutOffWaitsAndTheDrawerRowInstallsIt() {
        // MainScreen.start stores no cancel time for the update, unlike
        // MusicFragmentTest.acceptTheTerms, so the offer can appear.
        MainActivity main = MainScreen.start();
        AppHost.idleUntil(() -> offers(main) == 1);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster start and a new music store.", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the next start checks again and offers nothing for a day; the drawer shows the new version
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        View row = again.findViewById(R.id.ssp_sliding_menu_upgrade_group);
        // The drawer is opened without animation on every poll while the upgrade row's visibility
        // is awaited.
        AppHost.idleUntil(() -> {
            again.getDrawerLayout().openDrawer(Gravity.LEFT, false);
            return row.getVisibility() == View.VISIBLE;
        });
        // Pending main-looper work runs first, so an offer that was going to appear would be
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, offers(again));

        again.findViewById(R.id.ssp_sliding_menu_update_btn).performClick();
        AppHost.idleUntil(() -> offers(again) == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the installer (the host) takes the APK downloaded into the app's folder: version 2 is installed
        AppHost.idleUntil(() -> again.isFinishing() && SettingsUpgradeTest.installedVersion(again) == 2);
        // At least one file must be in the APK folder.
        assertTrue(new File(ServerConfig.APK_PATH).list().length > 0);
    }

    /** The update offers the activity shows. */
    private static long offers(MainActivity activity) {
        // Counts dialogs owned by the given activity that are showing with the update title. The
        // owner filter keeps the first activity's dismissed dialog out of the counts for the
        // second.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.getOwnerActivity() == activity
                && dialog.isShowing() && activity.getString(R.string.upgrade_title).equals(
                String.valueOf(shadowOf(dialog).getTitle()))).count();
    }
}
