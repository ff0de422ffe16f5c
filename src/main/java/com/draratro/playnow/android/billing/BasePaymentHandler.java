package com.draratro.playnow.android.billing;

import android.content.Context;

/**
 * A payment channel: binds its payment service and pays an order on a worker thread, then hands
 * the result to the callback.
 */
abstract class BasePaymentHandler implements PaymentVerifier {
    private final PostPayCallback callback;
    Context context;

    BasePaymentHandler(PostPayCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    protected abstract ResponseStatus doPay(OrderInfo order);

    protected abstract void bindService2();

    /**
     * Returns false without paying when the order has no trade number or bill data.
     */
    public final boolean verify(final OrderInfo order) {
        if (order.getTradeNo() == null || order.getBody() == null) {
            return false;
        }
        bindService2();
        // doPay waits for the service connection, which the main thread delivers.
        new Thread() {
            public void run() {
                callback.handlePostPay(doPay(order));
            }
        }.start();
        return true;
    }
}
