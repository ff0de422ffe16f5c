/*
 * Opens the new-products tab and waits for eight games in its game grid, checking the order of the
 * first three. It then switches the fragment's own tab bar to apps and expects twelve. A tap on
 * the second app must start its detail with id 1001.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.sonyericsson.playnowchina.android.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewProductTabTest {

    @Test
    public void theNewGamesAndAppsShowNewestFirstAndOpenTheirDetail() {
        Application application = MainScreen.afterFirstRun();
        MainActivity main = MainScreen.start(MainScreen.launcher(application));
        // Searching from the decor view finds the main screen's tab host.
        MainScreen.tab(main.getWindow().getDecorView(), MainActivity.ID_NEWPRODUCT);
        NewProductFragment products = (NewProductFragment) MainScreen.fragment(main, MainActivity.ID_NEWPRODUCT);
        assertEquals(MainActivity.ID_NEWPRODUCT, main.mViewPager.getCurrentItem());
        AppHost.idleUntil(() -> MainScreen.names(products.mGameGridView).size() == 8);
        assertEquals(Arrays.asList("Ninja Run", "Block Puzzle", "Space Shooter"),
                MainScreen.names(products.mGameGridView).subList(0, 3));

        // Searching from the fragment's view finds its own tab host instead of the main one.
        MainScreen.tab(products.getView(), 1);
        GridView apps = products.mAppGridView;
        AppHost.idleUntil(() -> MainScreen.names(apps).size() == 12);
        assertEquals(1, products.mViewPager.getCurrentItem());
        assertEquals(Arrays.asList("Camera Plus", "Quick Notes", "Chat Room"), MainScreen.names(apps).subList(0, 3));

        // Position 1 is "Quick Notes", the second app listed above; its item id is passed as the
        // adapter reports it.
        apps.performItemClick(apps.getChildAt(1), 1, apps.getItemIdAtPosition(1));
        // The started intent is read from the application's shadow.
        Intent detail = shadowOf(application).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("app_id"));
    }
}
