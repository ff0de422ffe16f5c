/*
 * Parses a download reply into a DownloadParam holding the order id, URL and app name.
 * getDownloadParam logs the text and fills all three fields only when ResultCode is 1; for any
 * other code, or on a JSON error, it returns null.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadParam {

	private static final String TAG = "DownloadParam";

	public static final String RESULT_CODE = "ResultCode";

	public static final String URL = "Url";

	public static final String ORDER_ID = "OrderId";

	public static final String APP_NAME = "AppName";

	private String url;

	private String orderId;

	private String appName;

	public static DownloadParam getDownloadParam(String jsonStr) {
		log(jsonStr);
		DownloadParam dp = new DownloadParam();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int resultCode = jsonObject.getInt(RESULT_CODE);
			switch (resultCode) {
			case 1:
				// All three keys are required; a missing one throws, and the half-filled dp is
				// discarded in favour of null.
				dp.setOrderId(jsonObject.getString(ORDER_ID));
				dp.setUrl(jsonObject.getString(URL));
				dp.setAppName(jsonObject.getString(APP_NAME));

				return dp;
			}
		} catch (JSONException e) {
			Logger.e(TAG, "getDownloadParam", e);
		}
		// Reached for any ResultCode other than 1 or after a logged JSONException.
		return null;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}

}
