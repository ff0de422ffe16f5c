/*
 * Parses a reply into a plain list of keyword strings. When ResultCode is 1 it takes the Keyword
 * value of each KeywordList element in array order; for any other code, or on any JSON error, it
 * returns null.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Keywords {
	private static final String TAG = "Keywords";

	private static final String ROOT_LIST = "KeywordList";

	public static final String KEYWORD = "Keyword";

	public static final String RESULT_CODE = "ResultCode";

	public static List<String> getList(String jsonStr) {
		log(jsonStr);
		List<String> list = new ArrayList<String>();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int resultCode = jsonObject.getInt(RESULT_CODE);
			switch (resultCode) {
			case 1:
				JSONArray jsonArray = jsonObject.getJSONArray(ROOT_LIST);
				if (jsonArray == null) {
					return null;
				}

				// An element lacking Keyword throws, which drops the whole list rather than
				// skipping that entry.
				for (int i = 0, length = jsonArray.length(); i < length; i++) {
					JSONObject keywordJsonObject = jsonArray.getJSONObject(i);
					list.add(keywordJsonObject.getString(KEYWORD));
				}
				return list;
			}
		} catch (JSONException e) {
			Logger.e(TAG, "getList", e);
		}
		// Reached for any other ResultCode and after a logged JSONException.
		return null;
	}
	
	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}
}
