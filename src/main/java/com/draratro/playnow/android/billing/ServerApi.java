/*
 * Billing server operations: creating orders, querying orders by trade number or by item and
 * device, notifying trade numbers, listing payments and reporting first use. Most failures surface
 * as ServerException.
 */
package com.draratro.playnow.android.billing;

interface ServerApi {
	String createOrder(String cpId, String productId, String itemId,
			String msg, String body, double amt, String payee)
			throws ServerException;

	Order[] queryOrders(String[] tradeNos) throws ServerException;

	String cpNotifyOrder(String[] tradeNos);

	Order[] queryOrderRelations(String cpId, String productId, String itemId,
			String deviceId) throws ServerException;

	String[] queryPayments(String cpId, String productId) throws ServerException;

	boolean notifyFirstUse(String cpId, String productId, String imei,
			String imsi, String modelName) throws ServerException;

}
