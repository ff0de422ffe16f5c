/*
 * Builds and shows a non-cancelable title-and-message alert on whichever thread runs it;
 * PaymentSelector.showConfirm posts it to the UI thread. Buttons use the selector's shared labels
 * and are added only for the listeners that were given.
 */
package com.draratro.playnow.android.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Show the OK/CANCEL Dialog to prompting User
 *
 */
final class ConfirmDialogTask implements Runnable {
	private PaymentSelector presenter;
	private final String title;
	private final String message;
	private final DialogInterface.OnClickListener positiveListener;
	private final DialogInterface.OnClickListener negativeListener;

	ConfirmDialogTask(PaymentSelector presenter, String titile, String message,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		this.presenter = presenter;
		this.title = titile;
		this.message = message;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
	}

	/**
	 * With both listeners null the dialog has no button and, being non-cancelable, cannot be
	 * closed with Back.
	 */
	public final void run() {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(presenter.context)
			.setTitle(title).setMessage(message).setCancelable(false);

			if (positiveListener != null) {
				dialogBuilder.setPositiveButton(PaymentSelector.okLabel, positiveListener);
			}

			if (negativeListener != null) {
				dialogBuilder.setNegativeButton(PaymentSelector.cancelLabel, negativeListener);
			}
			dialogBuilder.show();
		} catch (Exception e) {

			// A failure to build or show the dialog is only logged, so it never propagates to the
			// UI thread running this task.
			BillingLog.infoWithError("", e);

		}
	}
}
