/*
 * A mutable holder for an order's subject, body and trade number. Each getter returns what its
 * setter last stored, or null if the setter was never called.
 */
package com.draratro.playnow.android.billing;

final class OrderInfo {
	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	private String subject;
	private String body;
	private String tradeNo;

	public final String getTradeNo() {
		return tradeNo;
	}

	public final void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}
}
