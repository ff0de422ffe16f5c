/*
 * Handles the user cancelling the payment picker: it logs the cancel when a request is present and
 * frees the picker's icon bitmaps.
 */
package com.draratro.playnow.android.billing;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	private PaymentSelector presenter;
	private final PaymentRequest request;

	CancelListener(PaymentSelector presenter, PaymentRequest request) {
		this.presenter = presenter;
		this.request = request;
	}

	public final void onCancel(DialogInterface dialog) {
		if (request != null) {
			String debugInfo = "User Cancle To Select Payment,exist directly";
			BillingLog.debug(debugInfo);
		}
		// Recycling runs whether or not a request was given.
		presenter.recycleBitmaps();
	}
}
