/*
 * Checks the music tab: its album list, narrowing it to one category through a list dialog, and
 * the album detail screen an album opens. acceptTheTerms and launch are public so other tests
 * start from the same state: terms accepted and the optional update recently put off. The detail
 * part waits for both the track rows and the cover bitmap. It then advances the clock so the
 * header's fade ends before the header colour is compared with the colour BitmapUtil extracts from
 * the cover.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.color.BitmapUtil;
import com.sonyericsson.playnowchina.android.common.entity.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    /** Boots the host with the terms accepted and the optional update put off, as the user leaves them. */
    public static Application acceptTheTerms() {
        Application app = MainScreen.afterFirstRun();
        // Stores the current time as the moment the optional update was cancelled, as a user who
        // dismisses it leaves behind.
        PlaynowPreferences.getInstance(app).saveCancelOptionVersionUpdateTime(System.currentTimeMillis());
        return app;
    }

    /** Starts the app from the launcher. */
    public static MainActivity launch(Application app) {
        // Builds MainActivity from the package's launch intent, so it starts as a tap on the
        // launcher icon would start it.
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @Test
    public void albumsOfACategoryOpenTheirDetail() {
        MainActivity main = launch(acceptTheTerms());
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        ListView albums = (ListView) main.findViewById(R.id.music_album_list);
        // Position 0 of the adapter is not an album (position 1 holds the first album below), so 1
        // + 4 means four albums have arrived.
        AppHost.idleUntil(() -> albums.getAdapter().getCount() == 1 + 4);

        // a tap before the categories came only asks for them again
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                || !main.findViewById(R.id.music_category_display).performClick());
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four entries: the "all" entry first, then three categories with Jazz last at index 3.
        assertEquals(4, categories.getListView().getCount());
        assertEquals(main.getString(R.string.ssp_str_category_all), categories.getListView().getItemAtPosition(0));
        assertEquals("Jazz", categories.getListView().getItemAtPosition(3));
        shadowOf(categories).clickOnItem(3);
        // After choosing Jazz the adapter holds the leading row plus one album, 1 + 1.
        AppHost.idleUntil(() -> albums.getAdapter().getCount() == 1 + 1);
        assertEquals(main.getString(R.string.ssp_str_catrgory_sort, "Jazz"),
                ((TextView) main.findViewById(R.id.music_category_display_text)).getText().toString());
        assertEquals("Night Train", ((Album) albums.getAdapter().getItem(1)).getName());

        // Position 1 is the first album row, the one named "Night Train" above.
        albums.performItemClick(albums.getChildAt(1), 1, 0);
        // The started intent is only recorded, so its target class and album id are checked and
        // the activity is built from it by hand.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicAlbumDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("303", detail.getStringExtra("extra_key_album_id"));
        MusicAlbumDetailActivity album = Robolectric.buildActivity(MusicAlbumDetailActivity.class, detail)
                .setup().get();
        ListView tracks = (ListView) album.findViewById(R.id.ssp_music_album_detail_music_list);
        View cover = album.findViewById(R.id.ssp_album_detail_bg_img);
        // Both the track rows and the cover bitmap arrive asynchronously; the colour check below
        // needs the bitmap.
        AppHost.idleUntil(() -> tracks.getChildCount() == 2 && cover.getBackground() instanceof BitmapDrawable);
        assertEquals("Night Train", text(album, R.id.ssp_album_detail_albumname));
        assertEquals("Max Cole Trio", text(album, R.id.ssp_album_detail_artist));
        assertEquals(View.VISIBLE, album.findViewById(R.id.ssp_album_detail_desc_hi_res_icon).getVisibility());
        assertEquals("1.Night Train", text(tracks.getChildAt(0), R.id.ssp_music_album_detail_list_item_name));
        assertEquals("\uffe53.0", text(tracks.getChildAt(0), R.id.ssp_music_album_detail_list_item_download_button));
        assertEquals("2.Last Call", text(tracks.getChildAt(1), R.id.ssp_music_album_detail_list_item_name));

        // the header fades from its default colour to the cover's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int coverColor = BitmapUtil.extractColor(((BitmapDrawable) cover.getBackground()).getBitmap());
        // A cover colour other than DKGRAY keeps the final check from passing on a header that
        // still shows that colour.
        assertNotEquals(Color.DKGRAY, coverColor);
        assertEquals(coverColor, ((ColorDrawable) album.findViewById(R.id.ssp_album_detail_header).getBackground())
                .getColor());
    }

    /**
     * Accepts a View or an Activity as parent; any other object fails the cast, and an id not
     * found gives a null view.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
