/*
 * Static helpers that read the server's JSON replies: the top-level retCode, the top-level data
 * string, and an order list under data.total and data.orders. Any JSONException becomes
 * ServerException 402 carrying the parser's message.
 */
package com.draratro.playnow.android.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ResponseParser {
	static Order[] parseOrders(String content) throws ServerException {
		try {
			JSONObject json = new JSONObject(content);
			JSONObject data = json.getJSONObject("data");
			int total = data.optInt("total");
			JSONArray orders = data.getJSONArray("orders");
			// A missing total reads as 0. total must equal the length of the orders array,
			// otherwise the reply fails with 402; for example, total 3 with 2 entries fails.
			if (total != orders.length()) {
				throw new ServerException(  402
						, SdkUtils.getErrorMessage(402
								));
			}
			final Order[] arr = new Order[total];
			for (int i = 0; i < orders.length(); ++i) {
				JSONObject jOrder = (JSONObject) orders.get(i);
				Order order = new Order();
				// orderBody becomes an empty string when absent. Every other field is read with a
				// get method, so one missing field in any entry fails the whole parse with 402.
				order.setBody(jOrder.optString("orderBody"));
				order.setCpId(jOrder.getString("cpId"));
				order.setItemId(jOrder.getString("itemId"));
				order.setProductId(jOrder.getString("productId"));
				order.setStatus(jOrder.getInt("status"));
				order.setSubject(jOrder.getString("subject"));
				order.setTradeNo(jOrder.getString("outTradeNo"));
				order.setAmt(jOrder.getDouble("fee"));
				arr[i] = order;
			}
			return arr;
		} catch (JSONException e) {
			BillingLog.infoWithError("parse the json from server Error", e);
			throw new ServerException(  402,
					 e.getMessage());
		}

	}

	static int parseRetCode(String content) throws ServerException {
		try {
			JSONObject json = new JSONObject(content);
			// A reply without retCode reads as 500, so callers treat it as a failure.
			return json.optInt("retCode",  500
					);
		} catch (JSONException e) {
			BillingLog.infoWithError("parse the json from server Error", e);
			throw new ServerException( 402
					 , e.getMessage());
		}
	}

	static String parseData(String content) throws ServerException {
		try {
			JSONObject json = new JSONObject(content);
			return json.getString("data");
		} catch (JSONException e) {
			throw new ServerException(  402
					 , e.getMessage());
		}
	}

}
