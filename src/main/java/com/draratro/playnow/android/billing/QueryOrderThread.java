/*
 * Runs OrderManager.queryOrderStatus on its own thread so the blocking server query leaves the
 * main thread. queryOrdersAsync starts it, and the QueryCallback runs on this thread.
 */
package com.draratro.playnow.android.billing;

/**
 * A thread class that wraps the logic for immediate query order.
 * 
 */
final class QueryOrderThread extends Thread {
    private final Order[] orders;
    private final QueryCallback callback;
    private OrderManager owner;

    QueryOrderThread(OrderManager owner, Order[] orders, QueryCallback callback) {
        this.owner = owner;
        this.orders = orders;
        this.callback = callback;
    }

    public final void run() {
        BillingLog.debug("New Thread to process query");

        this.owner.queryOrderStatus(this.orders, this.callback);
    }
}
