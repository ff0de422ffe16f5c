/*
 * Builds a two-page screen, games then apps, where a TabHost and a ViewPager of two SSPAppListView
 * pages are kept in step, on top of BaseFragment's listener and active-state handling. getMainView
 * picks the starting tab from the host intent and lets the subclass build both lists in
 * initListView. It then wires the pager and calls the subclass's setCurrentTab. Tab clicks go
 * through onTabChanged, which requests that tab's data and moves the pager; swipes go through the
 * page listener, which moves the TabHost and logs analytics. The refresh, back-to-top and update
 * hooks act on whichever list mCurrentTabId selects.
 */
package com.sonyericsson.playnowchina.android.phone.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppListView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTabFragment extends BaseFragment implements TabHost.OnTabChangeListener
,SSPAppListView.SSPAppListViewListener{

    /**
     * Tags given to newTabSpec; onTabChanged compares the incoming tab id against them to tell
     * which tab was chosen.
     */
    protected static final String TAB_GAME_SPEC = "tab_game";

    protected static final String TAB_APP_SPEC = "tab_app";

    protected static final int TAB_ID_FOR_GAME = 0;
    protected static final int TAB_ID_FOR_APP = 1;

    protected TextView mGameTabView;
    protected TextView mAppTabView;

    /**
     * Holds 2 while the game tab is selected and TAB_ID_FOR_APP (1) while the app tab is selected.
     * Any other value, such as an unmapped intent extra like 5, matches no branch in
     * onRefreshAction, onBackToTop or doUpdateBackToTopState.
     */
    public int mCurrentTabId;

    protected TabHost mTabHost;

    public ViewPager mViewPager = null;
    protected MyPagerAdapter mMyPagerAdapter;

    protected SSPAppListView mGameListView = null;
    protected SSPAppListView mAppListView = null;

    /**
     * Used as the offscreen page limit, so with two pages both list views stay attached to the
     * pager.
     */
    protected int mFragmentCount = 2;
    /**
     * The last page index seen by the pager listener; re-selecting the same index is ignored.
     */
    protected int mCurrentFragment = 0;

    /**
     * Page order is game then app, as added in getMainView. Pager indices, tab indices and
     * updateTabHostUi positions all rely on this order.
     */
    protected ArrayList<SSPAppListView> mListViews = new ArrayList<SSPAppListView>();

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_base_tab_fragment, null);
        mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);

        // 根据入口参数确定初始标签：4 -> 游戏(2)，3 -> 应用(1)
        if (null != mActivity) {
            // With an extra of 3, mIsInitSwitch is set so that the first page change, which comes
            // from code and not the user, is not logged. Without a host activity, the id keeps its
            // field value.
            mCurrentTabId = mActivity.getIntent().getIntExtra("free_rank_app", 4);
            if (mCurrentTabId == 4) {
                mCurrentTabId = 2;
            }else if(mCurrentTabId == 3){
            	mCurrentTabId = BaseTabFragment.TAB_ID_FOR_APP;
            	mIsInitSwitch = true;
            }
        }


        mTabHost = (TabHost) mContentView.findViewById(android.R.id.tabhost);
        // setup() must run before addTab because this TabHost comes from an inflated layout and
        // not from a TabActivity.
        mTabHost.setup();
        mGameTabView = (TextView) inflater.inflate(R.layout.ssp_tab_fragment_tab_layout, null);
        mAppTabView = (TextView) inflater.inflate(R.layout.ssp_tab_fragment_tab_layout, null);

        mGameTabView.setText(getText(R.string.tab_game));
        mAppTabView.setText(getText(R.string.tab_app));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_GAME_SPEC)
                .setIndicator(mGameTabView).setContent(android.R.id.tabcontent));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_APP_SPEC)
                .setIndicator(mAppTabView).setContent(android.R.id.tabcontent));

        mTabHost.setOnTabChangedListener(this);

        // initListView is expected to assign mGameListView and mAppListView, which are then added
        // in game-then-app order as the pager pages.
        initListView(inflater);
        mListViews.add(mGameListView);
        mListViews.add(mAppListView);

        mMyPagerAdapter = new MyPagerAdapter(mListViews);
        mViewPager = (ViewPager) mContentView.findViewById(R.id.pager);
        mViewPager.setAdapter(mMyPagerAdapter);
        mViewPager.setAlwaysDrawnWithCacheEnabled(true);
        mViewPager.setAnimationCacheEnabled(true);
        mViewPager.setOffscreenPageLimit(mFragmentCount);


        // Swipes arrive here. Moving the TabHost to the same index fires onTabChanged, so a swipe
        // also triggers that tab's data request.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected oldtab=" + mCurrentFragment + " newtab=" + position);
                if (mCurrentFragment != position) {
                    mCurrentFragment = position;
                    mTabHost.setCurrentTab(mCurrentFragment);
                    updateTabHostUi(mCurrentFragment);
                    // 标签切换的GA打点，初始切换时不打点
                    if(!mIsInitSwitch){
    					// The analytics label depends on the subclass. A simple class name of
    					// "RankingFragment" selects the ranking label and ranking URLs, and any
    					// other class selects the new-item ones.
    					String activityName = "新品";
    					if(TAG.equals("RankingFragment")){
    						activityName = "排行";
    					}
    					String pageVieUrl = "";
                    	if(position == 0){
                    		EasyTrackerUtil.sendEvent("标签切换", activityName, "游戏标签");
                    		if(activityName.equals("新品")){
                    			pageVieUrl = getString(R.string.new_game_url);
        					} else {
        						pageVieUrl = getString(R.string.rank_game_url);
        					}
                    	} else if(position == 1){
                    		EasyTrackerUtil.sendEvent("标签切换", activityName, "应用标签");
                    		if(activityName.equals("新品")){
                    			pageVieUrl = getString(R.string.new_app_url);
        					} else {
        						pageVieUrl = getString(R.string.rank_app_url);
        					}
                    	}
                    	// The page-view URL stays empty for positions other than 0 and 1.
                    	HttpRequestManager.addPageViewInfo(pageVieUrl, "", 2, null);
                    	EasyTrackerUtil.sendView(getGALogTag());
                    }
                    // The flag is used up by the first real page change whether or not it would
                    // have been logged, so only one switch goes unlogged.
                    if(mIsInitSwitch){
                    	mIsInitSwitch = false;
                    }

                }
            }
        });
        mViewPager.setVisibility(View.VISIBLE);

        // setCurrentTab is the subclass hook and runs after the pager is wired. The tabs are then
        // painted from mCurrentTabId; for example, 2 highlights position 0.
        setCurrentTab();

        if (mCurrentTabId == 2) {
            updateTabHostUi(0);
        } else if (mCurrentTabId == BaseTabFragment.TAB_ID_FOR_APP) {
            updateTabHostUi(1);
        }
        return mContentView;
    }

    public boolean mIsInitSwitch = false;

    /**
     * The selected tab gets the selected background with white text, and the other gets the normal
     * background with gray text; a position other than 0 or 1 changes neither tab.
     */
    protected void updateTabHostUi(int position) {
        if (position == 0) {
            mGameTabView.setBackgroundResource(R.drawable.ssp_tab_selected_bg);
            mGameTabView.setTextColor(getResources().getColor(R.color.color_white));
            mAppTabView.setBackgroundResource(R.drawable.ss_tab_bg_normal_icn);
            mAppTabView.setTextColor(getResources().getColor(R.color.gray_color));
        } else if (position == 1) {
            mGameTabView.setBackgroundResource(R.drawable.ss_tab_bg_normal_icn);
            mGameTabView.setTextColor(getResources().getColor(R.color.gray_color));
            mAppTabView.setBackgroundResource(R.drawable.ssp_tab_selected_bg);
            mAppTabView.setTextColor(getResources().getColor(R.color.color_white));
        }
    }

    public abstract void requestGameList();
    public abstract void requestAPPList();
    public abstract void initListView(LayoutInflater inflater);
    public abstract void setCurrentTab();

    /**
     * Every selection requests the list again, so choosing a tab always refetches it. Afterwards
     * the back-to-top state and the error view are recomputed for the new tab, reusing the last
     * connection state.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId.equals(TAB_GAME_SPEC)) {
            mCurrentTabId = 2;
            requestGameList();
            mViewPager.setCurrentItem(0, true);
            updateTabHostUi(0);
        } else if (tabId.equals(TAB_APP_SPEC)) {
            mCurrentTabId = BaseTabFragment.TAB_ID_FOR_APP;
            requestAPPList();
            mViewPager.setCurrentItem(1, true);
            updateTabHostUi(1);
        }
        doUpdateBackToTopState();
        switchNetworkErrorView(mConnected);
    }

    /**
     * The SSPAppListViewListener callbacks are empty here so that subclasses override only what
     * they need.
     */
    @Override
    public void showLoadingView() {

    }

    @Override
    public void showResultView() {

    }

    @Override
    public void hideLoadingView() {

    }

    public void showRefreshView() {

    }

    public void updateJumpToTopVisibility(int visibility) {

    }

    /**
     * Serves the prebuilt list views as pages. Each page's key object is the view itself, which is
     * why isViewFromObject compares by identity.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<SSPAppListView> mListViews;

        public MyPagerAdapter(List<SSPAppListView> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            Log.d(TAG, "MyPagerAdapter destroyItem " + arg0 + " " + arg1);
            if (arg0 instanceof ViewPager) {
                ((ViewPager) arg0).removeView(mListViews.get(arg1));
            }
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            Log.d("instantiateItem",
                    "MyPagerAdapter  instantiateItem " + arg0 + " " + arg1);
            try {
                // A view still attached to another parent is detached first, since adding a view
                // that already has a parent throws. The view is inserted at index 0, and if
                // anything fails the error is logged and the view is still returned.
                if (mListViews.get(arg1).getParent() == null) {
                    if (arg0 instanceof ViewPager) {
                        ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
                    }
                } else {
                    ((ViewGroup) mListViews.get(arg1).getParent())
                            .removeView(mListViews.get(arg1));
                    if (arg0 instanceof ViewPager) {
                        ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "MyPagerAdapter  instantiateItem exception "
                        + mListViews.get(arg1).getParent());
                e.printStackTrace();

            }
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }
    }

    @Override
    public void doUpdateUI() {
        if (mGameListView != null) {
            mGameListView.getAppAdapter().notifyDataSetChanged();
        }
        if (mAppListView != null) {
            mAppListView.getAppAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void doUpdateAppDownloadState(String packageName) {
        if (mGameListView != null) {
            mGameListView.updateAppState(packageName);
        }
        if (mAppListView != null) {
            mAppListView.updateAppState(packageName);
        }

    }

    @Override
    protected void doUpdateBackToTopState() {
        if (mCurrentTabId == 2 && mGameListView != null) {
            if (mGameListView.getFirstVisiblePosition() == 0) {
                sendBackToTopStateChangeEvent(View.GONE);
            } else {
                sendBackToTopStateChangeEvent(View.VISIBLE);
            }
        } else if (mCurrentTabId == BaseTabFragment.TAB_ID_FOR_APP && mAppListView != null) {
            if (mAppListView.getFirstVisiblePosition() == 0) {
                sendBackToTopStateChangeEvent(View.GONE);
            } else {
                sendBackToTopStateChangeEvent(View.VISIBLE);
            }
        }

    }

    @Override
    public void onRefreshAction() {
        if (mCurrentTabId == 2) {
            requestGameList();
        } else if (mCurrentTabId == BaseTabFragment.TAB_ID_FOR_APP) {
            requestAPPList();
        }
    }

    @Override
    public void setIsRequesting(boolean isRequesting) {
        if (isRequesting) {
            sendRequestStateChangeEvent(REQUEST_STATE.REQUESTTING);
        } else {
            sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
        }
    }

    @Override
    public void onBackToTop() {
        if (mCurrentTabId == BaseTabFragment.TAB_ID_FOR_APP && mAppListView != null) {
            mAppListView.setSelection(0);
        }
        if (mCurrentTabId == 2 && mGameListView != null) {
            mGameListView.setSelection(0);
        }
        sendBackToTopStateChangeEvent(View.GONE);
    }


    @Override
    protected boolean hasData() {
        boolean ret = true;
        if (mTabHost.getCurrentTab() == 1) {
            if (mAppListView == null || mAppListView.getAppAdapter() == null
                    || mAppListView.getAppAdapter().getCount() <=0) {
                ret = false;
            }
        } else {
            if (mGameListView == null || mGameListView.getAppAdapter() == null
                    || mGameListView.getAppAdapter().getCount() <=0) {
                ret = false;
            }
        }

        return ret;
    }


}
