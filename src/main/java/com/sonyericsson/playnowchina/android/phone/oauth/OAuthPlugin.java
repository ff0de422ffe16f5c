/*
 * Base class for the provider plugins. It holds the caller's listener, the saved login state and
 * the current AccountInfo, and it passes each provider outcome back to the listener on the UI
 * thread. login stores the listener before calling the subclass's oauthLogin, so the listener is
 * in place before any callback can fire. onLoginCompleted saves the account and the login flag and
 * starts binding the account to a server-side id. isLoginAndValid reloads the saved account and
 * the subclass token state, then requires both an unexpired expiry time and a valid provider
 * session.
 */
package com.sonyericsson.playnowchina.android.phone.oauth;

import android.app.Activity;
import android.content.Intent;

import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;

import java.util.List;

public abstract class OAuthPlugin {
    /**
     * Set only by login; the on* helpers dereference it, so they must not run before login.
     */
    private OnGetAccountInfoListener mLoginListener;
    protected AccountInfo mAccountInfo;
    protected PlaynowPreferences mPrefs;
    private Activity mActivity;

    public OAuthPlugin(Activity activity) {
        mActivity = activity;
        mPrefs = PlaynowPreferences.getInstance(mActivity);
    }

    protected Activity getActivity() {
        return mActivity;
    }
    
    protected void onLoginCompleted(final AccountInfo info) {
        // Saving happens on the calling thread before the listener is posted, so a listener that
        // reads the preferences already sees the new account.
        mPrefs.setAccountInfo(info);
        mPrefs.setLoginFlag(true);
        onSaveSomcID(info);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mLoginListener.onComplete(info);
            }
        });
    }
    
    private void onSaveSomcID(final AccountInfo info) {
        HttpRequestManager.bindAccountWithSomcID(info, new RequestCallback<List<String>>() {

            @Override
            public void onSuccess(List<String> result, PageInfo pageInfo) {
                // Only the first returned id is kept; onFailed and onFindCache do nothing, so
                // login stays completed whatever the bind outcome.
                PlaynowPreferences.getInstance(mActivity).setUserSomcID(result.get(0));
            }

            @Override
            public void onFailed(int statusCode, String failedMessage) {

            }

            @Override
            public void onFindCache(List<String> result, PageInfo pageInfo) {

            }

        });
    }

    protected void onLoginUIFinish() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mLoginListener.onLoginUIFinish();
            }
        });
    }

    protected void onLoginError(final int errorCode, final String errorMessage) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mLoginListener.onError(errorCode, errorMessage);
            }
          
        });
    }

    public void login(OnGetAccountInfoListener loginListener) {
        mLoginListener = loginListener;
        oauthLogin();
    }

    public boolean isLoginAndValid() {
        boolean result = false;
        if (isLogin()) {
            // The saved account is loaded first so isTokenExpire reads its expiry; loadOAuthInfo
            // lets a subclass rebuild SDK state before checkOAuthValid queries it.
            loadAccountInfo();
            loadOAuthInfo();
            // If the expiry has passed, the && skips checkOAuthValid entirely.
            result = !isTokenExpire() && checkOAuthValid();
        }
        return result;
    }

    protected abstract void oauthLogin();

    protected abstract boolean oauthLogout();

    public boolean logout() {
        // The flag is cleared before the provider logout, and oauthLogout's result is ignored, so
        // this always returns true.
        mPrefs.setLoginFlag(false);
        oauthLogout();
        return true;
    }

    protected abstract void loadOAuthInfo();

    protected abstract boolean checkOAuthValid();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    // A non-positive expire time means the token never expires
    private boolean isTokenExpire() {
        boolean result = false;
        if (mAccountInfo.getExpireTime() > 0) {
            // For example, with expiry 5000 and now 5000 the token counts as expired, because the
            // test is <=.
            result = (mAccountInfo.getExpireTime() <= System.currentTimeMillis()) ? true : false;
        }
        return result;
    }
    
    private boolean isLogin() {
        return mPrefs.getLoginFlag();
    }

    private void loadAccountInfo() {
        mAccountInfo = mPrefs.getAccountInfo();
    }

    /**
     * The factory calls this on every lookup so a cached plugin uses the current Activity for
     * runOnUiThread and SDK calls.
     */
    protected void updateActivity(Activity activity) {
        mActivity = activity;
    }

}
