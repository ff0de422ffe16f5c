/*
 * Checks the clear-cache action in settings. The main screen first caches images and list data
 * under the ServerConfig paths. Confirming the clear-cache dialog must then empty both folders,
 * show the success toast and send a broadcast carrying the clear-cache extra.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsClearCacheTest {

    @Test
    public void clearingTheCacheEmptiesTheCachedListsAndImagesAndTellsTheListsToReload() {
        MainActivity main = MainScreen.start();
        File images = new File(ServerConfig.IMAGE_PATH);
        File lists = new File(ServerConfig.ROOT_PATH + "cache/");
        // Waiting for files in both folders and a loaded app name ensures there is something to
        // clear; otherwise the final zero would prove nothing.
        AppHost.idleUntil(() -> files(images) > 0 && files(lists) > 0
                && MainScreen.findText(main.getWindow().getDecorView(), "Quick Notes") != null);
        SettingsActivity settings = MainScreen.openSettings(main);

        settings.findViewById(R.id.clear_cache_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> settings.getString(R.string.clear_cache_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, files(images) + files(lists));
        // Any broadcast from the app whose extra_key_download_broadcast_clearcache is true passes.
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> intent
                .getBooleanExtra("extra_key_download_broadcast_clearcache", false)));
    }

    private static int files(File dir) {
        // A missing folder counts as empty (0 files), and list() is only called on a folder that
        // exists.
        return dir.exists() ? dir.list().length : 0;
    }
}
