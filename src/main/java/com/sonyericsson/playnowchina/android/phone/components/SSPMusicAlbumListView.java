/*
 * A ListView that loads music albums page by page and shows them. init stores the listener, builds
 * the adapter over mListData, and installs the click and scroll handlers. networkRequest asks the
 * listener to fetch the page described by mPageInfo and passes mCallback to receive the result.
 * When the list comes to rest on its last row, the scroll handler moves mPageInfo to the next page
 * and requests it with a footer spinner. Results reach setData, which merges albums on the UI
 * thread, while failures step the page index back; mIsRequesting, mIsLastPage and
 * isRequestingForNextPage gate repeat requests, and init must run before any request or scroll.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.Album;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.entity.SubCategoryAlbum;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.MusicAlbumDetailActivity;
import com.sonyericsson.playnowchina.android.phone.adapter.MusicAlbumAdapter;

import java.util.ArrayList;
import java.util.List;

/** 说明 :完成网络请求对音乐专辑页的request.
 */

public class SSPMusicAlbumListView extends ListView{
    
    private static final String TAG = "SSPMusicAlbumListView";
    
    /** Num of each page.*/
    private static final int PAGE_SIZE = 10;
    
    /** 上下文. */
    private Activity                        mActivity                = null;
    /** List的Footer view. */
    private RelativeLayout                  mFooter                  = null;
    /** 记录，是否将Footer view添加至List的底部. */
    private boolean                         mFooterAdded             = false;
    
    /** 网络请求管理.  当mIsLastPage为true，则不再请求. */
    private boolean                         mIsLastPage              = false;
    /** 判断是否正在网络请求.*/
    private boolean                         mIsRequesting            = false;
    /**
     * Albums shown by the list, indexed in the click handler by row position minus header count;
     * clearListData empties it in place.
     */
    private List<Album>                     mListData                = new ArrayList<Album>();

    /** 判断使用缓存.*/
    private boolean                         mUseCache                = true;
    /** 判断正在网络请求下页数据.*/
    private boolean                         isRequestingForNextPage  = false;
        
    /** 网路请求，是接口方式，然后用这个实例去实现onSuccess,onFaile.*/
    private RequestCallback<List<SubCategoryAlbum>> mCallback        = new RequestCallback<List<SubCategoryAlbum>>() {
        /** 请求成功时，填充ListView中的数据.*/
        public void onSuccess(List<SubCategoryAlbum> musicAlbumList, PageInfo pageinfo) {
            // Each sub-category's albums go through setData with the same pageinfo, so a response
            // with several categories triggers several merges.
            for(SubCategoryAlbum category : musicAlbumList){
                setData(category.getAlbumList(), pageinfo);
            }
        }

        /** 找到缓存（有可能是实效缓存，也有可能是有效缓存）.*/
        public void onFindCache(List<SubCategoryAlbum> musicAlbumList, PageInfo pageinfo) {
            // With caching off, cached albums are dropped and only the requesting state is
            // cleared.
            if (mUseCache) {
                for(SubCategoryAlbum category : musicAlbumList){
                    setData(category.getAlbumList(), pageinfo);
                }
            } else {
                setIsRequesting(false, false, false);
            }
        }

        /** 请求失败.*/
        public void onFailed(final int responseCode, String message) {
            isRequestingForNextPage = false;
            // Undoes the page advance made before a next-page request so the same page is asked
            // for again; index 0 stays at 0.
            if (mPageInfo.getPageIndex() > 0) {
                mPageInfo.setPageIndex((mPageInfo.getPageIndex() - 1));
            }
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // With code 100 on page 0, the empty-state view appears only when the adapter
                    // has no rows; the same code on a later page reports an unsuccessful finish;
                    // any other code hides the empty-state view.
                    if (responseCode == 100 && mPageInfo.getPageIndex() == 0) {
                        if(mListAdapter != null && mListAdapter.getCount() > 0){
                            mListener.showNoAlbumInfo(false);
                        } else {
                            mListener.showNoAlbumInfo(true);
                        }

                    } else if (responseCode == 100 && mPageInfo.getPageIndex() > 0) {                    
                        mListener.onRequestFinish(false);
                    } else {
                        mListener.showNoAlbumInfo(false);
                    }
                }
                
            });
            // Error path: clears mIsRequesting, removes the footer and hides the loading view
            // instead of showing results.
            setIsRequesting(false, false, true);
        }
    };
    
    /** 记录点击ListView的专辑的来源. */
    private int                             mIntentFromId;
    
    /** 最后一次滚动时，第一个可见项的位置.*/
    private int                             mFirstVisibleItem        = 0;
    /** 最后一次Page变化时，View的Total count.*/
    private int                             mTotalItemCount          = 0;
    /** 最后一次Page变化时，能显示View的个数.*/
    private int                             mVisibleItemCount        = 0;

    //刷新，等事件监听
    /** SSPMusicAlbumListView的监听.*/
    private SSPMusicAlbumListViewListener mListener = null;
    

    /** SSPMusicAlbumListView的监听者.*/
    public interface SSPMusicAlbumListViewListener {
        
        /** 当页序号(pageIndex)变化时，请求网络的事件监听.
         * @param isRefresh:if can update the cache 
         * */
        public void requestNetworkData(PageInfo pageinfo, boolean isRefresh, RequestCallback<List<SubCategoryAlbum>> mCallback);
        
        /** 网络请求结束后，可进行的相关操作，结束后的事件监听.*/
        public void onRequestFinish(boolean isSuccess);
        
        /** List的滚动事件监听.*/
        public void onListScroll(int firstVisibleItem, int scrollState);
        
        /** 列表正在刷新 */
        public void setIsRequesting(boolean isRequest);
        
        /** 显示加载数据的页面*/
        public void showLoadingView();
        
        /** 显示加载成功的页面 */
        public void showResultView();
        
        /** 隐藏加载的页面*/ 
        public void hideLoadingView();
        
        /** 显示没有专辑的页面*/
        public void showNoAlbumInfo(boolean isShow);       
    }

    /**构造函数
     * @param context 上下文
     */
    
    public SSPMusicAlbumListView(Context context) {
       super(context);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     */
    public SSPMusicAlbumListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     * @param defStyle 定义属性
     */
    public SSPMusicAlbumListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private MusicAlbumAdapter mListAdapter;
    
    private String mChannelName;
    /**
     * 初始化.
     * @param mChannelName The channelName
     */
    private void initListAdapter(String mChannelName) {
        // Built once; later calls keep the first adapter and its channel name.
        if (mListAdapter == null) {
            mListAdapter = new MusicAlbumAdapter(getContext(), mListData, mChannelName);
        }
    }

    private void initListView() {
        // On older Android versions, addFooterView after setAdapter only works if a footer was
        // present when the adapter was set; adding then removing it here lets showFooter add the
        // footer later.
        addFooterView(mFooter);
        
        setAdapter(mListAdapter);
        removeFooterView(mFooter);
        
        setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int where = getHeaderViewsCount();
                // Header rows and the footer are ignored; e.g. with 1 header and 10 albums,
                // positions 1–10 map to albums 0–9.
                if (position < where || (position >= (where+ mListData.size()))) {
                    return ;
                } else {
                    where = getHeaderViewsCount();
                    Logger.d(TAG, "albumId = " + mListData.get(position-where).getId());
                    // Records the album click with its id and name before opening the detail
                    // screen.
                    HttpRequestManager.addMusicRelatedLog(R.string.music_album_url,
                            mListData.get(position - where).getId(),
                            mListData.get(position - where).getName(),
                            4,mIntentFromId);
                    startMusicAlbumDetailActivity(mListData.get(position-where).getId(), mListData.get(position-where).getName());

                }
                
            };
        });

        setOnScrollListener(new OnScrollListener() {
            
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mListener.onListScroll(mFirstVisibleItem, scrollState);
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Fires only when the last row is visible (first visible + visible count
                    // equals total, e.g. 15 + 5 == 20), the list has rows, no request is in flight
                    // and the last page hasn't been reached.
                    if (mTotalItemCount > 0 && (mFirstVisibleItem + mVisibleItemCount == mTotalItemCount)
                            && !mIsRequesting && !mIsLastPage) {
                        // Advances only while itemIndex is below totalCount; e.g. pageIndex 1 with
                        // returnNum 10 becomes pageIndex 2 and itemIndex 20. Otherwise the page
                        // stays unchanged and networkRequest decides whether it is the last page.
                        if (mPageInfo.getItemIndex() < mPageInfo.getTotalCount()) {

                            //主动请求下一页
                            int nextPageIndex = mPageInfo.getPageIndex() + 1;
                            
                            mPageInfo.setPageIndex(nextPageIndex);
                            mPageInfo.setItemIndex(mPageInfo.getPageIndex() * mPageInfo.getReturnNum());
                        }                       
                        isRequestingForNextPage = true;
                        // isOverScroll true shows the footer spinner rather than the full loading
                        // view, and skips the early return taken when data is already loaded.
                        networkRequest(true, false);
                    }
                }
            }

            // Only records positions; loading more waits until the scroll goes idle.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
                mTotalItemCount = totalItemCount;
            }
        });

    }

    private int mChannelId = 14;
    private PageInfo mPageInfo;
    
    /** 初始化函数.*/
    public void init(SSPMusicAlbumListViewListener listener, int channelId, boolean useCache, String channelName, int intentFromId) {
        mListener = listener;
        mChannelId = channelId;
        mUseCache = useCache;
        // The context must be an Activity because results are posted with runOnUiThread; any other
        // context makes this cast throw ClassCastException.
        mActivity = (Activity) getContext();
        mFooter = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.ssp_foot_loading, null);
        mChannelName = channelName;
        
        // Paging starts at page 0, item 0, PAGE_SIZE items per page; clearListData recreates it
        // with the same values.
        mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, 30, 30);
        mIntentFromId = intentFromId;
        
        // The adapter must exist before initListView passes it to setAdapter.
        initListAdapter(mChannelName);
        initListView();
    }

    /**
     * Get mListAdapter
     * @return mListAdapter
     */
    public MusicAlbumAdapter getAlbumAdapter() {
        return mListAdapter;
    }
    
    private void showFooter(boolean show, boolean isOverScroll) {
        if (show) {
            // Only a scroll-triggered request adds the footer, and mFooterAdded stops it being
            // added twice; hiding removes it only if it was added.
            if (!mFooterAdded && isOverScroll) {
                addFooterView(mFooter);
                mFooterAdded = true;
            }
        } else {
            if (mFooterAdded) {
                removeFooterView(mFooter);
                mFooterAdded = false;
            }
        }       
    }

    private void setData(final List<Album> list, final PageInfo pageinfo) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                // Requesting state is cleared first, even for an empty page; an empty list only
                // ends next-page mode and leaves the data untouched.
                setIsRequesting(false, false, false);
                if (list.size() == 0) {
                    isRequestingForNextPage = false;
                } else {

                    // Server counts replace the local ones, so the last-page check in
                    // networkRequest uses the latest total.
                    if (mPageInfo.getTotalCount() != pageinfo.getTotalCount()) {
                        mPageInfo.setTotalCount(pageinfo.getTotalCount());
                    }
                    if (mPageInfo.getCacheTotal() != pageinfo.getCacheTotal()) {
                        mPageInfo.setCacheTotal(pageinfo.getCacheTotal());
                    }
                    
                    // For a later page that came from a scroll request, logs the event once and
                    // clears next-page mode.
                    if (pageinfo.getPageIndex() > 0) {
                        if (isRequestingForNextPage) {
                            HttpRequestManager.addMusicRelatedLog(R.string.music_url,"","",
                                    4, 2);
                            int viewPage = pageinfo.getPageIndex() + 1;
                            isRequestingForNextPage = false;
                        }
                    }
                        
                    // Only results for the page currently requested are merged; a response for
                    // another page leaves the list unchanged.
                    if (mPageInfo.getPageIndex() == pageinfo.getPageIndex()) {
                        mListData = CacheDataManager.restructCacheData(mPageInfo, mListData, list);                         
                        mListAdapter.notifyDataSetChanged();
                        mListener.onRequestFinish(true);
                    }
                }
            }
        });
    }
    
    /**
     * 请求网络数据.
     * @param isRefresh if can update cache
     */
    public void networkRequest(boolean isRefresh) {
        // Public entry for a normal, non-scroll request. Without isRefresh and with data already
        // loaded, it only resets the request state.
        networkRequest(false, isRefresh);
    }
    
    /** 完成发起网络请求，完成从 mListener 的网络请求数据的事件监听.*/
    private void networkRequest(boolean isOverScroll, boolean isRefresh) {
        
        Logger.d(TAG, "SSPMusicAlbumListener | requestNetworkData | mListener " + mListener);
        
        if (mListener != null) {
            // Data is already showing and this is neither a refresh nor a scroll: nothing is sent,
            // and only the state and next-page flag are reset.
            if (!isRefresh && !isOverScroll && mListData != null && mListData.size() > 0) {
                // 不刷新时（浏览老缓存，已经open）
                setIsRequesting(false, false, false);
                isRequestingForNextPage = false;
            } else {
                if (!mIsRequesting) {
                    // Last-page test: e.g. pageIndex 3 × returnNum 10 = 30 >= totalCount 30 marks
                    // the list finished and sends nothing. mIsLastPage then stops the scroll
                    // handler until clearListData resets it.
                    if ((mPageInfo.getPageIndex() * mPageInfo.getReturnNum())>=mPageInfo.getTotalCount()) {
                        mIsLastPage = true;
                        isRequestingForNextPage = false;
                    } else {
                        // Set before the callback can arrive, so a second scroll or call cannot
                        // start a parallel request.
                        mIsRequesting = true;
                        // 显示进度条
                        setIsRequesting(true, isOverScroll, false);
                        
                        Logger.d(TAG, "SSPMusicAlbumListener | before requestNetworkData");
        
                        mListener.requestNetworkData(mPageInfo, isRefresh, mCallback); 
                    }
                }
            }           
        }
    }

    private void setIsRequesting(final boolean isRequesting, final boolean isOverScroll, final boolean isError) {
        // The flag changes at once on the calling thread; UI updates are posted, and skipped when
        // the activity is finishing.
        mIsRequesting = isRequesting;
        if (mListener != null && mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mListener.setIsRequesting(mIsRequesting);
                    showFooter(mIsRequesting, isOverScroll);
                    if (isError) {
                        mListener.hideLoadingView();
                    } else {
                        mListener.showNoAlbumInfo(false);
                        // A first or refresh load shows the full loading view, a scroll load shows
                        // only the footer, and when idle the results view is shown.
                        if (mIsRequesting && !isOverScroll) {
                            mListener.showLoadingView();
                        } else if (!mIsRequesting){
                            mListener.showResultView();
                        }
                    }
                }
            });
        }
    }
    
    /**放弃原有的缓存数据，清空List数据，等待下次显示.*/
    public void clearListData() {
        // Resets paging, flags and data so the next networkRequest starts from page 0. It touches
        // the footer and adapter, so call it on the UI thread.
        mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, 30, 30);
        mIsLastPage = false;
        showFooter(false, false);
        mIsRequesting = false;
        isRequestingForNextPage = false;
        if (mListData != null) {
            mListData.clear();
        }
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }
    /** 
     * 跳转到专辑详情
     * @param albumId 专辑id
     * @param albumName 专辑名
     */
    private void startMusicAlbumDetailActivity(String albumId, String albumName){
        Intent goAlbumDetailIntent = new Intent(getContext(),MusicAlbumDetailActivity.class);
        // NEW_TASK allows the start from a non-activity context; CLEAR_TOP brings an existing
        // detail activity forward by finishing the activities above it.
        goAlbumDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras carry the album id and name under these keys.
        goAlbumDetailIntent.putExtra("extra_key_album_id", albumId);
        goAlbumDetailIntent.putExtra("extra_key_album_name", albumName);
        mActivity.startActivity(goAlbumDetailIntent);
    }
}
