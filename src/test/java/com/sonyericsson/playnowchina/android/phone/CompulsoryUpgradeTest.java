/*
 * Checks that when the installed client is older than what the server still serves, a
 * non-cancelable upgrade dialog appears whose negative button exits the app by finishing
 * MainActivity.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompulsoryUpgradeTest {

    @Test
    public void aClientOlderThanTheServerStillServesMustUpdateOrExit() {
        // an installed client older than the oldest version the server's data still serves
        Application app = RuntimeEnvironment.getApplication();
        // The app's own versionName is lowered before the activity starts, so the version check at
        // startup sees 0.9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        MainActivity main = MainScreen.start();
        String title = main.getString(R.string.upgrade_title);
        AppHost.idleUntil(() -> MainScreen.shownDialog(title) != null);
        AlertDialog update = MainScreen.shownDialog(title);
        // A non-cancelable dialog cannot be dismissed with back, leaving only its buttons.
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(main.getString(R.string.upgrade_exit), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing happens after the click is processed, so the test waits for it.
        AppHost.idleUntil(main::isFinishing);
    }
}
