/*
 * Shows a paged, pull-to-refresh list of albums with a category header that opens a selection
 * dialog, and opens the side drawer on a rightward swipe. The category list is fetched over HTTP
 * and stored behind a synthetic "all" entry with id 0 at index 0, so a size of one or less means
 * no categories are loaded yet. The list view is initialized with this fragment as its listener:
 * it calls requestNetworkData to load each page, which passes the currently selected category id,
 * and reports request state, loading state, scrolling and results back through the other
 * callbacks. Picking a new category clears the list and requests again. The hosting activity is
 * cast to MainActivity to reach its drawer.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AlbumCategory;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.entity.SubCategoryAlbum;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.SSPMusicAlbumListView;

import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends BaseFragment implements SSPMusicAlbumListView.SSPMusicAlbumListViewListener {
    private SSPMusicAlbumListView mListView;
    /**
     * Mirrors the list view's request state; setState turns it into a requesting or idle event.
     */
    private boolean isListRequesting = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mListHeaderView;
    /**
     * Kept so a second click doesn't open another dialog while one is showing.
     */
    private AlertDialog mCategorySelectDialog;
    /**
     * Category id sent with every album page request; 0 is the synthetic "all" entry.
     */
    private int mAlbumCategoryId=0;
    private String mAlbumCategoryAllName="全部";
    private TextView mTvCategoryText;
    private View mNoAlbumInfoLayout;
    private RelativeLayout mMusicCategoryLayout;
    /**
     * Index 0 holds the "all" entry once anything is stored; the dialog lists the entries in this
     * same order.
     */
    private List<AlbumCategory> mAlbumCategoryList = new ArrayList<AlbumCategory>();
    /**
     * Index of the selected entry in mAlbumCategoryList and in the dialog.
     */
    private int mPosition = 0;
    /**
     * Touch-down position; the move and up handlers measure distances from it.
     */
    private float mYDown;
    private float mXDown;
    
    /**
     * Minimum rightward travel in pixels before a swipe opens the drawer.
     */
    private static final int xyMinStep = 30;
    /**
     * Keeps a second category request from starting while one is pending.
     */
    private boolean mIsCategoryRequesting = false;
    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ssp_music_fragment, null);
        // Must be set before initCategorySort and initListView, which look up their views in it.
        mContentView = v;
        mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);
        mNoAlbumInfoLayout = mContentView.findViewById(R.id.no_album_info);
        // 下拉刷新
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView
                .findViewById(R.id.music_album_swipe_container);
        mSwipeRefreshLayout
                .setProgressViewOffset(
                        false,
                        getResources()
                                .getDimensionPixelSize(
                                        R.dimen.ssp_music_refresh_progressbar_offset_start),
                        getResources()
                                .getDimensionPixelSize(
                                        R.dimen.ssp_music_refresh_progressbar_offset_end));
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A pull clears the list and requests with true, where the first load in networkRequest
        // passes false.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                if (mListView != null) {
                    mListView.clearListData();
                    mListView.networkRequest(true);
                }
            }
        });
        
        
        // Header views first, then the list, then the first request, which needs mListView to be
        // set.
        initCategorySort();
        initListView(inflater);
        networkRequest();

        return v;
    }
    
    private void networkRequest() {
        // Categories are fetched only while the list holds at most the "all" entry; the album page
        // is requested in either case.
        if (mAlbumCategoryList.size() <= 1) {
            getAlbumCategoryList();
        }
        mListView.networkRequest(false);
    }
    
    private void setState() {
        if (isListRequesting) {
            sendRequestStateChangeEvent(BaseFragment.REQUEST_STATE.REQUESTTING);
        } else {
            sendRequestStateChangeEvent(BaseFragment.REQUEST_STATE.IDLE);
        }
    }
    
    private void initListView(LayoutInflater inflater){
        // Set up only once per list view, so the header is not added twice. The list is still
        // cleared on every call.
        SSPMusicAlbumListView listView = (SSPMusicAlbumListView)mContentView.findViewById(R.id.music_album_list);
        // The header is added and init runs only when the list view is new, so a repeated call
        // doesn't add the header twice; clearing and the touch listener still happen on every
        // call.
        if (mListView != listView) {
            mListView = listView;
            // 添加分类模块
            mListHeaderView = inflater.inflate(R.layout.ssp_music_album_list_header,
                    null);
            mListView.addHeaderView(mListHeaderView);
            // Registers this fragment as the list's listener, which routes page loads through
            // requestNetworkData.
            mListView.init(this, 14, true, getString(R.string.music_url),mIntentFromId);
        }
        mListView.clearListData();
        mListView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {  
                case MotionEvent.ACTION_DOWN:  
                    mYDown = motionEvent.getY();  
                    mXDown = motionEvent.getX();
                    break;  
                case MotionEvent.ACTION_MOVE:  
                    float moveY = motionEvent.getY();  
                    float moveX = motionEvent.getX();
                    // Any move of more than 3 px to the right or downward clears the pressed
                    // highlight; distances are signed, so left or upward moves don't count here.
                    if (Math.round(moveX - mXDown) > 3 || Math.round(moveY - mYDown) > 3) {
                        mListView.setPressed(false);
                    }
                    // Opens the drawer when the rightward move exceeds 30 px and is more than
                    // twice the vertical move, e.g. dx 40, dy 15 gives 40 > 30, so it opens, while
                    // dy 25 gives 40 > 50, which fails; returning true consumes the event.
                    if(Math.abs(Math.round(moveX - mXDown))>Math.abs(Math.round(moveY-mYDown)*2)&&Math.round(moveX - mXDown)>xyMinStep){
                        ((MainActivity) mActivity).getDrawerLayout().openDrawer(Gravity.LEFT);
                        return true;
                    }
                    break;  
                case MotionEvent.ACTION_UP:
                    float upY = motionEvent.getY();
                    float upX = motionEvent.getX();
                    mListView.setPressed(false);
                    // The same test on release opens the drawer; any other release closes it.
                    if(Math.abs(Math.round(upX - mXDown))>Math.abs(Math.round(upY-mYDown)*2)&&Math.round(upX - mXDown)>xyMinStep){
                        ((MainActivity) mActivity).getDrawerLayout().openDrawer(Gravity.LEFT);
                        return true;
                    }else{
                        ((MainActivity) mActivity).getDrawerLayout().closeDrawer(Gravity.LEFT);
                    }
                    break;
                default:
                    break;
                } 
                // Returning false leaves scrolling and item clicks to the list itself.
                return false;
            }
        });
        
    }
    
    private void initCategorySort() {
        mMusicCategoryLayout = (RelativeLayout) mContentView
                .findViewById(R.id.music_category_display);
        mTvCategoryText = (TextView) mContentView
                .findViewById(R.id.music_category_display_text);
        // Resets the selection to the "all" entry, whose name comes from the string resource.
        mAlbumCategoryAllName = getString(R.string.ssp_str_category_all);
        mAlbumCategoryId = 0;
        mPosition = 0;
        mTvCategoryText.setText(getString(R.string.ssp_str_catrgory_sort,mAlbumCategoryAllName));
        mMusicCategoryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While categories aren't loaded, a click only starts the fetch; the dialog
                // appears on a later click once the list has more than one entry.
                if (mAlbumCategoryList.size() <= 1) {
                    getAlbumCategoryList();
                } else {
                    if (mCategorySelectDialog == null || !mCategorySelectDialog.isShowing()) {
                        mCategorySelectDialog = DialogCreator
                                .createCategotySelectAlertDialog(
                                        mActivity,
                                        getResources()
                                                .getString(
                                                        R.string.ssp_str_category_select),
                                        getAlbumCategoryNames(), mPosition,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Picking the current entry only dismisses the
                                                // dialog and leaves the list as it is.
                                                if (mPosition == which) {
                                                    dialog.dismiss();
                                                } else {
                                                    mPosition = which;
                                                    dialog.dismiss();
                                                    // which indexes mAlbumCategoryList directly, since
                                                    // getAlbumCategoryNames builds the dialog items in
                                                    // the same order.
                                                    mAlbumCategoryId = mAlbumCategoryList.get(which)
                                                            .getId();
                                                    mTvCategoryText
                                                            .setText(getString(R.string.ssp_str_catrgory_sort, mAlbumCategoryList
                                                                    .get(which).getName()));
                                                    Logger.d(TAG,
                                                            "mAlbumCategoryId: " + mAlbumCategoryId);
                                                    if (mListView != null) {
                                                        mListView.clearListData();
                                                    }
                                                    // Fetches the first page for the new category id,
                                                    // and the categories too if they still aren't
                                                    // loaded.
                                                    networkRequest();
                                                }
                                            }
                                        });
                        mCategorySelectDialog.show();
                    }

                }
            }
        });
    }
    
    private void getAlbumCategoryList() {
        if (!mIsCategoryRequesting) {
            mIsCategoryRequesting = true;
            HttpRequestManager.getAlbumCategoryList(new RequestCallback<List<AlbumCategory>>() {
                @Override
                public void onSuccess(List<AlbumCategory> data, PageInfo pageInfo) {
                    // The flag is reset before handling either result, so a later call can try
                    // again.
                    mIsCategoryRequesting = false;
                    setAlbumCategoryData(data, pageInfo);
                }

                @Override
                public void onFailed(int errorCode, String errorInfo) {
                    mIsCategoryRequesting = false;
                    // Only error code 100 can show the no-album layout, and only when the list has
                    // no items; any other code hides it.
                    if(errorCode == 100){
                        if(hasData()){
                            showNoAlbumInfo(false);
                        }else{
                            showNoAlbumInfo(true);
                        }
                    }else{
                        showNoAlbumInfo(false);
                    }
                }
    
                @Override
                public void onFindCache(List<AlbumCategory> data, PageInfo pageInfo) {
                }
            });
        }
    }
    
    /**
     * A non-empty result rebuilds the list as the "all" entry followed by the server entries and
     * resets the id to 0, e.g. [Rock 5, Jazz 7] becomes [all 0, Rock 5, Jazz 7]. A null or empty
     * result keeps the current list, adding "all" only if the list is empty, so its size stays at
     * one or less and the next request or header click fetches again.
     */
    private void setAlbumCategoryData(List<AlbumCategory> list, PageInfo pageInfo) {
        AlbumCategory albumCategoryAll = new AlbumCategory();
        albumCategoryAll.setId(0);
        albumCategoryAll.setName(mAlbumCategoryAllName);
        if (list != null && list.size() > 0) {
            mAlbumCategoryList.clear();
            mAlbumCategoryList.add(0, albumCategoryAll);
            mAlbumCategoryList.addAll(list);
            mAlbumCategoryId = 0;
        } else {
            if (mAlbumCategoryList.size() == 0) {
                mAlbumCategoryList.add(albumCategoryAll);
                mAlbumCategoryId = 0;
            }
        }
    }
    
    @Override
    protected void doUpdateUI() {
        // Skipped until the views exist, since the list view is set only during view creation.
        if (mViewCreated) {
            if (mListView != null) {
                mListView.getAlbumAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void doUpdateAppDownloadState(String uuid) {
    }

    @Override
    protected boolean hasData() {
        // True only once the adapter holds at least one album; a null list or adapter counts as no
        // data.
        return mListView != null && mListView.getAlbumAdapter() != null
                && mListView.getAlbumAdapter().getCount() > 0;
    }

    @Override
    public String getGALogTag() {
        return null;
    }

    @Override
    protected void doUpdateBackToTopState() {
    }

    @Override
    public void setIsRequesting(boolean isRequesting) {
        isListRequesting = isRequesting;
        setState();
    }

    @Override
    public void requestNetworkData(PageInfo pageInfo, boolean clearCache,
            RequestCallback<List<SubCategoryAlbum>> callback) {
        Logger.d(TAG, "MusicFragment | mAlbumCategoryId " + mAlbumCategoryId);
        // Each page uses the category id in effect when the list asks for it, so a new selection
        // applies to the next request.
        HttpRequestManager.getSubCategoryAlbum(mAlbumCategoryId, pageInfo, clearCache, callback);
    }

    @Override
    public void showLoadingView() {
        
    }

    @Override
    public void showResultView() {
        // Stops the refresh spinner, but only while the activity is still alive.
        if(mActivity!=null && !mActivity.isFinishing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void hideLoadingView() {
        if(mActivity!=null && !mActivity.isFinishing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onListScroll(int firstVisibleItem, int scrollState) {
        // The back-to-top button shows only when scrolling has stopped away from the first item,
        // and events are sent only while this fragment is active.
        if (mActive) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (firstVisibleItem == 0) {
                    sendBackToTopStateChangeEvent(View.GONE);
                } else {
                    sendBackToTopStateChangeEvent(View.VISIBLE);
                }
            } else {
                sendBackToTopStateChangeEvent(View.GONE);
            }
        }
    }

    @Override
    public void onRequestFinish(boolean isSuccess) {
        if(mActive){
            // A failed page load shows a toast only while active, but the network error view is
            // updated either way.
            if(!isSuccess){
                showToast(R.string.no_next_page);
            }
        }
        switchNetworkErrorView(mConnected);
    }
    
    private String[] getAlbumCategoryNames(){
        List<String> nameList = new ArrayList<String>();
        for (int i = 0; i < mAlbumCategoryList.size(); i++) {
            nameList.add(mAlbumCategoryList.get(i).getName());
        }
        // Names keep the order of mAlbumCategoryList, so dialog positions match list indexes.
        return nameList.toArray(new String[0]);
    }

    @Override
    public void onBackToTop() {
        if(mListView != null){
            // Jumps to the first row and hides the back-to-top button at once.
            mListView.setSelection(0);
            sendBackToTopStateChangeEvent(View.GONE);
        }
    }
    
    @Override
    public void showNoAlbumInfo(final boolean showLayout){
        if(mNoAlbumInfoLayout!=null && mActivity!=null && !mActivity.isFinishing()){
            // Posted to the UI thread because network callbacks call this; the visibility changes
            // only when it differs from the requested state.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(showLayout){
                        if(mNoAlbumInfoLayout.getVisibility()==View.GONE){
                            mNoAlbumInfoLayout.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(mNoAlbumInfoLayout.getVisibility()==View.VISIBLE){
                            mNoAlbumInfoLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
            
        }
    }

    @Override
    public void onRefreshAction() {
        
    }
}
