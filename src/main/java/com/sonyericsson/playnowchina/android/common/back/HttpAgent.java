/*
 * Posts a JSON request body to a URL and returns the response text only when it parses as a JSON
 * object. The connection comes from HttpRequestProxy.getFastWapConnection using BackManager's
 * shared Context, so BackManager.setContext must run first. Every failure, from a bad URL to a
 * non-200 status or an unparsable reply, ends in an empty string rather than an exception.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.net.Uri;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAgent {
	private static final String TAG = "HttpAgent";
	
	private static Uri PREFERRED_APN_URI = Uri
	.parse("content://telephony/carriers/preferapn");
	
	
	/**
	 * The broad catch turns any exception, including a null jsonData, into "". The finally block
	 * always disconnects and logs the elapsed milliseconds and the result.
	 */
	public static String requestJson(String requestUrl, String jsonData) {
		long s = System.currentTimeMillis();
		String rst = "";
		HttpURLConnection httpConnection = null;
		try {
			
			// The body is encoded before any connection is opened, so an encoding failure never
			// leaves a connection half used.
			byte[] data = jsonData.getBytes("UTF-8");
			
			httpConnection = HttpRequestProxy
					.getFastWapConnection(BackManager.getContext(), requestUrl);
			
			httpConnection.setConnectTimeout(30000);
			httpConnection.setReadTimeout(60 * 1000);
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);

			httpConnection.setUseCaches(false);
			httpConnection.connect();

			// The body must be written and closed before getResponseCode, which sends the request
			// and waits for the reply within the 60-second read timeout.
			DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
			dos.write(data);
			dos.flush();
			dos.close();
			
			int code = httpConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String json = null;
				StringBuilder builder = new StringBuilder();
				InputStream in = httpConnection.getInputStream();
				BufferedReader reader = null;
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				// readLine strips line breaks, so a multi-line reply is joined into one line. This
				// does not change the JSON value.
				while ((json = reader.readLine()) != null) {
					builder.append(json);
				}
				reader.close();
				in.close();
				httpConnection.disconnect();
				rst = builder.toString();
				
				try {
					// Parsed only as a check: a reply whose top level is an array, or any invalid
					// JSON, is replaced with "".
					new JSONObject(rst);
				} catch (JSONException e) {
					Logger.e("HttpAgent.java", e.toString());
					rst = "";
				}
				
			}else{
				// A non-200 status leaves rst as "" and only logs the code.
				log("request json failed code = " + code);
			}
		} catch (MalformedURLException e) {
			Logger.e(TAG, "requestJson", e);
		} catch (IOException e) {
			Logger.e(TAG, "requestJson", e);
		} catch (Exception e) {
			Logger.e(TAG, "requestJson", e);
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			long e  = System.currentTimeMillis();
			log("request json cost time: " + (e - s) + ", json = " + rst);
		}
		return rst;
	}	
	
	public static void log(String msg) {
		Logger.d(TAG, msg);
	}
}
