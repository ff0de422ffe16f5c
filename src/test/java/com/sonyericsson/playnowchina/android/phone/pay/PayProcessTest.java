/*
 * Drives the music album screen through buying and downloading tracks without an account: a
 * purchase the payment service refuses, a free track, a paid track that is downloaded and played,
 * and a paid order whose report to the server fails and is sent again. Each test opens an album
 * with openAlbum and taps a row's price or download button. It answers the dialogs that follow,
 * found through dialogWith, and waits with AppHost.idleUntil, using running to tell when payment
 * handling or an order upload has finished. PaidPayTask replaces the payment answer in two tests;
 * its static whilePaying hook lets a test act during a payment and must be reset afterwards.
 */
package com.sonyericsson.playnowchina.android.phone.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.phone.MusicAlbumDetailActivity;
import com.sonyericsson.playnowchina.android.phone.MusicFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Buying without an account. The payment service's stand-in answers unpaid; where a test makes
 * the service pay, it says so (PaidPayTask).
 */
@RunWith(RobolectricTestRunner.class)
public class PayProcessTest {

    @Before
    public void acceptTheTerms() {
        // Runs before every test, so each starts with the terms accepted, the same state
        // MusicFragmentTest sets up.
        MusicFragmentTest.acceptTheTerms();
    }

    @Test
    public void aTrackTheServiceLeavesUnpaidStaysUnpaid() {
        ListView tracks = openAlbum("301");
        // Row 1 of album 301 is the priced track with id 9002, and row 0 is the free track with id
        // 9001, as the state checks in these tests show.
        tracks.getChildAt(1).findViewById(R.id.ssp_music_album_detail_list_item_download_button).performClick();
        AlertDialog purchase = dialogWith(R.id.music_purchase_not_login_content);
        // The title tells the purchase dialog apart from the download dialog that the free track
        // gets in the next test.
        assertEquals(purchase.getContext().getString(R.string.ssp_str_music_first_purchase_login_dialog_title),
                shadowOf(purchase).getTitle().toString());
        // Tapping the not-logged-in content starts the purchase without an account.
        purchase.findViewById(R.id.music_purchase_not_login_content).performClick();
        // the stand-in logs each payment it refuses
        AppHost.idleUntil(() -> !ShadowLog.getLogsForTag("PayTask").isEmpty() && !running(PayProcess.class, "onSuccess"));

        // With the payment refused, the button keeps the price label.
        assertEquals("\uffe52.0", ((TextView) tracks.getChildAt(1)
                .findViewById(R.id.ssp_music_album_detail_list_item_download_button)).getText().toString());
        // Nothing records the track as paid, its state stays at 100, and there is no download
        // entry under the key whose MD5 names the music file in the paid test.
        assertFalse(DownloadCacheManager.isMusicPayed("9002", "301"));
        assertEquals(100, BackManager.getMusicState("9002", "301", false));
        assertNull(DownloadCacheManager.getDownloadInfo("m9002a301"));
    }

    @Test
    public void aFreeTrackIsTakenWithoutPaymentAndWaitsForWlan() {
        ListView tracks = openAlbum("301");
        tracks.getChildAt(0).findViewById(R.id.ssp_music_album_detail_list_item_download_button).performClick();
        AlertDialog download = dialogWith(R.id.music_purchase_not_login_content);
        assertEquals(download.getContext().getString(R.string.ssp_str_music_first_download_login_dialog_title),
                shadowOf(download).getTitle().toString());
        download.findViewById(R.id.music_purchase_not_login_content).performClick();
        // on mobile data: download over WLAN only
        dialogWith(R.id.music_only_download_wlan_dont_remind).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive answer the track is expected at state 104 rather than downloading at
        // once, and the smart-download preference is expected on.
        AppHost.idleUntil(() -> BackManager.getMusicState("9001", "301", false) == 104);

        // No log under the PayTask tag means no payment was asked for.
        assertTrue(ShadowLog.getLogsForTag("PayTask").isEmpty());
        assertTrue(PlaynowPreferences.getInstance(tracks.getContext()).getSmartDownloadEnabled());
        // The row's wait label is polled because the list may update only after the state change.
        AppHost.idleUntil(() -> ((TextView) tracks.getChildAt(0)
                .findViewById(R.id.ssp_music_album_detail_list_item_wait)).getText().toString()
                .equals(tracks.getContext().getString(R.string.ssp_str_music_list_item_wait)));
    }

    /**
     * instrumentedPackages makes Robolectric instrument the payment SDK's package; without it the
     * PaidPayTask shadow would not apply to PayTask.
     */
    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void aPaidTrackIsBackedUpThenDownloadedAndPlayed() throws Exception {
        ListView tracks = openAlbum("301");
        // on mobile data: download now
        buyWithoutLogin(tracks, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the server lets a priced track be downloaded only once it holds the paid order
        AppHost.idleUntil(() -> BackManager.getMusicState("9002", "301", false) == 105);

        // The file is named by the lower-case hex MD5 of the track key, under the music root.
        File file = new File(ServerConfig.MUSIC_ROOT_PATH, md5Hex("m9002a301") + ".mp3");
        assertTrue(file.length() > 0);
        MusicAlbumDetailActivity album = (MusicAlbumDetailActivity) tracks.getContext();
        // The play button shows only once the row reflects the finished download, so the test
        // waits for it before tapping.
        AppHost.idleUntil(() -> tracks.getChildAt(1).findViewById(R.id.music_item_play_btn).isShown());
        tracks.getChildAt(1).findViewById(R.id.music_item_play_btn).performClick();
        // The activity started by the tap is read back from the album activity's shadow.
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals("audio/mp3", play.getType());
        assertEquals("com.sonyericsson.music", play.getPackage());
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void anOrderTheServerMissedIsKeptAndSentAgainAfterTheNext() {
        // Row 0 of album 304 is track 9010, as the final state check shows.
        ListView tracks = openAlbum("304");
        // The test treats the existence of this file in the music root as a kept order that the
        // server has not received.
        File orders = new File(ServerConfig.MUSIC_ROOT_PATH, ".musicorderfile");
        // The default selector is saved so the finally block can give the network back.
        ProxySelector network = ProxySelector.getDefault();
        // the connection drops while the first track is paid
        PaidPayTask.whilePaying = () -> ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every connection is sent to a proxy at loopback port 1, so requests made after
                // the payment do not reach the server.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Cancelling dismisses the WLAN question without choosing; buyWithoutLogin has already
            // waited for the payment answer to be handled.
            buyWithoutLogin(tracks, 0).cancel();
            AppHost.idleUntil(orders::exists);
        } finally {
            // Restored even when waiting fails, because whilePaying is static and the proxy
            // selector is process-wide, and the following steps need a working network.
            PaidPayTask.whilePaying = () -> { };
            ProxySelector.setDefault(network);
        }

        // With the network back, buying the second track should send both its own order and the
        // kept first one, which empties the file.
        buyWithoutLogin(tracks, 1).cancel();
        // Waiting also for no thread in addSuccessPaidOrderToServer makes sure the upload has
        // ended, not only that the file was removed.
        AppHost.idleUntil(() -> !orders.exists()
                && !running(HttpRequestManager.class, "addSuccessPaidOrderToServer"));
        // opened again, the album offers the first track's download, which the server allows
        tracks = openAlbum("304");
        // This time the tap leads straight to the WLAN question with no purchase dialog, because
        // the first track now counts as paid.
        tracks.getChildAt(0).findViewById(R.id.ssp_music_album_detail_list_item_download_button).performClick();
        // The negative answer downloads now, and state 105 is the same end state the paid-track
        // test reaches.
        dialogWith(R.id.music_only_download_wlan_dont_remind).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(() -> BackManager.getMusicState("9010", "304", false) == 105);
    }

    /** The payment service as only a test may make it: it pays every order. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /** What else happens while a payment is made. */
        static Runnable whilePaying = () -> { };

        /**
         * Runs the hook before answering so a test can change conditions in the middle of a
         * payment, then echoes the order in the result field with status 9000 instead of the 6001
         * the plain PayTask gives.
         */
        @Implementation
        protected String pay(String orderInfo) {
            whilePaying.run();
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
    }

    /** Taps the price of a track, buys it without login and returns the WLAN question that follows. */
    private static AlertDialog buyWithoutLogin(ListView tracks, int row) {
        tracks.getChildAt(row).findViewById(R.id.ssp_music_album_detail_list_item_download_button).performClick();
        dialogWith(R.id.music_purchase_not_login_content).findViewById(R.id.music_purchase_not_login_content)
                .performClick();
        // The WLAN question is taken first, and the wait that follows lets the app finish handling
        // the payment answer before the caller acts on the dialog.
        AlertDialog question = dialogWith(R.id.music_only_download_wlan_dont_remind);
        AppHost.idleUntil(() -> !running(PayProcess.class, "onSuccess"));
        return question;
    }

    private static String md5Hex(String text) throws Exception {
        // Signum 1 keeps the digest positive and %032x pads to 32 hex digits, so a digest whose
        // first byte is 0x0a still gives a name starting with 0a.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static ListView openAlbum(String id) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MusicAlbumDetailActivity.class)
                .putExtra("extra_key_album_id", id);
        // setup() takes the activity through create, start and resume.
        MusicAlbumDetailActivity album = Robolectric.buildActivity(MusicAlbumDetailActivity.class, intent)
                .setup().get();
        ListView tracks = (ListView) album.findViewById(R.id.ssp_music_album_detail_music_list);
        // Callers touch rows 0 and 1, and getChildAt only returns rows that are laid out, so the
        // test waits for at least two.
        AppHost.idleUntil(() -> tracks.getChildCount() >= 2);
        return tracks;
    }

    /** Whether a thread runs the method of the class (or of a class nested in it) now. */
    public static boolean running(Class<?> type, String method) {
        // Scans every live thread's stack. The "$" check accepts nested and anonymous classes such
        // as PayProcess$1, but rejects a class like PayProcessTest whose name only begins the same
        // way.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals(method) && (frame.getClassName().equals(type.getName())
                        || frame.getClassName().startsWith(type.getName() + "$")));
    }

    /** The dialog shown last, once it is one that holds the view. */
    public static AlertDialog dialogWith(int viewId) {
        // Checking for the view means a dialog shown earlier and still on screen is not taken for
        // the expected one; the latest dialog is read again after the wait.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
