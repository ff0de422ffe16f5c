/*
 * Reduces a server reply to a boolean: true only when ResultCode is 1 and RetValue reads exactly
 * "true" or "True".
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnValue {
	private static final String TAG = "ReturnValue";

	public static final String RETURN_VALUE = "RetValue";

	public static final String RESULT_CODE = "ResultCode";

	public static boolean getDownloadParam(String jsonStr) {
		log(jsonStr);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int resultCode = jsonObject.getInt(RESULT_CODE);
			switch (resultCode) {
			case 1:
				String value = jsonObject.getString(RETURN_VALUE);
				// The comparison is case-sensitive, so "TRUE" or "yes" give false; any other
				// ResultCode or a JSON error also ends in false.
				if ("true".equals(value)) {
					return true;
				} else if ("True".equals(value)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (JSONException e) {
			Logger.e(TAG, "getDownloadParam", e);
		}
		return false;
	}

	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}

}
