/*
 * Shows the payment-method picker and OK/Cancel prompts on the activity's UI thread, and owns the
 * icon bitmaps the picker displays. showSelector loads the bitmaps before posting
 * ShowSelectorTask, and the picker's listeners, or finalize, release them through recycleBitmaps.
 * Button labels are read once from PropertyLoader when the class loads and shared by every confirm
 * dialog.
 */
package com.draratro.playnow.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 支付方式选择与确认提示.
 */
class PaymentSelector {
	static String okLabel;
	static String cancelLabel;
	Context context;
	/**
	 * The row index is the method id ShowSelectorTask parses from each PluginInfo, and column 0 is
	 * the image it displays; null while no bitmaps are held.
	 */
	Bitmap[][] bitmaps;
	static {
		BillingLog.debug("calling SelectPresenter.init()");
		okLabel = PropertyLoader.getValue("btn_label_ok");
		cancelLabel = PropertyLoader.getValue("btn_label_cancel");		
		BillingLog.debug("called SelectPresenter.init()");
	}
	PaymentSelector(Context context) {
		this.context = context;
	}

	/**
	 * The field is cleared afterwards, so later calls from cancel, click or finalize do nothing.
	 */
	public final void recycleBitmaps() {
		if (bitmaps != null) {
			for (Bitmap[] bb : bitmaps) {
				for (Bitmap b : bb) {
					b.recycle();
				}
			}
		}
		bitmaps = null;
	}



	final void showConfirm(String tile, String msg,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		if (BillingLog.isDebugging()) {
			BillingLog.info("calling SelectPresenter.confirm()");
			BillingLog.info("calling confirm() for tile=" + tile + ",msg=" + msg);
		}

		// The context must be an Activity or this cast throws ClassCastException; when the
		// activity is finishing nothing is posted and neither listener will run.
		Activity activity = (Activity) context;
		if (activity != null && (!activity.isFinishing())) {
			activity.runOnUiThread(new ConfirmDialogTask(this, tile, msg,
					positiveListener, negativeListener));
		}
		BillingLog.debug("called SelectPresenter.confirm()");
	}

	final void showSelector(PluginInfo[] items, String title, double amount,
			PaymentRequest request) {
		// Loading happens on the caller's thread, so the bitmaps exist before the posted task
		// reads them; if the activity is finishing they stay loaded until recycleBitmaps or
		// finalize runs.
		bitmaps = new Bitmap[2][2];
		bitmaps[0] = new Bitmap[2];
		bitmaps[1] = new Bitmap[2];
		bitmaps[0][0] = decodeResource("/imgs/alipay.png");
		bitmaps[0][1] = decodeResource("/imgs/alipay_select.png");
		bitmaps[1][0] = decodeResource("/imgs/ump.png");
		bitmaps[1][1] = decodeResource("/imgs/ump_select.png");
		Activity activity = (Activity) context;
		if (activity != null && (!activity.isFinishing())) {
			activity.runOnUiThread(new ShowSelectorTask(this, items, title,
					amount, request));
		}
		
	}

	/**
	 * Reads the image from the class path rather than from Android resources; the stream is closed
	 * even when decoding throws.
	 */
	private static Bitmap decodeResource(String path) {
		InputStream in = PaymentSelector.class.getResourceAsStream(path);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		recycleBitmaps();
		super.finalize();
	}


}
