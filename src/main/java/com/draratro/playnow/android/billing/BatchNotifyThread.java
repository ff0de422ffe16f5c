package com.draratro.playnow.android.billing;

/**
 * A thread class that wraps the logic for batch notify the billing result.
 * 
 */
final class BatchNotifyThread extends Thread {
    private final Order[] orders;
    private final StringArrayCallback callback;
    private OrderManager owner;

    BatchNotifyThread(OrderManager owner, Order[] orders,
            StringArrayCallback callback) {
        this.owner = owner;
        this.orders = orders;
        this.callback = callback;
    }

    /**
     * Runs notifyOrders on this thread. The callback is called here, and only when the server
     * returns a result.
     */
    public final void run() {
        BillingLog.debug("New Thread to process batchNotify");

        this.owner.notifyOrders(this.orders, this.callback);
    }
}
