package com.sonyericsson.playnowchina.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storeserver.StoreServer;

/**
 * The host's part under Robolectric, for the tests and the start: what Android, the device and
 * the user do around the app. The store server runs; the storage is mounted; the permissions the
 * user would grant are granted; each service the app starts is created once and gets each start, as Android does.
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

    private AppHost() {
    }

    /** The app's Application with the store server running and the user's grants given. */
    public static Application boot() {
        StoreServer.start();
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return application;
    }

    /** Creates each service the app started and hands it each start intent. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until done holds, for at most 30 seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * What the script of the page a web view shows would do, as Robolectric's WebView runs none:
     * fetches the page the view last loaded and makes the script's first call
     * {@code name.method('argument')} on the object the app registered under that name.
     */
    public static void callJavascriptInterface(WebView webView, String name) throws Exception {
        String page;
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = Pattern.compile(Pattern.quote(name) + "\\.(\\w+)\\('([^']*)'\\)").matcher(page);
        if (!call.find()) {
            throw new AssertionError("the page calls no " + name);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        bridge.getClass().getMethod(call.group(1), String.class).invoke(bridge, call.group(2));
    }

    /**
     * Whether the app reaches the store server: when false, its connections go to a port where
     * nothing listens and fail, as when the network is down.
     */
    public static void setServerReachable(boolean reachable) {
        ProxySelector.setDefault(reachable ? DEFAULT_PROXY : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * Robolectric's own TabHost shadow puts the tab indicators into the TabHost, not its
     * TabWidget; these empty shadows (robolectric.properties) let the real TabHost run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
