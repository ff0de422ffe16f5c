/*
 * Exercises the search screen in four ways: a suggested keyword reached from the home menu, a
 * typed query paged through its matches, a blank query that is refused, and a query with no
 * matches. Each test opens SearchActivity through open, which waits until the keyword suggestions
 * show. query types into the search box, while results, name and header read the single result
 * list. That list mixes section headers, store apps and external apps. back presses the back key
 * and expects the suggestions again, with the list hidden.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.download.DownloadBackService;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private Application app;
    /**
     * Set by open; every helper below reads it, so open must run first in each test.
     */
    private SearchActivity search;

    @Before
    public void setUp() {
        app = MainScreen.afterFirstRun();
    }

    private SearchActivity open(Intent intent) {
        // Beyond setup, the activity also gets window focus, which setup alone does not give it.
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().windowFocusChanged(true).get();
        // The first keyword view showing marks the suggestion state that every test starts from.
        AppHost.idleUntil(() -> search.findViewById(R.id.keyword_view1).isShown());
        return search;
    }

    /** Types the query and presses the keyboard's search key. */
    private void query(String text) {
        EditText input = search.findViewById(R.id.edittext_search);
        input.requestFocus();
        input.setText(text);
        // Sending IME_ACTION_SEARCH is what starts the search; setting the text alone sends
        // nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private ListView results() {
        return search.findViewById(R.id.listview_onesearch);
    }

    private String name(int position) {
        // The position is an adapter position, so header rows count in the numbering; app rows are
        // maps with a Name entry.
        return (String) ((Map<?, ?>) results().getItemAtPosition(position)).get("Name");
    }

    private String header(int position) {
        // The adapter position becomes a child index by subtracting the first visible position, so
        // the row must be on screen. A row counts as a header only when its header block shows;
        // otherwise the method returns null.
        View row = results().getChildAt(position - results().getFirstVisiblePosition());
        return row.findViewById(R.id.ll_baidu).isShown()
                ? ((TextView) row.findViewById(R.id.tv_baidu)).getText().toString() : null;
    }

    private void back() {
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idleUntil(() -> search.findViewById(R.id.keyword_view1).isShown());
        assertFalse(results().isShown());
    }

    @Test
    public void aKeywordListsTheStoresMatchesThenTheExternalOnes() {
        // Starting from the main screen's search menu proves that the menu launches
        // SearchActivity, which is then built from the captured intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_search).performClick();
        open(shadowOf(app).getNextStartedActivity());
        TextView keyword = search.findViewById(R.id.keyword_view1);
        assertEquals("Camera", keyword.getText().toString());
        keyword.performClick();
        // Five rows cover the trusted header, two store apps, the external section's header and
        // the first external app.
        AppHost.idleUntil(() -> results().isShown() && results().getChildCount() >= 5);
        assertEquals("Trusted results", header(0));
        assertEquals("Camera Plus", name(1));
        assertEquals("Selfie Camera", name(2));
        // Row 3 is the external section's header; row 4, the first external app, has no header
        // block.
        assertEquals("以下内容来自百度搜索", header(3));
        assertNull(header(4));
        assertEquals("Camera Master", name(4));
        // the section titles open nothing
        AppDetailActivityTest.clickRow(results(), 0);
        AppDetailActivityTest.clickRow(results(), 3);
        // Clicking either header started nothing, so no activity is queued.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The download button of row 1, Camera Plus, starts DownloadBackService with action 0 and
        // a DownloadInfo for app 1005.
        results().getChildAt(1).findViewById(R.id.sscp_app_item_download_btn).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadBackService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        assertEquals(0, start.getIntExtra("extra_key_download_service_action", -1));
        assertEquals("1005", ((DownloadInfo) start.getSerializableExtra(
                "extra_key_download_service_downloadinfo")).getAppId());

        // An external result opens its detail without share, comments or related apps.
        AppDetailActivityTest.clickRow(results(), 4);
        // Built from the intent queued by the click on row 4, the first external result.
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        AppHost.idleUntil(() -> "Camera Master".equals(
                ((TextView) detail.findViewById(R.id.app_name)).getText().toString()));
        assertFalse(detail.findViewById(R.id.menu_share).isShown());
        TabWidget tabs = detail.findViewById(android.R.id.tabs);
        assertFalse(tabs.getChildTabViewAt(AppDetailActivity.ID_COMMENTS).isEnabled());
        assertFalse(tabs.getChildTabViewAt(AppDetailActivity.ID_RELATIVE).isEnabled());
        // The search screen, still open behind the detail, returns from its results to its
        // suggestions.
        back();
    }

    @Test
    public void aTypedQueryPagesThroughAllMatches_anEmptyOneIsNotSent() {
        open(new Intent(app, SearchActivity.class));
        // A blank query is refused: the failure toast shows and the suggestions stay in place.
        query("  ");
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Search failed, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(search.findViewById(R.id.keyword_view1).isShown());

        query("e"); // rows: the trusted header, 17 of the store's, the external header, 3 external; a footer
        // The first page holds the trusted header, 10 store apps and the footer row: 1 + 10 + 1 =
        // 12 rows.
        AppHost.idleUntil(() -> results().isShown() && results().getCount() == 1 + 10 + 1);
        // Selecting the footer, the last position, asks for the next page.
        results().setSelection(results().getCount() - 1);
        // The second page adds 7 store apps, then the external header and 3 external apps, and the
        // footer stays: 1 + 17 + 1 + 3 + 1 = 23.
        AppHost.idleUntil(() -> results().getCount() == 1 + 17 + 1 + 3 + 1);
        assertEquals("Street Racing", name(17));
        // Selecting 18 scrolls the external header into view, because header reads only visible
        // rows.
        results().setSelection(18);
        AppHost.idleUntil(() -> results().getFirstVisiblePosition() <= 18
                && results().getLastVisiblePosition() >= 21);
        assertEquals("以下内容来自百度搜索", header(18));
        assertEquals("Puzzle World", name(21));
    }

    @Test
    public void aQueryWithoutMatchesShowsTheGameRanking() {
        open(new Intent(app, SearchActivity.class));
        query("zzz");
        ListView games = search.findViewById(R.id.gameListView);
        AppHost.idleUntil(() -> games.isShown() && games.getCount() > 1);
        assertFalse(results().isShown());
        assertEquals("Block Puzzle", ((TextView) games.getChildAt(0).findViewById(R.id.sscp_app_item_name))
                .getText().toString());
        back();
    }
}
