/*
 * Talks to the billing server. Each call builds a URL with RequestBuilder, fetches it as a string
 * through SdkUtils.fetchString, and reads the JSON reply with ResponseParser, where retCode 200
 * means success. The base URL, endpoint paths and SDK version come from PropertyLoader in a static
 * initializer, so they are fixed once the class loads. Failures become ServerException codes: 400
 * for missing trade numbers, 401 for a null reply, the server's own retCode in most methods, 410
 * for network errors in some methods, and 500 for anything else.
 */
package com.draratro.playnow.android.billing;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import lombok.SneakyThrows;

final class ServerImpl implements ServerApi {
	
	
	
	
	private android.content.Context context;
	private SdkUtils client;

	/**
	 * Takes its SdkUtils from the BillingFactory for this context. That object supplies the device
	 * ids in createOrder and is passed to every RequestBuilder.
	 */
	ServerImpl(android.content.Context context) {
		BillingLog.debug("calling ServerImp()");
		this.context = context;
		client = BillingFactory.getInstance(context).getSdkUtils();
		BillingLog.debug("called ServerImp()");
	}

	/**
	 * Lombok's SneakyThrows lets this body throw the checked ServerException without a throws
	 * clause. The method sends the order fields and returns the reply's data string when retCode
	 * is 200.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public final String createOrder(String cpId, String productId,
			String itemId, String msg, String body, double amt, String payee)
			 {
		BillingLog.debug("calling ServerImp.createOrder()");
		// RequestBuilder does not encode values, so subject, body and model name go through
		// urlEncode here, while the ids and payee are sent as given. fee uses Java's double
		// formatting, so 12.5 is sent as "12.5" and 10 as "10.0". Because modelName is supplied
		// here, buildUrl does not append a second one.
		String urlString = new RequestBuilder(client).setPath(createUrl)
				.addParam("cp", cpId).addParam("product", productId)
				.addParam("item", itemId).addParam("subject", urlEncode(msg))
				.addParam("body", urlEncode(body))
				.addParam("fee", String.valueOf(amt))
				.addParam("payment", payee)
				.addParam("modelName", urlEncode(android.os.Build.MODEL))
				.addParam("imei", client.getDeviceId2())
				.addParam("imsi", client.getSubscriberId2()).buildUrl();
		String response = null;
		try {
			BillingLog.debug("will createOrder on server");
			response = SdkUtils.fetchString(urlString);
			BillingLog.writeEncrypted("Create Order Result:" + response);
			BillingLog.debug("called ServerImp.createOrder()");
			int errorCode = ResponseParser.parseRetCode(response);
			BillingLog.debug("Error:" + errorCode);
			// A retCode other than 200 is thrown as a ServerException carrying that code.
			if (errorCode != 200) {
				BillingLog.debug("failed to create order on server"
						+ ".Response Code:" + errorCode + ",Message:"
						+ SdkUtils.getErrorMessage(errorCode));
					throw new ServerException(errorCode);

			}else{
				return ResponseParser.parseData(response);				
			}
		} catch (ServerException e) {
			// Rethrown unchanged so that server and parse codes are kept instead of being caught
			// by the generic 500 handler below.
			throw e;
		} catch (IOException e) {
			BillingLog.infoWithError(
					"failed to create order on server due to network error.", e);
			// Network failures from fetchString map to 410. Any other exception in the try block
			// maps to 500.
			throw new ServerException( 410) ;
		} catch (Exception e) {
			BillingLog.infoWithError(
					"failed to notify order on server due to unknown error.", e);
			throw new ServerException( 500) ;
		} 		
	}

	/**
	 * Rejects a null or empty array with 400 before sending any request. It returns
	 * ResponseParser.parseOrders for a 200 reply. There is no IOException branch here, so a
	 * network failure is reported as 500.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final Order[] queryOrders(String[] tradeNos)
			throws ServerException {
		if (null == tradeNos || tradeNos.length <= 0) {
			throw new ServerException( 400
					);
		}
		Order[] orders = null;
		BillingLog.debug("calling ServiceImp.queryOrder()");
		BillingLog.debug("has tradeNos,will query Order from server");
		// Joins the trade numbers with commas, so {"A1","B2","C3"} becomes "A1,B2,C3". The first
		// element seeds the buffer, which is why the empty-array check above must come first.
		StringBuffer param = new StringBuffer(tradeNos[0]);
		for (int i = 1, size = tradeNos.length; i < size; ++i) {
			param.append(",").append(tradeNos[i]);
		}

		String urlString = new RequestBuilder(client).setPath(queryUrl)
				.addParam("out_trade_no", param.toString()).buildUrl();
		if (BillingLog.isDebugging()) {
			BillingLog.writeEncrypted("queryOrder for:" + urlString);
		}
		String response = null;
		try {
			BillingLog.debug("querying Order!!!");
			response = SdkUtils.fetchString(urlString);
			if (null == response) {
				throw new ServerException( 401
						);
			}
			BillingLog.writeEncrypted("Result For Query:" + response);
			int errorCode = ResponseParser.parseRetCode(response);
			if (errorCode != 200) {
				BillingLog.debug("Get Order From Server Error!!\n"
						+ "ErrorCode:" + errorCode + " ErrMsg:"
						+ SdkUtils.getErrorMessage(errorCode));
				throw new ServerException( errorCode
						);
			}
			orders = ResponseParser.parseOrders(response);
			BillingLog.debug("query Order succeed");
		} catch (ServerException e) {
			// Logs and rethrows a 401, a non-200 retCode or a parse 402 with its code intact.
			BillingLog.infoWithError("", e);
			throw e;
		} catch (Exception e) {
			BillingLog.infoWithError("failed to query order on server due to unknown error.", e);
			throw new ServerException( 500
					);
		}
		BillingLog.debug("called ServiceImp.queryOrder()");
		return orders;
	}

	/**
	 * Fetches the payment entries for a cp and product. For a 200 reply it drops the first 8
	 * characters of the data string and splits the rest on commas.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public final String[] queryPayments(String cpId, String productId) {
		String urlString = new RequestBuilder(client).setPath(queryPaymentsUrl)
				.addParam("cp", cpId).addParam("product", productId)
				.buildUrl();
		String response = null;
		try {
			BillingLog.debug("will call ServiceImp.queryPayments()");
			response = SdkUtils.fetchString(urlString);
			if (null == response) {
				BillingLog.info("queryPayments From Server Return null");
				throw new ServerException( 401
						);
			}
			int errorCode = ResponseParser.parseRetCode(response);
			if (200 != errorCode) {
				BillingLog.debug("queryPayments From Server Error,"
						+ "ErrorCode[" + errorCode + "]," + "ErrMsg["
						+ SdkUtils.getErrorMessage(errorCode));
				throw new ServerException( errorCode
						);
			}
			String data = ResponseParser.parseData(response);
			// For example, data "abcdefghA,B" keeps "A,B" and returns {"A","B"}. Data shorter than
			// 8 characters makes substring throw, which the generic handler reports as 500.
			data = data.substring(8);
			BillingLog.writeEncrypted("data=" + data);
			// Only an empty remainder reaches 492. A remainder made of spaces has a nonzero
			// length, so it is split and returned.
			if (data == null
					|| (data != null && data.length() == 0 && data.trim().length() == 0)) {
				throw new ServerException( 492
						);
			} else {
				return data.split(",");
			}
		} catch (ServerException e) {
			throw e;
		} catch (IOException e) {
			BillingLog.debugWithError(
					"failed to notify order on server due to network error.", e);
			throw new ServerException( 410
					);
		} catch (Exception e) {
			BillingLog.debugWithError(
					"failed to notify order on server due to unknown error.", e);
			throw new ServerException( 500
					) ;
		} 
	}

	/**
	 * Reports first use, sending the two device ids as imei and imsi. Here a non-200 retCode
	 * returns false instead of throwing. A null reply (401), a network error (410) or any other
	 * exception (500) still throws.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public final boolean notifyFirstUse(String cpId, String productId,
			String deviceId, String deviceId2, String modelName) {
		String urlString = new RequestBuilder(client).setPath(firstUseNotifyUrl)
				.addParam("cp", cpId).addParam("product", productId)
				.addParam("imei", deviceId).addParam("imsi", deviceId2)
				.addParam("modelName", modelName).buildUrl();
		String response = null;
		try {
			BillingLog.debug("will call ServiceImp.queryPayments()");
			response = SdkUtils.fetchString(urlString);
			if (null == response) {
				throw new ServerException( 401
						);
			}
			int errorCode = ResponseParser.parseRetCode(response);
			if (errorCode == 200) {
				return true;
			} else {
				return false;
			}
		} catch (ServerException e) {
			throw e;
		} catch (IOException e) {
			BillingLog.debugWithError(
					"failed to notify order on server due to network error.", e);
			throw new ServerException( 410
					) ;
		} catch (Exception e) {
			BillingLog.debugWithError(
					"failed to notify order on server due to unknown error.", e);
			throw new ServerException( 500
					);
		}
	}

	/**
	 * Notifies the server of a batch of trade numbers, comma-joined as in queryOrders, and returns
	 * the reply's data string when retCode is 200. The emptiness check must come before the join
	 * because tradeNos[0] seeds the buffer.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public final String cpNotifyOrder(String[] tradeNos) {
		BillingLog.debug("calling ServiceImp.cpNotifyOrder()");
		if (tradeNos == null || tradeNos.length == 0) {
			Log.e("Acme", "tradeNos is Empty!!!");
			throw new ServerException( 400);
		}

		StringBuffer param = new StringBuffer(tradeNos[0]);
		for (int i = 1; i < tradeNos.length; i++) {
			param.append(",").append(tradeNos[i]);
		}

		String urlString = new RequestBuilder(client).setPath(cpNotifyUrl)
				.addParam("out_trade_no", param.toString()).buildUrl();
		BillingLog.debug("will call ServiceImp.cpNotifyOrder()");
		String result = null;
		try {
			String response = null;
			response = SdkUtils.fetchString(urlString);
			if (BillingLog.isDebugging()) {
				BillingLog.writeEncrypted("cpNotifyOrder result:" + response);
			}
			if (null == response) {
				throw new ServerException( 401
						);
			}

			int errorCode = ResponseParser.parseRetCode(response);
			if (200 != errorCode) {
				BillingLog.debug("cpNotifyOrder From Server Return Error,"
						+ "Error Code[" + errorCode + "]," + "Error Msg["
						+ SdkUtils.getErrorMessage(errorCode) + "]");
				throw new ServerException( errorCode
						) ;
			}
			result = ResponseParser.parseData(response);
			BillingLog.debug("called ServiceImp.cpNotifyOrder()");

		} catch (ServerException e) {
			throw e;
		} catch (IOException e) {
			BillingLog.debugWithError(
					"failed to notify order on server due to network error.", e);
			throw new ServerException( 410
					);
		} catch (Exception e) {
			BillingLog.debugWithError(
					"failed to notify order on server due to unknown error.", e);
			throw new ServerException( 500
					);
		}
		return result;
	}

	/**
	 * Looks up orders for a cp, product, item and device id, with the device id sent as imei. It
	 * follows the same flow as queryOrders: 401 for a null reply, the server's code for a non-200
	 * reply, and 500 for everything else, network errors included.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final Order[] queryOrderRelations(String cpId, String productId,
			String itemId, String deviceId) throws ServerException {
		BillingLog.debug("calling ServiceImp.queryOrderRelations()");
		String urlString = new RequestBuilder(client)
				.setPath(queryOrderRelationUrl).addParam("cp", cpId)
				.addParam("product", productId).addParam("item", itemId)
				.addParam("imei", deviceId)
				.buildUrl();
		if (BillingLog.isDebugging()) {
			BillingLog.writeEncrypted("queryOrderRelations for:" + urlString);
		}
		String response = null;
		Order[] orders = null;
		try {
			BillingLog.debug("querying  Order Relation!!!");
			response = SdkUtils.fetchString(urlString);
			if (null == response) {
				throw new ServerException( 401
						);
			}
			BillingLog.debug("querying  Order Relation:" + response);
			int errorCode = ResponseParser.parseRetCode(response);
			if (errorCode != 200) {
				BillingLog.debug("Get Order Relations From Server Error!!\n"
						+ "ErrorCode:" + errorCode + " ErrMsg:"
						+ SdkUtils.getErrorMessage(errorCode));
				throw new ServerException( errorCode
						);
			}
			orders = ResponseParser.parseOrders(response);
			BillingLog.debug("query Order Relation succeed");
		} catch (ServerException e) {
			BillingLog.debugWithError("", e);
			throw e;
		} catch (Exception e) {
			BillingLog.debugWithError(
					"failed to query order Relation on server due to unknown error.",
					e);
			throw new ServerException( 500
					);
		}
		BillingLog.debug("called ServiceImp.queryOrderRelations()");
		return orders;
	}

	/**
	 * RequestBuilder.buildUrl reads this as the URL prefix. That read alone is enough to run this
	 * class's static initializer.
	 */
	static String serverUrl;

	private static String createUrl;
	private static String queryUrl;
	private static String cpNotifyUrl;
	private static String queryOrderRelationUrl;
	private static String queryPaymentsUrl;
	private static String firstUseNotifyUrl;

	/**
	 * SDK版本号
	 */
	static String sdkVersion;

	static {
		// Runs once, when the class initializes. A missing bundle or key leaves a value as an
		// empty string, so buildUrl would then append an empty path or version.
		BillingLog.debug("calling ServerImp.init()");
		serverUrl = PropertyLoader.getValue("server_url");
		
		createUrl = PropertyLoader.getValue("create_url");
		queryUrl = PropertyLoader.getValue("query_url");
		cpNotifyUrl = PropertyLoader.getValue("cp_notify_url");
		queryOrderRelationUrl = PropertyLoader.getValue("query_order_relation");
		queryPaymentsUrl = PropertyLoader.getValue("query_payments");
		firstUseNotifyUrl = PropertyLoader.getValue("first_use_notify");
		sdkVersion = PropertyLoader.getValue("sdk_version");
		BillingLog.debug("called ServerImp.init()");
	}

	/**
	 * Encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c". null is returned as null, and if
	 * encoding throws, the input is returned unencoded.
	 */
	static String urlEncode(String str) {
		try {
			if (str != null) {
				str = URLEncoder.encode(str, "utf-8");
			}
		} catch (Exception e) {
			BillingLog.debugWithError("", e);
		}

		return str;
	}

}
