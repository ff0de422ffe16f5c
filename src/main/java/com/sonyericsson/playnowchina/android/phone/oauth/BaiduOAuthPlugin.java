/*
 * Signs a user in through the Baidu SDK and turns the signed-in user's profile into an AccountInfo
 * for the shared login flow in OAuthPlugin. oauthLogin creates the Baidu client and opens its
 * authorize dialog. On success, the dialog listener builds a base AccountInfo, tells the listener
 * the login UI is done, and then posts a request for the logged-in user. The request listener
 * fills the nickname, uid and avatar URL into that same AccountInfo and passes it to
 * onLoginCompleted. Every failure path reports through onLoginError.
 */
package com.sonyericsson.playnowchina.android.phone.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduOAuthPlugin extends OAuthPlugin {
    
    private static final String TAG = "BaiduOAuthPlugin";
    private static final String BAIDU_CLIENTID = "YOUR_BAIDU_CLIENT_ID";
    private static final String NAME_KEY = "uname";
    private static final String UID_KEY = "uid";
    private static final String PROFILE_IMAGE_KEY = "portrait";
    /**
     * The avatar URL is this prefix with the response's "portrait" value appended.
     */
    private static final String PEFIX_PROFILE_IMAGE_URL =
            "http://tb.himg.baidu.com/sys/portrait/item/";

    // 30 days in milliseconds
    private static final long GENENRAL_EXPIRE_TIME = 30L * 24 * 60 * 60 * 1000;

    /**
     * Null until oauthLogin runs in this instance; checkOAuthValid and oauthLogout treat null as
     * having no session.
     */
    private Baidu mBaidu;

    public BaiduOAuthPlugin(Activity activity) {
        super(activity);
    }

    @Override
    public void oauthLogin() {
        mBaidu = new Baidu(BAIDU_CLIENTID, getActivity());
        // The listener receives the dialog outcome; only its onComplete goes on to the profile
        // request.
        mBaidu.authorize(getActivity(), false, true, new BaiduDialogListener());
    }

    @Override
    protected void loadOAuthInfo() {
    }

    @Override
    public boolean checkOAuthValid() {
        // Without an earlier oauthLogin on this instance the session always counts as invalid.
        return (mBaidu != null) ? mBaidu.isSessionValid() : false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void initAccountInfo() {
        // Account type 3 matches the BaiduOAuth id in OAuthPluginFactory, so a saved account maps
        // back to this plugin.
        mAccountInfo = new AccountInfo();
        mAccountInfo.setAccountTypeName("百度账号");
        mAccountInfo.setAccountType(String.valueOf(3));
    }

    @Override
    protected boolean oauthLogout() {
        if (mBaidu != null) {
            mBaidu.clearAccessToken();
        }
        return true;
    }
    
    private class BaiduDialogListener implements BaiduDialog.BaiduDialogListener {
        @Override
        public void onComplete(Bundle values) {
            AsyncBaiduRunner runner = new AsyncBaiduRunner(mBaidu);
            // This must run before the request so DefaultRequstListener.onComplete has a non-null
            // mAccountInfo to fill in.
            initAccountInfo();
            onLoginUIFinish();
            runner.request("https://openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser",
                    null, "POST", new DefaultRequstListener());

        }

        @Override
        public void onBaiduException(BaiduException e) {
            Logger.d(TAG, "Baidu OAuth exception");
            onLoginError(-1, e.getLocalizedMessage());
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(BaiduDialogError e) {
            Logger.d(TAG, "Baidu OAuth error");
            onLoginError(e.getErrorCode(), e.getMessage());
        }
    }

    private class DefaultRequstListener implements AsyncBaiduRunner.RequestListener {
        @Override
        public void onBaiduException(BaiduException ex) {
            onLoginError(-1, "onBaiduException");
        }

        @Override
        public void onComplete(String value) {

            try {
                JSONObject user = new JSONObject(value);
                mAccountInfo.setNickName(user.getString(NAME_KEY));
                mAccountInfo.setUID(user.getString(UID_KEY));
                mAccountInfo.setProfileImageUrl(PEFIX_PROFILE_IMAGE_URL
                        + user.getString(PROFILE_IMAGE_KEY));
                // For example, if the profile arrives at time t ms, the expiry becomes t +
                // 2,592,000,000.
                mAccountInfo.setExpireTime(System.currentTimeMillis() + GENENRAL_EXPIRE_TIME);
                onLoginCompleted(mAccountInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing "uname", "uid" or "portrait" key also ends here, and the partly filled
                // account is not saved.
                onLoginError(-1, "JSON Parse Error");
            }

        }

        @Override
        public void onIOException(IOException ioex) {
            onLoginError(-1, "onIOException");
        }

    }


}
