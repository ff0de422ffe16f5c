/*
 * Receives a plugin's login outcome; OAuthPlugin calls each method on the Activity's UI thread.
 */
package com.sonyericsson.playnowchina.android.phone.oauth;

import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;

public interface OnGetAccountInfoListener {
    void onLoginUIFinish();
    void onComplete(AccountInfo accountInfo);
    void onError(int errorCode, String errorMessage);
}
