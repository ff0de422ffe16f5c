/*
 * Builds the full-screen payment-method picker on the UI thread, where
 * PaymentSelector.showSelector posts it. A header with the title and price sits above one tappable
 * row per PluginInfo showing that method's icon and name; row clicks go to an ItemClickListener
 * and a cancel to a CancelListener, both sharing the presenter and request. The presenter's
 * bitmaps must already be loaded when this runs.
 */
package com.draratro.playnow.android.billing;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ShowSelectorTask implements Runnable {
	private PaymentSelector presenter;
	private final double amount;
	private final String title;
	private final PluginInfo[] items;
	private final PaymentRequest request;

	ShowSelectorTask(PaymentSelector presenter, PluginInfo[] items,
			String title, double amount, PaymentRequest request) {
		this.presenter = presenter;
		this.items = items;
		this.title = title;
		this.amount = amount;
		this.request = request;
	}

	public final void run() {
		FullscreenDialog dialog = new FullscreenDialog(presenter.context);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new CancelListener(presenter, request));

		LinearLayout container = new LinearLayout(presenter.context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);
		container.setPadding(1, 10, 1, 10);
		// Here -1 is MATCH_PARENT and -2 WRAP_CONTENT; the height is then set to the display's
		// height in pixels, which needs the context to be an Activity.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-1,
				-1);
		lparams.height = ((Activity) this.presenter.context).getWindowManager()
				.getDefaultDisplay().getHeight();
		container.setLayoutParams(lparams);
		LinearLayout head = new LinearLayout(presenter.context);
		head.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(-1,
				-2);
		tParams.leftMargin = 10;
		tParams.rightMargin = 10;
		head.setLayoutParams(tParams);

		TextView subjectView = new TextView(presenter.context);
		subjectView.setText(title);
		subjectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		subjectView.setTextColor(Color.RED);
		subjectView.getPaint().setFakeBoldText(true);

		head.addView(subjectView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView priceView = new TextView(presenter.context);
		// The text is a three-character escaped prefix, the amount, and one escaped character, so
		// the red span from index 3 to length - 1 covers just the amount: for 6.0 the text has 7
		// characters and indices 3 to 5 hold "6.0".
		String rmb = "\u4ef7\u683c\uff1a" + amount
				+ "\u5143";
		Spannable span = new SpannableString(rmb);
		span.setSpan(new ForegroundColorSpan(Color.RED), 3,
				rmb.length() - 1, 33);
		priceView.setText(span);
		priceView.setTextColor(Color.BLACK);
		priceView.getPaint().setFakeBoldText(true);
		priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		head.addView(priceView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		container.addView(head);

		View view = new View(presenter.context);
		// -16777216 is 0xFF000000, opaque black; this 2-pixel view draws the rule under the
		// header.
		view.setBackgroundColor(-16777216);
		container.addView(view, new LinearLayout.LayoutParams(-1, 2));
		LinearLayout selectLayout = new LinearLayout(presenter.context);
		selectLayout.setOrientation(1);
		LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(
				-1, -2);
		selectParams.topMargin = 10;
		selectLayout.setLayoutParams(selectParams);
		selectLayout.setPadding(10, 10, 10, 10);

		int length = items.length;
		for (int i = 0; i < length; i++) {

			PluginInfo pluginInfo = items[i];
			FrameLayout itemLayout = new FrameLayout(presenter.context);

			itemLayout.setPadding(10, 2, 10, 2);

			ImageView iconView = new ImageView(presenter.context);
			FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
					-2, -2);
			iconParams.gravity = 19;
			iconView.setLayoutParams(iconParams);
			// The method id must be a decimal 0 or 1: it indexes the presenter's two bitmap rows,
			// so a non-numeric id throws NumberFormatException and any other number falls outside
			// the array.
			iconView.setId(Integer.parseInt(pluginInfo.id));
			iconView.setImageBitmap(presenter.bitmaps[Integer.parseInt(pluginInfo.id)][0]);

			FrameLayout.LayoutParams iconLayoutParam = new FrameLayout.LayoutParams(
					-2, -2);
			iconLayoutParam.gravity = 19;
			itemLayout.addView(iconView, iconLayoutParam);

			TextView itemView = new TextView(presenter.context);
			itemView.setText(pluginInfo.displayName);
			itemView.setTextColor(Color.BLACK);
			itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(
					-2, -2);
			itemParams.gravity = 21;
			itemView.setId(Integer.parseInt(pluginInfo.id));
			itemView.setLayoutParams(itemParams);

			FrameLayout.LayoutParams itemLayoutParam = new FrameLayout.LayoutParams(
					-2, -2);
			itemLayoutParam.gravity = 21;
			itemLayout.addView(itemView, itemLayoutParam);

			// ItemClickListener reads this tag back to learn which method was tapped; each row's
			// listener is bound to this dialog so a tap closes the picker.
			itemLayout.setTag(pluginInfo);
			itemLayout.setOnClickListener(new ItemClickListener(presenter,
					request, dialog));

			selectLayout.addView(itemLayout, new LinearLayout.LayoutParams(-1,
					-2));

			// The condition holds on every pass, so a one-pixel black line follows every row, the
			// last included.
			if (i < length) {
				View separator = new View(presenter.context);
				separator.setBackgroundColor(-16777216);
				selectLayout.addView(separator, new LinearLayout.LayoutParams(
						-1, 1));
			}
		}

		// Only the rows scroll; the header stays fixed, and the trailing MATCH_PARENT view takes
		// the remaining height.
		ScrollView scrollView = new ScrollView(presenter.context);
		scrollView.addView(selectLayout, new FrameLayout.LayoutParams(-1, -2));
		container.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
		View delimiter = new View(presenter.context);
		container.addView(delimiter, new LinearLayout.LayoutParams(-1, -1));
		dialog.setView(container);
		// If showing fails the exception is dropped, and since neither listener can then fire, the
		// bitmaps stay held until recycleBitmaps is called elsewhere or finalize runs.
		try {
			dialog.show();
		} catch (Exception ignore) {

		}
	}

}
