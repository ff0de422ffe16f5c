/*
 * Runs the push-message flow end to end against the test StoreServer. The back service is started,
 * and each expected message is awaited as notification 1000. The notification is then tapped, and
 * the activity it starts is resolved to its class. Each later message is made due by moving the
 * stored last-success time back and sending a time-changed broadcast. The test then checks the
 * target screen, the extras, the intent-from value 4 and the message id stored in the preferences.
 */
package com.sonyericsson.playnowchina.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.AppDetailActivity;
import com.sonyericsson.playnowchina.android.phone.MainActivity;
import com.sonyericsson.playnowchina.android.phone.MusicAlbumDetailActivity;
import com.sonyericsson.playnowchina.android.phone.SSPBannerADWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagePoxyTest {

    /**
     * The back service asks for a message as it starts; the app message becomes a notification
     * whose tap opens the app's detail with the message's extras, and the message id is kept
     * (the page view names it). A day later (the clock moved on) each next message comes, one of
     * each other type, and opens its own screen.
     */
    @Test
    public void messagesBecomeNotificationsThatOpenTheirScreens() throws Exception {
        Application app = AppHost.boot();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(app);
        // All three acceptances are in place before the back service starts, so its start-time
        // message request runs with them set.
        preferences.setLawAccept();
        preferences.setPrivacyAccept();
        preferences.setTurnKeyAppInstallAccept();
        // The back service is started by its action string, the same way other tests in this
        // project start it.
        Utils.startCurrentAppService(app, new Intent("com.sonyericsson.playnowchina.android.backservice"));

        Intent open = tap(app, "New: Ninja Run");
        assertEquals(AppDetailActivity.class.getName(), screen(app, open));
        assertEquals("2005", open.getStringExtra("app_id"));
        assertEquals(4, open.getIntExtra("intent_from_id", 0));
        // The first message's id, 17, is kept in the preferences, and the detail page view reports
        // it as ContentId.
        assertEquals(17, preferences.getMessageId());
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, open).setup().get();
        TextView name = detail.findViewById(R.id.app_name);
        // The detail loads asynchronously, so the loop idles until the name appears.
        AppHost.idleUntil(() -> "Ninja Run".equals(name.getText().toString()));
        // Waits until the server's page-view log records the same three values: app 2005, content
        // 17 and intent-from 4.
        AppHost.idleUntil(() -> StoreServer.logs().stream().anyMatch(log -> "2005".equals(log.get("AppId"))
                && "17".equals(log.get("ContentId")) && "4".equals(log.get("IntentFromId"))));

        // Each row holds a title, the expected activity class, an extra key and its expected
        // value. A null key means no extra is checked.
        String[][] next = {
                {"Spring Sale", SSPBannerADWebViewActivity.class.getName(), "app_id", "501"},
                {"New in the music store", MainActivity.class.getName(), null, null},
                {"New album: Night Train", MusicAlbumDetailActivity.class.getName(), "extra_key_album_id", "303"}};
        for (String[] message : next) {
            // Puts the last successful fetch 21 hours back; the time-changed broadcast then makes
            // the app check again, and the next message comes.
            preferences.saveMessageLastSuccessTime(System.currentTimeMillis() - 21 * 60 * 60 * 1000L);
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            open = tap(app, message[0]);
            assertEquals(message[1], screen(app, open));
            // When the key is null, the expected value is also null, so the check reduces to null
            // equals null.
            assertEquals(message[3], message[2] == null ? null : open.getStringExtra(message[2]));
            assertEquals(4, open.getIntExtra("intent_from_id", 0));
        }
        // Three more messages take the stored id from 17 to 20.
        assertEquals(20, preferences.getMessageId());
    }

    /** Waits for the message notification with this title, taps it and returns what it starts. */
    private static Intent tap(Application app, String title) throws PendingIntent.CanceledException {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1000 may still show the previous message, so the wait also matches on its
        // title.
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(1000) != null
                && title.equals(shadowOf(notifications).getNotification(1000).extras
                        .getString(Notification.EXTRA_TITLE)));
        // Sending the content intent records the started activity on the shadow application.
        shadowOf(notifications).getNotification(1000).contentIntent.send();
        // This also removes the intent from the queue, so each tap returns only its own start.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String screen(Application app, Intent intent) {
        // Gives the class Android would open for this intent; it throws if nothing resolves.
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }
}
