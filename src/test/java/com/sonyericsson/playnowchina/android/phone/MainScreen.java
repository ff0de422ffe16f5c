package com.sonyericsson.playnowchina.android.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests of the account, settings and update jobs share: the start, a stored sign-in, views and dialogs. */
final class MainScreen {

    private MainScreen() {
    }

    /** Launches MainActivity as the launcher does, with the terms accepted as their dialog does. */
    static MainActivity start() {
        Application app = AppHost.boot();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(app);
        preferences.setLawAccept();
        preferences.setPrivacyAccept();
        preferences.setTurnKeyAppInstallAccept();
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Stores what a web sign-in of the account stores (its id, platform and user info); before start. */
    static void signIn(String somcId, String platformId, String nickName) {
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(RuntimeEnvironment.getApplication());
        AccountInfo info = new AccountInfo();
        info.setAccountType(platformId);
        info.setNickName(nickName);
        preferences.setUserSomcID(somcId);
        preferences.setSelectedSSOPlatfrom(platformId);
        preferences.setAccountInfo(info);
        preferences.setGetUserInfoFlag(true);
        preferences.setLoginFlag(true);
    }

    /** Opens Settings from the drawer of main. */
    static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.ssp_sliding_menu_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The showing dialog with the title, or null. */
    static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The first view under root that shows the text, or null. */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
