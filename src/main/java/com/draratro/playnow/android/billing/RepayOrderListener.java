package com.draratro.playnow.android.billing;

import android.content.DialogInterface;

import java.util.Map;

/**
 * Listener class that pays the order waiting for its result again when user clicks cancel button
 * of the prompt.
 * 
 */
final class RepayOrderListener implements DialogInterface.OnClickListener {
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

    RepayOrderListener(Specification specification, Order[] serverOrders, String cpId, String productId, Order[] cachedOrders,
            String itemId, String product, String body, double price, Map<String, String> params, ResultListener listener) {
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
    }

    /**
     * The values go on in the order handleOrderState passes them to payByPlugin.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Order order = serverOrders[0];
        specification.checkPluginInstalledAndPayDirectly(cpId, productId, itemId, product, body, price, params, listener,
                order.getMethodId(), order);
    }
}
