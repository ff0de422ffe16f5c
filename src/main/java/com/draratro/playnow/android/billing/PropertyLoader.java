/*
 * Loads the config resource bundle once, when the class initializes, and serves its strings by
 * key. A bundle that fails to load, or a key that is missing, yields an empty string instead of an
 * exception.
 */
package com.draratro.playnow.android.billing;

import java.util.ResourceBundle;

final class PropertyLoader {
	private static ResourceBundle bundle = null;
	static {
		BillingLog.debug("calling PropertyLoader.init()");
		try {
			bundle = ResourceBundle
					.getBundle("com.draratro.playnow.android.billing.props.config");
		} catch (Exception e) {
			BillingLog.infoWithError("", e);
		}
		BillingLog.debug("called PropertyLoader.init()");
	}

	static String getValue(final String key) {
		String result = "";
		try {
			if (bundle != null) {
				result = bundle.getString(key);
			}
		} catch (Exception e) {
			BillingLog.infoWithError("", e);
		}
		if (BillingLog.isDebugging()) {
			// In debug mode every lookup is written out as key=value.
			BillingLog.writeEncrypted("PropertyLoader.getValue(" + key + ")="
					+ result);
		}
		return result;
	}
}
