/*
 * Helpers for the billing code: English and localized texts for numeric result codes, an HTTP GET
 * returning the response body as a string, and cached device and subscriber identifiers from
 * TelephonyManager. The identifier methods need an instance built with a Context; the rest are
 * static.
 */
package com.draratro.playnow.android.billing;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class SdkUtils {
	private Context context;
	private String deviceId;
	private String subscriberId;

	SdkUtils(Context context) {
		this.context = context;
	}
	/**
	 * Developer-facing English text; a code with no case, such as 403, yields "Unkown Error(403)".
	 */
	public static String getErrorMessage(int errorCode) {
		String msg;
		switch (errorCode) {
		
		case 200:
			msg = "SUCCESS!!!";
			break;
		case 400:
			msg = "Invalid parameters!!!";
			break;
		case 401:
			msg = "Common Server Error!!!";
			break;
		case 402:
			msg = "The pay result format not accord with the agreement!!!";
			break;
		case 404:
			msg = "the Signature is Error,Can not match the !!!";
			break;
		case 405:
			msg = "Server inner IO Exception!!!";
			break;
		case 406:
			msg = "Ridiculous sdk version number!!!";
			break;
		case 407:
			msg = "Can\u2019t get specific result.  May happen in Umpay!!!";
			break;			
		case 410:
			msg = "Can not accss the Network!!!";
			break;	
		case 411:
			msg = "The 3rd server is not accessible!!!";
			break;	
		case 420:
			msg = "the device store the data !!!";
			break;
		case 440:
			msg = "Contents was out of shelf!!!";
			break;	
		case 441:
			msg = "the product does not found !!!";
			break;
		case 470:
			msg = "install pay plugin throw Exception after tried 3 times!!!";
			break;
		case 480:
			msg = "The System is Busy,please try again later!!!";
			break;
		case 490:
			msg = "Payment was forbidden!!!";
			break;
		case 491:
			msg = "Payment not exists!!!";
			break;
		case 492:
			msg = "No usable payment";
			break;
		case 500:
			msg = "Unknown Error!!!";
			break;
		case 9999:
			msg = "Protocol Error!!!";
			break;
		default:
			msg = "Unkown Error(" + String.valueOf(errorCode) + ")";
			break;
		}
		return msg;
	}

	/**
	 * 获取指定url的返回值
	 *
	 * @param urlString url to get
	 * @return 响应内容;响应码既不是200也不是500时返回null
	 * @throws IOException 连接或读取失败时抛出
	 */

	static String fetchString(String urlString) throws IOException {
		// Only status 200 yields the body; status 500 becomes the JSON {"retCode":405}, which
		// getErrorMessage reports as a server IO error, and any other status returns null.
		// Connection and read failures propagate as IOException after the finally block cleans up.
		String content = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		int hcnnectionState = 0;
		if (BillingLog.isDebugging()) {
			BillingLog.debug("calling ConnectionUtils.getStringContent()");
			BillingLog.writeEncrypted("getStringContent() for:" + urlString);
		}
		try {
			BillingLog.writeEncrypted(urlString);
			URL url = new URL(urlString);
			// setFollowRedirects is a static switch, so it applies to every HttpURLConnection
			// later created in the process.
			HttpURLConnection.setFollowRedirects(true);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			hcnnectionState = connection.getResponseCode();

			if (HttpURLConnection.HTTP_OK == hcnnectionState) {
				is = connection.getInputStream();
				byte[] buffer = new byte[1000];
				int bufferLength = 0;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Chunks of up to 1000 bytes are gathered and decoded as UTF-8 once at the end, so
				// a multi-byte character split across two reads still decodes correctly.
				while ((bufferLength = is.read(buffer)) > 0) {
					out.write(buffer, 0, bufferLength);
				}
				out.flush();
				out.close();
				content = new String(out.toByteArray(), "utf-8");
			} else if (HttpURLConnection.HTTP_INTERNAL_ERROR == hcnnectionState) {
				content = "{\"retCode\":405}";
			}

		} finally {
			// Runs on success and on exception, so the stream is closed and the connection
			// released either way.
			closeStream(is);
			disconnect(connection);
		}
		BillingLog.debug("calling ConnectionUtils.getStringContent()");
		BillingLog.writeEncrypted(content);

		return content;
	}

	private static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				BillingLog.debugWithError("close InputStream Error Happened", e);
			}
		}
	}

	private static void disconnect(HttpURLConnection connection) {
		BillingLog.debug("calling ConnectionUtils.close()");
		if (connection != null) {
			connection.disconnect();
		}
		BillingLog.debug("called ConnectionUtils.close()");
	}
	
	/**
	 * Looks up "error.<code>" for the listed codes; every other code, including 402 and 404 that
	 * getErrorMessage knows, falls back to the "error.494" text.
	 */
	public static String getLocalizedError(int errorCode) {
		String msg;
		switch (errorCode) {
		case 200:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 400:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 401:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 405:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 407:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;		
		case 410:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;	
		case 420:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 440:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 470:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 480:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 493:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 494:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		case 500:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;	
		case 9999:
			msg = PropertyLoader.getValue("error." + errorCode);
			break;
		default:
			msg = PropertyLoader.getValue("error.494");
			break;
		}
		return msg;
	}
	
	/**
	 * The id is fetched once and cached; when TelephonyManager gives null or an empty id,
	 * Build.DEVICE and Build.SERIAL joined by "-" are used. getDeviceId needs the READ_PHONE_STATE
	 * permission and throws SecurityException without it.
	 */
	final String getDeviceId2() {
		if (deviceId == null) {
			deviceId = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (deviceId == null || deviceId.isEmpty()) {
				deviceId = Build.DEVICE + "-" + Build.SERIAL;
			}
			if (deviceId == null) deviceId = "";
		}

		return deviceId;
	}


	/**
	 * A null id is replaced, so the field is set after the first call and TelephonyManager is not
	 * asked again.
	 */
	final String getSubscriberId2() {
		if (subscriberId == null) {
			subscriberId = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (subscriberId == null) subscriberId = "";
		}

		return subscriberId;
	}
}
