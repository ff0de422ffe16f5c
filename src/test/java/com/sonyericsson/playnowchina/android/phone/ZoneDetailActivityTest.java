/*
 * Covers the zone screen reached two ways: from a home banner, and from links that other apps
 * broadcast to ThirdPartyBroadcastReceiver. clickBanner builds the main screen from the launcher
 * intent, waits for the banner adapter, clicks one banner view and returns the intent it starts;
 * SSPBannerADWebViewActivityTest uses it too. link broadcasts a VIEW intent to the receiver,
 * asserts source id 5 on the activity it starts and returns that intent. The tests check the zone
 * header and apps, the page-view log a link produces, the not-found dialog for an unknown alias,
 * the home page link, and that an app link starts nothing.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.Predicate;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ZoneDetailActivityTest {

    private Application app;

    @Before
    public void acceptTerms() {
        app = MainScreen.afterFirstRun();
    }

    /** The home screen's zone banner opens the zone by id: its header, its apps and their buttons. */
    @Test
    public void zoneBannerOpensTheZoneById() {
        ZoneDetailActivity zone = Robolectric.buildActivity(ZoneDetailActivity.class, clickBanner(app, 1))
                .setup().get();
        ListView apps = zone.findViewById(R.id.ssp_feature_app_list);
        View header = zone.findViewById(R.id.ssp_feature_info);
        // the header's banner: the placeholder until the zone's image has come
        AppHost.idleUntil(() -> apps.getCount() == 5 && shadowOf(header.getBackground()).getCreatedFromResId() == -1);
        assertEquals("Editor's Picks", text(header, R.id.ssp_feature_title));
        assertEquals("The apps and games our editors like best this month.",
                text(header, R.id.ssp_feature_description));
        assertTrue(header.getBackground() instanceof BitmapDrawable);
        assertEquals("Quick Notes", text(apps.getChildAt(0), R.id.sscp_app_item_name));

        // The first row's download passes action 0 and app id 1001 as extras.
        apps.getChildAt(0).findViewById(R.id.sscp_app_item_download_btn).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(0, download.getIntExtra("extra_key_download_service_action", -1));
        assertEquals("1001", download.getStringExtra("extra_key_download_service_appid"));
    }

    /**
     * Another app's link reaches the zone by its alias (with a page view naming the link) or the
     * home page; an unknown alias ends in the "not found" dialog; other paths open nothing.
     */
    @Test
    public void thirdPartyLinksOpenTheZoneByAliasOrTheHomePage() {
        ZoneDetailActivity zone = Robolectric.buildActivity(ZoneDetailActivity.class,
                link("http://m.store.example/zone/camera")).setup().get();
        ListView apps = zone.findViewById(R.id.ssp_feature_app_list);
        AppHost.idleUntil(() -> apps.getCount() == 3);
        assertEquals("Camera Zone", text(zone.findViewById(R.id.ssp_feature_info), R.id.ssp_feature_title));
        assertEquals("Camera Plus", text(apps.getChildAt(0), R.id.sscp_app_item_name));
        // The page view is found by IntentFromName, which carries the alias from the link's last
        // segment.
        Predicate<Map<String, String>> fromTheLink = log -> "camera".equals(log.get("IntentFromName"));
        AppHost.idleUntil(() -> StoreServer.logs().stream().anyMatch(fromTheLink));
        Map<String, String> pageView = StoreServer.logs().stream().filter(fromTheLink).findFirst().get();
        // The page view has Type 1 and IntentFromId 5, and carries the full link as URI.
        assertEquals("1", pageView.get("Type"));
        assertEquals("5", pageView.get("IntentFromId"));
        assertEquals("http://m.store.example/zone/camera", pageView.get("URI"));
        // The title click opens the home screen and passes the alias on as intent_from_name.
        zone.onTitleClick();
        Intent home = shadowOf(zone).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("camera", home.getStringExtra("intent_from_name"));

        ZoneDetailActivity unknown = Robolectric.buildActivity(ZoneDetailActivity.class,
                link("http://m.store.example/zone/nosuchzone")).setup().get();
        String notFound = app.getString(R.string.ssp_feature_not_exist_dialog_title);
        // The wait ends only once the latest dialog carries the not-found title.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && notFound.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is already true is used here to let pending work run before the check.
        AppHost.idleUntil(() -> true);
        assertTrue(unknown.isFinishing());

        // The homepage link starts MainActivity; link itself has already checked source id 5.
        assertEquals(MainActivity.class.getName(),
                link("http://m.store.example/channel/homepage").getComponent().getClassName());
        // The app link is sent directly rather than through link, because link would wait for an
        // activity that never starts.
        app.sendBroadcast(linkBroadcast("http://m.store.example/app/1001"));
        AppHost.idleUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Starts the app at its home screen, taps the banner at this index and returns what it starts. */
    static Intent clickBanner(Application app, int index) {
        // The launcher intent gives the main screen the same start as a tap on the app icon.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Gallery banners = main.findViewById(R.id.home_gallery);
        AppHost.idleUntil(() -> banners.getAdapter() != null);
        // getView builds the view for this index without scrolling the gallery to it; its click
        // still starts that banner's target.
        banners.getAdapter().getView(index, null, banners).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Sends the link to the receiver as another app does and returns the page it starts. */
    private Intent link(String uri) {
        app.sendBroadcast(linkBroadcast(uri));
        // peek leaves the intent queued, so the next line can take it.
        AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        // Every page a link opens carries source id 5, so the assertion runs for every caller.
        assertEquals(5, page.getIntExtra("intent_from_id", 0));
        return page;
    }

    private Intent linkBroadcast(String uri) {
        // setClass makes the broadcast explicit, so only ThirdPartyBroadcastReceiver receives it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, ThirdPartyBroadcastReceiver.class);
    }

    /**
     * Reads the text of the view with this id under the given view; the cast fails if that view is
     * not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
