/*
 * Lists the user's apps that can be restored and lets them restore every eligible app in one tap.
 * getMainView wires the views to a shared mListData list, loads it from AppManager, and registers
 * two broadcast receivers that onDestroy unregisters. fillListData replaces the list's contents,
 * switches between the empty view and the list, and recomputes the header through
 * updateTitleButton. A list broadcast reloads the data, a download-progress broadcast only redraws
 * the adapter, and doUpdateAppDownloadState refreshes the state of a single app. restoreAll acts
 * per item on the state reported by BackManager.getAppState.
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
import java.util.Iterator;
import java.util.List;

public class AppBackupRestoreFragment extends BaseFragment {
    private Button mUpdateAllBtn = null;

    private TextView mUpdateCountView = null;

    private TextView mNoContentView = null;

    private ListView mList = null;

    /**
     * Shared with the adapter and only changed in place (clear and addAll), never reassigned, so
     * the adapter always reads the current contents.
     */
    private List<AppInfo> mListData = new ArrayList<AppInfo>();

    private AppUpdateBackupRestoreAdapter<AppInfo> mAdapter;

    private RelativeLayout mTopAreaView;
    
    /**
     * Created lazily in registerReceiver and set back to null in unregisterReceiver.
     */
    private BroadcastReceiver mBackupRestoreBroadcastRecever;

    private BroadcastReceiver mDownloadBroadcastReceiver;

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_app_update_backup_restore_layout, null);

        mNoContentView = (TextView) mContentView.findViewById(R.id.no_update);
        mNoContentView.setText(R.string.ssp_str_backup_restore_no_content_txt);
        mNoContentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The empty-state text is clickable and opens the activity for this action with
                // CLEAR_TOP and NEW_TASK, replacing this screen's task stack above that activity.
                Intent intent = new Intent("com.velnenor.playnowchina.android.action.HOME_PAGE");
                intent.putExtra("extra_key_intent_from_br", true);
                intent.putExtra("ChannelId", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }

        });
        mUpdateAllBtn = (Button) mContentView.findViewById(R.id.upadte_btn);
        mUpdateAllBtn.setText(R.string.ssp_str_backup_restore_all_btn_txt);
        mUpdateAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restoreAll();
            }

        });
        mUpdateCountView = (TextView) mContentView.findViewById(R.id.update_count);
        mTopAreaView = (RelativeLayout)mContentView.findViewById(R.id.top_area);

        // Built on the same mListData instance, so later in-place changes appear after
        // notifyDataSetChanged.
        mAdapter = new AppUpdateBackupRestoreAdapter<AppInfo>(mActivity,
                mListData, 2);

        mList = (ListView) mContentView.findViewById(R.id.update_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter handles the click first; if the tapped row is the last one, the list
                // scrolls to it. With 5 items, tapping position 4 calls setSelection(4).
                mAdapter.onItemClick(parent, view, position, id);
                if (position == (mAdapter.getCount() - 1)) {
                    mList.setSelection(position);
                }
            }

        });
        // The data is loaded once here; later reloads come from the list broadcast.
        fillListData();
        registerReceiver();
        return mContentView;
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers before the base teardown, pairing with the registration in
        // getMainView.
        unregisterReceiver();
        super.onDestroy();
    }
    
    @Override
    protected boolean hasData() {
        return false;
    }

    private void fillListData() {
        // The list is cleared and refilled, so repeated calls never duplicate entries.
        List<AppInfo> list = AppManager.getInstance(mActivity).getFilteredMyAppList();

        mListData.clear();
        mListData.addAll(list);
        mAdapter.notifyDataSetChanged();
        // An empty list hides the header and the list and shows the clickable empty text instead.
        if (mListData.size() > 0) {
            mNoContentView.setVisibility(View.GONE);
            mTopAreaView.setVisibility(View.VISIBLE);
            mList.setVisibility(View.VISIBLE);
        } else {
            mNoContentView.setVisibility(View.VISIBLE);
            mTopAreaView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
        }
        // The header is recomputed after every reload so the count and button match the new data.
        updateTitleButton();
    }

    private void restoreAll() {
        // Items in any state other than 3 or 4 are skipped.
        for (int i = 0; i < mListData.size(); i++) {
            AppInfo itemData = mListData.get(i);
            int state = BackManager.getAppState(itemData);
            switch (state) {
                case 3:
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u6062\u590d", "\u6211\u7684\u5e94\u7528", itemData.getName());
                    // The grade is converted to a string for DownloadInfo; this object is passed
                    // to the service along with code 0.
                    DownloadInfo di = new DownloadInfo(itemData.getId(), itemData.getName(),
                            mActivity.getString(R.string.my_app_url), itemData.getSmallIcon(),
                            itemData.getVersionName(), itemData.getPublisher(),
                            String.valueOf(itemData.getGrade()));
                    Utils.startService(mActivity, 0, di);
                    break;
                case 4:
                    // The installation is recorded as needing no download before the service is
                    // started with code 7.
                    DownloadCacheManager.recordInstallationWithoutDownload(itemData.getId());
                    Utils.startService(mActivity, 7,
                            itemData.getId(), itemData.getName(), itemData.getPackageName());
                    break;
                default:
                    // Nothing to do when other states
                    break;
            }
        }
    }

    private void updateTitleButton() {
        // States 0 and 1 count as pending, 3 and 4 as restorable, and both add to the size total.
        // For items in states 0, 3, 4 and 5 with sizes 1.5, 2, 3 and 10, this gives pending 1,
        // restorable 2 and size 6.5.
        int count = mListData.size();
        int canRestoreCount = 0;
        int pendingCount = 0;
        float size = 0;
        for (int i = 0; i < count; i++) {
            AppInfo itemData = mListData.get(i);
            int state = BackManager.getAppState(itemData);
            switch (state) {
                case 0:
                case 1:
                    pendingCount++;
                    size += getSize(itemData);
                    break;
                case 3:
                case 4:
                    canRestoreCount++;
                    size += getSize(itemData);
                    break;
                default:
                    // Do nothing
                    break;
            }
        }

        // For that example the button is enabled and the text receives a count of 3 with a size of
        // 6.5. With no restorable items the button is disabled and the text shows either the
        // pending count or zeros.
        if (canRestoreCount > 0) {
            mUpdateAllBtn.setEnabled(true);
            mUpdateCountView
                    .setText(mActivity.getString(R.string.ssp_str_backup_restore_count_text, pendingCount
                            + canRestoreCount, size));
        } else {
            mUpdateAllBtn.setEnabled(false);

            if (pendingCount > 0) {
                mUpdateCountView
                        .setText(mActivity.getString(R.string.ssp_str_backup_restore_count_text_updatting, pendingCount));
            } else {
                mUpdateCountView
                        .setText(mActivity.getString(R.string.ssp_str_backup_restore_count_text, 0, 0.0F));
            }
        }
    }

    /**
     * If reading the size throws NumberFormatException, the item adds 0, so the total is still
     * computed.
     */
    private float getSize(AppInfo itemData) {
        float size = 0;
        try {
            size = itemData.getSize();
        } catch (NumberFormatException e) {
            // do nothing.
        }
        return size;
    }

    @Override
    protected void doUpdateAppDownloadState(String appId) {
        // Skipped until the views exist, because the adapter and header views are used below.
        if (mViewCreated) {
            Utils.updateAppState(appId, mListData);

            Iterator<AppInfo> it = mListData.iterator();
            AppInfo app;
            while (it.hasNext()) {
                app = it.next();
                // Only the first item with a matching id gets its state recomputed from
                // BackManager, and the loop stops there; an unknown id changes nothing.
                if (app.getId().equals(appId)) {
                    final int state = BackManager.getApplicationState(app.getId(), app
                            .getPackageName(), app.getVersionCode());
                    app.setState(state);
                    mAdapter.notifyDataSetChanged();
                    updateTitleButton();
                    break;
                }
            }
        }
    }

    @Override
    protected void doUpdateUI() {
    }

    @Override
    protected void doUpdateBackToTopState() {
        // Do Nothing
    }

    @Override
    public String getGALogTag() {
        return null;
    }

    @Override
    public void onRefreshAction() {
        // Do Nothing.
    }

    @Override
    public void onBackToTop() {
        // Do Nothing.
    }

    private void onReceiveAppBackupRestoreReceiver(Intent intent) {
        // A missing extra defaults to 2, so it triggers a reload just like type 0; any other type
        // is ignored.
        int type = intent.getIntExtra("extra_key_myapp_broadcast_type", 2);
        
        if ((type == 0)
                    || (type == 2)) {
            fillListData();
        }
    }

    private void onReceiveDownloadReceiver(Intent intent) {
        // Only redraws the list when the app is in it; no state is recomputed here. A missing id
        // matches no item.
        if (mViewCreated) {
            String appId = intent.getStringExtra("extra_key_download_broadcast_appid");

            for (int i = 0; i < mListData.size(); i++) {
                AppInfo itemData = mListData.get(i);
                if (itemData.getId().equals(appId)) {
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private void registerReceiver() {
        // Each receiver object is created only when its field is null, so an existing one is
        // reused on a later registration.
        if (mBackupRestoreBroadcastRecever == null) {
            mBackupRestoreBroadcastRecever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveAppBackupRestoreReceiver(intent);
                }
            };
        }
        mActivity.registerReceiver(mBackupRestoreBroadcastRecever, new IntentFilter(
                "com.sonyericsson.playnowchina.android.myapp_list_broadcast"));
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

    private void unregisterReceiver() {
        // Both fields are cleared after unregistering, so the next registerReceiver builds fresh
        // receivers.
        mActivity.unregisterReceiver(mBackupRestoreBroadcastRecever);
        mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
        mBackupRestoreBroadcastRecever = null;
        mDownloadBroadcastReceiver = null;
    }
}
