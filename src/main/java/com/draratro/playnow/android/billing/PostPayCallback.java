/*
 * Post-payment step: passes the response status, held order and listener to
 * Specification.handlePayResult, then sends message 2562 to the shared handler and returns the
 * status unchanged.
 */
package com.draratro.playnow.android.billing;

final class PostPayCallback {

	private Specification specification;
	private final Order order;
	private final ResultListener listener;

	PostPayCallback(Specification specification, Order order, ResultListener listener) {
		this.specification = specification;
		this.order = order;
		this.listener = listener;
	}

	public final Object handlePostPay(ResponseStatus responseStatus) {
	  BillingLog.debug("2.12 enter onPostPay");
	  Specification.handlePayResult(specification, responseStatus, order, listener);
	  specification.handler.sendEmptyMessage(2562);
	  return responseStatus;
  }

}
