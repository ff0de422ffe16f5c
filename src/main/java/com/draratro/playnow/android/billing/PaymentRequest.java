/*
 * Holds the fixed details of one purchase and turns the user's chosen payment method into a
 * running payment: pay hands this request, the method id and every stored field to a new PayThread
 * and starts it.
 */
package com.draratro.playnow.android.billing;

import java.util.Map;

final class PaymentRequest {
	final Specification specification;
	private final String subject;
	private final String body;
	private final String cpId;
	private final String productId;
	private final String itemId;
	private final double amount;
	private final Map extras;
	private final ResultListener resultListener;

	PaymentRequest(Specification specification, String subject, String body, String cpId, String productId, String itemId, double amount, Map extras, ResultListener resultListener) {
		this.specification = specification;
		this.subject = subject;
		this.body = body;
		this.cpId = cpId;
		this.productId = productId;
		this.itemId= itemId;
		this.amount = amount;
		this.extras = extras;
		this.resultListener = resultListener;
	}

	/**
	 * Each call starts a separate PayThread; the specification field reaches it only through the
	 * request passed as the first argument.
	 */
	public final void pay(String methodId) {
		new PayThread(this, methodId, subject, body, cpId,productId, itemId, amount, extras, resultListener).start();
	}
}
