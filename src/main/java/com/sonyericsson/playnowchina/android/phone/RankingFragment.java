/*
 * Shows game and app rankings as two list pages, reusing the tab, pager and scroll handling of
 * BaseTabFragment. Selecting a tab sets mCurrentTabId (2 for games, 1 for apps) and starts that
 * list's request. requestNetworkData turns the id into a ranking query that also carries a fixed
 * "desc" argument.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.phone.base.BaseTabFragment;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppListView;

import java.util.List;

/**
 * Fragment for displaying Rankings of games and apps.
 */
public class RankingFragment extends BaseTabFragment {

    @Override
    public void requestGameList() {
        // Set before networkRequest so that requestNetworkData sends category 2.
        mCurrentTabId = 2;
        mGameListView.setVisibility(View.VISIBLE);
        mGameListView.networkRequest();
    }

    @Override
    public void requestAPPList() {
        mCurrentTabId = 1;
        mAppListView.setVisibility(View.VISIBLE);
        mAppListView.networkRequest();
    }

    @Override
    public void setCurrentTab() {
        if (mCurrentTabId == 2) {
            requestGameList();
            // Category 2 maps to page 0 and category 1 to page 1; other values change nothing.
            mViewPager.setCurrentItem(0, false);
        } else if (mCurrentTabId == 1) {
            requestAPPList();
            mViewPager.setCurrentItem(1, false);
        }
    }

    @Override
    public void initListView(LayoutInflater inflater) {
        if (null == mGameListView) {
            mGameListView = (SSPAppListView) inflater.inflate(
                    R.layout.ssp_tab_fragment_sub_tab_fragment_layout, null);
            // Each list is created only once, receives this fragment as its listener, and gets its
            // tab's ranking URL and analytics label.
            mGameListView.init(this, 4, true, 2, true,
                    R.string.rank_game_url, "游戏排行");
        }

        if (null == mAppListView) {
            mAppListView = (SSPAppListView) inflater.inflate(
                    R.layout.ssp_tab_fragment_sub_tab_fragment_layout, null);
            mAppListView.init(this, 3, true, 2, true,
                    R.string.rank_app_url, "应用排行");
        }

    }

    @Override
    public void requestNetworkData(PageInfo mPageInfo,
            RequestCallback<List<AppInfo>> mRequestCallback) {
        // Always passes "desc" with the shared category, whichever list issued the request.
        HttpRequestManager.getFreeAppList(mCurrentTabId, "desc",
                mPageInfo, mRequestCallback);
    }

    @Override
    public void onListScroll(int firstVisibleItem, int scrollState) {
        if (mActive) {
            // Same rule as the grid screen: the back-to-top button is visible only when scrolling
            // is idle and the first item is off the top.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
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
    public String getGALogTag() {
        // Any value other than 2 reports the app ranking label.
        return mCurrentTabId == 2 ? "游戏排行" : "应用排行";
    }

    @Override
    protected void doUpdateBackToTopState() {
        // Adds nothing to the base behaviour.
        super.doUpdateBackToTopState();
    }

    @Override
    public void onRequestFinish(boolean needNotifyAdapter) {
        // Shows the timeout toast only while active and when nothing was loaded, then always
        // updates the error view.
        if (mActive) {
            if (!needNotifyAdapter) {
                showToast(R.string.connect_timeout);
            }
        }
        switchNetworkErrorView(mConnected);
    }
}
