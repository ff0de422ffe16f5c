/*
 * Carries the purchase values across the asynchronous order query. The constructor captures them
 * together with the locally cached orders. onOrdersResult then forwards them with the server's
 * state, channel list, orders and error code to Specification.handleOrderState, which decides how
 * the payment continues.
 */
package com.draratro.playnow.android.billing;

import java.util.Map;

/**
 * Continues a payment once the server has said whether a new order can be created.
 */
final class PayAfterQueryCallback implements OrdersCallback {
    private Specification specification;
    private final String itemId;
    private final String product;
    private final String body;
    private final double price;
    private final Map<String, String> params;
    private final ResultListener listener;
    private final String cpId;
    private final String productId;
    private final Order[] cachedOrders;

    PayAfterQueryCallback(Specification specification, String itemId, String product, String body, double price,
            Map<String, String> params, ResultListener listener, String cpId, String productId, Order[] cachedOrders) {
        this.specification = specification;
        this.itemId = itemId;
        this.product = product;
        this.body = body;
        this.price = price;
        this.params = params;
        this.listener = listener;
        this.cpId = cpId;
        this.productId = productId;
        this.cachedOrders = cachedOrders;
    }

    public final void onOrdersResult(OrderCreationState state, String[] channels, Order[] orders, int errorCode) {
        // Argument order matters here: the captured purchase values come first, then cachedOrders,
        // then the four values of the query result exactly as they were received.
        Specification.handleOrderState(specification, itemId, product, body, price, params, listener, cpId, productId, cachedOrders,
                state, channels, orders, errorCode);
    }
}
