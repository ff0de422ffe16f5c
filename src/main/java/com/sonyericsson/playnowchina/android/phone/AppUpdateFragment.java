/*
 * Lists the apps that have updates, taken from AppManager's filtered update list, and lets the
 * user update them one at a time or all at once. mListData is the one list the adapter is built
 * over; fillListData refills it and switches between the list with its summary bar and a
 * no-content link to the home page. Two broadcast receivers keep the screen current: update-list
 * broadcasts reload the whole list and download-progress broadcasts refresh the rows.
 * Download-state changes from the base class update or drop a single app, and each change ends in
 * updateTitleButton, which recounts states to set the update-all button and the summary text.
 * Receivers are registered in getMainView and unregistered in onDestroy.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.AppManager;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.AppUpdateBackupRestoreAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件更新界面
 *
 */
public class AppUpdateFragment extends BaseFragment {

    /**
     * Built over mListData; every change to that list is followed by notifyDataSetChanged so the
     * rows match it.
     */
    private AppUpdateBackupRestoreAdapter<AppInfo> mAdapter;
    private Button mUpdateAllBtn = null;
    private TextView mUpdateCountTv = null;
    private TextView mNoContentView = null;
    private ListView mList = null;
    /**
     * Never reassigned; it is only cleared, refilled or shrunk in place, so the adapter created
     * over it keeps working on the same object.
     */
    private List<AppInfo> mListData = new ArrayList<AppInfo>();
    /**
     * Created on first registration and reused by later calls to registerReceiver.
     */
    private BroadcastReceiver mAppUpdateBroadcastReceiver;
    private BroadcastReceiver mDownloadBroadcastReceiver;
    /**
     * Holds the update-all button and the count text; hidden together with the list when there is
     * nothing to update.
     */
    private RelativeLayout mTopAreaView;

    /**
     * 初始化更新fragment界面
     * 
     * @see com.sonyericsson.playnowchina.android.phone.base.BaseFragment#getMainView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     * @param inflater LayoutInflater对象
     * @param container 容器Viewgroup
     * @param savedInstanceState 保存的实例对象
     * @return View当前主视图
     */
    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_app_update_backup_restore_layout,
                null);
        // 没有更新时，显示点击跳转首页
        mNoContentView = (TextView)mContentView.findViewById(R.id.no_update);
        // 设置显示文字
        mNoContentView.setText(R.string.ssp_str_update_no_content);
        // 设置点击跳转首页
        mNoContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the home page through an implicit action, marked as coming from the update
                // screen and with ChannelId 1; CLEAR_TOP returns to an existing home instance in
                // the task instead of stacking a new one.
                Intent mainPageIntent = new Intent("com.velnenor.playnowchina.android."
                        + "action.HOME_PAGE");
                mainPageIntent.putExtra("extra_key_intent_from_update", true);
                mainPageIntent.putExtra("ChannelId", 1);
                mainPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(mainPageIntent);
            }
        });

        mTopAreaView = (RelativeLayout)mContentView.findViewById(R.id.top_area);
        mUpdateAllBtn = (Button)mContentView.findViewById(R.id.upadte_btn);
        // 点击一键升级
        mUpdateAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAll();
            }
        });

        mUpdateCountTv = (TextView)mContentView.findViewById(R.id.update_count);

        mAdapter = new AppUpdateBackupRestoreAdapter<AppInfo>(mActivity, mListData,
                1);
        mList = (ListView)mContentView.findViewById(R.id.update_list);
        mList.setAdapter(mAdapter);
        // 处理listView
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter handles the click itself; the fragment only adds the scroll below.
                mAdapter.onItemClick(parent, view, position, id);
                // 点击最后一项时滚动到该项
                if (position == mAdapter.getCount() - 1) {
                    mList.setSelection(position);

                }
            }
        });

        // Fill list data
        fillListData();
        // Registered after the adapter and views exist, because both receiver callbacks use them.
        registerReceiver();
        return mContentView;
    }

    @Override
    public void onDestroy() {
        // Removes the registrations made in getMainView before the base class tears down.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void doUpdateUI() {

    }

    /**
     * do update app state
     * @param appId appId
     */
    @Override
    protected void doUpdateAppDownloadState(String appId) {
        // Ignores changes before the view exists, because mAdapter, the button and the count text
        // are only set in getMainView.
        if (mViewCreated) {
            // 同步所有应用的最新状态信息
            Utils.updateAppState(appId, mListData);
            // 更新应用本身数据
            for (AppInfo data : mListData) {
                // Only the first entry with this id is handled; the loop breaks right after, so a
                // removal inside this for-each is never followed by another iteration over the
                // changed list.
                if (data.getId().equals(appId)) {
                    int newState = BackManager.getApplicationState(data.getId(), data.getPackageName(),
                            data.getVersionCode());
                    // State 6 drops the app from the list; any other state is stored on the entry
                    // so the row shows it.
                    if (newState == 6) {
                        mListData.remove(data);
                    } else {
                        data.setState(newState);
                    }
                    // 更新界面
                    mAdapter.notifyDataSetChanged();
                    updateTitleButton();
                    break;
                }
            }
        }
    }

    @Override
    protected void doUpdateBackToTopState() {

    }

    @Override
    public void onRefreshAction() {

    }

    /**
     * Refresh window of list
     */
    @Override
    public void onBackToTop() {

    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    public String getGALogTag() {
        return null;
    }

    private void onReceiveAppUpdateReceiver(Intent intent) {
        // A missing type defaults to 2 and so reloads; types 0 and 2 rebuild the list and every
        // other type is ignored.
        int type = intent.getIntExtra("extra_key_appupdate_broadcast_type",
                2);
        if (type == 0
                || type == 2) {
            fillListData();
        }
    }


    private void fillListData() {
        // The result is copied into the existing list rather than replacing it, so mListData keeps
        // its identity for the adapter.
        List<AppInfo> appInfoList = AppManager.getInstance(mActivity).getFilteredAppUpdateList();
        mListData.clear();
        mListData.addAll(appInfoList);
        mAdapter.notifyDataSetChanged();
        // An empty result shows only the no-content link; otherwise the list and the top area are
        // shown and the link is hidden.
        if (mListData.size() > 0) {
            mNoContentView.setVisibility(View.GONE);
            mTopAreaView.setVisibility(View.VISIBLE);
            mList.setVisibility(View.VISIBLE);
        } else {
            mNoContentView.setVisibility(View.VISIBLE);
            mTopAreaView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
        }
        updateTitleButton();
    }

    private void updateTitleButton() {
        // States 0 and 1 count as updating and states 3, 4 and 5 as waiting; both groups add their
        // size to totalSize, and any other state is skipped.
        int watingCount = 0, updattingCount = 0;
        float totalSize = 0;
        for (int i = 0, len = mListData.size(); i < len; i++) {
            AppInfo info = mListData.get(i);
            int state = BackManager.getAppState(info);
            switch (state) {
                case 0:
                case 1:
                    updattingCount++;
                    totalSize += getSize(info);
                    break;
                case 3:
                case 4:
                case 5:
                    watingCount++;
                    totalSize += getSize(info);
                    break;
                default:
                    break;
            }
        }

        // The button is enabled only when at least one app is waiting. For example, two waiting
        // apps of 3.5 and 1.5 plus one updating app of 2.0 show count 3 and size 7.0; no waiting
        // and one updating uses the updating-only text; none of either shows 0 and 0.0.
        if (watingCount > 0) {
            mUpdateAllBtn.setEnabled(true);
            mUpdateCountTv.setText(mActivity.getString(R.string.ssp_str_update_count_text, watingCount
                    + updattingCount, totalSize));
        } else {
            mUpdateAllBtn.setEnabled(false);
            if (updattingCount > 0) {
                mUpdateCountTv.setText(mActivity.getString(R.string.ssp_str_update_count_text_updatting,
                        updattingCount));
            } else {
                mUpdateCountTv.setText(mActivity.getString(R.string.ssp_str_update_count_text, 0, 0.0F));
            }

        }
    }

    /**
     * Returns 0 when getSize throws NumberFormatException, so a bad size value does not abort the
     * total in updateTitleButton.
     */
    private float getSize(AppInfo info) {
        float size = 0;
        try {
            size = info.getSize();
        } catch (NumberFormatException e) {
        }
        return size;
    }

    /**
     * 一键更新所有应用
     */
    private void updateAll() {
        // Reads each app's current state from BackManager instead of the stored one; states 3 and
        // 5 start a download, state 4 installs directly, and the rest are skipped.
        for (int i = 0; i < mListData.size(); i++) {
            AppInfo appInfo = mListData.get(i);
            int state = BackManager.getAppState(appInfo);
            switch (state) {
                // 需要下载的应用，开始下载
                case 3:
                case 5: {
                    EasyTrackerUtil.sendEvent("点击更新", "更新管理", appInfo.getName());

                    // Download request built from the app's display data, the update URL string
                    // and the grade as text.
                    DownloadInfo downloadInfo = new DownloadInfo(appInfo.getId(), appInfo.getName(),
                            mActivity.getString(R.string.update_url), appInfo.getSmallIcon(),
                            appInfo.getVersionName(), appInfo.getPublisher(), String.valueOf(appInfo.getGrade()));

                    // Hands the download to the service with command code 0.
                    Utils.startService(mActivity, 0,
                            downloadInfo);
                }
                    break;
                // 已下载过，直接安装
                case 4: {
                    // Records that this install has no download before the service is asked, with
                    // code 7, to install by id, name and package.
                    DownloadCacheManager.recordInstallationWithoutDownload(appInfo.getId());

                    Utils.startService(mActivity, 7, appInfo.getId(), appInfo.getName(),
                            appInfo.getPackageName());
                }
                    break;
                default:
                    break;
            }
        }
    }

    private void onReceiveDownloadReceiver(Intent intent) {

        // Broadcasts can arrive before the view exists, when there is no adapter yet to refresh.
        if (!mViewCreated) {
            return;
        }

        String appId = intent.getStringExtra("extra_key_download_broadcast_appid");
        // Refreshes the whole adapter once, and only when the broadcast's app is in this list;
        // progress for other apps is ignored.
        for (int i = 0; i < mListData.size(); i++) {
            AppInfo info = mListData.get(i);
            if (info.getId().equals(appId)) {
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 注册广播接收
     */
    private void registerReceiver() {
        // Reuses an existing receiver object; both receivers are registered again on every call.
        if (mAppUpdateBroadcastReceiver == null) {
            mAppUpdateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveAppUpdateReceiver(intent);
                }
            };
        }
        mActivity.registerReceiver(mAppUpdateBroadcastReceiver, new IntentFilter(
                "com.sonyericsson.playnowchina.android.appupdate_applist_update_broadcast"));


        if (mDownloadBroadcastReceiver == null) {
            mDownloadBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadReceiver(intent);
                }
            };
        }
        mActivity.registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(
                "com.sonyericsson.playnowchina.android.download_percentage_update_broadcast"));
    }

    /**
     * 取消广播接收
     */
    private void unregisterReceiver() {
        // Both receivers are removed from the activity they were registered on in
        // registerReceiver.
        mActivity.unregisterReceiver(mAppUpdateBroadcastReceiver);
        mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
        mAppUpdateBroadcastReceiver = null;
    }

}
