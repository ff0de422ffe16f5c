package com.sonyericsson.playnowchina.android.common.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EasyTrackerUtilTest {

    /**
     * Analytics stay off until the back service, at its start, has fetched the analysis config;
     * the server's config names Google Analytics, so from then on the hits go to its tracker.
     */
    @Test
    public void hitsAreSentOnlyOnceTheAnalysisConfigNamesTheTracker() {
        Application app = AppHost.boot();
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(app);
        preferences.setLawAccept();
        EasyTrackerUtil.sendView("Home");
        assertTrue(ShadowLog.getLogsForTag("GAV2").isEmpty());

        Utils.startCurrentAppService(app, new Intent("com.sonyericsson.playnowchina.android.backservice"));
        AppHost.idleUntil(() -> {
            AppHost.fireDueAlarms();
            return "GoogleAnalytics".equals(preferences.getAnalysisConfig());
        });
        AppHost.idleUntil(() -> {
            EasyTrackerUtil.sendView("Home");
            return ShadowLog.getLogsForTag("GAV2").stream().anyMatch(log -> log.msg.contains("screen=Home"));
        });
    }
}
