/*
 * Hosts the "new products" screen as two swipeable grid pages, games at index 0 and apps at index
 * 1, kept in step with a two-tab TabHost. The tab header and the ViewPager each forward changes to
 * the other, and both paths end in requestGameList or requestAPPList. Those set the shared
 * mCurrentTabId (2 for games, 1 for apps) before the grid loads. requestNetworkData then passes
 * that id to HttpRequestManager, and the refresh, back-to-top and analytics callbacks all branch
 * on it. The initial tab comes from an intent extra read in getMainView, and mIsInitSwitch keeps
 * that first programmatic switch out of the tab-switch analytics.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppGridView;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppListView;

import java.util.ArrayList;
import java.util.List;

public class NewProductFragment extends BaseFragment implements TabHost.OnTabChangeListener ,SSPAppListView.SSPAppListViewListener {
    protected static final String TAB_GAME_SPEC = "tab_game";
    protected static final String TAB_APP_SPEC = "tab_app";

    protected static final int TAB_ID_FOR_GAME = 0;
    protected static final int TAB_ID_FOR_APP = 1;

    /**
     * Request category for the visible tab: 2 means games and 1 means apps, unlike the 0/1 page
     * indexes in TAB_ID_FOR_GAME/TAB_ID_FOR_APP. Any other value makes the game/app branches below
     * do nothing.
     */
    public int mCurrentTabId;
    public ViewPager mViewPager = null;

    protected TabHost mTabHost;
    protected TextView mGameTabView;
    protected TextView mAppTabView;
    protected MyPagerGridViewAdapter mMyPagerAdapter;

    protected RelativeLayout mGameGridLayout = null;
    protected RelativeLayout mAppGridLayout = null;

    protected SSPAppGridView mGameGridView = null;
    protected SSPAppGridView mAppGridView = null;

    protected ArrayList<RelativeLayout> mGridViews = new ArrayList<RelativeLayout>();
    /**
     * Also passed to setOffscreenPageLimit, so with two pages neither grid is destroyed while the
     * other is shown.
     */
    protected int mFragmentCount = 2;
    /**
     * Last page index handled by onPageSelected, used to ignore repeat selections of the same
     * page.
     */
    protected int mCurrentFragment = 0;
    /**
     * 解决设置默认tab的bug,如默认显示app页面，会上报游戏tab的流量数据
     */
    public boolean mIsInitSwitch = false;

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_base_tab_fragment, null);
        mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);
        if (null != mActivity) {
            // Maps the "free_rank_app" extra to a category: absent (default 4) gives 2 (games),
            // and 3 gives 1 (apps) and arms mIsInitSwitch. Any other value is kept unchanged, so
            // an extra of 2 or 1 selects a tab without arming the flag.
            mCurrentTabId = mActivity.getIntent().getIntExtra("free_rank_app", 4);
            if (mCurrentTabId == 4) {
                 mCurrentTabId = 2;
            } else if (mCurrentTabId == 3) {
                mCurrentTabId = 1;
                mIsInitSwitch =true;
            }
        }

        mTabHost = (TabHost) mContentView.findViewById(android.R.id.tabhost);
        // setup() must run before addTab on a TabHost found in a layout rather than hosted by a
        // TabActivity.
        mTabHost.setup();//initialize TabHost

        mGameTabView = (TextView) inflater.inflate(R.layout.ssp_tab_fragment_tab_layout, null);
        mAppTabView = (TextView) inflater.inflate(R.layout.ssp_tab_fragment_tab_layout, null);
        mGameTabView.setText(getText(R.string.tab_game));
        mAppTabView.setText(getText(R.string.tab_app));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_GAME_SPEC)
                .setIndicator(mGameTabView)
                .setContent(android.R.id.tabcontent));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_APP_SPEC)
                .setIndicator(mAppTabView)
                .setContent(android.R.id.tabcontent));
        // The listener is attached only after both tabs exist. Adding the first tab makes TabHost
        // select tab 0, and onTabChanged would then reach mViewPager while it is still null.
        mTabHost.setOnTabChangedListener(this);

        initGridView(inflater);
        // List order fixes the page indexes: game grid at 0 and app grid at 1, matching the tab
        // order added above.
        mGridViews.add(mGameGridLayout);
        mGridViews.add(mAppGridLayout);

        mMyPagerAdapter = new MyPagerGridViewAdapter(mGridViews);
        mViewPager = (ViewPager) mContentView.findViewById(R.id.pager);
        mViewPager.setAdapter(mMyPagerAdapter);
        mViewPager.setAlwaysDrawnWithCacheEnabled(true);
        mViewPager.setAnimationCacheEnabled(true);
        mViewPager.setOffscreenPageLimit(mFragmentCount);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected oldtab=" + mCurrentFragment
                        + " newtab=" + position);
                // mCurrentFragment is updated before mTabHost.setCurrentTab. When that fires
                // onTabChanged, which calls setCurrentItem with the same position, a repeated
                // onPageSelected finds nothing changed and stops here.
                if (mCurrentFragment != position) {
                    mCurrentFragment = position;
                    mTabHost.setCurrentTab(position);
                    updateTabHostUi(position);
                    // Tab-switch analytics and the page-view record are skipped while
                    // mIsInitSwitch is set, so the first page change after starting on the app tab
                    // is not reported as a user switch.
                    if (!mIsInitSwitch) {
                        //添加tab切换的事件
                        String fragmentName = "新品";
                        // TAG is compared so that a fragment reporting itself as "RankingFragment"
                        // sends ranking labels and ranking page names instead of new-product ones.
                        if (TAG.equals("RankingFragment")) {
                            fragmentName = "排行";
                        }
                        String pageName = "";
                        if (position == TAB_ID_FOR_GAME) {
                            EasyTrackerUtil.sendEvent("标签切换", fragmentName, "游戏标签");
                            if (fragmentName.equals("新品")) {
                                pageName = getString(R.string.new_game_url);
                            } else {
                                pageName = getString(R.string.rank_game_url);
                            }
                        } else if (position == TAB_ID_FOR_APP) {
                            EasyTrackerUtil.sendEvent("标签切换", fragmentName, "应用标签");
                            if (fragmentName.equals("新品")) {
                                pageName = getString(R.string.new_app_url);
                            } else {
                                pageName = getString(R.string.rank_app_url);
                            }
                        }
                        // pageName stays empty if position is neither tab id.
                        HttpRequestManager.addPageViewInfo(pageName, "", 2, null);
                        //EasyTracker 统计Tab切换
                        EasyTrackerUtil.sendView(getGALogTag());
                    }
                    // The flag suppresses only one page change; from the next selection on,
                    // switches are tracked.
                    if (mIsInitSwitch) {
                        mIsInitSwitch = false;
                    }
                }
            }
        });
        mViewPager.setVisibility(View.VISIBLE);

        // Issues the first load for the chosen tab and moves the pager without animation. The tab
        // highlight is then set directly, because the pager's listener only restyles when the page
        // index actually changes.
        setCurrentTab();
        if (mCurrentTabId == 2) {
            updateTabHostUi(0);
        } else if (mCurrentTabId == 1) {
            updateTabHostUi(1);
        }
        return mContentView;
    }

    private void initGridView(LayoutInflater inflater) {
        if (null == mGameGridView) {
            mGameGridLayout = (RelativeLayout) inflater.inflate(
                    R.layout.ssp_tab_fragment_sub_tab_fragment_grid_layout, null);
            mGameGridView = (SSPAppGridView) mGameGridLayout.findViewById(R.id.sub_fragment_GridView);
            // Each grid gets this fragment as its listener plus the page URL string and analytics
            // label for its tab. The null checks keep existing grids if getMainView runs again.
            mGameGridView.init(this, 9, true, 2, false,
                    R.string.new_game_url, "游戏新品",mGameGridLayout);
        }

        if (null == mAppGridView) {
            mAppGridLayout = (RelativeLayout) inflater.inflate(
                    R.layout.ssp_tab_fragment_sub_tab_fragment_grid_layout, null);
            mAppGridView = (SSPAppGridView) mAppGridLayout.findViewById(R.id.sub_fragment_GridView);
            mAppGridView.init(this, 8, true, 2, false,
                    R.string.new_app_url, "应用新品",mAppGridLayout);
        }
    }

    /**
     * Highlights the selected tab header and greys the other; any index other than 0 or 1 leaves
     * both unchanged.
     */
    protected void updateTabHostUi(int index) {
        if (index == 0) {
            mGameTabView.setBackgroundResource(R.drawable.ssp_tab_selected_bg);
            mGameTabView.setTextColor(getResources().getColor(R.color.color_white));
            mAppTabView.setBackgroundResource(R.drawable.ss_tab_bg_normal_icn);
            mAppTabView.setTextColor(getResources().getColor(R.color.gray_color));
        } else if (index == 1) {
            mGameTabView.setBackgroundResource(R.drawable.ss_tab_bg_normal_icn);
            mGameTabView.setTextColor(getResources().getColor(R.color.gray_color));
            mAppTabView.setBackgroundResource(R.drawable.ssp_tab_selected_bg);
            mAppTabView.setTextColor(getResources().getColor(R.color.color_white));
        }
    }

    public void requestGameList() {
        // The category is set before networkRequest so that requestNetworkData, which reads this
        // shared field, asks for game data.
        mCurrentTabId = 2;
        mGameGridView.setVisibility(View.VISIBLE);
        mGameGridView.networkRequest();
    }

    public void requestAPPList() {
        mCurrentTabId = TAB_ID_FOR_APP;
        mAppGridView.setVisibility(View.VISIBLE);
        mAppGridView.networkRequest();
    }

    /**
     * Loading and result views are not managed by this fragment, so these callbacks are left
     * empty.
     */
    @Override
    public void setIsRequesting(boolean isRequesting) {
    }

    @Override
    public void showLoadingView() {
    }

    @Override
    public void showResultView() {
    }

    /**
     * Picks the page from mCurrentTabId: category 2 goes to page 0 and category 1 to page 1; any
     * other value selects nothing and loads nothing.
     */
    public void setCurrentTab() {
        if (mCurrentTabId == 2) {
            requestGameList();
            mViewPager.setCurrentItem(TAB_ID_FOR_GAME, false);
        } else if (mCurrentTabId == 1) {
            requestAPPList();
            mViewPager.setCurrentItem(TAB_ID_FOR_APP, false);
        }
    }

    @Override
    public void requestNetworkData(PageInfo mPageInfo, RequestCallback<List<AppInfo>> mRequestCallback) {
        // Uses the fragment-wide mCurrentTabId rather than which grid asked, so a grid's load gets
        // the category of the tab most recently selected.
        HttpRequestManager.getNewProductsAppList(mCurrentTabId, mPageInfo, mRequestCallback);
    }

    @Override
    public void onListScroll(int firstVisibleItem, int scrollState) {
        // The back-to-top button is shown only when scrolling has stopped away from the first
        // item; during any scroll it is hidden, and nothing is sent while the fragment is
        // inactive.
        if (mActive) {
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
    public void onRequestFinish(boolean needNotifyAdapter) {
        // A timeout toast appears only for an active fragment whose request returned nothing to
        // show. The network-error view is updated in every case.
        if (mActive) {
            if (!needNotifyAdapter) {
                showToast(R.string.connect_timeout);
            }
        }
        switchNetworkErrorView(mConnected);
    }

    @Override
    public void hideLoadingView() {

    }

    @Override
    public String getGALogTag() {
        // Any category other than 2, including an unset one, reports the app label.
        return mCurrentTabId == 2 ? "游戏新品" : "应用新品";

    }

    @Override
    protected void doUpdateBackToTopState() {
        // Recomputes the back-to-top button from the current grid's first visible position, for
        // example after a tab switch. It sends nothing when the category is unknown or that grid
        // does not exist.
        if (mCurrentTabId == 2 && mGameGridView != null) {
            if (mGameGridView.getFirstVisiblePosition() == 0) {
                sendBackToTopStateChangeEvent(View.GONE);
            } else {
                sendBackToTopStateChangeEvent(View.VISIBLE);
            }
        } else if (mCurrentTabId == 1 && mAppGridView != null) {
            if (mAppGridView.getFirstVisiblePosition() == 0) {
                sendBackToTopStateChangeEvent(View.GONE);
            } else {
                sendBackToTopStateChangeEvent(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRefreshAction() {
        // Refresh reloads only the tab currently shown.
        if (mCurrentTabId == 2) {
            requestGameList();
        } else if (mCurrentTabId == 1) {
            requestAPPList();
        }
    }

    @Override
    public void onBackToTop() {
        // Scrolls the current grid to the first item, then hides the button whether or not a grid
        // was scrolled.
        if (mCurrentTabId == 1 && null != mAppGridView) {
            mAppGridView.setSelection(0);
        }
        if (mCurrentTabId == 2 && null != mGameGridView) {
            mGameGridView.setSelection(0);
        }
        sendBackToTopStateChangeEvent(View.GONE);
    }

    @Override
    protected void doUpdateUI() {
        // Both grids are refreshed, not just the visible one, so the hidden page is current when
        // swiped to.
        if (null != mGameGridView) {
            mGameGridView.getAppAdapter().notifyDataSetChanged();
        }
        if (null != mAppGridView) {
            mAppGridView.getAppAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void doUpdateAppDownloadState(String packageName) {
        // The package's download state is pushed to both grids, since either may list the same
        // app.
        if (null != mGameGridView) {
            mGameGridView.updateAppState(packageName);
        }
        if (null != mAppGridView) {
            mAppGridView.updateAppState(packageName);
        }
    }

    @Override
    protected boolean hasData() {
        //TabHost包含两个gridview,一个对应于游戏新品，另一个对应于应用新品
        //返回当前tab对应的gridview是否有数据
        boolean hasData = true;
        // Unlike the other methods, this checks the TabHost index (0 or 1) rather than
        // mCurrentTabId. A missing grid, a missing adapter or zero items all count as no data.
        if (mTabHost.getCurrentTab() == TAB_ID_FOR_APP) {
            if (null == mAppGridView
                    || null == mAppGridView.getAppAdapter()
                    || mAppGridView.getAppAdapter().getCount() <= 0) {
                hasData = false;
            }
        } else {
            if (null == mGameGridView
                    || null == mGameGridView.getAppAdapter()
                    || mGameGridView.getAppAdapter().getCount() <= 0) {
                hasData = false;
            }
        }
        return hasData;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab taps reach the pager here: the matching list loads, the pager animates to the page,
        // and the highlight updates. Unknown tab ids fall through to the state refreshes below.
        if (tabId.equals(TAB_GAME_SPEC)) {
            requestGameList();
            mViewPager.setCurrentItem(TAB_ID_FOR_GAME, true);
            updateTabHostUi(0);
        } else if (tabId.equals(TAB_APP_SPEC)) {
            requestAPPList();
            mViewPager.setCurrentItem(TAB_ID_FOR_APP, true);
            updateTabHostUi(1);
        }
        // The back-to-top button and the error view are re-evaluated for the newly shown grid.
        doUpdateBackToTopState();
        switchNetworkErrorView(mConnected);
    }
    /**
     * Serves a fixed list of prebuilt grid layouts as pages and returns each layout itself as its
     * page key.
     */
    public class MyPagerGridViewAdapter extends PagerAdapter {

        public List<RelativeLayout> mGridViews;

        public MyPagerGridViewAdapter(List<RelativeLayout> mListViews) {
            // Keeps the caller's list rather than a copy, so getCount follows later changes to
            // mGridViews.
            mGridViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.d(TAG, "MyPagerAdapter destroyItem " + container + " " + position);
            // Only the ViewPager's own container is touched; other container types are ignored.
            if (container instanceof ViewPager) {
                ((ViewPager) container).removeView(mGridViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return mGridViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            Log.d("instantiateItem", "MyPagerAdapter  instantiateItem " + container + " " + position);
            try {
                // A view that still has a parent is detached first, since adding a view that
                // already has a parent throws. That can happen when the same layout is
                // re-instantiated after getMainView runs again.
                if (mGridViews.get(position).getParent() == null) {
                    if (container instanceof ViewPager)
                        ((ViewPager) container).addView(mGridViews.get(position), 0);
                } else {
                    ((ViewGroup) mGridViews.get(position).getParent()).removeView(mGridViews.get(position));
                    if (container instanceof ViewPager)
                        ((ViewPager) container).addView(mGridViews.get(position), 0);
                }

            } catch (Exception e) {
                // Failures are logged and swallowed, and the layout is still returned as the page
                // key.
                Log.e(TAG, "MyPagerAdapter  instantiateItem exception " + mGridViews.get(position).getParent());
                e.printStackTrace();
            }
            return mGridViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so nothing is restored in restoreState either.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

}
