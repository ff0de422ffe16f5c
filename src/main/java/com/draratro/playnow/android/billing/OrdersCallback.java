/*
 * Callback taking an order-creation state, product ids, orders and an error code.
 */
package com.draratro.playnow.android.billing;

interface OrdersCallback {
	void onOrdersResult(OrderCreationState state, String[] productIds, Order[] orders, int errorCode);
}
