/*
 * Checks the home tab. With an older version of the app installed, the home shows its ten-app
 * list, three headers, banners and a one-app update notice, and logs a Home page view. Each
 * banner, selected in turn, lights its dot and opens its own page. After a scroll, back-to-top
 * returns the list to the start. The update notice opens the updates screen, and the music item
 * switches the pager to the music tab.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Test
    public void theHomeShowsTheListBannersAndUpdatesAndOpensTheirPages() {
        Application application = MainScreen.afterFirstRun();
        // the device holds Quick Notes 1.1, the store has 1.2
        PackageInfo quickNotes = new PackageInfo();
        quickNotes.packageName = "com.example.quicknotes";
        // Version code 2 is below the store's version, so one update is offered. An
        // ApplicationInfo with the same package name is attached as well, unlike the bare
        // PackageInfo used elsewhere.
        quickNotes.versionCode = 2;
        quickNotes.applicationInfo = new ApplicationInfo();
        quickNotes.applicationInfo.packageName = quickNotes.packageName;
        shadowOf(application.getPackageManager()).installPackage(quickNotes);

        MainActivity main = MainScreen.start(MainScreen.launcher(application));
        ListView list = main.findViewById(R.id.recommendation_list);
        Gallery banners = main.findViewById(R.id.home_gallery);
        // All three parts load independently, so the test waits until ten names, a banner adapter
        // and three header views are present together.
        AppHost.idleUntil(() -> MainScreen.names(list).size() == 10 && banners.getAdapter() != null
                && list.getHeaderViewsCount() == 3);

        assertEquals(Arrays.asList("Quick Notes", "Pocket Calculator", "Weather Now"),
                MainScreen.names(list).subList(0, 3));
        assertEquals("1 apps can be updated",
                ((TextView) main.findViewById(R.id.ssp_app_update_message_title)).getText().toString());
        assertEquals("Quick Notes",
                ((TextView) main.findViewById(R.id.ssp_app_update_message_detail)).getText().toString());
        // The page view is checked in the logs the store server received, by matching PageName.
        assertTrue(StoreServer.logs().stream().anyMatch(log -> "Home".equals(log.get("PageName"))));

        // each banner, with its dot lit, opens its page
        ViewGroup dots = main.findViewById(R.id.linearLayout_dot);
        assertEquals(4, dots.getChildCount());
        // Each row pairs the activity class a banner must open with the app_id extra it must
        // carry, in banner order.
        Object[][] pages = {{AppDetailActivity.class, "2005"}, {ZoneDetailActivity.class, "1"},
                {SSPBannerADWebViewActivity.class, "501"}, {ZoneDetailActivity.class, "2"}};
        // Selection starts from the gallery's current position, so banner i is reached at first +
        // i rather than at i.
        int first = banners.getSelectedItemPosition();
        for (int i = 0; i < pages.length; i++) {
            View dot = dots.getChildAt(i);
            banners.setSelection(first + i);
            // A dot counts as lit when its background is a ColorDrawable of this exact colour
            // value. The wait covers the asynchronous redraw after selection.
            AppHost.idleUntil(() -> dot.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) dot.getBackground()).getColor() == 0x33FFFFFF);
            banners.getSelectedView().performClick();
            // Each click must start a new activity, which is taken off the queue here so the next
            // iteration sees its own.
            Intent page = shadowOf(application).getNextStartedActivity();
            assertEquals(((Class<?>) pages[i][0]).getName(), page.getComponent().getClassName());
            assertEquals(pages[i][1], page.getStringExtra("app_id"));
        }

        // scrolled down, the back-to-top button brings the list back
        View backToTop = main.findViewById(R.id.ssp_back_to_top_btn);
        MainScreen.drag(list, 300, 20);
        // The button appears only after the list has been scrolled away from the top.
        AppHost.idleUntil(() -> backToTop.getVisibility() == View.VISIBLE);
        backToTop.performClick();
        AppHost.idleUntil(() -> list.getFirstVisiblePosition() == 0);
        // Back at position 0, the button hides again.
        assertEquals(View.GONE, backToTop.getVisibility());

        main.findViewById(R.id.ssp_app_update_message_item).performClick();
        assertEquals(AppUpdateActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.ssp_music_item).performClick();
        // The music item does not start an activity; it switches the main pager to the ID_MUSIC
        // page.
        AppHost.idleUntil(() -> main.mViewPager.getCurrentItem() == MainActivity.ID_MUSIC);
    }
}
