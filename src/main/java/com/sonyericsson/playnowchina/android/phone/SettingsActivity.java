/*
 * Hosts the settings screen: one SettingsFragment in a plain frame, a custom title bar whose taps
 * act as back, and the app-upgrade dialogs. Dialog requests go to the fragment first, and only ids
 * it returns null for (17, 18 and 10) are built here. Confirming either upgrade dialog runs
 * upgradeProcess. That method shows the loading dialog, then fetches, downloads and installs the
 * new package on a worker thread before finishing the activity. A failed forced upgrade exits the
 * app instead. releaseNote and versionStatus are read from preferences when a dialog is built, and
 * the worker thread reuses them later.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.SelfUpgrade;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

public class SettingsActivity extends BaseActivity implements TitlebarEventListener {

    /**
     * Id given to the root FrameLayout in initActivity, so the fragment transaction can target
     * that container.
     */
    private static int VIWE_ID = 1;
    /**
     * Loading dialog shown while upgradeProcess runs; the fragment has no case for 10, so its
     * onCreateDialog returns null and the switch below builds it.
     */
    private final int UPGRADE_LOADING_DIALOG_ID = 10;

    /**
     * Both are set in onCreateDialog before an upgrade dialog exists, so they are filled by the
     * time its buttons call upgradeProcess.
     */
    private String releaseNote;
    private String versionStatus;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            // Replaces the stock title with a TitlebarView that reports to this activity; its
            // refresh spinner is hidden because onRefresh does nothing here.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(null);
            getActionBar().setDisplayShowCustomEnabled(true);
            TitlebarView customView = (TitlebarView) getLayoutInflater().inflate(
                    R.layout.ssp_main_title_bar, null);
            customView.setTitlebarEventListener(this);
            customView.setTitle(R.string.ssp_str_sliding_menu_settings_txt);
            customView.setRefreshLoadingMenuVisibility(View.GONE);
            getActionBar().setCustomView(customView);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int initFragments() {

        // Records the screen view each time the fragment list is built.
        EasyTrackerUtil.sendView("设置页面");
        BaseFragment settingsFragment = new SettingsFragment();
        // The fragment is marked active and reports events to this activity. It is the only entry,
        // and onCreateDialog and initActivity rely on finding it at index 0.
        settingsFragment.onActiveChanged(true);
        settingsFragment.addFragmentEventListener(this);

        mFragments = new BaseFragment[1];
        mFragments[0] = settingsFragment;

        return mFragments.length;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Fragment dialog ids come first, and the fragment returns null for any id it does not
        // know. Example: id 17 falls through its switch to null, so the upgrade case below handles
        // it.
        if (mFragments != null && mFragments[0] != null) {
            dialog = ((SettingsFragment) mFragments[0]).onCreateDialog(id);
            if (dialog != null) {
                return dialog;
            }
        }
        PlaynowPreferences.getInstance(this).getVersionStatusVersionCode();
        // Read again on every dialog creation, so the note and status match the latest stored
        // version check.
        releaseNote = PlaynowPreferences.getInstance(this).getVersionStatusReleaseNote();
        versionStatus = PlaynowPreferences.getInstance(this).getVersionStatusStatus();
        switch (id) {
            // Optional upgrade: an empty release note yields no dialog, and null is returned.
            case 17:
                // 可选更新
                if (!releaseNote.equals("")) {
                    EasyTrackerUtil.sendView("升级提醒");
                    dialog = DialogCreator.createOptionalUpgradeDialog(this, releaseNote, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 确定
                            EasyTrackerUtil.sendEvent("点击确定", "升级提醒", "执行升级");
                            // Confirming resets the saved cancel time to 0 before the upgrade
                            // starts.
                            PlaynowPreferences.getInstance(SettingsActivity.this).saveCancelOptionVersionUpdateTime(0L);
                            upgradeProcess();
                        }
                    });
                } else {
                    Logger.e(TAG, "createOptionalUpgradeDialog erro , releaseNote is null");
                    return null;
                }
                break;
            // Forced upgrade: the positive button upgrades, and any other button exits the app.
            case 18:
                // 强制更新
                if (!releaseNote.equals("")) {
                    EasyTrackerUtil.sendView("升级提醒");
                    dialog = DialogCreator.createCompilsoryUpgradeDialog(this, releaseNote, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.d(TAG, "which:" + which);
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                // 确定
                                EasyTrackerUtil.sendEvent("点击确定", "升级提醒", "执行升级");
                                PlaynowPreferences.getInstance(SettingsActivity.this).saveCancelOptionVersionUpdateTime(
                                        0L);
                                upgradeProcess();
                            } else {
                                // 取消
                                EasyTrackerUtil.sendEvent("点击退出", "升级提醒", "退出升级");
                                exitApp();
                            }
                        }
                    });
                } else {
                    Logger.e(TAG, "createCompilsoryUpgradeDialog erro , releaseNote is null");
                    return null;
                }
                break;
            case UPGRADE_LOADING_DIALOG_ID:
                dialog = DialogCreator.createUpgradeLoadingDialog(this);
                break;
            default:
                // Ids that neither this class nor the fragment handles go to the base
                // implementation.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The network check and download run on a worker thread so they stay off the UI thread. The
     * loading dialog stays up until success or a failure without a pending forced upgrade.
     */
    private void upgradeProcess() {
        showDialog(UPGRADE_LOADING_DIALOG_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null URL means no download address was obtained.
                String downloadURL = SelfUpgrade.checkState();
                if (downloadURL != null) {
                    String path = SelfUpgrade.upgrade(downloadURL);
                    SelfUpgrade.installUpgrade(SettingsActivity.this, path);
                    removeDialog(UPGRADE_LOADING_DIALOG_ID);
                    // After the package is handed to the installer, the stored init count is reset
                    // to 0 and the activity closes.
                    PlaynowPreferences.getInstance(SettingsActivity.this).saveBaseActivityIniTimes(0);
                    finish();
                } else {
                    Logger.e(TAG, "获取新版本playnow下载地址失败");
                    // Failure with a forced upgrade pending (status "2" and a non-empty note)
                    // shows the toast and leaves the loading dialog up. The app then exits 3000 ms
                    // later through the application's handler. Any other failure removes the
                    // dialog and shows the toast.
                    if (!releaseNote.equals("") && ("2".equals(versionStatus))) {
                        showToast("升级失败");
                        ((SonyStoreApplication) getApplication()).getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitApp();
                            }
                        }, 3 * 1000);
                    } else {
                        removeDialog(UPGRADE_LOADING_DIALOG_ID);
                        showToast("升级失败");
                    }
                }
            }
        }).start();
    }

    @Override
    protected boolean hasData() {
        // Settings need no loading, so the screen always reports that it has data.
        return true;
    }

    @Override
    protected void initActivity() {
        FrameLayout rootView = new FrameLayout(this);
        rootView.setId(VIWE_ID);
        setContentView(rootView);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        // commitAllowingStateLoss does not throw if the activity state was already saved; the
        // added fragment may then be missing after a restore.
        t.add(VIWE_ID, mFragments[0]);
        t.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is only logged; calling super keeps the default handling.
            EasyTrackerUtil.sendEvent("按实体键", "后退键", "设置页面");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key.
                onBackPressed();
                onOptionsItemSelected = true;
                break;
            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }

    @Override
    public void onTitleClick() {
        // Tapping the title also goes back.
        onBackPressed();
    }

    @Override
    public void onRefresh() {
        // do nothing
    }
    
}
