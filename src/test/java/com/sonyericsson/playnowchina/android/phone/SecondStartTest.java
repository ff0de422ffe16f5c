/*
 * Checks that once the first run is done, launching the app goes straight to MainActivity. After
 * the optional upgrade dialog is declined, the recommendation list fills, and no other dialog was
 * shown.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecondStartTest {

    @Test
    public void afterTheTermsWereAcceptedTheAppStartsStraightOnTheMainScreen() {
        MainScreen.afterFirstRun();

        Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);
        // The negative button declines the optional update, so the main screen carries on without
        // installing it.
        AppHost.dialog(R.string.upgrade_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View home = main.findViewById(R.id.recommendation_list);
        AppHost.idleUntil(() -> AppHost.texts(home).contains("Pocket Calculator"));
        // the optional update was the one dialog: neither the terms nor the recommended apps
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
