/*
 * Checks that settings report the server's new version 2 and that confirming the update installs
 * it. The test waits for the version status preference to read 1 before it opens settings. It then
 * clicks the update button and confirms the settings-owned dialog. Finally it waits until settings
 * finish and installedVersion reads 2 from the package manager.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpgradeTest {

    @Test
    public void settingsShowTheNewVersionAndItsUpdateHandsTheApkToTheInstaller() {
        MainActivity main = MainScreen.start();
        // Opening settings only after the status reads 1 keeps the label check from racing the
        // version check.
        AppHost.idleUntil(() -> "1".equals(PlaynowPreferences.getInstance(main).getVersionStatusStatus()));
        SettingsActivity settings = MainScreen.openSettings(main);
        assertEquals(settings.getString(R.string.ssp_str_login_update_version_new, "2"),
                ((TextView) settings.findViewById(R.id.ssp_login_setting_whether_update)).getText().toString());

        settings.findViewById(R.id.ssp_login_setting_update_btn).performClick();
        // Only a dialog owned by settings counts, so a dialog left over from the main screen is
        // not confirmed by mistake.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getOwnerActivity() == settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the installer (the host) takes the downloaded APK: the app's version 2 is installed
        AppHost.idleUntil(() -> settings.isFinishing() && installedVersion(settings) == 2);
    }

    /**
     * Reads the versionCode of the app's own package. A NameNotFoundException becomes an
     * AssertionError, so a failed lookup fails the test instead of being declared.
     */
    static int installedVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
