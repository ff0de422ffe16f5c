/*
 * Drives the content screen that the select widget's game title opens. The widget is placed and
 * shown through the WidgetHost shadows, and the activity is built from the intent its title click
 * queued. The first pager page is the games list, empty at first and filled with four rows
 * asynchronously. The test checks that the first row starts expanded and that its gallery keeps
 * its portrait height after landscape images replace the unselected shots. It then checks that
 * clicks move the expanded state to the second row, and that this row's download starts the back
 * service for app 2002.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.WidgetHost;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.phone.widget.SonySelectWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.class, WidgetHost.RemoteList.class})
public class WidgetContentActivityTest {

    @Test
    public void listsTheWidgetsGamesWhenTheServiceHasThemAndStartsADownload() throws Exception {
        Application app = MainScreen.afterFirstRun();
        int id = WidgetHost.place(SonySelectWidgetProvider.class);
        WidgetHost.show(id).findViewById(R.id.widget_title_game).performClick();
        // The click's result is posted to the main looper, so the looper is drained before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        WidgetContentActivity activity = Robolectric.buildActivity(WidgetContentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView games = (ListView) ((ViewPager) activity.findViewById(R.id.ssp_widget_content_viewpager)).getChildAt(0);
        // The list is empty until the content arrives; the next wait covers that.
        assertEquals(0, games.getCount());

        AppHost.idleUntil(() -> games.getChildCount() > 0);
        assertEquals(4, games.getCount());
        View first = games.getChildAt(0);
        assertEquals("Block Puzzle", ((TextView) first.findViewById(R.id.ssp_widget_content_item_name)).getText().toString());
        // The first row starts expanded: its hidden view is visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ssp_widget_content_item_hidden_view).getVisibility());

        // a portrait screenshot between landscape ones keeps the gallery at its portrait height
        Gallery shots = first.findViewById(R.id.ssp_widget_content_item_gallery);
        // The gallery grows past the standard detail height once a portrait shot has loaded, and
        // the test waits for that.
        AppHost.idleUntil(() -> shots.getLayoutParams().height > activity.getResources().getDimensionPixelSize(
                R.dimen.ssp_app_detail_gallery_height));
        int tall = shots.getLayoutParams().height;
        // The gallery's position is reduced modulo 3 to pick the one of the three shots left
        // untouched.
        int selected = shots.getSelectedItemPosition() % 3;
        for (int shot = 0; shot < 3; shot++) {
            String url = "http://m.store.example/img/shot/2001-" + (shot + 1) + ".png";
            if (shot != selected) {
                // Each other shot's cached file is waited for, then overwritten with a 400 by 240
                // landscape PNG.
                AppHost.idleUntil(() -> ImageLoader.getInstance(app).getLocalPath(url) != null);
                try (FileOutputStream out = new FileOutputStream(ImageLoader.getInstance(app).getLocalPath(url))) {
                    Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        ((BaseAdapter) shots.getAdapter()).notifyDataSetChanged();
        // After the adapter refresh, the height must stay at the portrait value, because the
        // selected portrait shot is still present.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tall, shots.getLayoutParams().height);

        // Clicking the expanded first row collapses it.
        games.performItemClick(first, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, games.getChildAt(0).findViewById(R.id.ssp_widget_content_item_hidden_view).getVisibility());
        games.performItemClick(games.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Adapter position 1 becomes a child index by subtracting the first visible position, in
        // case the list scrolled when the row expanded.
        View second = games.getChildAt(1 - games.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, second.findViewById(R.id.ssp_widget_content_item_hidden_view).getVisibility());
        // The second row's download starts the back service with action 0 and a DownloadInfo for
        // 2002, Word Puzzle, with getIntentFormId 1.
        second.findViewById(R.id.ssp_widget_content_item_download_btn).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.sonyericsson.playnowchina.android.backservice", start.getAction());
        assertEquals(0, start.getIntExtra("extra_key_download_service_action", -1));
        DownloadInfo info = (DownloadInfo) start.getSerializableExtra("extra_key_download_service_downloadinfo");
        assertEquals(Arrays.asList("2002", "Word Puzzle", 1), Arrays.asList(info.getAppId(), info.getAppName(), info.getIntentFormId()));
    }
}
