/*
 * Caches one factory per Android Context and lazily builds the billing collaborators from it: the
 * order store, the server API and the device helper are each created on first request and reused
 * afterwards. It also maps a payment method id to the handler that verifies that method's
 * payments.
 */
package com.draratro.playnow.android.billing;

import android.content.Context;

final class BillingFactory {
	private Context context;
	private OrderStore orderStore;
	private ServerApi payService;
	private SdkUtils sdkUtils;
	private static BillingFactory instance;

	private BillingFactory(Context context) {
		this.context = context;
	}

	/**
	 * Passing a different Context replaces the instance, so every object cached under the old
	 * context is dropped and rebuilt on its next request.
	 */
	static BillingFactory getInstance(Context context) {
		if (instance == null || instance.context != context) {
			instance = new BillingFactory(context);
		}
		return instance;
	}

	final OrderStore getOrderStore() {
		if (orderStore == null)
			orderStore = new OrderStore(context);
		return orderStore;
	}

	/**
	 * "0" gives AlipayChannel and "1" gives UmpayHandler; any other id, null included, returns
	 * null, so callers must check the result.
	 */
	final PaymentVerifier createHandler(String methodId, PostPayCallback callback) {

		PaymentVerifier handler = null;
		if ("0".equals(methodId)) {
			handler = new AlipayChannel(callback,context);
		} else if ("1".equals(methodId)) {
			handler = new UmpayHandler(callback,context);
		} 
		return handler;
	}

	final ServerApi getPayService() {
		if (payService == null) {
			payService = new ServerImpl(context);
		}
		return payService;
	}

	final SdkUtils getSdkUtils() {
		if (sdkUtils == null) {
			sdkUtils = new SdkUtils(context);
		}
		return sdkUtils;
	}
}
