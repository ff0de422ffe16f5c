/*
 * Extracts the terms text from a server reply: getClause returns the Content string when
 * ResultCode is 1 and null for any other code or a JSON error.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 条款
 * 
 */
public class Clause {
	/** 调试用TAG */
	private static final String TAG = "Clause";

	private static final String RESULT_CODE = "ResultCode";	
	private static final String CONTENT = "Content";
	
	/**
	 * 功能：从json对象中取出条款内容。
	 * 
	 * @param jsonString
	 *            json对象字符串。
	 * @return 条款内容
	 */
	public static String getClause(String jsonString) {

		// Unlike the other parsers, this one does not pass the raw reply to log() before parsing.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			int resultCode = jsonObject.getInt(RESULT_CODE);
			switch (resultCode) {
				// 信息转换成功
				case 1:
					return jsonObject.getString(CONTENT);
				default:
					return null;
			}
		} catch (JSONException e) {
			Logger.e(TAG, "getClause", e);
			return null;
		}
	}
	/**
	 * 打印log
	 */
	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}
}
