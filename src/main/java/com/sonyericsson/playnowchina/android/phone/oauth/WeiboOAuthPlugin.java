/*
 * Signs a user in to Weibo through the SDK's single sign-on handler and builds an AccountInfo from
 * two chained API calls. oauthLogin starts authorization, and the host Activity must pass its
 * results to onActivityResult so the handler can finish. SSOListener turns the returned bundle
 * into mAccessToken and reports the UI finished. getUid then fetches the user's id, and
 * getUserInfo fetches the profile for that id. Each step reports failures through onLoginError
 * with code -1, and the last step hands the finished account to onLoginCompleted.
 */
package com.sonyericsson.playnowchina.android.phone.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboOAuthPlugin extends OAuthPlugin {

    private static final String TAG = "WeiboAuthPlugin";
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    private Weibo mWeibo;
    /**
     * Set in SSOListener.onComplete and read by checkOAuthValid and both API calls; while null,
     * checkOAuthValid returns false.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * Created in oauthLogin; onActivityResult dereferences it, so that must only run after
     * oauthLogin on this instance.
     */
    private SsoHandler mSsoHandler;

    public WeiboOAuthPlugin(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean checkOAuthValid() {
        boolean result = false;
        if (mAccessToken != null) {
            result = mAccessToken.isSessionValid();
        }
        return result;
    }

    @Override
    protected void oauthLogin() {
        mWeibo = Weibo.getInstance(APP_KEY, REDIRECT_URL);
        mSsoHandler = new SsoHandler(getActivity(), mWeibo);
        mSsoHandler.authorize(new SSOListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    protected boolean oauthLogout() {
        return true;
    }

    @Override
    protected void loadOAuthInfo() {

    }

    /**
     * Needs mAccessToken to be set already; it is the first of the two chained requests.
     */
    public void getUid() {
        AccountAPI account = new AccountAPI(mAccessToken);
        account.getUid(new RequestListener() {

            @Override
            public void onIOException(IOException e) {
                onLoginError(-1, "getUserUid onIOException : " + e.getMessage());
            }

            @Override
            public void onError(WeiboException e) {
                onLoginError(-1, "getUserUid WeiboException : " + e.getMessage());
            }

            @Override
            public void onComplete(String result) {
                Logger.d(TAG, "onComplete:" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String uid = jsonObject.getString("uid");
                    // Only a parsed uid moves the chain on to the profile request.
                    getUserInfo(uid);
                } catch (JSONException e) {
                    onLoginError(-1, "getUserUid JSONException : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    protected void getUserInfo(String uid) {
        UsersAPI user = new UsersAPI(mAccessToken);
        Logger.d(TAG, "getUsername");
        // The uid string must be a decimal number for Long.parseLong.
        user.show(Long.parseLong(uid), new RequestListener() {

            @Override
            public void onIOException(IOException e) {
                onLoginError(-1, "getUserName onIOException : " + e.getMessage());
            }

            @Override
            public void onError(WeiboException e) {
                onLoginError(-1, "getUserName WeiboException : " + e.getMessage());
            }

            @Override
            public void onComplete(String result) {
                Logger.d(TAG, "onComplete:" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The profile's own "id" is saved as the uid, not the value passed in.
                    String uid = jsonObject.getString("id");
                    String imageUrl = jsonObject.getString("avatar_large");
                    String nickname = jsonObject.getString("screen_name");
                    AccountInfo account = new AccountInfo();
                    account.setAccountTypeName("新浪微博");
                    account.setAccountType(String.valueOf(2));
                    account.setNickName(nickname);
                    account.setUID(uid);
                    account.setProfileImageUrl(imageUrl);
                    // Whatever getExpiresTime returns is multiplied by 1000 and added to now; a
                    // value of 3600 gives now + 3,600,000 ms.
                    account.setExpireTime(System.currentTimeMillis() + mAccessToken.getExpiresTime()
                            * 1000L);
                    onLoginCompleted(account);
                } catch (JSONException e) {
                    onLoginError(-1, "show user info JSONException : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private class SSOListener implements WeiboAuthListener {

        @Override
        public void onCancel() {
            // Cancelling is only logged, so the listener gets no callback.
            Logger.d(TAG, "cancel");
        }

        @Override
        public void onComplete(Bundle values) {
            // Both values are read as strings from the bundle and passed unchanged to the token
            // constructor.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            mAccessToken = new Oauth2AccessToken(token, expires_in);
            // The token is stored before the UI-finish notice and the uid request, because getUid
            // builds its API client from it.
            onLoginUIFinish();
            getUid();
        }

        @Override
        public void onError(WeiboDialogError e) {
            onLoginError(-1, "Auth error : " + e.getMessage());
        }

        @Override
        public void onWeiboException(WeiboException e) {
            onLoginError(-1, "Auth oException : " + e.getMessage());
        }
    }


}
