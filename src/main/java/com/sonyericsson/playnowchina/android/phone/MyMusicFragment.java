/*
 * Shows the user's purchased music list with separate views for loading, empty, error and loaded
 * states. networkRequest either reuses the list cached in DownloadCacheManager or fetches up to
 * 1024 entries from the server. It then refreshes that cache and clears the login flag, and
 * setData sorts the list through AppManager into mListData, which backs the adapter.
 * updateTitleButton counts items by their BackManager state to drive the download-all button and
 * summary text, and downloadAll starts downloads for items in state 101 or 102. Receivers
 * registered in getMainView reload the list or refresh a row, and the activity pushes state
 * changes through updateMusicState.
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
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.MyMusic;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.MyMusicAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: MyMusic fragment to show the content.
 */
public class MyMusicFragment extends BaseFragment {

    /**
     * Wraps mListData itself, so clearing and refilling that list and then calling
     * notifyDataSetChanged updates the rows.
     */
    private MyMusicAdapter<MyMusic> mAdapter;

    /** Start load data */
    private static final int STATUS_LOADING = 0;

    /** Data request success */
    private static final int STATUS_DATA_REQUEST_SUCCESS = 1;

    /** No content */
    private static final int STATUS_NO_CONTENT = 2;

    /** Data request error */
    private static final int STATUS_ERROR_REFRESH = 3;

    /**
     * Enabled only when updateTitleButton finds at least one item in state 101 or 102.
     */
    private Button mUpdateAllBtn = null;

    private TextView mUpdateCountView = null;

    private TextView mNoContentView = null;

    private TextView mLoadErrorView = null;

    private ListView mList = null;

    private BroadcastReceiver mDownloadBroadcastReceiver;

    /**
     * Single list shared with the adapter; its contents are replaced only in setData.
     */
    private List<MyMusic> mListData = new ArrayList<MyMusic>();

    /**
     * Set true for STATUS_LOADING and false for every other status.
     */
    private boolean isRequesting = false;

    /**
     * Sent with page index 0, so one request returns up to 1024 entries.
     */
    private static final int PAGE_SIZE_MAX = 1024;

    private TextView mMusicOderAmountView = null;

    private View mLoadingLayout = null;
    
    private RelativeLayout mTopAreaView;

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_app_my_music_layout, null);

        mNoContentView = (TextView) mContentView.findViewById(R.id.no_update);
        mNoContentView.setText(R.string.ssp_str_my_music_no_content_txt);
        // The empty-state text is clickable and opens the music page with a fixed ChannelId extra,
        // in a new task and with the target cleared to the top.
        mNoContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.velnenor.playnowchina.android.action.MUSIC_PAGE");
                intent.putExtra("extra_key_intent_from_my_music", true);
                intent.putExtra("ChannelId", 14);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
            }
        });
        mLoadErrorView = (TextView) mContentView.findViewById(R.id.music_load_error);
        mLoadErrorView.setText(R.string.ssp_str_my_music_load_error_txt);
        // The error text works as a retry button. It reruns networkRequest, including the cache
        // check.
        mLoadErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkRequest();
            }
        });

        mUpdateAllBtn = (Button) mContentView.findViewById(R.id.upadte_btn);
        mUpdateAllBtn.setText(R.string.ssp_str_my_music_download_all_btn_text);
        mUpdateAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll();
            }
        });
        
        mLoadingLayout = mContentView.findViewById(R.id.my_music_loading_view);
        ((TextView)mLoadingLayout.findViewById(R.id.dialog_tv)).setText(R.string.ssp_loading);
        
        mUpdateCountView = (TextView) mContentView.findViewById(R.id.update_count);
        mMusicOderAmountView = (TextView) mContentView.findViewById(R.id.music_order_amount);
        
        mTopAreaView = (RelativeLayout) mContentView.findViewById(R.id.top_area);

        mAdapter = new MyMusicAdapter<MyMusic>(mActivity, mListData);
        mList = (ListView) mContentView.findViewById(R.id.update_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                // After the adapter handles the click, a click on the last row scrolls the list to
                // it. For example, with 5 rows, a click on position 4 calls setSelection(4).
                mAdapter.onItemClick(parent, view, position, id);
                if (position == mAdapter.getCount() - 1) {
                    mList.setSelection(position);
                }
            }
        });
        // Must run after every view field above is assigned, because updateRequestStatus changes
        // their visibility.
        networkRequest();

        registerReceiver();

        return mContentView;
    }

    @Override
    public String getGALogTag() {
        return null;
    }

    @Override
    protected void doUpdateUI() {
    }

    @Override
    protected void doUpdateAppDownloadState(String action) {
    }

    @Override
    protected void doUpdateBackToTopState() {
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    public void onRefreshAction() {

    }

    @Override
    public void onBackToTop() {
    }

    /**
     * Both receivers are removed before the base class teardown runs.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void networkRequest() {
        // The cache is used only when no purchase flag is set and no post-login refresh is
        // pending. A null or empty cache then falls into setData's error path, which sets the
        // purchase flag, so the next call goes to the server.
        if (!(DownloadCacheManager.getIsAddMusicPurchase())
                && !PlaynowPreferences.getInstance(mActivity).getNeedRequestMusicOnLoginFlag()) {
            setData(DownloadCacheManager.getMyMusicListCache());
            return;
        }

        // The loading view is shown only on the server path.
        updateRequestStatus(STATUS_LOADING);

        HttpRequestManager.getMyMusicList(0, PAGE_SIZE_MAX,
                new RequestCallback<List<MyMusic>>() {

                    @Override
                    public void onSuccess(final List<MyMusic> list, PageInfo pageInfo) {
                        // The result is dropped if mActivity is null when the callback arrives.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears both triggers so later calls read the cache, then
                                    // stores the fresh list in the cache before showing it.
                                    DownloadCacheManager.resetIsAddMusicPurchase(false);
                                    if (PlaynowPreferences
                                            .getInstance(mActivity)
                                            .getNeedRequestMusicOnLoginFlag()) {
                                        PlaynowPreferences.getInstance(mActivity)
                                                .setNeedRequestMusicOnLoginFlag(false);
                                    }
                                    DownloadCacheManager.resetMyMusicListCache(list);
                                    setData(list);
                                }

                            });
                        }
                    }

                    @Override
                    public void onFindCache(final List<MyMusic> data, PageInfo page) {

                    }

                    @Override
                    public void onFailed(final int errorCode, String message) {
                        // Passes the server code to updateUI: -4 shows the empty state and any
                        // other code shows the retry view.
                        Logger.e(TAG, "" + message + " response code: " + errorCode);
                        updateUI(errorCode);
                    }
                });
    }

    /**
     * A non-empty list is first replaced by the state-updated, sorted list from AppManager. A null
     * or empty list sets the purchase flag so the next request goes to the server, then calls
     * updateUI(-1), which shows the error view because -1 is not -4.
     */
    private void setData(List<MyMusic> list) {
        if (list != null && list.size() > 0) {
            list = AppManager.getInstance(mActivity).updateMyMusicListStateAndSort(list);
            updateRequestStatus(STATUS_DATA_REQUEST_SUCCESS);
            mListData.clear();
            mListData.addAll(list);
            mAdapter.notifyDataSetChanged();
            updateTitleButton();
        } else {
            DownloadCacheManager.resetIsAddMusicPurchase(true);
            Logger.e(TAG, "error when request my music list");
            updateUI(-1);
        }
    }

    private void updateUI(final int errorCode) {
        if (mActivity != null) {
            // Posted to the UI thread so it can be called straight from the request callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // -4: the server has no music for this user
                    if (errorCode == -4) {
                        // Clears the login flag and sets the cache to null. A later networkRequest
                        // then reads a null cache and goes to the server through setData's error
                        // path.
                        updateRequestStatus(STATUS_NO_CONTENT);
                        if (PlaynowPreferences.getInstance(mActivity)
                                .getNeedRequestMusicOnLoginFlag()) {
                            PlaynowPreferences.getInstance(mActivity)
                                    .setNeedRequestMusicOnLoginFlag(false);
                        }
                        DownloadCacheManager.resetMyMusicListCache(null);
                    } else {
                        updateRequestStatus(STATUS_ERROR_REFRESH);
                    }
                }
            });
        }
    }

    private void downloadAll() {
        // Fetches each item's current state from BackManager instead of trusting the stored state.
        // Only states 101 and 102 start a download; the constants 3, 0 and 2 are passed on as they
        // are.
        for (int i = 0; i < mListData.size(); i++) {
            int state;
            MyMusic itemData = mListData.get(i);
            state = BackManager.getMusicState(itemData.getMusicId(), itemData.getAlbumId(), true);
            switch (state) {
                case 101:
                case 102:
                    DownloadInfo info = new DownloadInfo(
                            3, itemData.getMusicId(), itemData
                                    .getAlbumId(),
                            itemData.getMusicName(), mActivity
                                    .getString(R.string.my_music_url), itemData.getIcon(),
                            itemData.getArtist(), itemData.getFormat(), 2);
                    Utils.startService(mActivity, 0, info);
                    break;
            }
        }
    }

    private void updateTitleButton() {
        int updateCount = mListData.size();
        int updattingCount = 0;
        int wattingCount = 0;
        float totalSize = 0;

        // States 101 and 102 add to wattingCount, and states 103 and 104 add to updattingCount;
        // both add the item's size. For example, states 101, 103 and 105 with sizes 2.0, 3.0 and
        // 4.0 give 1 waiting, 1 updating and a total of 5.0, so the button is enabled and the text
        // shows 2 items and 5.0.
        for (int i = 0; i < updateCount; i++) {
            int state;
            MyMusic itemData = mListData.get(i);
            state = BackManager.getMusicState(itemData.getMusicId(), itemData.getAlbumId(), true);
            switch (state) {
                case 101:
                case 102:
                    wattingCount++;
                    totalSize += getSize(itemData);
                    break;
                case 103:
                case 104:
                    updattingCount++;
                    totalSize += getSize(itemData);
                    break;
            }
        }

        mMusicOderAmountView.setText(mActivity.getString(
                R.string.ssp_str_my_music_order_amount_text, mListData.size()));
        if (wattingCount > 0) {
            mUpdateAllBtn.setEnabled(true);
            mUpdateCountView.setText(mActivity.getString(
                    R.string.ssp_str_my_music_count_text,
                    wattingCount + updattingCount, totalSize));
        } else {
            mUpdateAllBtn.setEnabled(false);
            // With nothing waiting, the button is disabled. The text shows the in-progress count,
            // or a count of 0 with size 0.00.
            if (updattingCount > 0) {
                mUpdateCountView
                        .setText(mActivity.getString(
                                R.string.ssp_str_my_music_count_text_updatting,
                                updattingCount));
            } else {
                mUpdateCountView.setText(mActivity.getString(
                        R.string.ssp_str_my_music_count_text, 0, 0.00f));
            }
        }
    }

    private float getSize(MyMusic itemData) {
        float size = 0;
        // A NumberFormatException from getSize counts as size 0, so one bad value doesn't stop the
        // total.
        try {
            size = itemData.getSize();
        } catch (NumberFormatException e) {
        }
        return size;
    }

    private void onReceiveDownloadReceiver(Intent intent) {
        // Ignored until the view exists. Ids are compared as String.valueOf against the extras,
        // and only the first match refreshes the adapter and header; the item's stored state is
        // not changed here.
        if (!mViewCreated) {
            return;
        }
        String musicId = intent
                .getStringExtra("extra_key_download_broadcast_musicid");
        String albumId = intent
                .getStringExtra("extra_key_download_broadcast_albumid");
        for (int i = 0; i < mListData.size(); i++) {
            MyMusic itemData = mListData.get(i);
            if (String.valueOf(itemData.getMusicId()).equals(musicId)
                    && String.valueOf(itemData.getAlbumId()).equals(albumId)) {
                mAdapter.notifyDataSetChanged();
                updateTitleButton();
                break;
            }
        }
    }

    private void onReceiveMusicReceiver(Intent intent) {
        // A missing type extra defaults to 2, so such a broadcast triggers a reload; any other
        // type is ignored.
        int type = intent.getIntExtra("extra_key_mymusic_broadcast_type", 2);
        if (type == 2) {
            networkRequest();
        }
    }

    private BroadcastReceiver mMyMusicBroadcastRecever;

    private void registerReceiver() {

        // Receivers are created once and reused, then registered on the host activity rather than
        // on the fragment.
        if (mMyMusicBroadcastRecever == null) {
            mMyMusicBroadcastRecever = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveMusicReceiver(intent);
                }

            };
        }
        mActivity.registerReceiver(
                mMyMusicBroadcastRecever,
                new IntentFilter(
                        "com.sonyericsson.playnowchina.android.mymusic_list_broadcast"));

        if (mDownloadBroadcastReceiver == null) {
            mDownloadBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadReceiver(intent);
                }
            };
        }

        mActivity.registerReceiver(
                mDownloadBroadcastReceiver,
                new IntentFilter(
                        "com.sonyericsson.playnowchina.android.music_download_percentage_update_broadcast"));
    }

    private void unregisterReceiver() {
        // Each field is set to null after unregistering, so a repeated call skips it.
        if (mDownloadBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
            mDownloadBroadcastReceiver = null;
        }

        if (mMyMusicBroadcastRecever != null) {
            mActivity.unregisterReceiver(mMyMusicBroadcastRecever);
            mMyMusicBroadcastRecever = null;
        }
    }

    // call it on UI thread
    public void updateMusicState(String musicId, String albumId) {
        // Ignored until the view exists. Unlike the download receiver, this calls equals on the
        // item's ids directly and saves the new BackManager state into the item with setState
        // before refreshing the list.
        if (!mViewCreated) {
            return;
        }
        for (MyMusic music : mListData) {
            if (music.getMusicId().equals(musicId)
                    && music.getAlbumId().equals(albumId)) {
                int state = BackManager.getMusicState(music.getMusicId(),
                        music.getAlbumId(), true);
                music.setState(state);

                mAdapter.notifyDataSetChanged();
                updateTitleButton();
                break;
            }
        }
    }

    /**
     * Update status
     */
    private void updateRequestStatus(int status) {
        // Each status shows exactly one of the loading, empty and error views, or the header area
        // with the list on success. An unknown status leaves every view as it is.
        switch (status) {
        case STATUS_LOADING:
            isRequesting = true;
            mLoadingLayout.setVisibility(View.VISIBLE);
            mNoContentView.setVisibility(View.GONE);
            mLoadErrorView.setVisibility(View.GONE);
            mTopAreaView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
            break;
        case STATUS_ERROR_REFRESH:
            isRequesting = false;
            mLoadingLayout.setVisibility(View.GONE);
            mNoContentView.setVisibility(View.GONE);
            mLoadErrorView.setVisibility(View.VISIBLE);
            mTopAreaView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
            break;
        case STATUS_NO_CONTENT:
            isRequesting = false;
            mLoadingLayout.setVisibility(View.GONE);
            mNoContentView.setVisibility(View.VISIBLE);
            mLoadErrorView.setVisibility(View.GONE);
            mTopAreaView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
            break;
        case STATUS_DATA_REQUEST_SUCCESS:
            isRequesting = false;
            mLoadingLayout.setVisibility(View.GONE);
            mNoContentView.setVisibility(View.GONE);
            mLoadErrorView.setVisibility(View.GONE);
            mTopAreaView.setVisibility(View.VISIBLE);
            mList.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }
}
