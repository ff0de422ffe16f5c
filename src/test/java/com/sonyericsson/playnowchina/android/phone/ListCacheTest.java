/*
 * Checks that the home list first shows a cached list left by an earlier run, then refetches and
 * replaces it when the server's channel update time is later than the stored one. A second start
 * must then show the refreshed list. The cache is seeded through CacheDataManager and
 * PlaynowPreferences for channel 1 before the first activity is built.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.widget.ListView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListCacheTest {

    @Test
    public void theHomeShowsItsCacheFirstAndReplacesItWhenTheChannelTimeMoves() {
        Application application = MainScreen.afterFirstRun();
        // an earlier run left the home list of January
        List<AppInfo> january = new ArrayList<AppInfo>();
        // Ten entries with ids 900 to 909 and names Old App 0 to Old App 9 fill a whole page.
        for (int i = 0; i < 10; i++) {
            january.add(new AppInfo("90" + i, "Old App " + i, "com.example.old" + i, 1f, 4f,
                    "http://m.store.example/img/icon/90" + i + ".png", true, 0f, "1.0", 1, "Example"));
        }
        // The old list is saved together with total and cache counts of 10 and an early channel
        // time for channel 1, so the home treats it as a full but outdated cache.
        CacheDataManager.saveListData(new PageInfo(1, 0, 0, 10, 10, 10), null, january);
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(application);
        preferences.setTotalCount(1, 10);
        preferences.setCacheCount(1, 10);
        preferences.setChannelUpdateTime(1, "2024-01-01 00:00:00");

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                MainScreen.launcher(application)).setup();
        ListView list = first.get().findViewById(R.id.recommendation_list);
        AppHost.idleUntil(() -> MainScreen.names(list).size() == 10);
        // The first row shown comes from the seeded cache, before any server data.
        assertEquals("Old App 0", MainScreen.names(list).get(0));
        // the server's channel time is later: the cache is fetched again and replaced
        AppHost.idleUntil(() -> "1001".equals(CacheDataManager.getAppInfoListCache(1).get(0).getId()));
        assertNotEquals("2024-01-01 00:00:00", preferences.getChannelUpdateTime(1));
        // The first activity is fully torn down before the next start, so the second one has to
        // read the refreshed cache itself.
        first.pause().stop().destroy();

        MainActivity next = MainScreen.start(MainScreen.launcher(application));
        ListView nextList = next.findViewById(R.id.recommendation_list);
        AppHost.idleUntil(() -> MainScreen.names(nextList).size() == 10);
        // The second start's first row is the server's first app, showing that the replaced cache
        // persisted.
        assertEquals("Quick Notes", MainScreen.names(nextList).get(0));
    }
}
