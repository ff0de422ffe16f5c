/*
 * Carries one purchase's details plus an existing Order between the two payment steps. payDirectly
 * fills a PayParams from that order when direct payment is on. handlePayResult routes the result
 * by channelType: for 200 it builds, saves and continues with a new Order made from the held
 * fields; for PayParams.maxAmount it continues with the held order; for anything else it reports
 * an error to the listener.
 */
package com.draratro.playnow.android.billing;

final class PayDirectlyHandler {

	private final boolean payDirectly;
	private final double amount;
	private final String methodId;
	private final String productName;
	private final String productId;
	private final String productType;
	private final String developerPayload;
	private final String extraInfo;
	private final Order order;
	private Specification specification;
	private final ResultListener listener;

	PayDirectlyHandler(Specification specification, boolean payDirectly, Order order, double amount,
	    String productId,
	    String productName, String productType, String methodId, String developerPayload,
	    String extraInfo, ResultListener listener) {
		this.specification = specification;
		this.payDirectly = payDirectly;
		this.order = order;
		this.amount = amount;
		this.productId = productId;
		this.productName = productName;
		this.productType = productType;
		this.methodId = methodId;
		this.developerPayload = developerPayload;
		this.extraInfo = extraInfo;
		this.listener = listener;
	}

	/**
	 * Returns false after copying the held order into the request when direct payment is enabled,
	 * and true with the request untouched otherwise; order is only read in the enabled branch.
	 */
	public final boolean payDirectly(PayParams scbRequest) {
		if (payDirectly) {
			BillingLog.debug("payDirectly.....");
			// The mapping is crosswise: productData carries the inner trade number and cpId the
			// order string, and the channel 200 branch of handlePayResult reads them back the same
			// way.
			scbRequest.productData = order.getInnerTradeNo();
			scbRequest.orderId = order.getTradeNo();
			scbRequest.cpId = order.getOrderString();
			BillingLog.debug("sePay.payDirectly os.innerTradeNo=" + scbRequest.productData);
			return false;
		}

		return true;
	}

	public final boolean handlePayResult(PayParams payParams) {
		// Message 2562 is sent before any branch, so it goes out whatever the channel type.
		specification.handler.sendEmptyMessage(2562);

		if (payParams.channelType == 200) {
			Order os = new Order();

			// Held fields land in differently named setters: productId becomes body, productName
			// cpId, productType itemId, developerPayload productId and extraInfo subject.
			os.setAmt(amount);
			os.setBody(productId);
			os.setCpId(productName);
			os.setItemId(productType);
			os.setMethodId(methodId);
			os.setProductId(developerPayload);
			os.setStatus(0);
			os.setSubject(extraInfo);
			os.setTradeNo(payParams.orderId);
			os.setInnerTradeNo(payParams.productData);
			os.setOrderString(payParams.cpId);
			BillingLog.debug("1.3 save order in client");
			try {
				// The order is saved before continuePayment, and a ServerException from either
				// call reaches the listener as its error code.
				specification.orderStore.save(os);
				Specification.continuePayment(specification, methodId, listener, payParams, os);

			} catch (ServerException e) {
				Specification.notifyError(listener, e.getErrorCode(), SdkUtils.getLocalizedError(e.getErrorCode()));
			}
		} else if (payParams.channelType == PayParams.maxAmount) {
			try {
				BillingLog.debug("Pay Directly,tradeNo:" + order.getTradeNo() + " InnerNo:" + order.getInnerTradeNo());
				Specification.continuePayment(specification, methodId, listener, payParams, order);

			} catch (ServerException e) {
				Specification.notifyError(listener, e.getErrorCode(), SdkUtils.getLocalizedError(e.getErrorCode()));
			}
		} else {
			// The unmatched channel type itself serves as the error code and as the key for the
			// localized message.
			Specification.notifyError(listener, payParams.channelType,
			    SdkUtils.getLocalizedError(payParams.channelType));
		}

		return false;
	}

}
