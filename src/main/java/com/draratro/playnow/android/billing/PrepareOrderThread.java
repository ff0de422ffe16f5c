package com.draratro.playnow.android.billing;

/**
 * A thread class that wraps the logic for Prepare Service Flow to check
 * whether orders can be created successfully in server side.
 * 
 */
final class PrepareOrderThread extends Thread {
    private final String billingId;
    private final String productId;
    private final Order[] orders;
    private final String thirdParty;
    private final OrdersCallback callback;
    private OrderManager owner;

    PrepareOrderThread(OrderManager owner, String billingId, String productId,
            Order[] orders, String thirdParty,
            OrdersCallback callback) {
        this.owner = owner;
        this.billingId = billingId;
        this.productId = productId;
        this.orders = orders;
        this.thirdParty = thirdParty;
        this.callback = callback;
    }

    /**
     * Runs the whole prepare flow, including every network call, on this thread. The
     * OrdersCallback is called from here.
     */
    public final void run() {
        BillingLog
                .debug("New Thread to process prepareCreateOrder");

        this.owner.prepareCreateOrder(this.billingId, this.productId,
                this.orders, this.thirdParty, this.callback);
    }
}
