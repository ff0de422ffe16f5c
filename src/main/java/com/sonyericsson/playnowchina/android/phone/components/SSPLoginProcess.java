/*
 * Runs a platform-choice login flow and reports the outcome to an OnGetAccountInfoListener. start
 * reads the cached supported-platform JSON from preferences. If the JSON is missing or empty, it
 * fetches the list from the server and shows the dialog on the UI thread. If the JSON parses to a
 * non-empty list, the choice dialog appears at once, and if it parses to nothing, an error goes to
 * the listener. A touch listener on the grid takes the place of item clicks: releasing over an
 * item launches the login web view and registers a one-shot broadcast receiver, whose result sets
 * login flags and calls the listener. start must run first, because the touch and receiver code
 * read mListener and mIntentFromIdForLogin.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.google.analytics.tracking.android.Log;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.OAuthPlatformInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.SSPLoginWebViewActivity;
import com.sonyericsson.playnowchina.android.phone.adapter.SSOPlatformAdapter;
import com.sonyericsson.playnowchina.android.phone.oauth.OnGetAccountInfoListener;
import com.sonyericsson.playnowchina.android.phone.pay.MusicOrderLocalCacheManager;

import java.util.List;
import java.util.Map;

public class SSPLoginProcess {
    private static final String TAG = "SSPLoginPlatformChooseDialog";
    /**
     * The origin codes are string resource ids, used only as distinct positive numbers; the touch
     * handler forwards the stored code only when it is above zero.
     */
    public static final int INTENT_FROM_LOGIN_LAYOUT = R.string.app_name;
    public static final int INTENT_FROM_MYMUSIC_LAYOUT = R.string.ssp_str_sliding_menu_cloud_mymusic_txt;
    public static final int INTENT_FROM_SETTING_LAYOUT = R.string.ssp_str_sliding_menu_settings_txt;
    public static final int INTENT_FROM_MYAPP_LAYOUT = R.string.ssp_str_backup_restore_title;
    public static final String INTENT_FROM_ID_FOR_LOGIN = "intent_from_id_for_login";
    private OnGetAccountInfoListener mListener;
    private AlertDialog mAlertDialog;
    private Activity mActivity;
    private int mIntentFromIdForLogin;
    /**
     * Grid position pressed on ACTION_DOWN, or -1 when no item is pressed; ACTION_UP resets it.
     */
    private int mStartPositionWhenMovingInPlatformSelector = -1;
    /**
     * Set when the finger leaves the pressed item. It stays set until the next ACTION_DOWN, so the
     * matching ACTION_UP opens nothing.
     */
    private boolean mIsClickDisabled = false;
    private PlaynowPreferences mPlaynowPreferences;

    public SSPLoginProcess(Activity activity) {
        mActivity = activity;
        mPlaynowPreferences = PlaynowPreferences.getInstance(mActivity);
    }

    /**
     * The listener must be non-null, since both the error paths and the receiver call it without
     * checks.
     */
    public void start(OnGetAccountInfoListener listener, int fromId) {
        mListener = listener;
        mIntentFromIdForLogin = fromId;
        String supportedPlatforms = mPlaynowPreferences.getSupportedPlatformInfoJson();
        if (supportedPlatforms != null && !supportedPlatforms.equals("")) {
            final List<Map<String, String>> list = OAuthPlatformInfo
                    .getOAuthPlatformInfoListMap(supportedPlatforms);
            if (list != null && list.size() > 0) {
                showChoosePlatformDialog(list);
            } else {
                // Non-empty JSON that yields no platforms is treated as an error response, and its
                // result code is passed through to the listener.
                int resultCode = Utils.getJsonResultCode(supportedPlatforms);
                mListener.onError(resultCode, mActivity.getString(R.string.ssp_str_login_get_supported_platform_failed_msg));
            }
        } else {
            requestForSupportedPlatformType();
        }
    }

    /**
     * Cancelling with the negative button only dismisses the dialog; the listener is not notified.
     */
    private void showChoosePlatformDialog(final List<Map<String, String>> list) {
        View selectorLayout = LayoutInflater.from(mActivity).inflate(
                R.layout.ssp_sso_support_platform_list, null);
        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setView(selectorLayout)
                .setNegativeButton(R.string.comment_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.ssp_str_login_dialog_title).create();

        SSOPlatformAdapter<Map<String, String>> adapter =
                new SSOPlatformAdapter<>(mActivity, list);
        final GridView gv = (GridView) selectorLayout
                .findViewById(R.id.ssp_sso_support_platform_list);

        // Column count follows list size: 1 gives 1 column, 2 or 4 give 2, and 3, 5, 6, 7, 8 and 9
        // give 3 (for example, 8 % 3 is 2 and 8 is neither 2 nor 4, so 3).
        int size = list.size();
        int columnNum;
        if (size == 1) {
            columnNum = 1;
        } else if (size % 3 == 0) {
            columnNum = 3;
        } else if (size == 2 || size == 4) {
            columnNum = 2;
        } else {
            columnNum = 3;
        }
        gv.setNumColumns(columnNum);
        gv.setAdapter(adapter);

        gv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d( TAG + " setOnTouchListener onTouch " + event.toString() );
                int x = (int) event.getX();
                int y = (int) event.getY();
                // pointToPosition returns -1 when the touch is not over an item; each branch
                // range-checks it against the list before using it.
                final int position = gv.pointToPosition(x, y);
                if (event.getAction() == MotionEvent.ACTION_UP && !mIsClickDisabled) {
                    // Clears the pressed position on every release, so a later move event does not
                    // touch a stale child view.
                    mStartPositionWhenMovingInPlatformSelector = -1;
                    if (position >= 0 && position < list.size()) {
                        gv.getChildAt(position).setBackground(null);
                        mAlertDialog.dismiss();
                        Intent intent = new Intent(mActivity,
                                SSPLoginWebViewActivity.class);
                        // The chosen map's "Id" value tells the web view activity which platform
                        // to log in with.
                        intent.putExtra("selected_platform_id",
                                list.get(position).get("Id"));
                        // A zero or negative origin code is left out of the intent entirely.
                        if (mIntentFromIdForLogin > 0) {
                            intent.putExtra(INTENT_FROM_ID_FOR_LOGIN,
                                    mIntentFromIdForLogin);
                        }
                        EasyTrackerUtil.sendView("登录页面"+ " - " + list.get(position).get("Name"));
                        mActivity.startActivity(intent);
                        // The receiver is kept in a field so that onReceive can name itself when
                        // unregistering.
                        mWebViewCallBackReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // one-shot receiver: unregister as soon as the result arrives
                                mActivity.getApplicationContext()
                                        .unregisterReceiver(
                                                mWebViewCallBackReceiver);
                                // Because unregistering runs first, any broadcast ends listening,
                                // even one whose status falls to the default branch (-1 when the
                                // extra is absent).
                                int requestStatus = intent
                                        .getIntExtra(
                                                "web_view_request_status",
                                                -1);
                                switch (requestStatus) {
                                    case 2:
                                        mPlaynowPreferences.setLoginFlag(true);
                                        mPlaynowPreferences.setNeedRequestMusicOnLoginFlag(true);
                                        // bind the music orders to the account that just logged in
                                        HttpRequestManager.bindMyMusicOrder(new RequestCallback<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean online, PageInfo info) {
                                                Log.d("bind music order to login account successfully!!");
                                                // Only a successful bind starts the service through
                                                // Utils with code 23.
                                                resetLocalOrderCache();
                                            }

                                            @Override
                                            public void onFindCache(Boolean cache, PageInfo info) {
                                            }

                                            @Override
                                            public void onFailed(int errorCode, String errorMsg) {
                                                Log.d("bind music order to login account failed!!");
                                            }
                                        });
                                        MusicOrderLocalCacheManager.backupSuccessPaidOrder(null);
                                        mListener.onComplete(null);
                                        break;
                                    case 3:
                                        // On status 3, the error code is read from the
                                        // "SonySelectID" extra and defaults to -1000 when absent.
                                        // Both the log and the listener get it.
                                        int errorCode = intent.getIntExtra(
                                                "SonySelectID",
                                                -1000);
                                        Logger.e(TAG, "get semc ID failed! error code " + errorCode);
                                        mListener.onError(errorCode, "get semc ID failed! error code " + errorCode);
                                        break;

                                    default:
                                        break;
                                }
                            }

                        };
                        // Registration follows startActivity and uses the application context,
                        // which is also the context onReceive unregisters from.
                        mActivity
                                .getApplicationContext()
                                .registerReceiver(mWebViewCallBackReceiver,
                                        new IntentFilter(
                                                "com.sonyericsson.playnowchina.android.web_view_callback_broadcast"));
                    }

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // a new touch re-enables clicking
                    mIsClickDisabled = false;
                    if (position >= 0 && position < list.size()) {
                        // Highlights the pressed item and remembers its position so that a later
                        // move can undo the highlight.
                        gv.getChildAt(position).setBackgroundResource(R.color.ssp_sliding_menu_bg_color_pressed);
                        mStartPositionWhenMovingInPlatformSelector = position;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // moving off the pressed item clears its highlight and cancels the click
                    if (mStartPositionWhenMovingInPlatformSelector >= 0 && position != mStartPositionWhenMovingInPlatformSelector) {
                        gv.getChildAt(mStartPositionWhenMovingInPlatformSelector).setBackground(null);
                        mIsClickDisabled = true;
                    }
                }
                // don't dispatch to item's click listener
                return true;
            }
        });

        // The dialog is not shown if the activity is already finishing, since its window may no
        // longer accept one.
        if (!mActivity.isFinishing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Called from the bind success callback after a login.
     */
    private void resetLocalOrderCache() {
            Utils.startService(mActivity, 23);
    }

    /**
     * Holds the receiver for the current login attempt; each release on an item assigns a new one.
     */
    private BroadcastReceiver mWebViewCallBackReceiver;

    /**
     * Fetches the platform list from the server. onSuccess posts the dialog to the UI thread
     * because the callback thread is not guaranteed, while onFailed calls the listener directly.
     */
    private void requestForSupportedPlatformType() {
        HttpRequestManager.getSupportedPlatformType(new RequestCallback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(final List<Map<String, String>> list, PageInfo info) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showChoosePlatformDialog(list);
                    }
                });
            }
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                mListener.onError(errorCode, mActivity.getString(R.string.ssp_str_login_get_supported_platform_failed_msg));
                Logger.e(TAG, "get supported platform error! error code " + errorCode + ", error msg " + errorMsg);
            }

            @Override
            public void onFindCache(List<Map<String, String>> cache, PageInfo info) {
            }
        });
        // Runs right after the request is started, without waiting for its result. It re-reads the
        // cached JSON to find a platform name for an analytics event.
        String supportedPlatforms = PlaynowPreferences.getInstance(mActivity)
                .getSupportedPlatformInfoJson();
        String platformName =  "";
        if (supportedPlatforms != null && !"".equals(supportedPlatforms)) {
            final List<Map<String, String>> list = OAuthPlatformInfo
                    .getOAuthPlatformInfoListMap(supportedPlatforms);
            if (list != null && list.size() > 0) {
                for(Map<String, String> map: list) {
                    // Only an entry whose "Id" is empty supplies the name; if several match, the
                    // last one wins, and if none match, the name stays empty.
                    if("".equals(map.get("Id"))) {
                        platformName = map.get("Name");
                    }
                }
            }
        }
        // This event is sent on every call, whatever the server request later returns.
        EasyTrackerUtil.sendEvent("登录失败", "用户状态", platformName);
    }

    /**
     * Does nothing if no dialog has been built yet or if it is already hidden.
     */
    public void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

}
