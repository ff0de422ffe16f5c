package com.sonyericsson.playnowchina.android.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Category;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.BaseTabhostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen after the first run, as the user browses it: the terms accepted as the dialog does; a stored sign-in, views and dialogs. */
final class MainScreen {

    private MainScreen() {
    }

    /** The prefs the terms and turn-key dialogs set, as after the first run. */
    static Application afterFirstRun() {
        Application application = AppHost.boot();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(application);
        preferences.setLawAccept();
        preferences.setPrivacyAccept();
        preferences.setTurnKeyAppInstallAccept();
        return application;
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launcher(Application application) {
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    /** Taps a tab of the main screen (root: the activity's) or of a fragment's own tab bar. */
    static void tab(View root, int index) {
        ((TabHost) root.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    static BaseFragment fragment(MainActivity main, int index) {
        return (BaseFragment) ((BaseTabhostActivity.MyPagerAdapter) main.mViewPager.getAdapter()).getItem(index);
    }

    /** The names of the apps (or categories) a list or grid shows, headers left out. */
    static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof AppInfo) {
                names.add(((AppInfo) item).getName());
            } else if (item instanceof Category) {
                names.add(((Category) item).getName());
            }
        }
        return names;
    }

    /** A finger drawn up the view from fromY to toY and lifted. */
    static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    static View refreshButton(MainActivity main) {
        return main.getActionBar().getCustomView().findViewById(R.id.menu_refresh);
    }

    /** Launches MainActivity as the launcher does, with the terms accepted as their dialog does. */
    static MainActivity start() {
        Application app = afterFirstRun();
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
