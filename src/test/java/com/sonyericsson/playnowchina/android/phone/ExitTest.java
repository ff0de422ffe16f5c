/*
 * Checks that back on the main screen asks for confirmation: the negative button keeps the same
 * activity showing, and the positive one leaves nothing showing.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void backOnTheMainScreenAsksToExitAndExitFinishesTheApp() {
        MainScreen.afterFirstRun();
        Activity main = AppHost.launch();
        // The upgrade dialog that appears at launch is dismissed first, so the later lookups find
        // the exit dialog.
        AppHost.dialog(R.string.upgrade_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        pressBack(main);
        AppHost.dialog(R.string.exit_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The same activity instance must still be the one showing.
        assertSame(main, AppHost.showing());
        pressBack(main);
        AppHost.dialog(R.string.exit_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(AppHost.showing());
    }

    /**
     * Both a down and an up event are sent because the platform's default back handling fires on
     * the key-up that follows a tracked key-down.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
