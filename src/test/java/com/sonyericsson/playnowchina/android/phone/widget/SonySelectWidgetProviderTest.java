/*
 * Follows the store widget once the terms are accepted. The first tap fetches content into a
 * twelve-cell grid, and the refresh button flips to the second grid with fetched icons. Tapping an
 * item expands it to an install button that starts the download service and folds back after three
 * seconds. The logo opens MainActivity, and a second widget is refused. The helpers read the grid
 * on show in the widget's ViewFlipper through WidgetHost.show on every call, so they follow the
 * widget as it changes.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.WidgetHost;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.phone.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.class, WidgetHost.RemoteList.class})
public class SonySelectWidgetProviderTest {

    /** The grid on show, one cell a position. */
    private static GridView page(int id) {
        return (GridView) ((ViewFlipper) WidgetHost.show(id).findViewById(R.id.widget_viewflipper)).getCurrentView();
    }

    private static List<String> titles(int id) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < page(id).getChildCount(); i++) {
            titles.add(((TextView) page(id).getChildAt(i).findViewById(R.id.widget_item_title)).getText().toString());
        }
        return titles;
    }

    /** The resource the cell's image was made from, -1 for a fetched icon. */
    private static int icon(int id, int position) {
        return shadowOf(((ImageView) page(id).getChildAt(position).findViewById(R.id.widget_item_image))
                .getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fetchesTheStoresContentAndStartsADownload() throws Exception {
        Application app = AppHost.boot();
        // Both acceptances are set so the widget fetches instead of showing the mask seen in the
        // mask test.
        PlaynowPreferences.getInstance(app).setLawAccept();
        PlaynowPreferences.getInstance(app).setPrivacyAccept();
        int id = WidgetHost.place(SonySelectWidgetProvider.class);
        View widget = WidgetHost.show(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ssp_widget_content_request_view).getVisibility());
        // Before fetching, cell 0 still shows a resource image.
        assertNotEquals(-1, icon(id, 0));

        widget.findViewById(R.id.ssp_widget_empty_view).performClick();
        List<String> games = Arrays.asList("Block Puzzle", "Word Puzzle", "Space Shooter", "Street Racing");
        // Twelve cells, with the four games in the last four positions, show that the fetched list
        // is in place.
        AppHost.idleUntil(() -> titles(id).size() == 12 && titles(id).subList(8, 12).equals(games));
        assertEquals(View.GONE, widget.findViewById(R.id.ssp_widget_content_request_view).getVisibility());
        // Every cached item's ContentIcon has to be stored locally before the refresh, so that all
        // twelve cells of the next grid show fetched icons.
        AppHost.idleUntil(() -> DownloadCacheManager.getWidgetAppListCache().stream()
                .allMatch(item -> ImageLoader.getInstance(app).getLocalPath(item.get("ContentIcon")) != null));

        widget.findViewById(R.id.widget_refresh_button).performClick();
        // The refresh is done once the flipper shows the behind grid.
        AppHost.idleUntil(() -> page(id).getId() == R.id.behind_grid_in_flipper);
        assertEquals(Arrays.asList("Quick Notes", "Weather Now", "Selfie Camera", "Music Player"), titles(id).subList(0, 4));
        for (int i = 0; i < 12; i++) {
            assertEquals(-1, icon(id, i));
        }

        // Tapping cell 1's image flips that cell's own ViewFlipper to its second child, which
        // holds the install button.
        page(id).getChildAt(1).findViewById(R.id.widget_item_image).performClick();
        AppHost.idleUntil(() -> ((ViewFlipper) page(id).getChildAt(1)).getDisplayedChild() == 1);
        TextView download = page(id).getChildAt(1).findViewById(R.id.widget_download_button);
        assertEquals(app.getString(R.string.list_install), download.getText().toString());
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The service intent carries action extra 0 and a DownloadInfo with the tapped item's id,
        // name, package and intent form id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.sonyericsson.playnowchina.android.backservice", start.getAction());
        assertEquals(0, start.getIntExtra("extra_key_download_service_action", -1));
        DownloadInfo info = (DownloadInfo) start.getSerializableExtra("extra_key_download_service_downloadinfo");
        assertEquals(Arrays.asList("1004", "Weather Now", "com.example.weathernow", 1),
                Arrays.asList(info.getAppId(), info.getAppName(), info.getPackageName(), info.getIntentFormId()));
        // the expanded item folds back after 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the timer, the cell is polled until it is back on its first child.
        AppHost.idleUntil(() -> ((ViewFlipper) page(id).getChildAt(1)).getDisplayedChild() == 0);

        widget.findViewById(R.id.widget_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // one instance only
        assertEquals(-1, WidgetHost.place(SonySelectWidgetProvider.class));
        assertEquals(app.getString(R.string.ssp_widget_more_than_one), ShadowToast.getTextOfLatestToast());
    }
}
