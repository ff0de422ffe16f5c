/*
 * Places a PnsWidget through the WidgetHost shadows while offline and checks that it stays empty.
 * The test then connects to Wi-Fi, waits for the three channel texts to fill and then to change,
 * and clicks the first image to check the page it opens. texts and text read the widget's text
 * views from the view WidgetHost.show renders for the widget id.
 */
package com.sonyericsson.playnowchina.android.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.WidgetHost;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.class, WidgetHost.RemoteList.class})
public class PnsWidgetTest {

    private static List<String> texts(int id) {
        return Arrays.asList(text(id, R.id.my_widget_text_1), text(id, R.id.my_widget_text_2), text(id, R.id.my_widget_text_3));
    }

    private static String text(int id, int viewId) {
        return ((TextView) WidgetHost.show(id).findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsTheChannelsInTurnAndOpensAnItemsPage() throws Exception {
        Application app = AppHost.boot();
        PlaynowPreferences.getInstance(app).setLawAccept();
        // placed while offline, the widget fills once the network comes back
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int id = WidgetHost.place(PnsWidget.class);
        // Ten seconds of main-looper time pass, so any timers set at placement fire while there is
        // still no network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The services started so far get to run, so the empty check below covers the offline path
        // too.
        AppHost.runServices();
        assertEquals("", text(id, R.id.my_widget_text_1));
        AppHost.connect(ConnectivityManager.TYPE_WIFI);
        // The widget fills only after the network comes back.
        AppHost.idleUntil(() -> !text(id, R.id.my_widget_text_1).isEmpty());
        List<String> shown = texts(id);
        // Waits for a different set of three texts, which shows the channels rotating.
        AppHost.idleUntil(() -> !texts(id).equals(shown));

        String name = text(id, R.id.my_widget_text_1);
        // The first image belongs to the first text, so the page it opens should carry that name.
        WidgetHost.show(id).findViewById(R.id.my_widget_img_1).performClick();
        // The click's start is dispatched on the main looper, so the looper must run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(name, page.getStringExtra("name"));
        // The page intent must resolve to an activity declared by the app.
        assertNotNull(app.getPackageManager().resolveActivity(page, 0));
    }
}
