/*
 * Reads the package name from each broadcast it receives and compares it with the awaited
 * plugin's. On a match it unregisters itself from the specification's activity, clears the
 * specification's stored receiver, and starts the payment with the values captured at
 * construction. Broadcasts for other packages are only logged, and the receiver stays registered.
 */
package com.draratro.playnow.android.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Receiver that starts the payment once the payment plugin is installed.
 * 
 */
final class PluginInstallReceiver extends BroadcastReceiver {
    private Specification specification;
    private final PluginInfo plugin;
    private final String methodId;
    private final String product;
    private final String body;
    private final String itemId;
    private final String orderId;
    private final String productId;
    private final double price;
    private final Map<String, String> params;
    private final ResultListener listener;
    private final boolean isDirectly;
    private final Order order;

    PluginInstallReceiver(Specification specification, PluginInfo plugin, String methodId, String product, String body,
            String itemId, String orderId, String productId, double price, Map<String, String> params, ResultListener listener,
            boolean isDirectly, Order order) {
        this.specification = specification;
        this.plugin = plugin;
        this.methodId = methodId;
        this.product = product;
        this.body = body;
        this.itemId = itemId;
        this.orderId = orderId;
        this.productId = productId;
        this.price = price;
        this.params = params;
        this.listener = listener;
        this.isDirectly = isDirectly;
        this.order = order;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The scheme-specific part of the intent's data URI is taken as the package name; an
        // intent without data would throw here.
        String packageName = intent.getData().getSchemeSpecificPart();
        BillingLog.debug("package installed: " + packageName);
        // The received name is lowercased before the comparison, so a plugin.packageName that
        // contains capitals never matches.
        if (plugin.packageName.equals(packageName.toLowerCase())) {
            specification.activity.unregisterReceiver(this);
            Specification.clearPluginReceiver(specification);
            specification.startPayment(methodId, product, body, itemId, orderId, productId, price, params, listener, isDirectly, order);
        }
    }
}
