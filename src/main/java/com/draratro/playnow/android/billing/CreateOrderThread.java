/*
 * Carries the arguments of one order creation onto a background thread.
 * OrderManager.createOrderAsync starts this thread when it is called on the main looper thread.
 * run hands the arguments to OrderManager.createOrderOnServer, whose outcome reaches the caller
 * only through the PayDirectlyHandler.
 */
package com.draratro.playnow.android.billing;

import java.util.Map;

/**
 * A thread class that wraps the logic for immediate order creation.
 * 
 */
final class CreateOrderThread extends Thread {
    private final String billingId;
    private final String productId;
    private final String name;
    private final String imageUrl;
    private final String thirdParty;
    private final double price;
    private final Map extraInfo;
    private final String saleNo;
    private final PayDirectlyHandler callback;
    private OrderManager owner;

    CreateOrderThread(OrderManager owner, String billingId, String productId,
            String name, String imageUrl, String thirdParty, double price,
            Map extraInfo, String saleNo, PayDirectlyHandler callback) {
        this.owner = owner;
        this.billingId = billingId;
        this.productId = productId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.thirdParty = thirdParty;
        this.price = price;
        this.extraInfo = extraInfo;
        this.saleNo = saleNo;
        this.callback = callback;
    }

    /**
     * The server round trip blocks this worker thread instead of the UI thread, and run itself
     * gives back no result.
     */
    public final void run() {
        BillingLog.debug("New Thread to process createOrder");

        this.owner.createOrderOnServer(this.billingId, this.productId, this.name,
                this.imageUrl, this.thirdParty, this.price, this.saleNo, this.callback);
    }

}
