/*
 * Builds an alert dialog that lists apps fetched from the server, lets the user tick some, and on
 * confirm starts a download, install or launch for each ticked app. createTurnkeyDialog inflates
 * the layout, and init looks up its views and calls loadData. The request callbacks hand results
 * to setData, which merges them into mAppsListData, sorts them and refreshes the
 * TurnKeyAppAdapter. Both buttons first call closeDialog, which records a page view and stores a
 * preference when the layout's check box is ticked. The dialog is built but not shown here;
 * callers fetch it with getDialog, which returns null until createTurnkeyDialog has run.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.TurnKeyAppAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TurnKeyAppInstallDialogHelper {
    private static final String TAG = "TurnKeyAppInstallActivity";
    /**
     * Page size placed into the PageInfo that init builds for the list request.
     */
    private static final int PAGE_SIZE = 20;
    private int mChannelId = 16;
    /**
     * Handed to the adapter when the adapter is first created. The install button walks this list
     * and acts on entries whose isCheckedForTurnKey flag is set.
     */
    private List<AppInfo> mAppsListData = new ArrayList<AppInfo>();
    private PageInfo mPageInfo;
    private TurnKeyAppAdapter<AppInfo> mAppAdapter;
    private ListView mAppListView;
    private CheckBox mCheckBox;
    private ProgressBar mProgressBar = null;
    private TextView reloadTextView = null;

    /**
     * Bound to the thread that creates the helper; request callbacks post their view updates
     * through it, so those updates run on that thread.
     */
    private Handler mHandler = new Handler();
    private Context context;

    public TurnKeyAppInstallDialogHelper(Context context) {
        this.context = context;

    }

    private View currentView;

    public void createTurnkeyDialog() {
        // The layout must be inflated before init runs, because init looks up every view inside
        // currentView.
        currentView = LayoutInflater.from(context).inflate(R.layout.ssp_turnkey_app_list, null);

        DeviceConfig.init(context);
        init();
        dialog = new AlertDialog.Builder(context)
                .setView(currentView)
                .setNegativeButton(R.string.ssp_str_turn_key_dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ssp_str_turn_key_dialog_btn_install, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog();
                        // closeDialog runs first. Each ticked entry is then passed to
                        // startInstallApp in list order, and unticked entries are skipped.
                        for (AppInfo ai : mAppsListData) {
                            if (ai.isCheckedForTurnKey()) {
                                startInstallApp(ai);
                            }
                        }
                        dialog.dismiss();

                    }
                }).setTitle(R.string.ssp_str_turn_key_dialog_title).create();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        // For example, a 1080 by 1920 pixel screen gives a 1026 by 1728 window. The int cast drops
        // any fraction, and the size takes effect through setAttributes after create.
        lp.width = (int) (d.widthPixels * 0.95); // 宽度为屏幕的95%
        lp.height = (int) (d.heightPixels * 0.9); // 高度为屏幕的90%
        dialogWindow.setAttributes(lp);
    }

    private void init() {
        Logger.d(TAG, "initAppView in");
        // A fresh PageInfo is built each time init runs; loadData and setData both use this
        // instance.
        mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, 30, 30);
        // The adapter is created only once per helper, so calling createTurnkeyDialog again keeps
        // the same adapter while binding it to a newly inflated ListView.
        if (mAppAdapter == null) {
            mAppAdapter = new TurnKeyAppAdapter<AppInfo>(context, mAppsListData);
        }
        mAppListView = (ListView) currentView.findViewById(R.id.turn_key_app_list);

        mProgressBar = (ProgressBar) currentView.findViewById(R.id.progressbar_load);

        reloadTextView = (TextView) currentView.findViewById(R.id.reload_list);
        reloadTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are acted on only while the reload text is showing, which happens after a
                // failed request.
                if (reloadTextView.getVisibility() == View.VISIBLE) {
                    loadData();
                }
            }
        });
        mAppListView.setAdapter(mAppAdapter);
        mCheckBox = (CheckBox) currentView.findViewById(R.id.cb_no_display_again);
        loadData();
    }

    public void loadData() {
        // Shows the progress bar and hides both the list and the reload text until a callback
        // arrives. Success and cache hits both go through setData; failure brings back the reload
        // text.
        mProgressBar.setVisibility(View.VISIBLE);
        reloadTextView.setVisibility(View.GONE);
        mAppListView.setVisibility(View.GONE);
        HttpRequestManager.getTurnKeyAppList(200, mPageInfo,
                new RequestCallback<List<AppInfo>>() {

                    @Override
                    public void onSuccess(List<AppInfo> list, PageInfo pageInfo) {
                        Logger.d(TAG, "success get TurnKeyApp: " + pageInfo.getPageIndex() + "   list: " + list.size());
                        setData(list);
                    }

                    @Override
                    public void onFindCache(List<AppInfo> list, PageInfo pageInfo) {
                        Logger.d(TAG,
                                "find TurnKeyApp cache, page index: " + pageInfo.getPageIndex() + "   list: "
                                        + list.size());
                        setData(list);
                    }

                    @Override
                    public void onFailed(int responseCode, String message) {
                        Logger.e(TAG, "getTurnKeyApp, onFailed, responseCode: " + responseCode + " message: " + message);

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                reloadTextView.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                mAppListView.setVisibility(View.GONE);
                            }
                        });

                    }
                });
    }

    private void setData(final List<AppInfo> list) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mAppListView.setVisibility(View.VISIBLE);
                reloadTextView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.INVISIBLE);
                // An empty result still shows the list and hides the spinner, but leaves the data
                // and the adapter untouched.
                if (list.size() == 0) {
                    return;
                }
                mAppsListData = CacheDataManager.restructCacheData(mPageInfo, mAppsListData, list);
                Collections.sort(mAppsListData, new Comparator<AppInfo>() {

                    public int compare(AppInfo lhs, AppInfo rhs) {
                        // Sorts in descending order of getConvertRankingState: states 3, 4 and
                        // unknown states come first, then 0 to 2, then 5 and 6. For example,
                        // entries with states 5, 3 and 0 end up ordered 3, 0, 5.
                        return getConvertRankingState(rhs.getState()) - getConvertRankingState(lhs.getState());
                    }
                });
                mAppAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps a state to a sort key of 1, 0 or -1; states outside 0 to 6 get the same key as 3 and 4.
     */
    private static int getConvertRankingState(int state) {
        int value;
        switch (state) {
            case 0:
            case 1:
            case 2:
                value = 0;
                break;
            case 3:
            case 4:
                value = 1;
                break;
            case 5:
            case 6:
                value = -1;
                break;
            default:
                value = 1;
                break;
        }
        return value;
    }

    private void closeDialog() {
        // Both branches report the same URL string to addPageViewInfo and differ only in the
        // numeric code, 11 when the box is ticked and 10 otherwise. Only the ticked branch saves
        // the preference.
        if (mCheckBox.isChecked() && context != null) {
            PlaynowPreferences.getInstance(context).setTurnKeyAppInstallAccept();
            HttpRequestManager.addPageViewInfo(context.getString(R.string.app_turn_key_app_url),
                    context.getString(R.string.app_turn_key_app_url),
                    11, null);
        } else {
            HttpRequestManager.addPageViewInfo(context.getString(R.string.app_turn_key_app_url),
                    context.getString(R.string.app_turn_key_app_url),
                    10, null);
        }
    }

    AlertDialog dialog;

    private void startInstallApp(AppInfo itemData) {

        String mChannelName = "一键安装";
        // The state is read again at click time rather than taken from the row. Only states 3, 4,
        // 5 and 6 lead to any action; other states do nothing.
        final int state = BackManager.getAppState(itemData);
        // States 3 and 5 both start a download, through a DownloadInfo passed to
        // Utils.startService with action 0. They differ only in the tracked event name.
        if (state == 3 || state == 5) {
            if (!"NA".equals(mChannelName)) {
                if (state == 3) {
                    EasyTrackerUtil.sendEvent("点击下载", mChannelName,
                            itemData.getName());
                } else {
                    EasyTrackerUtil.sendEvent("点击更新", mChannelName,
                            itemData.getName());
                }
            }
            if (context != null) {
                DownloadInfo di = new DownloadInfo(itemData.getId(), itemData.getName(),
                        context.getString(R.string.app_turn_key_app_url), itemData.getSmallIcon(),
                        itemData.getVersionName(), itemData.getPublisher(), Float.toString(itemData.getGrade()),
                        2);
                Utils.startService(context, 0, di);
            }
        } else if (state == 4) {
            if (!"NA".equals(mChannelName)) {
                EasyTrackerUtil.sendEvent("点击安装", mChannelName,
                        itemData.getName());
            }
            // Records that this app is installed without a download, then asks the service for
            // action 7 with its id, name and package.
            DownloadCacheManager.recordInstallationWithoutDownload(itemData.getId());
            startService(itemData, 7);
        } else if (state == 6) {
            if (!"NA".equals(mChannelName)) {
                EasyTrackerUtil.sendEvent("点击运行", mChannelName,
                        itemData.getName());
            }
            // State 6 asks the service for action 8 with the same id, name and package.
            startService(itemData, 8);

        }

    }

    /**
     * Shared by the install and launch branches; it does nothing when there is no context.
     */
    private void startService(AppInfo appInfo, int action) {
        if (context != null) {
            Utils.startService(context, action, appInfo.getId(), appInfo.getName(), appInfo.getPackageName());
        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }

}
