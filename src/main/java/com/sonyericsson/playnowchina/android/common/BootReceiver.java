package com.sonyericsson.playnowchina.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.phone.widget.SonySelectWidgetProvider;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only boot completion is handled; other actions are ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// check if law has been accepted
			boolean isLawAccepted = PlaynowPreferences.getInstance(context)
					.getLawAcceptedFlag();
			// Nothing starts until the law flag is set, so the background service stays off until
			// it is accepted.
			if (isLawAccepted) {
				final Intent it = new Intent(
						"com.sonyericsson.playnowchina.android.backservice");

				it.addCategory("intent.category.com.sonyericsson.playnowchina.android.phone");
				it.setPackage(context.getPackageName());
				// attach as a service, if already running, nothing will be
				// done
				context.startService(it);
				
				// Start the widget service if a Sony Select widget has been added
				SonyStoreApplication sonyStoreApplication = (SonyStoreApplication) context.getApplicationContext();
				if(sonyStoreApplication.isAddWidget(SonySelectWidgetProvider.class)) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.sonyericsson.playnowchina.android.action.WIDGET_SERVICE");
					mIntent.setPackage(context.getPackageName());
					// Value 1 is the action passed in the widget service extra.
					mIntent.putExtra("extra_key_widget_service_action", 1);
					context.startService(mIntent);
				}
			}
		}
	}
}
