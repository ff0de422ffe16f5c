/*
 * Tests Specification under Robolectric: BillingHost starts the store server and binds a pay
 * service written here or UnpaidAlixPay, and each test makes a Specification for "cp1" and
 * "product1". Most tests first run a query that BillingHost waits to end, then pay through
 * payResult. Result keeps the first result the listener gets and await runs the main looper until
 * it arrives, timing out after 20 seconds.
 */
package com.draratro.playnow.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.alipay.android.app.UnpaidAlixPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The library stands apart from the app, so it runs in a plain Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpecificationTest {

    /** Keeps the first result it gets, with copies of its orders: query goes on to change them. */
    static final class Result implements ResultListener {
        /**
         * Volatile and set after msg and orders, so a thread that sees code non-null in await also
         * sees the other two.
         */
        volatile Integer code;
        String msg;
        Order[] orders;

        /**
         * Synchronized so that of two results arriving together only the first is kept.
         */
        public synchronized void handleResult(int code, String msg, Order[] orders) {
            if (this.code == null) {
                this.msg = msg;
                this.orders = orders == null ? null : Arrays.stream(orders).map(Order::cloneMe).toArray(Order[]::new);
                this.code = code;
            }
        }

        /**
         * Returns itself so a call can chain, as in payResult(...).await().
         */
        Result await() {
            BillingHost.idleUntil(() -> code != null);
            return this;
        }
    }

    /** Test-only pay services: one that pays, one that dies while paying. */
    static class TestPayService extends IAlixPay.Stub {
        public String Pay(String payInfo) throws RemoteException {
            // Echoes the pay info in a reply the library reports as paid, as
            // paidOrderIsReportedPaidAndNotified checks.
            return "resultStatus={9000};memo={paid};result={" + payInfo + "}";
        }

        /**
         * Pay answers directly, so the callbacks are ignored.
         */
        public void registerCallback(IRemoteServiceCallback callback) {
        }

        public void unregisterCallback(IRemoteServiceCallback callback) {
        }
    }

    @Test
    public void queryReportsAnOrderWhosePaymentResultWasLost() {
        Activity activity = BillingHost.start(Activity.class, new TestPayService() {
            public String Pay(String payInfo) throws RemoteException {
                // As when the payment app's process dies during the call.
                throw new DeadObjectException();
            }
        });
        Specification specification = new Specification(activity, "cp1", "product1");
        // A pay made before any query fails at once with 9999.
        assertEquals(9999, (int) payResult(specification, "song1").code);

        BillingHost.query(specification, new Result());
        // After a query the same failure is not reported: no result comes, and the test waits
        // until the library unbinds the service before checking that.
        Result lost = payResult(specification, "song1");
        BillingHost.idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        assertNull(lost.code);

        Result queried = new Result();
        specification.query(queried);
        queried.await();
        // The next query reports the lost order, song1 with status 2.
        assertEquals(200, (int) queried.code);
        assertEquals("song1", queried.orders[0].getItemId());
        assertEquals(2, queried.orders[0].getStatus());
    }

    @Test
    public void payIsAnsweredUnpaid() {
        Specification specification = new Specification(BillingHost.start(Activity.class, new UnpaidAlixPay()), "cp1", "product1");
        BillingHost.query(specification, new Result());

        // With the unpaid service, the result is 200 "Payment failed" and an order at status 2
        // that is not paid.
        Result result = payResult(specification, "song2").await();
        assertEquals(200, (int) result.code);
        assertEquals("Payment failed", result.msg);
        assertEquals(2, result.orders[0].getStatus());
        assertFalse(result.orders[0].isPaid());
    }

    @Test
    public void payRejectsAnItemIdLongerThanTen() {
        Specification specification = new Specification(BillingHost.start(Activity.class, new UnpaidAlixPay()), "cp1", "product1");

        // Thirteen characters; the test reads the result without awaiting it, so the rejection
        // comes back before pay returns.
        Result result = payResult(specification, "song-number-3");
        assertEquals(400, (int) result.code);
        assertEquals("Invalid parameter:itemId", result.msg);
    }

    @Test
    public void paidOrderIsReportedPaidAndNotified() {
        Activity activity = BillingHost.start(Activity.class, new TestPayService());
        Specification specification = new Specification(activity, "cp1", "product1");
        BillingHost.query(specification, new Result());

        Result result = payResult(specification, "song4").await();
        assertEquals(200, (int) result.code);
        assertTrue(result.orders[0].isPaid());
        // the stored order is deleted once the server has taken the notice
        OrderStore store = BillingFactory.getInstance(activity).getOrderStore();
        // Polls the store, as the deletion follows the paid result.
        BillingHost.idleUntil(() -> store.findOrders().length == 0);
    }

    private static Result payResult(Specification specification, String itemId) {
        Result result = new Result();
        specification.pay(itemId, "Song", "One song", 1.5, null, result);
        return result;
    }
}
