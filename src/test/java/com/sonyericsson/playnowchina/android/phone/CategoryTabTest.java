/*
 * Checks the category tab: each page's category strip, the app list shown for the chosen category,
 * a reload through the title bar refresh, and opening an app's detail page. The test reads the
 * pager adapter's content views directly. Page 0 holds the game categories and page 1 the app
 * categories, each with its own grid strip and list.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest {

    @Test
    public void aTappedCategoryLoadsItsAppsAndTheRefreshLoadsThemAgain() {
        Application application = MainScreen.afterFirstRun();
        MainActivity main = MainScreen.start(MainScreen.launcher(application));
        MainScreen.tab(main.getWindow().getDecorView(), MainActivity.ID_CATEGORY);
        CategoryFragment categories = (CategoryFragment) MainScreen.fragment(main, MainActivity.ID_CATEGORY);
        // The pager keeps every page's view in mContentViews, so both pages' widgets can be
        // reached before they are shown.
        List<View> pages = ((CategoryFragment.CategoryPagerAdapter) categories.mViewPager.getAdapter()).mContentViews;
        GridView gameStrip = pages.get(0).findViewById(R.id.ssp_category_gridview);
        ListView games = pages.get(0).findViewById(R.id.ssp_category_app_list);
        // the first category is chosen at once
        AppHost.idleUntil(() -> MainScreen.names(games).size() == 3);
        assertEquals(Arrays.asList("Puzzle", "Action", "Racing"), MainScreen.names(gameStrip));
        assertEquals(Arrays.asList("Block Puzzle", "Word Puzzle", "Jewel Match"), MainScreen.names(games));

        // Index 1 is the fragment's own second tab, not the main screen's tab.
        MainScreen.tab(categories.getView(), 1);
        GridView appStrip = pages.get(1).findViewById(R.id.ssp_category_gridview);
        ListView apps = pages.get(1).findViewById(R.id.ssp_category_app_list);
        AppHost.idleUntil(() -> MainScreen.names(apps).size() == 4);
        assertEquals(Arrays.asList("Tools", "Social", "Photo & Media"), MainScreen.names(appStrip));

        // Clicking position 2 chooses the third category. Waiting for a name from that category,
        // rather than a row count, tells the new list apart from the four rows already shown.
        appStrip.performItemClick(appStrip.getChildAt(2), 2, appStrip.getItemIdAtPosition(2));
        AppHost.idleUntil(() -> MainScreen.names(apps).contains("Camera Plus"));
        assertEquals(Arrays.asList("Camera Plus", "Photo Frame", "Selfie Camera", "Music Player", "Voice Recorder"),
                MainScreen.names(apps));

        // the title bar's refresh loads the category again in its place
        View refresh = MainScreen.refreshButton(main);
        refresh.performClick();
        // The refresh button hides itself while loading, so its coming back marks the reload's
        // end.
        assertEquals(View.GONE, refresh.getVisibility());
        AppHost.idleUntil(() -> refresh.getVisibility() == View.VISIBLE);
        // The same five rows after the reload show that the chosen category, not the first one,
        // was loaded again.
        assertEquals(5, MainScreen.names(apps).size());

        apps.performItemClick(apps.getChildAt(0), 0, apps.getItemIdAtPosition(0));
        Intent detail = shadowOf(application).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first row's app id travels to the detail page as the app_id extra.
        assertEquals("1005", detail.getStringExtra("app_id"));
    }
}
