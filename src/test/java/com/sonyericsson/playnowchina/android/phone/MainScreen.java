package com.sonyericsson.playnowchina.android.phone;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Category;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.BaseTabhostActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The main screen after the first run, as the user browses it: the terms accepted as the dialog does. */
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
}
