package com.draratro.playnow.android.billing;

import android.app.Application;

import com.alipay.android.app.UnpaidAlixPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example activity with the stand-ins and prints what it shows (README: `mvn -B test
 * -Dtest=BillingExample`; not a test of the suite): pay before query, query, pay, pay an invalid item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingExample {

    @Test
    public void run() {
        BillingExampleActivity activity = BillingHost.start(BillingExampleActivity.class, new UnpaidAlixPay());
        activity.pay.performClick();
        activity.query.performClick();
        BillingHost.idleUntil(() -> !activity.specification.querying.get());
        activity.pay.performClick();
        BillingHost.idleUntil(() -> activity.results.getText().toString().split("\n").length == 2);
        activity.payInvalidItem.performClick();
        BillingHost.idleUntil(() -> activity.results.getText().toString().split("\n").length == 3);
        System.out.println("Billing example, the results the listener got:\n" + activity.results.getText());
    }
}
