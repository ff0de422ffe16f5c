package com.draratro.playnow.android.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.alipay.android.app.IAlixPay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * The host's part under Robolectric for the payment library: the store server runs, the payment
 * app is installed and its pay service is bound when the library asks for it.
 */
final class BillingHost {
    static final String PAY_APP = "com.alipay.android.app";

    static <T extends Activity> T start(Class<T> activityClass, IBinder payService) {
        StoreServer.start();
        PackageInfo payApp = new PackageInfo();
        payApp.packageName = PAY_APP;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(payApp);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IAlixPay.class.getName()).setPackage(PAY_APP), new ComponentName(PAY_APP, payService.getClass().getName()), payService);
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** query() answers only when it finds orders to report, so this waits for it to end. */
    static void query(Specification specification, ResultListener listener) {
        specification.query(listener);
        idleUntil(() -> !specification.querying.get());
    }
}
