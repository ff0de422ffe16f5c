/*
 * Sends HTTP requests and returns the response body as a string, but only if the body parses as a
 * JSON object; every failure path returns an empty string instead. requestJson writes a UTF-8 body
 * through HttpURLConnection, requestSonyMusicNewsVersion reads from a connection without writing
 * anything, and requestOrderInfoJsonFromServer issues a GET through Apache DefaultHttpClient. The
 * first two report failures through RequestCallback.onFailed: the HTTP status for non-200 replies,
 * -1 for a malformed URL, -2 for other IO errors, -3 for any other exception and -5 for a body
 * that is not a JSON object. Success is never sent to the callback; callers detect it by a
 * non-empty return value.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.playnowchina.android.common.entity.MusicNewsInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求代理类.
 */
public class HttpRequestProxy {

    /**
     * Log tag used by log() and by the direct Logger calls, except the JSON-parse failures, which
     * log under a separate tag.
     */
    private static final String TAG = "HttpRequestProxy";

    /**
     * 请求JSON.
     * 
     * @param url             URL
     * @param content         提交得json
     * @param callback        回调接口
     * @return String         返回得json
     */
    public static <T> String requestJson(String url, String content, final RequestCallback<List<T>> callback) {
        // The full request body is logged at debug level before sending.
        Logger.d(TAG, "requestJson url=" + url + " params=" + content);
        // Start time for the cost log in finally, which runs on every exit including the early
        // non-200 return.
        long start = System.currentTimeMillis();
        HttpURLConnection con = null;
        DataOutputStream wr = null;
        InputStream is = null;
        BufferedReader br = null;
        // Starts empty so that every path that does not reach a valid JSON object returns "".
        String json = "";

        try {
            // A null content throws NullPointerException here, which the generic catch turns into
            // onFailed(-3, ...).
            byte[] paramBytes = content.getBytes("UTF-8");

            // 根据URL创建需要的连接
            con = getFastWapConnection(BackManager.getContext(), url);

            // 设置连接超时和读超时
            con.setConnectTimeout(30 * 1000);
            // Connect timeout is 30 s and read timeout 60 s; expiry surfaces as an IOException, so
            // the callback gets -2.
            con.setReadTimeout(60 * 1000);
            // setDoOutput and the other flags must be set before connect(); changing them
            // afterwards makes HttpURLConnection throw IllegalStateException. Writing output makes
            // the connection send a POST.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.connect();
            wr = new DataOutputStream(con.getOutputStream());
            // The body is sent as raw UTF-8 bytes with no form encoding or added headers.
            wr.write(paramBytes);
            wr.flush();

            // 获取请求HTTP状态码，200表示请求成功
            int httpCode = con.getResponseCode();
            // Any status other than exactly 200 counts as failure, including other 2xx codes; for
            // example a 404 reply calls onFailed(404, ...) and returns "".
            if (httpCode != 200) {
                log("request json failed code = " + httpCode);
                if (callback != null) {
                    callback.onFailed(httpCode, "Network connection error ");
                }
                return json;
            }

            StringBuilder builder = new StringBuilder();
            is = con.getInputStream();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            // readLine drops line terminators, so a multi-line body is joined into one line; valid
            // JSON is unaffected because raw newlines can only appear as whitespace between
            // tokens.
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            json = builder.toString();
            Logger.d(TAG, "responJson json=" + json);

            try {
                // Parsing only validates the text; the parsed object is discarded. A top-level
                // array or an empty body fails here and leads to code -5.
                new JSONObject(json);
            } catch (JSONException e) {
                Logger.e("HttpProxy", e.toString());
                json = "";
                if (callback != null) {
                    callback.onFailed(-5, "无效得数据格式");
                }
            }
        } catch (MalformedURLException e) {
            log("MalformedURLException " + e.toString());
            if (callback != null) {
                callback.onFailed(-1, "MalformedURLException " + e.toString());
            }

            log(e.toString());
        } catch (IOException e) {
            log("IOException " + e.toString());
            if (callback != null) {
                callback.onFailed(-2, "IOException " + e.toString());
            }

            log(e.toString());
        } catch (Exception e) {
            log("Exception " + e.toString());
            if (callback != null) {
                callback.onFailed(-3, "Exception " + e.toString());
            }

            log(e.toString());
        } finally {
            // Each resource is closed in its own try so a failing close is logged and does not
            // stop the later cleanup steps.
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    Logger.e(TAG, "OutputStream close exception", e);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.e(TAG, "BufferedReader close exception", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.e(TAG, "InputStream close exception", e);
                }
            }

            // disconnect runs last, after its streams are closed.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, "HttpURLConnection close exception", e);
                }
            }
            long end = System.currentTimeMillis();
            // Logs the elapsed milliseconds together with the final return value, so a failed
            // request shows an empty json.
            log("request json cost time: " + (end - start) + ", json = " + json);
        }
        return json;
    }

    /**
     * 获取Sony音乐资讯版本.
     * 
     * @param url             URL
     * @param callback        回调接口
     * @return String         返回得json
     */
    public static String requestSonyMusicNewsVersion(String url, final RequestCallback<MusicNewsInfo> callback) {
        // Uses the same flow, cleanup and callback codes as requestJson, but sends no body.
        long start = System.currentTimeMillis();
        HttpURLConnection con = null;
        DataOutputStream wr = null;
        InputStream is = null;
        BufferedReader br = null;
        String json = "";

        try {
            // No timeouts or flags are set, so the request runs with the connection defaults and,
            // with nothing written, as a GET.
            con = getFastWapConnection(BackManager.getContext(), url);

            // 获取请求HTTP状态码，200表示请求成功
            int httpCode = con.getResponseCode();
            Log.e("testtest", "testtest code=" + httpCode);
            if (httpCode != 200) {
                log("request json failed code = " + httpCode);
                if (callback != null) {
                    callback.onFailed(httpCode, "Network connection error ");
                }
                return json;
            }

            StringBuilder builder = new StringBuilder();
            is = con.getInputStream();
            br = new BufferedReader(new InputStreamReader(new BufferedInputStream(con.getInputStream()), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            json = builder.toString();
            Logger.d(TAG, "responJson json=" + json);

            // As in requestJson, a body that is not a JSON object turns into "" and onFailed(-5,
            // ...).
            try {
                new JSONObject(json);
            } catch (JSONException e) {
                Logger.e("HttpProxy", e.toString());
                json = "";
                if (callback != null) {
                    callback.onFailed(-5, "无效得数据格式");
                }
            }
        } catch (MalformedURLException e) {
            log("MalformedURLException " + e.toString());
            if (callback != null) {
                callback.onFailed(-1, "MalformedURLException " + e.toString());
            }

            log(e.toString());
        } catch (IOException e) {
            log("IOException " + e.toString());
            if (callback != null) {
                callback.onFailed(-2, "IOException " + e.toString());
            }

            log(e.toString());
        } catch (Exception e) {
            log("Exception " + e.toString());
            if (callback != null) {
                callback.onFailed(-3, "Exception " + e.toString());
            }

            log(e.toString());
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    Logger.e(TAG, "OutputStream close exception", e);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.e(TAG, "BufferedReader close exception", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.e(TAG, "InputStream close exception", e);
                }
            }

            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, "HttpURLConnection close exception", e);
                }
            }
            long end = System.currentTimeMillis();
            log("request json cost time: " + (end - start) + ", json = " + json);
        }
        return json;
    }

    /**
     * 获取快速连接.
     * 
     * @param context         Context
     * @param url             URL
     * @return HttpURLConnection
     * @throws IOException    IO异常
     * @throws MalformedURLException URL异常
     */
    public static HttpURLConnection getFastWapConnection(final Context context, String url) throws IOException,
            MalformedURLException {
        // The context argument does not affect the result; the connection comes only from the URL.
        // A bad URL string throws MalformedURLException, and openConnection throws IOException.
        URL serverUrl = new URL(url);
        // The cast relies on an http or https URL; other schemes produce a connection of another
        // type, and the resulting ClassCastException reaches callers as the generic -3 case.
        HttpURLConnection con = (HttpURLConnection) serverUrl.openConnection();
        return con;
    }

    /**
     * 记录日志.
     * 
     * @param lstr         记录日志
     */
    public static void log(String lstr) {
        // Every message goes to debug level under the class tag.
        Logger.d(TAG, lstr);
    }

    /**
     * 请求订单数据.
     * @param url         请求路径
     * @param params      参数
     * @return String     返回结果
     */
    public static <T> String requestOrderInfoJsonFromServer(String url, String params) {
        // Has no callback, so the returned string is the only result: the checked JSON text or "".
        Logger.d(TAG, "requestOrderInfoJsonFromServer url=" + url + "?" + params);
        long start = System.currentTimeMillis();
        HttpURLConnection con = null;
        DataOutputStream wr = null;
        InputStream is = null;
        BufferedReader br = null;
        String json = "";

        DefaultHttpClient httpClient = null;
        try {
            // params is appended as-is after "?", so it must already be URL-encoded; for url "U"
            // and params "a=1&b=2" the request goes to "U?a=1&b=2". An invalid URI makes HttpGet
            // throw IllegalArgumentException, which the generic catch logs.
            HttpGet method = new HttpGet(url + "?" + params);
            // 得到一个请求客户端
            httpClient = new DefaultHttpClient();
            // 从客户端中取得回应
            HttpResponse response = httpClient.execute(method);
            // 获取请求HTTP状态码，200表示请求成功
            int httpCode = response.getStatusLine().getStatusCode();

            if (httpCode == 200) {
                // EntityUtils reads the whole entity using the charset from the response
                // Content-Type, falling back to ISO-8859-1 when none is given.
                json = EntityUtils.toString(response.getEntity());

                Logger.d(TAG, "requestOrderInfoJsonFromServer json=" + json);

                // A body that is not a JSON object is logged and replaced with ""; unlike the
                // other methods, nothing else is signalled.
                try {
                    new JSONObject(json);
                } catch (JSONException e) {
                    Logger.e("HttpProxy", e.toString());
                    json = "";
                }
            } else {
                // A non-200 status is only logged and the method returns "".
                log("request json failed code = " + httpCode);
            }

        } catch (MalformedURLException e) {
            log("MalformedURLException " + e.toString());
            log(e.toString());
        } catch (IOException e) {
            log("IOException " + e.toString());
            log(e.toString());
        } catch (Exception e) {
            log("Exception " + e.toString());
            log(e.toString());
        } finally {
            if (httpClient != null) {
                try {
                    // Shutting down the connection manager releases this client's connections; a
                    // failure there is logged so the remaining cleanup still runs.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    Logger.e(TAG, "HttpClient shutdown exception", e);
                }
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    Logger.e(TAG, "OutputStream close exception", e);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.e(TAG, "BufferedReader close exception", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.e(TAG, "InputStream close exception", e);
                }
            }

            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, "HttpURLConnection close exception", e);
                }
            }
            long end = System.currentTimeMillis();
            // The cost log records the elapsed time and the value about to be returned.
            log("request json cost time: " + (end - start) + ", json = " + json);
        }
        return json;
    }
}
