/*
 * Shows apps in a grid and loads them page by page, 30 per page, through a listener supplied by
 * the host screen. init must run first, because it builds the paging state, the adapter over
 * mListData and the click and scroll listeners. Scrolling to the bottom advances mPageInfo and
 * calls networkRequest, which asks the listener to fetch that page with mCallback. setData then
 * merges the returned page into mListData on the UI thread, while onFailed steps the page back.
 * mIsRequesting blocks a second fetch until the current one ends, and setIsRequesting mirrors that
 * state to the listener and the loading footer.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.AppDetailActivity;
import com.sonyericsson.playnowchina.android.phone.adapter.AppGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SSPAppGridView extends GridView {

	/**
	 * Passed three times to the PageInfo constructor, by init and by clearListData alike.
	 */
	private static final int PAGE_SIZE = 30;

	/**
	 * Updated by onScroll; the idle check adds first and visible and compares the sum with the
	 * total to tell that the last cell is on screen.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;

	private AppGridViewAdapter<AppInfo> mListAdapter;
	private List<AppInfo> mListData;
	private Activity mActivity = null;

	private View mFooter = null;
	/**
	 * Tracks whether the footer is visible, so showFooter changes its visibility only when the
	 * state flips.
	 */
	private boolean mFooterAdded = false;
	/**
	 * Set once the next page would start at or beyond the total count; it stops bottom-scroll
	 * loads until clearListData resets it.
	 */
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

	private SSPAppListView.SSPAppListViewListener mListener = null;
	private int mPageNameResId;
	private String mChannelName;

	public SSPAppGridView(Context context) {
		super(context);
	}

	public SSPAppGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SSPAppGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initGridAdapter(boolean isRankingType, int pageNameResId, String channelName) {
		if (mListData == null) {
			mListData = new ArrayList<AppInfo>();
		}
		if (mListAdapter == null) {
			mListAdapter = new AppGridViewAdapter<AppInfo>(getContext(), mListData, pageNameResId, channelName);
		}
	}

	private void initGridView(int intentFromId) {
		setAdapter(mListAdapter);

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position < mListData.size()) {
					// A channel name of "NA" turns off analytics for both clicks and page turns.
					if(!"NA".equals(mChannelName)) {
                        EasyTrackerUtil.sendEvent("点击内容", mChannelName, mListData.get(position).getName());
                    }

					startAppDetailActivity(mListData.get(position).getId());
				}
			}
		});

		// To trigger load more data when list has scrolled to the bottom.
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// mListener is used without a null check, so init must have run before the grid
				// can scroll.
				mListener.onListScroll(mFirstVisibleItem, scrollState);
				// More is loaded only when scrolling stops with the last cell visible, no fetch
				// running and the last page not yet reached.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& mTotalItemCount > 0
						&& (mFirstVisibleItem + mVisibleItemCount) == mTotalItemCount
						&& !mIsRequesting
						&& !mIsLastPage) {
					// The page is advanced before the request so repeated idle events cannot ask
					// for the same page twice. For example, with a return count of 30, moving from
					// page 1 to page 2 sets the item index to 60. If the item index already
					// reached the total, the page stays put and networkRequest marks the last
					// page.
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

				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				mTotalItemCount = totalItemCount;
				// The footer is hidden whenever the bottom is off screen, and at the bottom it is
				// shown only while a fetch is running.
				if (mFirstVisibleItem + mVisibleItemCount != mTotalItemCount) {
					showFooter(false, false);
				} else {
					showFooter(mIsRequesting, true);
				}
			}
		});
	}

	public void init(SSPAppListView.SSPAppListViewListener listener, int channelId, boolean useCache,
			int intentFromId, boolean isRankingType, int pageNameResId,
			String channelName, View root) {
		mListener = listener;
		mChannelId = channelId;
		mUseCache = useCache;
		// The context must be an Activity; it posts UI work and resolves the page name string.
		mActivity = (Activity) getContext();
		mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, PAGE_SIZE, PAGE_SIZE);
		mPageNameResId = pageNameResId;
		// The footer lives in the surrounding layout rather than in the grid, so it is shown and
		// hidden by visibility only.
		mFooter = root.findViewById(R.id.ssp_foot_loading);
		mChannelName = channelName;

		initGridAdapter(isRankingType, pageNameResId, channelName);
		initGridView(intentFromId);
	}

	public AppGridViewAdapter<AppInfo> getAppAdapter() {
	    return mListAdapter;
	}

	private void showFooter(boolean show, boolean isOverScroll) {
		if (show) {
			// Only bottom-scroll loads reveal the footer; a first-page load uses the listener's
			// loading view instead.
			if (!mFooterAdded && isOverScroll) {
				mFooter.setVisibility(View.VISIBLE);
				mFooterAdded = true;
			}
		} else if (mFooterAdded) {
			mFooter.setVisibility(View.GONE);
			mFooterAdded = false;
		}
	}

	private void setData(final List<AppInfo> list, final PageInfo pageInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An empty page ends the page-turn tracking and clears mIsRequesting.
				if (list.size() == 0) {
				    isRequestingForNextPage = false;
					setIsRequesting(false, false, false);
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
                        EasyTrackerUtil.sendEvent("向下翻页", mChannelName,
                                String.format("第%1$d页", currentPageIndex));
                    }
                    isRequestingForNextPage = false;
                }
				// A response for a page other than the current one is dropped; it only ends the
				// request.
				if (mPageInfo.getPageIndex() == pageInfo.getPageIndex()) {
					// The merged result is assigned back to mListData; CacheDataManager decides
					// how the new page joins the existing rows.
					mListData = CacheDataManager.restructCacheData(mPageInfo,
					        mListData,
							list);
					mListAdapter.notifyDataSetChanged();
					// 成功后拉取数据后恢复状态
					setIsRequesting(false, false, false);
					mListener.onRequestFinish(true);
				} else {
					setIsRequesting(false, false, false);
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
				// For example, with a return count of 30 and a total of 95, page 3 starts at item
				// 90 and is requested, while page 4 would start at 120 and so marks the last page.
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
					// An error hides the loading view, a first-page start shows it, and any ending
					// shows the results.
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
		intent.putExtra("app_id", appId);
		getContext().startActivity(intent);
	}

	/**
	 * Shared by every request; cache hits and server replies both end in setData.
	 */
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
	 * Resets paging to page 0 and clears mIsLastPage.
	 */
	public void clearListData() {
		mPageInfo = new PageInfo(mChannelId, 0, 0, PAGE_SIZE, PAGE_SIZE, PAGE_SIZE);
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
		// Nothing here notifies the adapter, so redrawing the changed entry is up to the caller.
		Utils.updateAppState(appId, mListData);
	}
}
