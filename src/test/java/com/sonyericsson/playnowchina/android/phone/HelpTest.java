/*
 * Checks that the drawer's help item opens the help web page with its toolbar, and that both
 * history buttons are disabled once the first page has finished loading.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.sonyericsson.playnowchina.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void theDrawersHelpShowsTheHelpPageWithItsHistoryButtons() {
        MainActivity main = MainScreen.start();
        main.findViewById(R.id.ssp_sliding_menu_help).performClick();
        // The drawer click only records the intent, so the help activity is built from that
        // captured intent.
        HelpWebViewActivity help = Robolectric.buildActivity(HelpWebViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = help.findViewById(R.id.ssp_web_view);
        // The shadow records the last URL passed to the WebView, which is the help page the
        // activity loads on start.
        assertEquals("http://m.musicstore.example/HiResIntro.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, help.findViewById(R.id.ssp_web_view_tool_bar).getVisibility());

        // the first page has finished loading: there is no page to go back or forward to
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // onPageFinished is called by hand through the shadow's WebViewClient, since no real load
        // happens. With no history, neither back nor forward may be enabled.
        assertFalse(help.findViewById(R.id.ssp_web_view_back_btn).isEnabled());
        assertFalse(help.findViewById(R.id.ssp_web_view_forward_btn).isEnabled());
    }
}
