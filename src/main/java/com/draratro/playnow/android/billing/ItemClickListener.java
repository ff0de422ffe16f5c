/*
 * Reacts to a tap on one payment row: it reads the PluginInfo stored as the row's tag, starts
 * payment with that method id, closes the picker and frees its icon bitmaps.
 */
package com.draratro.playnow.android.billing;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
	private PaymentSelector presenter;
	private final PaymentRequest request;
	private final FullscreenDialog dialog;

	ItemClickListener(PaymentSelector presenter, PaymentRequest request,
			FullscreenDialog dialog) {
		this.presenter = presenter;
		this.request = request;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		PluginInfo pluginInfo = (PluginInfo) view.getTag();
		if (request != null) {
			request.pay(pluginInfo.id);
		}
		// The dialog is dismissed before the bitmaps are recycled because its icon views display
		// them; a dismiss failure is ignored so recycling still happens.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ignore) {

			}
		}
		presenter.recycleBitmaps();
	}
}
