/*
 * Covers the account's purchased music from purchase to playback. Preferences are set as a
 * finished sign-in leaves them, and a track is bought from an album's detail screen. The payment
 * is completed by the PayProcessTest.PaidPayTask shadow, and the drawer's music count must go from
 * hidden to 1. My Music then lists the track, and its update button downloads it until the play
 * button shows. Play fires an ACTION_VIEW intent of type audio/mp3, and the row's detail button
 * leads back to the same album.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.phone.pay.PayProcess;
import com.sonyericsson.playnowchina.android.phone.pay.PayProcessTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The account's tracks; the account buys one first, paid by the service as only a test may make it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayProcessTest.PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
public class MyMusicFragmentTest {

    @Test
    public void theAccountsTracksAreDownloadedPlayedAndLeadToTheirAlbum() {
        Application app = MusicFragmentTest.acceptTheTerms();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(app);
        // what the web login and the account's info leave
        preferences.setUserSomcID("ss1001");
        preferences.setSelectedSSOPlatfrom("1");
        preferences.setLoginFlag(true);
        preferences.setNeedRequestMusicOnLoginFlag(true);
        AccountInfo account = new AccountInfo();
        account.setAccountType("1");
        preferences.setAccountInfo(account);
        preferences.setGetUserInfoFlag(true);
        MainActivity main = MusicFragmentTest.launch(app);
        View drawerCount = main.findViewById(R.id.ssp_sliding_menu_cloud_my_music_count_layout);
        // Hidden before the purchase, so the later VISIBLE check proves the purchase reached the
        // drawer.
        assertEquals(View.GONE, drawerCount.getVisibility());

        // The album detail is opened directly with album id 304 rather than through the music tab.
        Intent albumIntent = new Intent(app, MusicAlbumDetailActivity.class).putExtra("extra_key_album_id", "304");
        MusicAlbumDetailActivity album = Robolectric.buildActivity(MusicAlbumDetailActivity.class, albumIntent)
                .setup().get();
        ListView tracks = (ListView) album.findViewById(R.id.ssp_music_album_detail_music_list);
        AppHost.idleUntil(() -> tracks.getChildCount() >= 2);
        // Tapping the first track's price button starts the purchase.
        tracks.getChildAt(0).findViewById(R.id.ssp_music_album_detail_list_item_download_button).performClick();
        // logged in, the track is paid at once; the download is left for later
        PayProcessTest.dialogWith(R.id.music_only_download_wlan_dont_remind).cancel();
        // Waits until neither the payment success handling nor the report of the paid order is
        // still running, so the count read below is final.
        AppHost.idleUntil(() -> !PayProcessTest.running(PayProcess.class, "onSuccess")
                && !PayProcessTest.running(HttpRequestManager.class, "addSuccessPaidOrderToServer"));
        AppHost.idleUntil(() -> drawerCount.getVisibility() == View.VISIBLE);
        // The count text uses the same format string as the drawer's app count, here with 1.
        assertEquals(main.getString(R.string.ssp_str_sliding_menu_cloud_myapp_count_txt, 1),
                ((TextView) main.findViewById(R.id.ssp_sliding_menu_cloud_my_music_count)).getText().toString());

        album.findViewById(R.id.menu_music).performClick();
        // The menu button only records the intent; its target is checked and the activity built
        // from it.
        Intent myMusicIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(MyMusicActivity.class.getName(), myMusicIntent.getComponent().getClassName());
        MyMusicActivity myMusic = Robolectric.buildActivity(MyMusicActivity.class, myMusicIntent).setup().get();
        ListView list = (ListView) myMusic.findViewById(R.id.update_list);
        // Waits for the list to be shown with exactly one row, the purchased track.
        AppHost.idleUntil(() -> list.isShown() && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Neon", ((TextView) row.findViewById(R.id.music_item_name)).getText().toString());
        assertEquals("City Lights", ((TextView) row.findViewById(R.id.music_item_album)).getText().toString());

        myMusic.findViewById(R.id.upadte_btn).performClick();
        // Waits until BackManager reports state 105 for track 9010 of album 304 and the row shows
        // its play button.
        AppHost.idleUntil(() -> BackManager.getMusicState("9010", "304", true) == 105
                && list.getChildAt(0).findViewById(R.id.music_item_play_btn).isShown());
        list.getChildAt(0).findViewById(R.id.music_item_play_btn).performClick();
        Intent play = shadowOf(myMusic).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp3", play.getType());

        // Clicking the row reveals its detail button, which is then awaited before the tap.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idleUntil(() -> list.getChildAt(0).findViewById(R.id.music_item_detail).isShown());
        list.getChildAt(0).findViewById(R.id.music_item_detail).performClick();
        Intent albumAgain = shadowOf(myMusic).getNextStartedActivity();
        assertEquals(MusicAlbumDetailActivity.class.getName(), albumAgain.getComponent().getClassName());
        assertEquals("304", albumAgain.getStringExtra("extra_key_album_id"));
    }
}
