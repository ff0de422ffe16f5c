/*
 * Checks that the legal text is loaded from the server. With the server unreachable, the
 * load-failed dialog appears. Pressing its positive button after reachability is restored retries,
 * and the legal dialog then shows the server's terms.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsLegalTest {

    @Test
    public void theLegalTextComesFromTheServerWithARetryWhenItIsUnreachable() {
        MainActivity main = MainScreen.start();
        SettingsActivity settings = MainScreen.openSettings(main);

        AppHost.setServerReachable(false);
        settings.findViewById(R.id.legal).performClick();
        String failed = settings.getString(R.string.load_failed_title);
        AppHost.idleUntil(() -> MainScreen.shownDialog(failed) != null);
        // Reachability is restored before the retry is pressed, so the second request can succeed.
        AppHost.setServerReachable(true);
        MainScreen.shownDialog(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String legal = settings.getString(R.string.legal);
        AppHost.idleUntil(() -> MainScreen.shownDialog(legal) != null);
        // The terms must appear as one exact string, newlines included.
        assertNotNull(MainScreen.findText(MainScreen.shownDialog(legal).getWindow().getDecorView(),
                "Terms of use\n\n1. The store lets you find, download and update apps, games and music.\n"
                        + "2. Purchases are paid through the payment service you choose.\n"
                        + "3. Privacy: the store keeps only what it needs to serve you."));
    }
}
