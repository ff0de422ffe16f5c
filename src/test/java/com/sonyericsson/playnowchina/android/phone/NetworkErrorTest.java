/*
 * Starts the main screen with no active network and with the local server's /ServerApi.ashx path
 * closing each connection unanswered. The home list must then fail: a connect-timeout toast, a
 * visible error view and no entries. Restoring both the path and the network and sending a
 * connectivity broadcast must hide the error view. A tap on the refresh button then fills the home
 * list with ten entries.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {

    @Test
    public void offlineTheHomeShowsTheNetworkErrorAndTheRefreshLoadsItOnceBack() {
        Application application = MainScreen.afterFirstRun();
        // the device is offline: no network, and the store's server does not answer
        HttpServer server = StoreServer.start();
        // The handler closes each exchange without a response, so requests to that path fail.
        HttpContext unreachable = server.createContext("/ServerApi.ashx", HttpExchange::close);
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the test goes back online.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);

        MainActivity main = MainScreen.start(MainScreen.launcher(application));
        View home = MainScreen.fragment(main, MainActivity.ID_RECOMMENDATION).getView();
        ListView list = home.findViewById(R.id.recommendation_list);
        View error = home.findViewById(R.id.network_error_view);
        // The timeout toast is the sign that the home request has failed.
        AppHost.idleUntil(() -> application.getString(R.string.connect_timeout).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, error.getVisibility());
        // names gives 0 both for an empty adapter and for none at all.
        assertEquals(0, MainScreen.names(list).size());

        // Without this context the path no longer closes connections unanswered.
        server.removeContext(unreachable);
        connectivity.setActiveNetworkInfo(network);
        // The broadcast tells the app's receivers that connectivity has changed.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idleUntil(() -> error.getVisibility() == View.GONE);
        MainScreen.refreshButton(main).performClick();
        // The list fills only after the refresh tap; the hidden error view alone does not load it.
        AppHost.idleUntil(() -> MainScreen.names(list).size() == 10);
    }
}
