/*
 * Runs a third-party platform login in a WebView and reports the outcome. showWebView loads the
 * authorization request for the platform ID taken from the intent, and exposes this activity to
 * page JavaScript as SonySelectLoginResult so the page can call loginSuccess with a JSON result.
 * mWebViewRequestStatus records the outcome, 1 before any result, 2 on success and 3 on failure.
 * onWebViewDestroy broadcasts that status with the ID or result code and the platform ID. On
 * success the ID and platform are saved to PlaynowPreferences and the activity finishes; on
 * failure cookies are cleared and the login page is loaded again.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.base.SSPBaseWebViewActivity;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPLoginWebViewActivity extends SSPBaseWebViewActivity {

    private static final String TAG = "SSPLoginActivity";

    private static final String WEB_VIEW_JS_INTERFACE_KEY = "SonySelectLoginResult";

    public static final String SELECTED_PLATFORM_ID = "selected_platform_id";

    private String mPlatformID;

    private String mWebRequestParams;

    private String mSonyID;

    private int mResultCode;

    private int mWebViewRequestStatus = 1;

    @Override
    public void showWebView() {
        mTitlebarView.setTitle(R.string.ssp_str_login_title);
        // Registered before loadUrl so the bridge object is available to the login page's scripts.
        mWebView.addJavascriptInterface(this, WEB_VIEW_JS_INTERFACE_KEY);

        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("appkey", "YOUR_APP_KEY");
        params.put("machineType", DeviceConfig.getModel());
        params.put("method", "account.authorizationRequest");

        mPlatformID = getIntent().getStringExtra(SELECTED_PLATFORM_ID);

        params.put("OAuthPlatformID", mPlatformID);
        mWebRequestParams = HttpRequestManager.getParams(params);

        mWebView.loadUrl("http://m.shop.example/ServerApi.ashx" + "?" + mWebRequestParams);
    }

    /**
     * Invoked from page JavaScript rather than on the UI thread, which is why the reload below
     * goes through runOnUiThread.
     */
    @JavascriptInterface
    public void loginSuccess(String result) {

        mSonyID = getSomcIDFromJson(result);
        if (mSonyID == null || "".equals(mSonyID)) {
            // All cookies are removed so the reloaded login page starts without the failed
            // session.
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();

            CookieManager ckMng = CookieManager.getInstance();
            ckMng.removeAllCookie();

            // Status 3 makes onWebViewDestroy send mResultCode instead of an ID.
            mWebViewRequestStatus = 3;
            Toast.makeText(getApplicationContext(),
                    getString(R.string.ssp_str_login_get_semcid_failed_msg), Toast.LENGTH_LONG)
                    .show();

            if (mWebRequestParams != null && !"".equals(mWebRequestParams)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mWebView.loadUrl("http://m.shop.example/ServerApi.ashx" + "?" + mWebRequestParams);
                    }
                });
            }

        } else {
            mWebViewRequestStatus = 2;
            PlaynowPreferences.getInstance(getApplicationContext()).setUserSomcID(mSonyID);
            PlaynowPreferences.getInstance(getApplicationContext()).setSelectedSSOPlatfrom(
                    mPlatformID);
            finish();
        }
    }

    /**
     * Returns "" unless ResultCode is 1; for example {"ResultCode":1,"SonySelectID":"x"} gives
     * "x". Invalid JSON also returns "" and leaves mResultCode at its previous value.
     */
    private String getSomcIDFromJson(String resultStr) {
        String somcId = "";

        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            mResultCode = jsonObject.getInt("ResultCode");
            if (mResultCode == 1) {
                somcId = jsonObject.getString("SonySelectID");
            } else {
                Logger.e(TAG, "get semc ID failed!");
            }
        } catch (JSONException e) {

            Logger.e(TAG, "getSomcIDFromJson", e);
        }

        return somcId;
    }

    @Override
    public void onWebViewDestroy() {
        // The "SonySelectID" extra carries the int result code for status 3 and the String ID for
        // status 2. Status 1 sends neither, only the status and the platform ID.
        Intent mIntent = new Intent("com.sonyericsson.playnowchina.android.web_view_callback_broadcast");
        mIntent.putExtra("web_view_request_status", mWebViewRequestStatus);
        if (mWebViewRequestStatus == 3) {
            mIntent.putExtra("SonySelectID", mResultCode);
        } else if (mWebViewRequestStatus == 2) {
            mIntent.putExtra("SonySelectID", mSonyID);
        }
        mIntent.putExtra("OAuthPlatformID", mPlatformID);
        sendBroadcast(mIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            result = true;
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back-key press is recorded for analytics before the base class handles it normally.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            EasyTrackerUtil.sendEvent("按实体键", "后退键", "登录页面");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTitleClick() {
        finish();
    }
}
