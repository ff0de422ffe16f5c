/*
 * Drives the ad banner's web activity end to end. It opens the activity from the third home banner
 * and checks that it loads the ad's server page. It then follows the advertiser link twice and
 * passes the page's APK link to the system download manager. Once the download manager reports
 * success, the test expects a completion notification and exactly one opened log at the store
 * server. ShadowWebView replaces the web engine, so the test calls the activity's WebViewClient
 * and DownloadListener itself, as the engine would.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Map;
import java.util.function.Predicate;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.LegacyStorageRequest.class)
public class SSPBannerADWebViewActivityTest {

    /**
     * The APK link the advertiser's page must contain. The same URL is fed to the download
     * listener and must reach the download manager unchanged, with its last segment kept as the
     * file name.
     */
    private static final String APK = "http://m.store.example/files/apk/com.example.spaceshooter_10.apk";

    /**
     * The ad banner opens the ad page of its ad; the advertiser's page it links to is logged as
     * opened once; its download goes to the system download manager, whose completion the back
     * service shows as a notification.
     */
    @Test
    public void adBannerOpensTheAdPageAndItsDownloadEndsInANotification() {
        Application app = MainScreen.afterFirstRun();
        SSPBannerADWebViewActivity ad = Robolectric.buildActivity(SSPBannerADWebViewActivity.class,
                ZoneDetailActivityTest.clickBanner(app, 2)).setup().get();
        WebView page = ad.findViewById(R.id.ssp_web_view);
        ShadowWebView web = shadowOf(page);
        // The ad page is loaded from the server API with ad id 501 and IntenetFromId 2 as query
        // parameters.
        assertTrue(web.getLastLoadedUrl().startsWith("http://m.shop.example/ServerApi.ashx?AdId=501&"));
        assertTrue(web.getLastLoadedUrl().contains("&IntenetFromId=2&"));

        // the web engine follows the page's link twice; the advertiser's page counts as opened once
        web.getWebViewClient().shouldOverrideUrlLoading(page, "http://m.shop.example/ad/501.html");
        // The advertiser page's HTML arrives through loadDataWithBaseURL rather than a URL load,
        // so the wait watches that call.
        AppHost.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL first = web.getLastLoadDataWithBaseURL();
        assertTrue(first.data.contains("\"" + APK + "\" download>"));
        web.getWebViewClient().shouldOverrideUrlLoading(page, "http://m.shop.example/ad/501.html");
        // The LoadDataWithBaseURL objects are compared by reference, so a new one shows the second
        // follow has also finished before the log count is checked.
        AppHost.idleUntil(() -> web.getLastLoadDataWithBaseURL() != first);

        // the page's download link (the first download of the download manager: id 0)
        web.getDownloadListener().onDownloadStart(APK, "", "", "application/vnd.android.package-archive", 0);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the first download enqueued with this fresh shadow DownloadManager.
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(APK, shadowOf(request).getUri().toString());
        // The destination is the public .playnow/downloads folder, with the file name taken from
        // the URL's last segment.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(".playnow/downloads"),
                "com.example.spaceshooter_10.apk").getPath(), shadowOf(request).getDestination().getPath());

        // the download manager finishes it
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The status is set before the broadcast, so whatever handles ACTION_DOWNLOAD_COMPLETE for
        // id 0 finds a finished download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is where the completion message is expected.
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(0) != null);
        assertEquals(app.getString(R.string.ssp_banner_ad_download_complete),
                shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        // An opened log has Type 23, AdId 501 and IsOpened 1. Exactly one such log after two
        // follows of the same link shows that the second follow is not logged again.
        Predicate<Map<String, String>> opened = log -> "23".equals(log.get("Type")) && "501".equals(log.get("AdId"))
                && "1".equals(log.get("IsOpened"));
        AppHost.idleUntil(() -> StoreServer.logs().stream().anyMatch(opened));
        assertEquals(1, StoreServer.logs().stream().filter(opened).count());
    }
}
