/*
 * A compound view that switches among three states: a login prompt, the signed-in user's profile,
 * and a retry panel shown when the profile fetch fails. init wires the buttons and picks the first
 * state from the stored login flag. Login runs SSPLoginProcess and then getUserInfo, which saves
 * the returned profile to PlaynowPreferences before showing it. Logout, and a failed background
 * account check, both clear cookies and the stored login flags, then fall back to the login
 * prompt. Network callbacks move all widget changes onto the UI thread through
 * mActivity.runOnUiThread, so mActivity must be set by init before any other method runs.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.oauth.OnGetAccountInfoListener;

import java.util.List;
import java.util.Map;

public class SSPLoginView extends RelativeLayout implements
        View.OnClickListener
{
    private final static String TAG = "SSPLoginView";

    public SSPLoginView(Context context)
    {
        super(context);
    }

    public SSPLoginView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SSPLoginView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // data
    private AccountInfo mAccountInfo;
    /**
     * Chosen by init; it decides whether the logout button shows, whether the stored account is
     * re-checked against the server, and which string resource the login process receives.
     */
    private boolean mIsSettingPage = false;

    // context
    private Activity mActivity;

    // SharedPreferences
    private PlaynowPreferences mPlaynowPreferences;

    // widget
    private Button mLoginBtn;
    private Button mLogoutBtn;
    private ImageView mProfileIconView;
    private TextView mLoginNoteView;
    private TextView mLoginPlatformNameView;
    private TextView mNickNameView;
    private View mUserInfoLayout;
    private View mUserInfoErrorLayout;

    /**
     * Kept after the login button is pressed so onDestroy can close the login process's dialog.
     */
    private SSPLoginProcess mLoginProcess;

    // LogoutDialog
    private AlertDialog mLogoutDialog;
    /**
     * Read only when the logout dialog is built on click, so it may be assigned after the logout
     * button's listener is set, as long as init has finished.
     */
    private DialogInterface.OnClickListener mLoggedOutDialogClickListener;

    //ProgressDialog
    private ProgressDialog mProgressDialog;

    /**
     * Must be called once, after the layout's children exist, because it looks them up by id and
     * stores the activity and preferences that every other method uses. With the login flag set it
     * shows the stored account at once. Only outside the setting page, and only when an account
     * was stored, it also starts the server check that may log the user out.
     */
    public void init(Activity activity, boolean isSettingPage)
    {
        mActivity = activity;

        mPlaynowPreferences = PlaynowPreferences.getInstance(mActivity);

        // login btn, widget of login layout
        mLoginBtn = (Button) findViewById(R.id.ssp_login_btn);
        mLoginBtn.setOnClickListener(this);

        mLogoutBtn = (Button) findViewById(R.id.ssp_logout_btn);
        mLogoutBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is built fresh on every click, and the field keeps only the latest
                // one so onDestroy can close it.
                mLogoutDialog = DialogCreator.createLogoutAlertDialog(mActivity,
                        getResources().getString(R.string.manager_clear_title),
                        getResources().getString(R.string.ssp_str_login_logout_message),
                        mLoggedOutDialogClickListener);
                mLogoutDialog.show();
            }
        });
        mLoggedOutDialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // action after clicked the Button like positive/negative
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // clean cookies
                    CookieSyncManager.createInstance(mActivity);
                    // The cookie sync manager is created before its instance is fetched, and all
                    // web cookies are then removed, so the web login does not stay signed in after
                    // logout.
                    CookieSyncManager.getInstance().startSync();
                    CookieManager.getInstance().removeAllCookie();
                    
                    // The analytics label is built from the stored account before the flags are
                    // reset, and it falls back to empty strings when no account was saved.
                    AccountInfo info = PlaynowPreferences.getInstance(mActivity).getAccountInfo();
                    String userName = "";
                    String platformName = "";
                    if (info != null) {
                        userName = info.getNickName();
                        platformName = info.getAccountTypeName();
                    }
                    EasyTrackerUtil.sendEvent("注销登录", "用户状态", platformName + " - " + userName);

                    // setting logout status
                    mPlaynowPreferences.setLoginFlag(false);
                    mPlaynowPreferences.setGetUserInfoFlag(false);
                    mPlaynowPreferences.setSelectedSSOPlatfrom(null);

                    // send logout broadcast with the Sony ID.
                    String sonyID = mPlaynowPreferences.getUserSomcID();
                    // An empty Sony ID means no broadcast is sent, but the local logout state
                    // above is still cleared.
                    if (!"".equals(sonyID))
                    {
                        Intent mIntent = new Intent("com.sonyericsson.playnowchina.android.logout_broadcast");
                        mIntent.putExtra("SonySelectID", sonyID);
                        mActivity.sendBroadcast(mIntent);
                    }

                    // finally, refresh UI
                    showLoginLayout();
                }
                else if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    // The negative button only closes the dialog, leaving the login state
                    // unchanged.
                    dialog.dismiss();
                }
            }
        };

        mProfileIconView = (ImageView) findViewById(R.id.ssp_user_profile_icon);
        mLoginNoteView = (TextView) findViewById(R.id.ssp_login_note);
        mNickNameView = (TextView) findViewById(R.id.ssp_user_nickname);
        mLoginPlatformNameView = (TextView) findViewById(R.id.ssp_user_login_platform);
        mUserInfoLayout = findViewById(R.id.ssp_user_info_layout);
        mUserInfoErrorLayout = findViewById(R.id.ssp_user_info_error_layout);
        mUserInfoErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry for the error panel: it fetches the profile again only when both the Sony
                // ID and the chosen platform are stored and non-empty, otherwise the click does
                // nothing.
                String semcID = mPlaynowPreferences.getUserSomcID();
                String platformID = mPlaynowPreferences.getSelectedSSOPlatfrom();
                if(semcID != null && !"".equals(semcID) && platformID != null && !"".equals(platformID)) {
                    getUserInfo(semcID,platformID,true);
                }
            }
        });
        mIsSettingPage = isSettingPage;

        // When the flag is set, the stored profile is shown at once. If no profile was stored,
        // showUserInfoLayout keeps whatever text the views already hold.
        if (mPlaynowPreferences.getLoginFlag())
        {
            mAccountInfo = mPlaynowPreferences.getAccountInfo();
            showUserInfoLayout(mAccountInfo);
            if (!mIsSettingPage && mAccountInfo != null)
            {
                authenticateAndRequestForAccountState();
            }
        }
        else
        {
            showLoginLayout();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the login button uses this listener; the logout button and the error panel have
        // their own listeners.
        switch (v.getId())
        {
            case R.id.ssp_login_btn:
                EasyTrackerUtil.sendEvent("点击频道", "频道切换", "登录");
                mLoginProcess = new SSPLoginProcess(mActivity);
                // A new SSPLoginProcess is created on each press. On success the profile fetch
                // uses the Sony ID and platform read from preferences, not fields of the returned
                // info, and shows a loading dialog while it runs.
                mLoginProcess.start(new OnGetAccountInfoListener()
                {
                    @Override
                    public void onComplete(final AccountInfo info)
                    {
                        // get account info success.
                        mAccountInfo = info;

                        // get user detail info by Sony ID and selected platform.
                        getUserInfo(mPlaynowPreferences.getUserSomcID(),
                                mPlaynowPreferences.getSelectedSSOPlatfrom(), true);
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMessage)
                    {
                        // The error toast is posted to the UI thread and appears only when a
                        // message was given, with the code appended, for example "Timeout, [Error
                        // code: 5]".
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (errorMessage != null)
                                {
                                    Toast.makeText(
                                            mActivity,
                                            errorMessage + ", [Error code: " + errorCode + "]",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoginUIFinish()
                    {

                    }
                }, mIsSettingPage ? R.string.ssp_str_sliding_menu_settings_txt : R.string.app_name);
                break;
            default:
                break;
        }
    }

    public void showLoginLayout()
    {
        mLoginBtn.setVisibility(View.VISIBLE);
        mLoginNoteView.setVisibility(View.VISIBLE);
        // The saved short note replaces the current text only when it is non-empty, so an empty
        // saved note leaves the layout's text in place.
        String note = mPlaynowPreferences.getLoginSupportPlatformNoteShort();
        if (note != null && !note.equals(""))
        {
            mLoginNoteView.setText(note);
        }
        mUserInfoLayout.setVisibility(View.GONE);
        mUserInfoErrorLayout.setVisibility(View.GONE);
        mLogoutBtn.setVisibility(View.GONE);

        // keep user info data be waiting status for getting data from server later.
        mNickNameView.setText(mActivity.getString(R.string.ssp_str_login_get_user_info_waiting_msg));
        mLoginPlatformNameView
                .setText(mActivity.getString(R.string.ssp_str_login_get_user_info_waiting_msg));
        mProfileIconView.setImageResource(R.drawable.ssp_account_unlogin_user_default_icn);
    }

    /**
     * With null info only the visibility changes and the labels keep their current text. The
     * logout button appears only on the setting page.
     */
    public void showUserInfoLayout(final AccountInfo info)
    {
        mLoginBtn.setVisibility(View.GONE);
        mLoginNoteView.setVisibility(View.GONE);
        mUserInfoLayout.setVisibility(View.VISIBLE);
        mUserInfoErrorLayout.setVisibility(View.GONE);
        if (mIsSettingPage)
        {
            mLogoutBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            mLogoutBtn.setVisibility(View.GONE);
        }

        if (info != null)
        {
            mNickNameView.setText(info.getNickName());
            setProfileIcon(mProfileIconView, info.getProfileImageUrl());
            mLoginPlatformNameView.setText(mActivity.getString(R.string.ssp_str_login_platform_name,
                    (info.getAccountTypeName())));
        }
    }

    /**
     * Only the error panel stays visible. Its click listener from init retries the profile fetch.
     */
    public void showUserInfoErrorLayout() {
        mLoginBtn.setVisibility(View.GONE);
        mLoginNoteView.setVisibility(View.GONE);
        mUserInfoLayout.setVisibility(View.GONE);
        mUserInfoErrorLayout.setVisibility(View.VISIBLE);
        mLogoutBtn.setVisibility(View.GONE);
    }

    /**
     * The download callback's thread is not assumed, so both outcomes post their change to the UI
     * thread. A successful download whose bitmap cannot be loaded leaves the current image
     * unchanged. A failure shows the default logo and logs the message.
     */
    private void setProfileIcon(final ImageView v, final String iconUri)
    {
        ImageLoader.getInstance(mActivity).getImage(iconUri, new ImageLoaderInterface.DownloadCallback()
        {
            @Override
            public void onSuccess(String filePath)
            {
                final Bitmap bitmap = ImageLoader.getInstance(mActivity).getLocalImage(filePath);
                if (bitmap != null)
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setImageBitmap(bitmap);
                        }
                    });
                }
            }

            @Override
            public void onFailed(int responseCode, final String errorMessage)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        v.setImageResource(R.drawable.ss_list_app_logo_default_icn);
                    }
                });

                Logger.e(TAG, "get user profile icon failed!! " + errorMessage);
            }
        });
    }

    /**
     * The returned short note replaces the label text even when it is empty, unlike
     * showLoginLayout, which keeps the old text in that case.
     */
    public void updateSupportedPlatformNoteFromList(
            final List<Map<String, String>> list)
    {
        String platformNote = saveSupportedPlatformTypeNote(mActivity.getApplicationContext(), list);
        mLoginNoteView.setText(platformNote);
    }

    /**
     * Builds two comma-separated lists from each map's "Name" entry: the full list, and a short
     * list of at most the first four names. For six names A to F, the full list is "A, B, C, D, E,
     * F" and the short one is "A, B, C, D". An empty list gives two empty strings; the empty short
     * note skips formatting and both are still saved.
     */
    private String saveSupportedPlatformTypeNote(Context context,
            List<Map<String, String>> list)
    {
        StringBuffer platformStringBuffer = new StringBuffer();
        StringBuffer loginNoteStringBuffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            if (i == 0)
            {
                platformStringBuffer.append(list.get(i).get("Name"));
                loginNoteStringBuffer.append(list.get(i).get("Name"));
            }
            else
            {
                platformStringBuffer.append(", ").append(list.get(i).get("Name"));
                // show four platforms max.
                if (i < (list.size() > 4 ? 4 : list.size()))
                {
                    loginNoteStringBuffer.append(", ").append(
                            list.get(i).get("Name"));
                }
            }
        }
        String platformListValue = platformStringBuffer.toString();
        String loginNote = loginNoteStringBuffer.toString();
        // Only a non-empty list is placed into the note template, so an empty result stays an
        // empty string.
        if (!loginNote.equals(""))
        {
            loginNote = context.getString(R.string.ssp_str_login_view_note, loginNote);
        }
        mPlaynowPreferences.setLoginSupportPlatformNoteShort(loginNote);
        mPlaynowPreferences.setLoginSupportPlatformNote(platformListValue);
        return loginNote;
    }

    /**
     * Get supported platform type from server.
     */
    public void requestForSupportedPlatformType()
    {
        // Success is posted to the UI thread because it changes the note label. Failure only logs,
        // and cached results are ignored, so the note keeps its current text.
        HttpRequestManager.getSupportedPlatformType(new RequestCallback<List<Map<String, String>>>()
        {
            @Override
            public void onSuccess(final List<Map<String, String>> list, PageInfo pageInfo)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateSupportedPlatformNoteFromList(list);
                    }
                });
            }

            @Override
            public void onFailed(int responseCode, String message)
            {
                Logger.e(TAG, message);
            }

            @Override
            public void onFindCache(List<Map<String, String>> result, PageInfo pageInfo)
            {
            }
        });
    }

    /**
     * verify that accounts state in server is accurate When user open the
     * page.
     */
    private void authenticateAndRequestForAccountState()
    {
        final String sonyID = mPlaynowPreferences.getUserSomcID();
        // The platform id is the stored account type id joined to an empty string, which turns it
        // into text for the request.
        final String platformID = mAccountInfo.getAccounTypeID() + "";
        if (!"".equals(platformID) && !"".equals(sonyID))
        {
            // authenticate account and update account state in the background,
            // fall back to the login layout if it is no longer valid.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The blocking server call runs on the new thread, and its result is then
                    // applied on the UI thread because it may touch widgets and show a toast.
                    final boolean isAccountValid = HttpRequestManager
                            .authenticateAndUpdateAccountState(sonyID, platformID, null);
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This path clears the cookies, the chosen platform, the user-info
                            // flag and the login flag, then shows the login layout.
                            if (!isAccountValid)
                            {
                                // As in the logout dialog, the analytics label comes from the
                                // stored account, with empty strings when none exists.
                                AccountInfo info = PlaynowPreferences.getInstance(mActivity).getAccountInfo();
                                String userName = "";
                                String platformName = "";
                                if (info != null) {
                                    userName = info.getNickName();
                                    platformName = info.getAccountTypeName();
                                }
                                EasyTrackerUtil.sendEvent("授权过期", "用户状态", platformName + " - " + userName);
                                Toast.makeText(
                                        mActivity,
                                        mActivity
                                                .getString(R.string.ssp_str_login_authenticate_failed_msg),
                                        Toast.LENGTH_SHORT).show();
                                // clean cookies
                                CookieSyncManager.createInstance(mActivity);
                                CookieSyncManager.getInstance().startSync();
                                CookieManager.getInstance().removeAllCookie();
                                mPlaynowPreferences.setLoginFlag(false);
                                mPlaynowPreferences.setSelectedSSOPlatfrom(null);
                                mPlaynowPreferences.setGetUserInfoFlag(false);
                                // finally, refresh UI
                                showLoginLayout();
                            }
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * we need to get the user's information to show on the UI
     * 
     * @param semcID the user's Sony ID
     * @param platformID the selected login platform
     * @param isLoadingNeeded whether to show a loading dialog meanwhile
     */
    public void getUserInfo(final String semcID, final String platformID, final boolean isLoadingNeeded)
    {
        if (isLoadingNeeded)
        {
            showLoadingDialog();
        }
        HttpRequestManager.getUserInfo(semcID, platformID, new RequestCallback<List<AccountInfo>>()
        {
            @Override
            public void onSuccess(final List<AccountInfo> list, PageInfo pageInfo)
            {
                // Only the first entry of the response is used.
                final AccountInfo map = list.get(0);

                // init for sharedPreferences save.
                AccountInfo tempInfo = new AccountInfo();
                // The saved account type is the platform id the caller passed in, not a value from
                // the response. Only the type name, nickname and image URL are copied from the
                // server entry.
                tempInfo.setAccountType(platformID);
                tempInfo.setAccountTypeName(map.getAccountTypeName());
                tempInfo.setNickName(map.getNickName());
                tempInfo.setProfileImageUrl(map.getProfileImageUrl());

                EasyTrackerUtil.sendEvent("登录成功", "用户状态", tempInfo.getAccountTypeName() + " - " + tempInfo.getNickName());
                
                // init for UI update.
                final AccountInfo info = tempInfo;
                // setting login status
                PlaynowPreferences.getInstance(mActivity).setGetUserInfoFlag(true);

                PlaynowPreferences.getInstance(mActivity).setAccountInfo(info);
                // UI update
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isLoadingNeeded)
                        {
                            dismissLoadingDialog();
                        }
                        showUserInfoLayout(info);
                    }
                });
            }

            @Override
            public void onFindCache(List<AccountInfo> result, PageInfo pageInfo)
            {
            }

            @Override
            public void onFailed(int responseCode, String message)
            {
                // The error panel's retry reads the Sony ID and platform from preferences, so it
                // can repeat this call without the original arguments.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isLoadingNeeded)
                        {
                            dismissLoadingDialog();
                        }
                        showUserInfoErrorLayout();
                    }
                });

                Logger.e(TAG, "getUserInfo get account info error!!");
            }
        });
    }

    private void showLoadingDialog() {
        // Each call replaces the stored dialog reference, so dismissLoadingDialog can close only
        // the most recently shown one. The dialog is cancelable, so the user can dismiss it before
        // the request finishes.
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.ssp_loading));
        mProgressDialog.setCancelable(true);
    }

    private void dismissLoadingDialog() {
        // Guarded so that a dialog that is absent, already dismissed, or cancelled by the user is
        // skipped.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    /**
     * release resource while activity destroying.
     */
    public void onDestroy() {
        if (mLogoutDialog != null && mLogoutDialog.isShowing()) {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
        if (mLoginProcess != null) {
            mLoginProcess.dismissDialog();
        }
        dismissLoadingDialog();
    }
}
