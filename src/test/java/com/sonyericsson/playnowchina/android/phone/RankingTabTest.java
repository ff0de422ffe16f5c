/*
 * Checks that the ranking intent, built as the widget's ranking channel sends it, resolves to
 * MainActivity and opens on the ranking tab at its second inner page. That page must list the
 * server's ranking in order. The test waits for the second list to fill to ten rows, then drags it
 * to load two more. It then switches to the first inner tab and waits for that list's eight rows.
 * Each check waits through AppHost.idleUntil first, because the lists fill asynchronously.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.phone.base.BaseTabFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingTabTest {

    @Test
    public void theRankPageOpensTheAppRankingInTheServersOrderWithItsFurtherPages() {
        Application application = MainScreen.afterFirstRun();
        // as the ranking channel of the home-screen widget sends it
        Intent rankPage = new Intent("com.velnenor.playnowchina.android.action.RANK_PAGE")
                .putExtra("ChannelId", 3).putExtra("free_rank_app", 3);
        // Resolving the intent first proves that the manifest maps this action to MainActivity,
        // before the test builds the activity from the same intent.
        assertEquals(MainActivity.class.getName(),
                application.getPackageManager().resolveActivity(rankPage, 0).activityInfo.name);
        MainActivity main = MainScreen.start(rankPage);
        RankingFragment ranking = (RankingFragment) MainScreen.fragment(main, MainActivity.ID_RANKING);
        // mListViews holds one list per inner ranking page: index 1 is the page the intent selects
        // (as the assertion below confirms) and index 0 is the one its tab opens later.
        List<? extends ListView> lists = ((BaseTabFragment.MyPagerAdapter) ranking.mViewPager.getAdapter()).mListViews;
        AppHost.idleUntil(() -> MainScreen.names(lists.get(1)).size() == 10);
        assertEquals(MainActivity.ID_RANKING, main.mViewPager.getCurrentItem());
        assertEquals(1, ranking.mViewPager.getCurrentItem());
        assertEquals(Arrays.asList("Camera Plus", "Chat Room", "Music Player", "Pocket Calculator"),
                MainScreen.names(lists.get(1)).subList(0, 4));

        // The drag pages the list: the first page holds ten apps and the next adds two, so the
        // wait goes from 10 to 12 rows.
        MainScreen.drag(lists.get(1), 300, 0);
        AppHost.idleUntil(() -> MainScreen.names(lists.get(1)).size() == 12);
        assertEquals(Arrays.asList("Photo Frame", "Friend Map"), MainScreen.names(lists.get(1)).subList(10, 12));

        MainScreen.tab(ranking.getView(), 0);
        AppHost.idleUntil(() -> MainScreen.names(lists.get(0)).size() == 8);
        assertEquals(Arrays.asList("Block Puzzle", "Ninja Run", "Jewel Match"),
                MainScreen.names(lists.get(0)).subList(0, 3));
    }
}
