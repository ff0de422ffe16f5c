/*
 * Assembles a request URL from the configured server base, a path and key-value parameters.
 * Callers chain setPath and addParam, then call buildUrl. Values are appended exactly as given, so
 * callers must URL-encode them. buildUrl then adds the model name, the SDK version and a tt
 * timestamp fragment.
 */
package com.draratro.playnow.android.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// 拼接请求服务器端的URL
final class RequestBuilder {
	private String path;
	@SuppressWarnings("unchecked")
	private Map params = new HashMap();
	private SdkUtils client;

	RequestBuilder(SdkUtils client) {
		this.client = client;
	}

	public final RequestBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	@SuppressWarnings("unchecked")
	public final RequestBuilder addParam(String key, String value) {
		params.put(key, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public final String buildUrl() throws ServerException {
		if (path == null) {
			throw new ServerException(  400
					);
		}

		// The path is appended directly after serverUrl with no separator, followed by '&'. A null
		// path is rejected above with 400.
		StringBuffer urlString = new StringBuffer(ServerImpl.serverUrl)
				.append(path).append('&');
		// HashMap iteration has no fixed order, so the order of parameters in the URL can vary.
		Set<String> set = params.keySet();
		for (String key : set) {
			urlString.append(key).append("=").append((String) params.get(key));
			urlString.append('&');
		}
		if (!params.containsKey("modelName")) {
			urlString.append("modelName=").append(
					ServerImpl.urlEncode(android.os.Build.MODEL)).append("&");
		}

		urlString.append("sdkVersion=").append(ServerImpl.sdkVersion)
				.append('&');

		// tt is the millisecond clock with its first five digits dropped; a 13-digit count leaves
		// its last 8 digits.
		urlString.append("tt=")
				.append(("" + System.currentTimeMillis()).substring(5));
		return urlString.toString();
	}
}
