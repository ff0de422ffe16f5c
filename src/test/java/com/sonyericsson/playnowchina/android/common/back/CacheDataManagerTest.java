/*
 * Tests CacheDataManager's static page handling: merging one fetched page into a cached list, and
 * saving a multi-page cache then reading it back. apps builds lists whose ids are a prefix plus an
 * index, and ids reduces a list to those ids so lists can be compared by value.
 */
package com.sonyericsson.playnowchina.android.common.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheDataManagerTest {

    private static List<AppInfo> apps(String prefix, int count) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (int i = 0; i < count; i++) {
            // Every field except the id and name is identical, so entries differ only by prefix
            // and index, for example "old0" to "old11".
            list.add(new AppInfo(prefix + i, "App " + i, "com.example.app" + i, 1f, 4f,
                    "http://m.store.example/i.png", true, 0f, "1.0", 1, "Example"));
        }
        return list;
    }

    private static List<String> ids(List<AppInfo> list) {
        List<String> ids = new ArrayList<String>();
        for (AppInfo app : list) {
            ids.add(app.getId());
        }
        return ids;
    }

    @Test
    public void aFetchedPageTakesItsPlaceInTheCachedList() {
        List<AppInfo> cached = apps("old", 12);

        // page 1 of 10 replaces items 10 and 11 and appends the rest, in the list the adapter holds
        List<AppInfo> merged = CacheDataManager.restructCacheData(new PageInfo(1, 1, 10, 10, 30, 30),
                cached, apps("new", 10));
        // The merge works in place: for 12 cached items, new0 and new1 overwrite positions 10 and
        // 11, and new2 to new9 are appended, which gives 20 items in the same list object.
        assertSame(cached, merged);
        assertEquals(20, merged.size());
        assertEquals("old9", merged.get(9).getId());
        assertEquals("new0", merged.get(10).getId());
        assertEquals("new9", merged.get(19).getId());

        // page 0 fetched again replaces the first page only
        CacheDataManager.restructCacheData(new PageInfo(1, 0, 0, 10, 30, 30), merged, apps("fresh", 10));
        assertEquals(20, merged.size());
        assertEquals("fresh9", merged.get(9).getId());
        assertEquals("new0", merged.get(10).getId());

        // With no cached list, the result is just the fetched page, in order.
        assertEquals(ids(apps("first", 3)), ids(CacheDataManager.restructCacheData(
                new PageInfo(1, 0, 0, 10, 30, 30), null, apps("first", 3))));
    }

    @Test
    public void theSavedPagesEndWhereTheLastFetchedPageEnds() {
        // 30 cached apps, the server now lists 25: pages 0 to 2 were fetched, the last one of 5
        List<AppInfo> list = apps("app", 30);
        // A state set before saving lets the test see whether the state survives the save.
        list.get(0).setState(6);
        // Of the 30 cached items, only the first 25 should be kept. The fetched ids app20 to app24
        // equal those of cached items 20 to 24, so the id check passes whichever list fills those
        // places.
        CacheDataManager.saveListDataForMultiplePageCache(new PageInfo(3, 3, 30, 10, 25, 30), list,
                apps("app2", 5));

        // The list is read back with 3, the same value passed as the first PageInfo argument when
        // saving.
        List<AppInfo> saved = CacheDataManager.getAppInfoListCache(3);
        assertEquals(ids(apps("app", 25)), ids(saved));
        // the state read back from the file is computed again
        assertEquals(-1, saved.get(0).getState());
    }
}
