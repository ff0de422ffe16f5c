/*
 * Checks that the store widget, placed before the terms are accepted, shows its mask and request
 * views, and that tapping the mask opens the widget content activity instead of starting the
 * fetching service.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.WidgetHost;
import com.sonyericsson.playnowchina.android.phone.WidgetContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.class, WidgetHost.RemoteList.class})
public class SonySelectWidgetMaskTest {

    /** Before the terms are accepted the widget shows its mask, and a tap opens the app instead of fetching. */
    @Test
    public void masksTheWidgetUntilTheTermsAreAccepted() throws Exception {
        // Boots the app without accepting the terms, unlike the provider test.
        Application app = AppHost.boot();
        int id = WidgetHost.place(SonySelectWidgetProvider.class);
        View widget = WidgetHost.show(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ssp_widget_empty_view).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ssp_widget_content_request_view).getVisibility());

        widget.findViewById(R.id.ssp_widget_empty_view).performClick();
        // Runs the click's queued main-thread work before the started activity and service are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetContentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // No started service means the tap fetched nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
