/*
 * Checks which services the boot-completed broadcast starts as the app's state grows. The same
 * broadcast is sent three times: before the terms are accepted, after they are accepted, and after
 * a widget is bound as well. After each send, startedServices drains Robolectric's queue of
 * started services into a map keyed by the class each intent resolves to. Because the queue is
 * emptied every time, each check sees only the starts caused by the latest broadcast.
 */
package com.sonyericsson.playnowchina.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadBackService;
import com.sonyericsson.playnowchina.android.phone.widget.SonySelectWidgetProvider;
import com.sonyericsson.playnowchina.android.phone.widget.WidgetBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * At boot nothing starts before the terms are accepted; afterwards the back service starts,
     * and the widget service (refresh timer) too once the new widget is placed.
     */
    @Test
    public void bootStartsTheServicesOnlyOnceTheTermsAreAccepted() {
        Application app = AppHost.boot();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it has to be idled before the started-service queue
        // means anything.
        shadowOf(Looper.getMainLooper()).idle();
        // A null here means the queue is empty: with the terms not yet accepted, nothing was
        // started.
        assertNull(shadowOf(app).getNextStartedService());

        PlaynowPreferences.getInstance(app).setLawAccept();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // This empties the queue, so the widget check further down sees only what the third
        // broadcast starts.
        Map<String, Intent> started = startedServices(app);
        assertTrue(started.containsKey(DownloadBackService.class.getName()));
        // No widget is bound yet, so the widget service must not be among the starts.
        assertNull(started.get(WidgetBackgroundService.class.getName()));

        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName(app, SonySelectWidgetProvider.class);
        // Binds widget id 1 to the app's own provider, which is what makes the next boot start the
        // widget service.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(1, widget);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent widgetService = startedServices(app).get(WidgetBackgroundService.class.getName());
        // The extra defaults to 0, so a start that left the action out fails this check instead of
        // passing by chance.
        assertEquals(1, widgetService.getIntExtra("extra_key_widget_service_action", 0));
    }

    /** The services the receivers started, by the class Android resolves each start to. */
    private static Map<String, Intent> startedServices(Application app) {
        // Delivers any broadcasts still pending, so the services they start are already in the
        // queue when it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Intent> started = new HashMap<String, Intent>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop stops once the queue
        // is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent may name only an action, so the package manager resolves it to the service
            // class; a second start of the same service overwrites the first entry.
            started.put(app.getPackageManager().resolveService(intent, 0).serviceInfo.name, intent);
        }
        return started;
    }
}
