/*
 * Uses the same paging scheme as the grid, but on a ListView with 10 rows per request. It also
 * declares SSPAppListViewListener, the interface both views use to reach their host screen. init
 * must run first; it inflates a private loading footer that is attached as a list footer only
 * while a bottom-scroll load runs. setData clears the request state before it looks at the
 * response, so an empty or stale page still ends the request. Item clicks subtract header views
 * before indexing mListData.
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
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.AppDetailActivity;
import com.sonyericsson.playnowchina.android.phone.adapter.AppAdapter;

import java.util.ArrayList;
import java.util.List;

public class SSPAppListView extends ListView {

	/**
	 * Passed to the PageInfo constructor alongside two values of 30, by init and by clearListData
	 * alike.
	 */
	private static final int PAGE_SIZE = 10;


	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;

	private AppAdapter<AppInfo> mListAdapter;
	private List<AppInfo> mListData;
	private Activity mActivity = null;

	private RelativeLayout mFooter = null;
	/**
	 * True while mFooter is attached to the list; showFooter adds or removes it only when this
	 * flips.
	 */
	private boolean mFooterAdded = false;
	private boolean mIsLastPage = false;
	private boolean mIsRequesting = false;

	private PageInfo mPageInfo;
	private int mChannelId = 1;
	private boolean mUseCache = true;
    /**
     * True from a bottom-scroll load until its page arrives, comes back empty or fails, so only
     * user page turns send the page-turn analytics event.
     */
    private boolean isRequestingForNextPage = false;

	private SSPAppListViewListener mListener = null;
	private int mPageNameResId;
	private String mChannelName;

	public SSPAppListView(Context context) {
		super(context);
	}

	public SSPAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SSPAppListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initListAdapter(boolean isRankingType, int pageNameResId, String channelName) {
		if (mListData == null) {
			mListData = new ArrayList<AppInfo>();
		}
		if (mListAdapter == null) {
			mListAdapter = new AppAdapter<AppInfo>(getContext(), mListData
			        , false, pageNameResId, channelName);
			// The ranking type is set only when the adapter is first built; a later init reuses
			// the adapter and ignores the new value.
			mListAdapter.setRankingType(isRankingType);
		}
	}

	private void initListView(int intentFromId) {
		// Adding a footer before setAdapter makes the ListView wrap the adapter in a
		// HeaderViewListAdapter, which older Android versions need before footers can be added
		// later. The footer is removed at once, so the list starts without it.
		addFooterView(mFooter);
		setAdapter(mListAdapter);
		removeFooterView(mFooter);

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include header views, so the header count is subtracted before
				// indexing. Clicks on headers or the footer fall outside the range and are
				// ignored.
				if (position - getHeaderViewsCount() >= 0
				        && position-getHeaderViewsCount() < mListData.size()) {
				    if(!"NA".equals(mChannelName)) {
				        EasyTrackerUtil.sendEvent("点击内容", mChannelName, mListData.get(position-getHeaderViewsCount()).getName());
				    }

					startAppDetailActivity(mListData.get(position-getHeaderViewsCount()).getId());
				}
			}
		});

		// To trigger load more data when list has scrolled to the bottom.
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// mListener is used without a null check, so init must have run before the list
				// can scroll.
				mListener.onListScroll(mFirstVisibleItem, scrollState);
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& mTotalItemCount > 0
						&& (mFirstVisibleItem + mVisibleItemCount) == mTotalItemCount
						&& !mIsRequesting
						&& !mIsLastPage) {
					// The page is advanced before the request so repeated idle events cannot ask
					// for the same page twice. If the item index already reached the total,
					// networkRequest marks the last page instead.
					if(mPageInfo.getItemIndex() < mPageInfo.getTotalCount()) {
	                    // 异步下一页数据时，锁定请求下标/页码，防止同时产生多次请求
	                    mPageInfo.setPageIndex(mPageInfo.getPageIndex() + 1);
	                    mPageInfo.setItemIndex(mPageInfo.getPageIndex() * mPageInfo.getReturnNum());
	                }
				    isRequestingForNextPage = true;
				    networkRequest(true);
				}
			}

			@Override
			public void onScroll(AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {

				// This only records positions; unlike the grid, the footer here is driven by
				// setIsRequesting rather than by scrolling.
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				mTotalItemCount = totalItemCount;
			}
		});
	}

	public void init(SSPAppListViewListener listener, int channelId, boolean useCache,
			int intentFromId, boolean isRankingType, int pageNameResId, String channelName) {
		mListener = listener;
		mChannelId = channelId;
		mUseCache = useCache;
		mActivity = (Activity) getContext();
		mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, 30, 30);
		mPageNameResId = pageNameResId;
		// Inflated without a parent so it can be attached and detached freely as a list footer.
		mFooter = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.ssp_foot_loading, null);
		mChannelName = channelName;

		initListAdapter(isRankingType, pageNameResId, channelName);
		initListView(intentFromId);
	}

	public AppAdapter<AppInfo> getAppAdapter() {
	    return mListAdapter;
	}

	private void showFooter(boolean show, boolean isOverScroll) {
		if (show) {
			// Only bottom-scroll loads attach the footer; first-page loads rely on the listener's
			// loading view.
			if (!mFooterAdded && isOverScroll) {
				addFooterView(mFooter);
				mFooterAdded = true;
			}
		} else if (mFooterAdded) {
			removeFooterView(mFooter);
			mFooterAdded = false;
		}
	}

	private void setData(final List<AppInfo> list, final PageInfo pageInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The loading state is cleared before anything else, so even an empty page or a
				// stale response ends the request.
				setIsRequesting(false, false, false);
				if (list.size() == 0) {
	                isRequestingForNextPage = false;
					return;
				}
				// Totals from the response replace the local ones, so later last-page checks use
				// the latest count.
				if (mPageInfo.getTotalCount() != pageInfo.getTotalCount()) {
					mPageInfo.setTotalCount(pageInfo.getTotalCount());
				}
				if (mPageInfo.getCacheTotal() != pageInfo.getCacheTotal()) {
					mPageInfo.setCacheTotal(pageInfo.getCacheTotal());
				}
                if (pageInfo.getPageIndex() > 0 && isRequestingForNextPage) {
                    // Page indexes start at zero, so page index 1 is reported as page 2.
                    int currentPageIndex = pageInfo.getPageIndex() + 1;
                    if (!"NA".equals(mChannelName)) {
                        EasyTrackerUtil.sendEvent("向下翻页", mChannelName, String.format("第%1$d页", currentPageIndex));
                    }
                    isRequestingForNextPage = false;
                }
				// A response for another page is dropped, and onRequestFinish is not called for
				// it.
				if (mPageInfo.getPageIndex() == pageInfo.getPageIndex()) {
					mListData = CacheDataManager.restructCacheData(mPageInfo,
					        mListData, list);
					mListAdapter.notifyDataSetChanged();
					mListener.onRequestFinish(true);
				}
			}
		});
	}

	public void networkRequest() {
		networkRequest(false);
	}

	private void networkRequest(boolean isOverScroll) {
		if (mListener != null) {
			// A plain refresh with rows already shown fetches nothing and just switches back to
			// the result view.
			if (!isOverScroll && mListData != null && mListData.size() > 0) {
				setIsRequesting(false, false, false);
                isRequestingForNextPage = false;
			} else if (!mIsRequesting) {
				// For example, with a return count of 10 and a total of 25, page 2 starts at item
				// 20 and is requested, while page 3 would start at 30 and so marks the last page.
				if(mPageInfo.getPageIndex() * mPageInfo.getReturnNum() >= mPageInfo.getTotalCount()) {
					// 已经加载全部
					mIsLastPage = true;
	                isRequestingForNextPage = false;
				} else {
					mIsRequesting = true;
					setIsRequesting(true, isOverScroll, false);
					HttpRequestManager.addPageViewInfo(mActivity.getString(mPageNameResId), "", 2, null);
					mListener.requestNetworkData(mPageInfo, mCallback);
				}
			}
		}
	}

	private void setIsRequesting(boolean isRequesting, final boolean isOverScroll, final boolean isError) {
		// The field changes at once on the calling thread, so a new fetch is blocked immediately.
		// The posted runnable reads the field when it runs, so it shows the latest state.
		mIsRequesting = isRequesting;
		if (mListener != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListener.setIsRequesting(mIsRequesting);
					showFooter(mIsRequesting, isOverScroll);
					if (isError) {
						mListener.hideLoadingView();
					} else if (mIsRequesting && !isOverScroll) {
						mListener.showLoadingView();
					} else if (!mIsRequesting) {
						mListener.showResultView();
					}
				}
			});
		}
	}

	private void startAppDetailActivity(String appId) {
		Intent intent = new Intent(getContext(), AppDetailActivity.class);
		// With CLEAR_TOP, an AppDetailActivity already in the task is reused and the activities
		// above it are finished. NEW_TASK allows the start even from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("app_id", appId);
		getContext().startActivity(intent);
	}

	private RequestCallback<List<AppInfo>> mCallback = new RequestCallback<List<AppInfo>>() {
		@Override
		public void onSuccess(List<AppInfo> list, PageInfo pageInfo) {
			setData(list, pageInfo);
		}

		@Override
		public void onFindCache(List<AppInfo> list, PageInfo pageInfo) {
			// When the cache is turned off, a cache hit only ends the request state without adding
			// rows.
			if (mUseCache) {
				setData(list, pageInfo);
			} else {
				setIsRequesting(false, false, false);
			}
		}

		@Override
		public void onFailed(int responseCode, String responseString) {
            isRequestingForNextPage = false;
            // Steps the page back so the next bottom scroll asks for the same page again; page 0
            // is never decremented.
            if(mPageInfo.getPageIndex() > 0) {
				mPageInfo.setPageIndex(mPageInfo.getPageIndex()-1);
			}
			// 请求失败，后台通知前端页面设定请求已完成
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListener.onRequestFinish(false);
				}
			});
			setIsRequesting(false, false, true);
		}
	};

	/**
	 * Implemented by the screen that hosts either view. requestNetworkData must end in one of the
	 * callback methods; otherwise mIsRequesting stays true and bottom-scroll loads stay blocked.
	 */
	public interface SSPAppListViewListener {
		void requestNetworkData(PageInfo pageInfo, RequestCallback<List<AppInfo>> callback);
		void setIsRequesting(boolean isRequesting);
		void showLoadingView();
		void hideLoadingView();
		void showResultView();
		/**
		 * Called on every scroll-state change, with the first visible position from the last
		 * onScroll.
		 */
		void onListScroll(int mFirstVisibleItem, int scrollState);
		/**
		 * Receives true after a page is merged and false after a failure.
		 */
		void onRequestFinish(boolean isSuccess);
	}

	/**
	 * Resets paging to page 0 and empties the list in place, so the adapter keeps the same list.
	 * mIsLastPage is reset as well.
	 */
	public void clearListData() {
		mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, 30, 30);
		mIsLastPage = false;
		if (mListData != null) {
			mListData.clear();
		}
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Update the install or download state of app
	 *
	 * @param appId
	 */
	public void updateAppState(String appId) {
		// Nothing here notifies the adapter, so redrawing the changed row is up to the caller.
		Utils.updateAppState(appId, mListData);
	}
}
