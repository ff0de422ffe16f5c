/*
 * Handles a server order-query result: clears the shared querying flag, logs the code held in
 * result.total, and only when it equals 200 passes the held orders and result to
 * Specification.finishQuery.
 */
package com.draratro.playnow.android.billing;

final class QueryCallback {

	private Specification specification;
	private final ResultListener listener;
	private final Order[] orders;

	QueryCallback(Specification specification, ResultListener listener, Order[] orders) {
		this.specification = specification;
		this.listener = listener;
		this.orders = orders;
	}

	public final void onQueryResult(OrderList result) {
		BillingLog.debug("Callbcak from mServerProxy.Query() function");
		// Server communication completed.
		specification.querying.set(false);
		BillingLog.debug("Query from Server's ResponseCode:" + result.total + " message:"
		    + SdkUtils.getErrorMessage(result.total));

		// Any other code ends here without calling the listener.
		if (result.total == 200) {
			Specification.finishQuery(specification, listener, orders, result);
		}

	}

}
