/*
 * Walks a fresh install through three launches of the welcome pages. In the first, the phone-state
 * permission is denied and the app closes. In the second, the terms are refused after their legal
 * text has been viewed, and the app closes with the law flag unset. In the third, the terms are
 * accepted, which leads through the recommended-apps dialog, where one app is queued for download,
 * and past the optional upgrade dialog to a loaded home. Preferences are read through the shared
 * instance, so flag changes made by the app are visible to the asserts.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void refusedTermsCloseTheAppAndAcceptedOnesLeadThroughTheRecommendedAppsToTheMainScreen() {
        Application application = AppHost.boot();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(application);

        // The permission is denied before launch, so the main screen requests it. Replying with a
        // denial must leave no activity showing.
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity main = mainAfterTheWelcomePages();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(AppHost.showing());
        // From here on the permission is granted, so later launches go on to the terms dialog.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        mainAfterTheWelcomePages();
        AlertDialog terms = AppHost.dialog(R.string.ssp_str_first_law_title);
        TextView text = (TextView) terms.findViewById(R.id.law_privacy_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), DialogCreator.DialogUrlSpan.class)[0].onClick(text);
        // Clicking the first link span in the terms text opens the legal dialog. Its second text
        // view must start with the terms body.
        AlertDialog legal = AppHost.dialog(R.string.legal);
        assertTrue(AppHost.texts(legal.getWindow().getDecorView()).get(1).startsWith("Terms of use\n\n1. The store"));
        legal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The legal dialog is closed first, then the terms are refused; refusing must close the
        // app and leave the law flag false.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(AppHost.showing());
        assertFalse(preferences.getLawAcceptedFlag());

        mainAfterTheWelcomePages();
        terms = AppHost.dialog(R.string.ssp_str_first_law_title);
        // The accept-forever box is ticked before the positive button. Acceptance is expected to
        // set both the law flag and the privacy flag.
        terms.findViewById(R.id.accept_forever).performClick();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.showing();
        assertTrue(preferences.getLawAcceptedFlag() && preferences.getPrivacyAcceptedFlag());

        AlertDialog turnKey = AppHost.dialog(R.string.ssp_str_turn_key_dialog_title);
        ListView apps = (ListView) turnKey.findViewById(R.id.turn_key_app_list);
        // The dialog's list is filled asynchronously: the test waits first for five adapter items
        // and then for the first row to be bound to its text.
        AppHost.idleUntil(() -> apps.getAdapter().getCount() == 5);
        AppHost.idleUntil(() -> AppHost.texts(apps.getChildAt(0)).contains("Quick Notes"));
        apps.getChildAt(0).findViewById(R.id.smart_download_checkbox).performClick();
        turnKey.findViewById(R.id.cb_no_display_again).performClick();
        turnKey.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only the first app gets a download entry, and 1003 gets none. The
        // install-accepted flag must also be set after the don't-show-again box has been ticked.
        AppHost.idleUntil(() -> DownloadCacheManager.getDownloadInfo("1001") != null);
        assertNull(DownloadCacheManager.getDownloadInfo("1003"));
        assertTrue(preferences.getTurnKeyAppInstallAcceptedFlag());

        // the app is 1.0 and the server offers 1.1: the optional update is offered, the user puts it off
        AppHost.dialog(R.string.upgrade_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The showing activity is looked up again rather than reusing the one returned by the
        // third launch.
        main = AppHost.showing();
        View home = main.findViewById(R.id.recommendation_list);
        AppHost.idleUntil(() -> AppHost.texts(home).contains("Pocket Calculator"));
        // Four children in the dot layout match four banners, and the tag on the news count view
        // must have been set.
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.linearLayout_dot)).getChildCount());
        assertNotNull(main.findViewById(R.id.menu_news_update_num).getTag());
    }

    /** Starts the app, goes through the five welcome pages and taps the start button of the last. */
    private static Activity mainAfterTheWelcomePages() {
        Gallery pages = (Gallery) AppHost.launch().findViewById(R.id.gallery);
        assertEquals(5, pages.getCount());
        // Index 4 selects the last of the five pages, the one holding the start button at child 1
        // of its start layout.
        pages.setSelection(4);
        AppHost.showing();
        View start = pages.getSelectedView();
        ((ViewGroup) start.findViewById(R.id.startLayout)).getChildAt(1).performClick();
        Activity main = AppHost.showing();
        // The start button must lead to MainActivity; any other activity fails here.
        assertTrue(main instanceof MainActivity);
        return main;
    }
}
