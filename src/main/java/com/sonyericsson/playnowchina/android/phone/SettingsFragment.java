/*
 * Builds the settings panel: update status, smart-download and cache-prompt switches, cache
 * clearing, legal text, a privacy link and an about box. getMainView binds the views in init and
 * then builds the dialog listeners in initListener, so both exist before any click. Clicks open
 * dialogs through mActivity.showDialog, and the hosting activity calls back into onCreateDialog
 * here for ids 11, 12, 13, 15 and 16. Upgrade ids 17 and 18 are left to the activity. Legal text
 * is downloaded once and kept in mLawContent, and on failure a retry dialog starts the same
 * download again.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.Clause;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.SSPLoginView;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it; the
     * clear-cache listener uses it.
     */
    public Handler mHandler = new Handler();
    @Override
    public String getGALogTag() {
        // This panel supplies no tracking tag.
        return null;
    }

    /**
     * Dialog ids built in onCreateDialog. They stay distinct from the activity's own 10, 17 and
     * 18, because any id handled here takes precedence in the activity.
     */
    private final static int ABOUT_DIALOG_ID = 12;
    private final static int LEGAL_DIALOG_ID = 13;
    private final static int LOADING_DIALOG_ID = 11;
    private final static int LEGAL_FAILED_DIALOG_ID = 15;
    private final static int CLEAR_CACHE_DIALOG_ID = 16;
    private SSPLoginView mLoginView;
    private Button updateCheckBtn;
    private CheckBox smartDownloadCheckBox;
    private RelativeLayout smartDownloadLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout legalLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout checkboxLayout;
    private CheckBox cacheDialogCheckBox;
    /**
     * Legal text kept after the first successful download; null means it is not loaded yet.
     */
    private String mLawContent;
    private DialogInterface.OnClickListener mLawDialogClickListener;
    private DialogInterface.OnClickListener mClearCacheDialogClickListener;
    private HttpRequestManager.DownloadListener mLoadLawListener;
    /**
     * Version data read from preferences in init; showUpgradeDialog uses the status to pick the
     * dialog.
     */
    private String mReleaseNote;
    private String mVersionCode;
    private String mVersionStatus;

    @Override
    public void onRefreshAction() {
        // 无刷新的panel
    }

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the listeners are built, and both steps run again whenever the
        // view is recreated.
        mContentView = inflater.inflate(R.layout.ssp_settings_layout, null);
        init();
        initListener();
        return mContentView;
    }

    @Override
    protected void doUpdateUI() {
        // do nothing
    }

    @Override
    protected void doUpdateAppDownloadState(String appId) {
        // do nothing
    }

    @Override
    public void onDestroyView() {
        // The login view is released together with the fragment's view.
        mLoginView.onDestroy();
        super.onDestroyView();
    }

    private void init() {
        mLoginView = (SSPLoginView) mContentView.findViewById(R.id.ssp_login_view);
        mLoginView.init(mActivity, true);

        updateCheckBtn = (Button) mContentView.findViewById(R.id.ssp_login_setting_update_btn);
        updateCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeDialog();
            }
        });
        TextView tvUpdateTitle = (TextView) mContentView.findViewById(R.id.ssp_login_setting_whether_update);
        TextView tvUpdateDetail = (TextView) mContentView.findViewById(R.id.ssp_login_setting_update_tips);

        mVersionCode = PlaynowPreferences.getInstance(mActivity).getVersionStatusVersionCode();
        mReleaseNote = PlaynowPreferences.getInstance(mActivity).getVersionStatusReleaseNote();
        mVersionStatus = PlaynowPreferences.getInstance(mActivity).getVersionStatusStatus();
        // An update is shown only when a stored version code exists and the status is not "0".
        // Example: code "2.1" with status "1" shows the new-version title, the release notes and
        // the update button.
        if (!mVersionCode.equals("") && (!mVersionStatus.equals("0"))) {
            tvUpdateTitle.setText(String.format(this.getResources().getString(R.string.ssp_str_login_update_version_new), mVersionCode));
            tvUpdateDetail.setText(mReleaseNote);
            updateCheckBtn.setVisibility(View.VISIBLE);
        } else {
            PackageManager manager;
            PackageInfo info = null;
            manager = mActivity.getPackageManager();
            // Otherwise the installed versionName is shown; if the lookup fails, mVersionCode
            // keeps the value read from preferences.
            try {
                info = manager.getPackageInfo(mActivity.getPackageName(), 0);
                mVersionCode = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            tvUpdateTitle.setText(String.format(this.getResources().getString(R.string.ssp_str_login_update_version_current), mVersionCode));
            tvUpdateDetail.setText(R.string.ssp_str_login_update_tips_noneed);
            updateCheckBtn.setVisibility(View.GONE);
        }

        smartDownloadLayout = (RelativeLayout) mContentView.findViewById(R.id.smart_download_layout);
        smartDownloadLayout.setOnClickListener(this);
        smartDownloadCheckBox = (CheckBox) mContentView.findViewById(R.id.smart_download_checkbox);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // saves and broadcasts nothing.
        smartDownloadCheckBox.setChecked(PlaynowPreferences.getInstance(mActivity).getSmartDownloadEnabled());
        smartDownloadCheckBox.setOnCheckedChangeListener(this);

        checkboxLayout = (RelativeLayout) mContentView.findViewById(R.id.checkbox_layout);
        checkboxLayout.setOnClickListener(this);
        cacheDialogCheckBox = (CheckBox) mContentView.findViewById(R.id.cache_dialog_checkbox);
        // Defaults to true when the cache-prompt setting was never saved.
        Boolean bShow = mActivity.getSharedPreferences("cache_show", Context.MODE_PRIVATE).getBoolean(
                "showCacheDialog", true);
        cacheDialogCheckBox.setChecked(bShow);
        cacheDialogCheckBox.setOnCheckedChangeListener(this);

        clearCacheLayout = (RelativeLayout) mContentView.findViewById(R.id.clear_cache_layout);
        clearCacheLayout.setOnClickListener(this);

        legalLayout = (RelativeLayout) mContentView.findViewById(R.id.legal);
        legalLayout.setOnClickListener(this);

        privacyLayout = (RelativeLayout) mContentView.findViewById(R.id.privacy);
        privacyLayout.setOnClickListener(this);

        aboutLayout = (RelativeLayout) mContentView.findViewById(R.id.about);
        aboutLayout.setOnClickListener(this);
    }

    private void showUpgradeDialog() {
        // Posting defers the dialog until the current click finishes. Status "1" opens the
        // activity's optional dialog 17, "2" opens the forced dialog 18, and any other value only
        // logs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mVersionCode != null) {
                    if ("1".equals(mVersionStatus)) {
                        // 可选更新
                        mActivity.showDialog(17);
                    } else if ("2".equals(mVersionStatus)) {
                        // 强制更新
                        mActivity.showDialog(18);
                    } else {
                        // 0 无更新情况
                        Logger.d(TAG, "暂无更新");
                    }
                }
            }
        });
    }

    private void initListener() {
        // Shared by the legal row and the retry button, so both download paths finish here.
        mLoadLawListener = new HttpRequestManager.DownloadListener() {

            @Override
            public void onCompleted(String jsonString) {
                // dismissDialog throws if the loading dialog was never shown through this
                // activity, so the error is only logged.
                try {
                    mActivity.dismissDialog(LOADING_DIALOG_ID);
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }

                // A null result from Clause.getClause counts as failure and leads to the retry
                // dialog. Either dialog is shown only while the fragment is resumed.
                mLawContent = Clause.getClause(jsonString);
                if (mLawContent != null) {
                    if (mResumed) {
                        mActivity.showDialog(LEGAL_DIALOG_ID);
                    }
                } else {
                    if (mResumed) {
                        mActivity.showDialog(LEGAL_FAILED_DIALOG_ID);
                    }
                }
            }
        };

        mLawDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button retries, reopening the loading dialog and repeating the
                // download.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mActivity.showDialog(LOADING_DIALOG_ID);
                    HttpRequestManager.getSonySelectLawClause(mLoadLawListener);
                }
            }
        };
        mClearCacheDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clear runs through the handler after the dialog click returns. Only success
                // shows a toast; failures are ignored.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CacheDataManager.clearCache(mActivity, new RequestCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean list, PageInfo pageInfo) {
                                showToast(R.string.clear_cache_success);
                            }

                            @Override
                            public void onFindCache(Boolean list, PageInfo pageInfo) {
                            }

                            @Override
                            public void onFailed(int responseCode, String msg) {
                            }
                        });

                        // The broadcast is sent after clearCache returns, whatever its callback
                        // reports, and it carries the clear-cache flag so listeners refresh their
                        // download lists.
                        if (mActivity != null) {
                            Intent it = new Intent("com.sonyericsson.playnowchina.android.dowload_applist_update_broadcast");
                            it.putExtra("extra_key_download_broadcast_clearcache", true);
                            mActivity.sendBroadcast(it);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Smart download is saved through PlaynowPreferences and broadcast to other components.
        // The cache-prompt flag is written with commit, which saves synchronously.
        switch (buttonView.getId()) {
            case R.id.smart_download_checkbox:
                PlaynowPreferences.getInstance(mActivity).setSmartDownloadEnabled(isChecked);
                Intent intent = new Intent("com.sonyericsson.playnowchina.android.intent_action_smartdownload_setting_broadcast");
                intent.putExtra("extra_key_smartdownload_enabled", isChecked);
                mActivity.sendBroadcast(intent); // 发送设置确定广播
                break;
            case R.id.cache_dialog_checkbox:
                SharedPreferences sp = mActivity.getSharedPreferences("cache_show", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("showCacheDialog", isChecked);
                editor.commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        switch (viewId) {
            case R.id.smart_download_layout:
                // Row taps toggle the checkbox through performClick, which fires onCheckedChanged
                // just as a direct tap would.
                smartDownloadCheckBox.performClick();
                break;
            case R.id.clear_cache_layout:
                EasyTrackerUtil.sendEvent("点击链接", "设置页面", "清空缓存");
                mActivity.showDialog(CLEAR_CACHE_DIALOG_ID);
                break;
            case R.id.checkbox_layout:
                cacheDialogCheckBox.performClick();
                break;
            case R.id.legal:
                EasyTrackerUtil.sendEvent("点击链接", "设置页面", "法律条款");

                // Dialogs open only while resumed. The first tap downloads the text behind a
                // loading dialog, and later taps reuse mLawContent.
                if (mResumed) {
                    if (mLawContent == null) {
                        mActivity.showDialog(LOADING_DIALOG_ID);
                        HttpRequestManager.getSonySelectLawClause(mLoadLawListener);
                    } else {
                        mActivity.showDialog(LEGAL_DIALOG_ID);
                    }
                }
                break;
            case R.id.privacy:
                if (mResumed) {
                    // Opens the privacy address from resources with a VIEW intent.
                    Uri uri = Uri.parse(getString(R.string.privacy_url));
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(intent);
                }
                break;
            case R.id.about:
                EasyTrackerUtil.sendEvent("点击链接", "设置页面", "关于");
                if (mResumed) {
                    mActivity.showDialog(ABOUT_DIALOG_ID);
                }
                break;
            default:// do nothing
                break;
        }
    }

    /**
     * SettingsActivity.onCreateDialog calls this before its own switch; returning null for unknown
     * ids lets the activity handle them.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case LOADING_DIALOG_ID:// 加载中
                dlg = DialogCreator.createLoadingDialog(mActivity);
                break;
            case ABOUT_DIALOG_ID:// 关于
                dlg = DialogCreator.createTextDialog(mActivity, R.layout.about_layout, getString(R.string.about_content),
                        getString(R.string.about));
                break;
            case LEGAL_DIALOG_ID:// 法律条款
                // Falls back to the text stored in preferences if nothing was downloaded in this
                // instance.
                if (mLawContent == null) {
                    mLawContent = PlaynowPreferences.getInstance(mActivity).getLawContent();
                }
                dlg = DialogCreator.createTextDialog(mActivity, R.layout.legal_layout, mLawContent,
                        getString(R.string.legal));
                break;
            case LEGAL_FAILED_DIALOG_ID:// 加载法律条款失败
                // The retry dialog's buttons go to mLawDialogClickListener.
                dlg = DialogCreator.createLoadLawFailedDialog(mActivity, mLawDialogClickListener);
                break;
            case CLEAR_CACHE_DIALOG_ID:// 清除缓存dialog
                dlg = DialogCreator.createAlertDialog(mActivity, getString(R.string.manager_clear_title),
                        getString(R.string.manager_clear_msg), mClearCacheDialogClickListener);
                break;
            default://do nothing
                break;
        }
        return dlg;

    }

    @Override
    public void onBackToTop() {
    }

    @Override
    protected boolean hasData() {
        // Always reports data, as the panel needs no load.
        return true;
    }

    @Override
    protected void doUpdateBackToTopState() {
    }

}
