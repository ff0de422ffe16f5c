/*
 * An AlertDialog built with the platform's fullscreen, no-title theme, so it covers the whole
 * screen.
 */
package com.draratro.playnow.android.billing;

import android.app.AlertDialog;
import android.content.Context;

final class FullscreenDialog extends AlertDialog{
	
	public FullscreenDialog(Context context) {
		super(context , android.R.style.Theme_NoTitleBar_Fullscreen) ;
	}

}
