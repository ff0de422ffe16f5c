/*
 * Handles a click on the prompt by ignoring which button was pressed and passing the captured
 * purchase values to Specification.handleOrderState, along with the server's pending orders. The
 * constructor must be given the values of the purchase the prompt was shown for; they are kept
 * unchanged until the click.
 */
package com.draratro.playnow.android.billing;

import android.content.DialogInterface;

import java.util.Map;

/**
 * Listener class that drops the order waiting for its result and pays a new one when user clicks
 * OK button of the prompt.
 * 
 */
final class CreateNewOrderListener implements DialogInterface.OnClickListener {
    private Specification specification;
    private final Order[] serverOrders;
    private final String cpId;
    private final String productId;
    private final String itemId;
    private final String product;
    private final String body;
    private final double price;
    private final Map<String, String> params;
    private final ResultListener listener;
    private final String[] channels;

    CreateNewOrderListener(Specification specification, Order[] serverOrders, String cpId, String productId, String itemId,
            String product, String body, double price, Map<String, String> params, ResultListener listener, String[] channels) {
        this.specification = specification;
        this.serverOrders = serverOrders;
        this.cpId = cpId;
        this.productId = productId;
        this.itemId = itemId;
        this.product = product;
        this.body = body;
        this.price = price;
        this.params = params;
        this.listener = listener;
        this.channels = channels;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The fixed CAN_CREATE_NORMAL_ORDER replaces whatever state the server reported, null is
        // passed for the cached orders, and 200 is passed as the error code argument.
        Specification.handleOrderState(specification, itemId, product, body, price, params, listener, cpId, productId, null,
                OrderCreationState.CAN_CREATE_NORMAL_ORDER, channels, serverOrders, 200);
    }
}
