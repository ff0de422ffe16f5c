/*
 * Reads just the ResultCode integer from a server reply, logging the raw text first.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCode {

	private static final String TAG = "ResultCode";

	public static final String RESULT_CODE = "ResultCode";

	public static int getResultCode(String jsonStr) {
		log(jsonStr);
		// Stays 0 when the text is not valid JSON or lacks ResultCode, so 0 doubles as the failure
		// value.
		int resultCode = 0;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			resultCode = jsonObject.getInt(RESULT_CODE);
		} catch (JSONException e) {
			Logger.e(TAG, "getResultCode", e);
		}
		return resultCode;
	}

	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}

}
