/*
 * Drives a full sign-in and sign-out through the UI under Robolectric. The drawer's login button
 * opens the platform dialog, and a tap on the first platform starts the web sign-in activity. That
 * activity's JavaScript interface named SonySelectLoginResult is then invoked, after which the
 * drawer's nickname and platform label and the stored preferences must show the account. Settings
 * then logs out through a confirmation dialog. That must clear the login flag, show the login
 * button again and broadcast the account id.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInFromTheDrawerThroughTheWebPageAndOutFromSettings() throws Exception {
        MainActivity main = MainScreen.start();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(main);
        main.findViewById(R.id.ssp_login_btn).performClick();
        String title = main.getString(R.string.ssp_str_login_dialog_title);
        // The dialog appears only after further work on the main looper, so shownDialog is asked
        // again by title until it stops returning null.
        AppHost.idleUntil(() -> MainScreen.shownDialog(title) != null);

        // the user taps the first platform of the server's list
        GridView platforms = MainScreen.shownDialog(title).findViewById(R.id.ssp_sso_support_platform_list);
        // The tap goes through the grid's own touch handling rather than performItemClick, so the
        // dialog's item listener sees what a finger would produce.
        View first = platforms.getChildAt(0);
        // The centre of the first cell, e.g. left 0 and width 120 give x = 0 + 120 / 2 = 60; top
        // and height give y the same way.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // Down and up share one timestamp, so no time passes between press and release.
        long now = SystemClock.uptimeMillis();
        platforms.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        platforms.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));

        // Robolectric only records the intent the tap started, so the web activity is built and
        // set up from it by hand.
        ActivityController<SSPLoginWebViewActivity> web = Robolectric.buildActivity(SSPLoginWebViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AppHost.callJavascriptInterface((WebView) web.get().findViewById(R.id.ssp_web_view), "SonySelectLoginResult");
        assertTrue(web.get().isFinishing());
        // The finished web activity is taken through its remaining lifecycle before the main
        // screen is checked.
        web.pause().stop().destroy();
        TextView nickName = main.findViewById(R.id.ssp_user_nickname);
        // The nickname is filled in after the login result is handled, so the test waits for it
        // instead of reading it at once.
        AppHost.idleUntil(() -> nickName.getText().toString().equals("Alice"));
        assertEquals("Logged in with 腾讯QQ",
                ((TextView) main.findViewById(R.id.ssp_user_login_platform)).getText().toString());
        assertTrue(preferences.getLoginFlag());
        assertEquals("ss1001", preferences.getUserSomcID());

        SettingsActivity settings = MainScreen.openSettings(main);
        settings.findViewById(R.id.ssp_logout_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> !preferences.getLoginFlag());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ssp_login_btn).getVisibility());
        // get() throws if no broadcast action ends with ".logout_broadcast", which fails the test.
        Intent logout = shadowOf(main.getApplication()).getBroadcastIntents().stream().filter(
                intent -> intent.getAction().endsWith(".logout_broadcast")).findFirst().get();
        assertEquals("ss1001", logout.getStringExtra("SonySelectID"));
    }
}
