/*
 * Checks order fields in a fixed sequence: cpId, productId, itemId, subject, body, then amt. The
 * check stops at the first field that fails. That field is reported once to the listener as code
 * 400, with the localized message followed by the field name, and validate returns false. For
 * subject and body the length limit depends on whether the text contains any character in the
 * range U+4E00–U+9FA5; if it does, the shorter limit applies.
 */
package com.draratro.playnow.android.billing;

import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OrderValidator {
	private OrderValidator() {

	}

	private static OrderValidator instance = new OrderValidator();

	static OrderValidator getInstance() {
		return instance;
	}

	/**
	 * Sends code 400 with SdkUtils.getLocalizedError(400) followed by the field name with no
	 * separator. Anything the listener throws, including a failure from a null listener, is caught
	 * and logged, so validate still returns false.
	 */
	private static void reportError(String fieldName, ResultListener listener) {
		try {
			int err = 400;
			listener.handleResult(err, SdkUtils.getLocalizedError(err)
					+ fieldName, null);
		} catch (Exception e) {
			BillingLog.debugWithError("", e);
		}
	}

	// 判断字符串是否包含中文
	private static boolean containsChinese(String string) {
		// Counts the matches of the range pattern. The pattern has no groups, so groupCount() is 0
		// and each match adds exactly 1. For example, "abc" gives 0 and false, and text with two
		// range characters gives 2 and true. validate calls this only after it has ruled out null
		// and empty input.
		boolean flag = false;
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(string);
		int count = 0;
		while (matcher.find()) {
			for (int i = 0; i <= matcher.groupCount(); i++) {
				count++;
			}
		}
		if (count > 0) {
			flag = true;
		}

		return flag;
	}

	/**
	 * Length rules: cpId, productId and itemId must be non-empty and at most 10 characters long,
	 * so 10 passes and 11 fails. Subject may have at most 32 characters if it contains a range
	 * character, otherwise 64. Body follows the same pattern with 120 or 240. flag is reassigned
	 * at every step, so it only reflects the field just checked.
	 */
	static boolean validate(String cpId, String productId, String itemId,
			String subject, String body, double amt, ResultListener listener)
			 {
		boolean flag = true;
		if (cpId == null || cpId.isEmpty() || cpId.length() > 10) {
			Log.d("Acme",
					"cpId must not be null or empty & it's length should be less than 10");
			BillingLog.debug("cpId must be valid");
			flag = false;
		} else {
			flag = true;
		}
		if (!flag) {
			reportError("cpId", listener);
			return flag;
		}
		if (productId == null || productId.isEmpty() || productId.length() > 10) {
			Log.d("Acme",
					"productId must not be null or empty & it's length should be less than 10");
			BillingLog.debug("productId must be valid");
			flag = false;
		} else {
			flag = true;
		}
		if (!flag) {
			reportError("productId", listener);
			return flag;
		}
		if (TextUtils.isEmpty(itemId)) {
			BillingLog.debug("ItemId must not be null");
			flag = false;
		} else if (itemId != null
				&& (itemId.length() > 10)) {
			Log.d("Acme",
					"itemId's length should be less than 10");
			BillingLog.debug("itemId must be valid");
			flag = false;
		} else {
			flag = true;
		}
		if (!flag) {
			reportError("itemId", listener);
			return flag;
		}
		if (subject == null || subject.isEmpty()) {
			Log.d("Acme",
					"subject must not be null or empty & it's length should be less than 32");
			BillingLog.debug("subject must be valid");
			flag = false;
		} else if (containsChinese(subject)) {
			if (subject != null && (subject.length() > 32)) {
				Log.d("Acme",
						"body must not be null or empty & it's length should be less than 32 (Chinese)");
				BillingLog.debug("body must be valid");
				flag = false;
			} else {
				flag = true;
			}
		} else {
			if (subject != null && (subject.length() > 64)) {
				Log.d("Acme",
						"body must not be null or empty & it's length should be less than 240 (English)");
				BillingLog.debug("body must be valid");
				flag = false;
			} else {
				flag = true;
			}
		}
		if (!flag) {
			reportError("subject", listener);
			return flag;
		}
		if (body == null || body.isEmpty()) {
			Log.d("Acme",
					"body must not be null or empty & it's length should be less than 120");
			BillingLog.debug("body must be valid");
			flag = false;
		} else if (containsChinese(body)) {
			if (body != null && (body.length() > 120)) {
				Log.d("Acme",
						"body must not be null or empty & it's length should be less than 120 (Chinese)");
				BillingLog.debug("body must be valid");
				flag = false;
			} else {
				flag = true;
			}
		} else {
			if (body != null && (body.length() > 240)) {
				Log.d("Acme",
						"body must not be null or empty & it's length should be less than 240 (English)");
				BillingLog.debug("body must be valid");
				flag = false;
			} else {
				flag = true;
			}
		}
		if (!flag) {
			reportError("body", listener);
			return flag;
		}
		// Accepts amounts above 0 with at most two decimal places, compared with a tolerance
		// because doubles are inexact. For 12.34, the fraction times 100 is about 33.99999999,
		// which rounds to 34, and the difference is below 0.00001, so it passes. For 3.125, the
		// fraction times 100 is 12.5, which rounds half-up to 13, and the difference of 0.5 fails.
		// Zero, negative values and NaN fail the amt > 0 test.
		if (amt > 0) {
			// 金额最多两位小数
			double decimal = amt - Math.floor(amt);
			decimal *= 100;
			BigDecimal bigDecimal = new BigDecimal(decimal);
			double decimalInt = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			double decimalFlag = Math.abs(decimal - decimalInt);
			if (decimalFlag < 0.00001) {
				flag = true;
			} else {
				flag = false;
			}
		} else {
			Log.d("Acme", "amt must be bigger than 0");
			BillingLog.debug("amt must be bigger than 0");
			flag = false;
		}
		if (!flag) {
			reportError("amt", listener);
			return flag;
		}
		return flag;
	}

}
