/*
 * Single-method callback that delivers an array of channel strings.
 */
package com.draratro.playnow.android.billing;

interface StringArrayCallback {
	void onResult(String[] channels);
}
