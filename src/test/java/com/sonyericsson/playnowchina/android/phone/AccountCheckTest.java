/*
 * Signs in with an account the test server does not recognise and starts the main screen. The test
 * waits for the login button to appear, then checks the failure toast and that the stored login
 * flag was cleared.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckTest {

    @Test
    public void aStartWithAnAccountTheServerNoLongerKnowsShowsTheLogin() {
        MainScreen.signIn("ss1999", "1", "Zed");
        MainActivity main = MainScreen.start();
        View login = main.findViewById(R.id.ssp_login_btn);
        // The account check runs asynchronously, so the test idles until the button shows.
        AppHost.idleUntil(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.ssp_str_login_authenticate_failed_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(PlaynowPreferences.getInstance(main).getLoginFlag());
    }
}
