/*
 * Checks the news indicator in the action bar. Once the news check has set a MusicNewsInfo as the
 * indicator's tag, an unread version must show the "new" drawable. A tap then opens the news page
 * through an ACTION_VIEW intent, switches the drawable off and stores the version as read. A
 * second launch on the same Application therefore reports no news.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.MusicNewsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicNewsTest {

    @Test
    public void newNewsLightTheButtonUntilTheyAreRead() {
        Application app = MusicFragmentTest.acceptTheTerms();
        MainActivity main = MusicFragmentTest.launch(app);
        ImageView news = (ImageView) main.findViewById(R.id.menu_news_update_num);
        // The tag is the signal that the news check finished; it is later read back as a
        // MusicNewsInfo.
        AppHost.idleUntil(() -> news.getTag() != null);
        assertTrue(main.findViewById(R.id.menu_news).isShown());
        // getCreatedFromResId reports which drawable resource the indicator was given.
        assertEquals(R.drawable.ssp_actionbar_new_info_update, shadowOf(news.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.menu_news).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://m.musicstore.example/news.html", page.getDataString());
        assertEquals(R.drawable.ssp_actionbar_new_info_no_update, shadowOf(news.getDrawable()).getCreatedFromResId());
        assertEquals("2024.05", PlaynowPreferences.getInstance(app).getSonyMusicNewsInfo().getSonyMusicNewsVersion());

        // the next check finds the version read
        ImageView again = (ImageView) MusicFragmentTest.launch(app).findViewById(R.id.menu_news_update_num);
        AppHost.idleUntil(() -> again.getTag() != null);
        assertFalse(((MusicNewsInfo) again.getTag()).isUpdateNews());
        assertEquals(R.drawable.ssp_actionbar_new_info_no_update, shadowOf(again.getDrawable()).getCreatedFromResId());
    }
}
