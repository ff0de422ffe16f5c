/*
 * Shows an ad banner's landing page in a WebView and handles the links and downloads it triggers.
 * showWebView builds the ad-link request URL from sorted parameters, loads it, and routes
 * downloads either to an installer for a file already on disk or to DownloadManager. Once
 * onLoadFinish installs its WebViewClient, clicks that lead back to the ad endpoint or about:blank
 * reload the saved request URL. Other clicks are fetched off the UI thread by WebDateLoadAsynTask,
 * decoded with a charset found in the page, and injected into the WebView. mIsOpenLogUploaded is
 * shared between onPageStarted and the task, so the opened-ad log is sent once per load of the ad
 * endpoint.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestProxy;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.SSPBaseWebViewActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.TreeMap;

public class SSPBannerADWebViewActivity extends SSPBaseWebViewActivity {

    private static final String TAG = "SSPBannerADWebViewActivity";

    private DownloadManager mDownloadManager;

    private String mRequestUrl;

    private boolean mIsOpenLogUploaded = false;

    private String mLogPageName;

    private String mBannerID;

    private static final String INTENT_FROM_ID = "IntenetFromId";

    private static final String ADID = "AdId";

    private static final String IMEI = "IMEI";

    @Override
    public void showWebView() {

        // Used as the page name when the task sends the opened-ad log.
        mLogPageName = getString(R.string.ad_url);
        // The "app_id" extra becomes both the AdId request parameter and the banner ID in the
        // opened-ad log; a missing extra gives null for both.
        mBannerID = getIntent().getStringExtra("app_id");

        // TreeMap iterates its keys in sorted order, so getParams receives the parameters
        // alphabetically, whatever order they are put in.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("appkey", "YOUR_APP_KEY");
        params.put("machineType", DeviceConfig.getModel());
        params.put("method", "app.requestAdvertLink");
        params.put(ADID, mBannerID);
        params.put(INTENT_FROM_ID, String.valueOf(mIntentFromId));
        params.put(IMEI, DeviceConfig.getImei());

        String requestParams = HttpRequestManager.getParams(params);
        // Kept in a field because the link handler and the task's failure path both reload this
        // exact URL.
        mRequestUrl = "http://m.shop.example/ServerApi.ashx" + "?" + requestParams;
        mWebView.loadUrl(mRequestUrl);
        // Set again on every showWebView call, including the one from onNewIntent, so each call
        // replaces the previous listener.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                Uri uri = Uri.parse(url);

                File f = new File(ServerConfig.APK_PATH);
                // If the APK directory neither exists nor can be created, the download is dropped
                // without any message.
                if (f.exists() || f.mkdirs()) {

                    String fileName = uri.getLastPathSegment();

                    f = new File(ServerConfig.APK_PATH + fileName);
                    // A file with the same name already on disk is handed to the installer instead
                    // of being downloaded again.
                    if (f.exists()) {

                        installApplication(ServerConfig.APK_PATH + fileName, mimetype);

                    } else {

                        request.setDestinationInExternalPublicDir(".playnow/downloads", fileName);

                        // The DownloadManager system service is looked up lazily on the first real
                        // download and then reused.
                        if (mDownloadManager == null) {

                            mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        }

                        mDownloadManager.enqueue(request);

                    }
                }
            }
        });
    }

    @Override
    public void onWebViewDestroy() {
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // History, cache and current view are cleared so nothing from the previous ad remains
        // visible or reachable with back.
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearView();
        // setIntent must come before showWebView, which reads the "app_id" extra through
        // getIntent().
        setIntent(intent);
        showWebView();
    }

    @Override
    public void onLoadFinish() {

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The titlebar shows the requesting state for both branches; for task fetches,
                // onPostExecute later switches it to success or failed.
                mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.REQUESTTING);
                // Links back to the ad endpoint, or containing about:blank, reload the original
                // request rather than the clicked URL.
                if (url.startsWith("http://m.shop.example/ServerApi.ashx") || url.contains("about:blank")) {

                    view.loadUrl(mRequestUrl);
                } else {

                    new WebDateLoadAsynTask(getApplicationContext(), url).execute();
                }
                // Returning true stops the WebView from loading the clicked URL itself in either
                // branch.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (url.startsWith("http://m.shop.example/ServerApi.ashx")) {

                    // Each new load of the ad endpoint re-arms the opened-ad log, so the next page
                    // the task fetches sends it again.
                    mIsOpenLogUploaded = false;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            result = true;
            doHomeClick();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    /**
     * Ignores a null or empty path. For the APK MIME type, the archive must parse first, and an
     * unreadable file returns silently. Other MIME types are opened without that check, and any
     * exception, such as no activity to handle the intent, is only logged.
     */
    private void installApplication(String appLocationUrl, String mimetype) {
        try {
            if (appLocationUrl != null && !"".equals(appLocationUrl)) {
                PackageInfo pi = null;
                if ("application/vnd.android.package-archive".equals(mimetype)) {
                    pi = getPackageManager().getPackageArchiveInfo(appLocationUrl, 0);
                    if (pi == null) {
                        return;
                    }
                }
                Intent intent = new Intent();
                // NEW_TASK is added to the view intent before the installer or viewer is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(appLocationUrl)), mimetype);
                startActivity(intent);

            }
        } catch (Exception e) {
            Logger.e(TAG, "installApplication", e);
        }
    }

    private void doHomeClick() {
        Intent intent = new Intent();
        intent.setClassName(this, MainActivity.class.getName());
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, removing activities above
        // it, and passes along the entry source ID.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("intent_from_id", mIntentFromId);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTitleClick() {

        doHomeClick();
    }

    /**
     * Fetches one page over HTTP and returns its HTML decoded to a String, or null on failure.
     * mEncode defaults to UTF-8 and is overwritten only when the page declares GBK or GB2312.
     */
    private class WebDateLoadAsynTask extends AsyncTask<String, String, String> {

        private Context mContext;

        private String mUrl;

        private String mEncode = "text/html; charset=utf-8";

        WebDateLoadAsynTask(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection httpConn = null;
            BufferedInputStream is = null;

            boolean isCheckResponseCode = true;
            byte[] tmpBuf = new byte[1024];
            try {
                String result = "";
                httpConn = HttpRequestProxy.getFastWapConnection(mContext, mUrl);
                httpConn.setConnectTimeout(30 * 1000);
                httpConn.connect();
                int responseCode = httpConn.getResponseCode();
                String contentEnCoding = httpConn.getContentEncoding();
                // isCheckResponseCode is always true here, so any status other than 200 yields
                // null, which onPostExecute treats as failure.
                if (isCheckResponseCode && responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.d(TAG, "load web data error, result code: " + responseCode);
                    return null;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len = -1;
                is = new BufferedInputStream(httpConn.getInputStream());
                while ((len = is.read(tmpBuf)) != -1) {
                    bos.write(tmpBuf, 0, len);
                }
                // The body is first decoded as UTF-8 only to search it for a charset declaration;
                // the search runs only when the response has no Content-Encoding header.
                result = bos.toString("UTF-8");
                if (TextUtils.isEmpty(contentEnCoding) && !TextUtils.isEmpty(result)) {
                    // Lowercasing and removing spaces lets "Charset = GBK" match "charset=gbk".
                    // UTF-8 is checked first, so a page naming both keeps UTF-8.
                    if (result.toLowerCase().replace(" ", "").contains("charset=utf-8")) {
                        mEncode = "text/html; charset=utf-8";
                    } else if (result.toLowerCase().replace(" ", "").contains("charset=gbk")) {
                        mEncode = "text/html; charset=gbk";
                    } else if (result.toLowerCase().replace(" ", "").contains("charset=gb2312")) {
                        mEncode = "text/html; charset=gb2312";
                    }
                }
                // The charset name is the text after "charset=", which is 8 characters long; for
                // example "text/html; charset=gbk" gives "gbk", and the raw bytes are decoded
                // again with it.
                result = bos.toString(mEncode.substring(mEncode.indexOf("charset=") + 8));

                // The opened-ad log is sent only for entry source IDs 4, 1 and 2, and only once
                // until onPageStarted clears the flag.
                if (!mIsOpenLogUploaded
                        && (mIntentFromId == 4
                        || mIntentFromId == 1
                                || mIntentFromId == 2)) {

                    HttpRequestManager.addAdOpenedStateLog(mLogPageName, mBannerID, mIntentFromId, 1);
                    mIsOpenLogUploaded = true;
                }

                return result;

            } catch (Exception e) {

                Logger.d(TAG, "load web data error, exception: " + e.getMessage());
            } finally {
                // The stream and connection are released on every path, including the early
                // non-200 return.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                    httpConn = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The result is already a decoded Java String, so it is passed as "utf-8" with the
            // clicked URL as base, letting relative links resolve against it.
            if (!TextUtils.isEmpty(result)) {
                mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.SUCCED);
                mWebView.loadDataWithBaseURL(mUrl, result, "text/html", "utf-8", null);
            } else {
                mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.FAILED);
                // On failure an empty page is shown with the original request URL as base, and
                // mEncode is passed as the MIME type.
                mWebView.loadDataWithBaseURL(mRequestUrl, "", mEncode, null, null);
            }
        }
    }
}
