/*
 * Signs a user in through the Tencent SDK and builds an AccountInfo from the QQ simple user-info
 * call. oauthLogin creates the Tencent client and starts its login. The host Activity must forward
 * its results through onActivityResult so the SDK can deliver them to BaseUiListener. On success,
 * that listener reports the UI finished and requests user/get_simple_userinfo. BaseApiListener
 * turns the JSON reply into an account, using the open id as uid and the token lifetime as expiry.
 * All failures are reported through onLoginError with code -1.
 */
package com.sonyericsson.playnowchina.android.phone.oauth;

import android.app.Activity;
import android.content.Intent;

import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class QQOAuthPlugin extends OAuthPlugin {

    private static final String TAG = "QQOAuth";
    private static final String NICK_NAME_KEY = "nickname";
    private static final String AVATAR_KEY = "figureurl_qq_1";
    private static final String QQ_APP_KEY = "YOUR_QQ_APP_ID";

    /**
     * Created by oauthLogin or loadOAuthInfo; while null, checkOAuthValid returns false and
     * onActivityResult reports an error.
     */
    private Tencent mTencent;

    protected QQOAuthPlugin(Activity activity) {
        super(activity);
    }

    @Override
    protected void oauthLogin() {
        mTencent = Tencent.createInstance(QQ_APP_KEY,
                getActivity().getApplicationContext());
        mTencent.login(getActivity(), "all", new BaseUiListener());
    }

    @Override
    protected void loadOAuthInfo() {
        // isLoginAndValid calls this just before checkOAuthValid, so after a restart there is a
        // client to ask instead of a null field.
        mTencent = Tencent.createInstance(QQ_APP_KEY,
                getActivity().getApplicationContext());
    }

    @Override
    protected boolean checkOAuthValid() {
        return (mTencent != null) ? mTencent.isSessionValid() : false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            // The SDK passes the result on to the BaseUiListener given to login.
            mTencent.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.e(TAG, "onActivityResult login on QQ failed!");
            // With no client, no login was started on this instance, so the caller receives an
            // error instead.
            onLoginError(-1, "QQ onActivityResult failed!");
        }
    }

    @Override
    protected boolean oauthLogout() {
        if (mTencent != null) {
            mTencent.logout(getActivity());
        }
        return true;
    }

    private class BaseApiListener implements IRequestListener {

        /**
         * Both arguments are ignored; the listener keeps no state of its own.
         */
        public BaseApiListener(String scope, boolean isCallbackInWorkThread) {

        }

        @Override
        public void onComplete(final JSONObject response, final Object state) {
            Logger.d("QQOAuthIRequestListener.onComplete:", response.toString());
            doComplete(response, state);
        }

        protected void doComplete(JSONObject response, Object state) {
            try {
                int ret = response.getInt("ret");
                // A nonzero "ret" means the API refused the call; its value is appended to the
                // error message.
                if (ret == 0) {
                    mAccountInfo = new AccountInfo();
                    mAccountInfo.setAccountTypeName("腾讯QQ");
                    mAccountInfo.setAccountType(String.valueOf(1));
                    mAccountInfo.setNickName(response.getString(NICK_NAME_KEY));
                    mAccountInfo.setProfileImageUrl(response.getString(AVATAR_KEY));
                    // The uid comes from the SDK's open id, not from the response body.
                    mAccountInfo.setUID(mTencent.getOpenId());
                    // The lifetime is treated as seconds; for example, 7,776,000 gives an expiry
                    // of now + 7,776,000,000 ms.
                    mAccountInfo.setExpireTime(System.currentTimeMillis()
                            + mTencent.getExpiresIn() * 1000L);
                    onLoginCompleted(mAccountInfo);
                } else {
                    onLoginError(-1, "Error on Login on QQ ret is " + ret);
                }
            } catch (JSONException e) {
                // A missing "ret", nickname or avatar key also ends here, and the raw response is
                // logged for inspection.
                e.printStackTrace();
                Logger.e(TAG, response.toString());
                onLoginError(-1, "Error on Login on QQ " + e.getMessage());
            }
        }

        @Override
        public void onIOException(final IOException e, final Object state) {
            Logger.d("QQOAuthIRequestListener.onIOException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onMalformedURLException(final MalformedURLException e, final Object state) {
            Logger.d("QQOAuthIRequestListener.onMalformedURLException", e.toString());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onJSONException(final JSONException e, final Object state) {
            Logger.d("QQOAuthIRequestListener.onJSONException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onConnectTimeoutException(final ConnectTimeoutException e, final Object state) {
            Logger.d("QQOAuthIRequestListener.onConnectTimeoutException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onSocketTimeoutException(final SocketTimeoutException e, final Object state) {
            Logger.d("QQOAuthIRequestListener.SocketTimeoutException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onUnknowException(final Exception e, final Object state) {
            Logger.d("QQOAuthIRequestListener.onUnknowException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onHttpStatusException(final HttpStatusException e, final Object state) {
            Logger.d("QQOAuthIRequestListener.HttpStatusException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }

        @Override
        public void onNetworkUnavailableException(final NetworkUnavailableException e,
                final Object state) {
            Logger.d("QQOAuthIRequestListener.onNetworkUnavailableException:", e.getMessage());
            onLoginError(-1, "get qq user info failed! msg: " + e.getMessage());
        }
    }

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(final JSONObject values) {
            Logger.d(TAG, "onComplete:" + values);
            doComplete(values);
        }

        protected void doComplete(final JSONObject values) {
            // The UI-finish notice fires before the profile request, so the listener learns the
            // dialog closed while the account is still loading.
            onLoginUIFinish();
            if (mTencent != null) {
                // The scope name and false passed here have no effect, since BaseApiListener
                // ignores its constructor arguments.
                mTencent.requestAsync("user/get_simple_userinfo", null,
                        "GET", new BaseApiListener("get_simple_userinfo", false),
                        null);
            }
        }

        @Override
        public void onError(final UiError e) {
            Logger.d("onError:", "code:" + e.errorCode + ", msg:"
                    + e.errorMessage + ", detail:" + e.errorDetail);

            // The UiError code is only logged; the listener always receives -1.
            onLoginError(-1, "get qq token failed! msg: " + e.errorMessage);
        }

        @Override
        public void onCancel() {
            // Cancelling is only logged, so the listener gets no callback.
            Logger.d("onCancel", "");
        }

    }
}
