/*
 * Shows two pages, games and apps, each with a horizontally scrolling two-row grid of categories
 * above a list of the apps in the selected category, and keeps a TabHost and a ViewPager in step.
 * Category lists and pages of apps come from HttpRequestManager callbacks, which hand results to
 * runOnUiThread blocks that fill the lists, size the grid and chain the first app request. Each
 * app list's top margin, kept between 0 and the grid height, is changed by drag gestures in the
 * touch listeners and animated by a Handler that keeps re-posting DPoint messages until the margin
 * reaches an end. Both tabs share the request flags, the footer view and the Handler, while page
 * state, selected category and margin are kept per tab. initListView has to run before any request
 * or touch, because it creates the adapters, sizes and Handler that the other methods use.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Category;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.AppAdapter;
import com.sonyericsson.playnowchina.android.phone.adapter.CategoryAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.CustomHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for tab changes so a tab click moves the ViewPager; page swipes move the TabHost back
 * through the pager listener set up in getMainView.
 */
public class CategoryFragment extends BaseFragment implements TabHost.OnTabChangeListener {

    /**
     * Tab tags, matched in onTabChanged to tell which tab was picked.
     */
    protected static final String TAB_APP_SPEC = "tab_app";

    protected static final String TAB_GAME_SPEC = "tab_game";

    /**
     * The game tab is position 0 in the TabHost and ViewPager, but everywhere it is used as a
     * request type, adapter type or mCurrentTabId it appears as TAB_ID_FOR_GAME + 2, that is 2;
     * the app tab uses 1 for both.
     */
    protected static final int TAB_ID_FOR_GAME = 0;

    protected static final int TAB_ID_FOR_APP = 1;

    private static final String TAG = "CategoryFragment1";

    /**
     * Milliseconds to wait before the grid-reveal animation starts in onTabSelected and
     * onBackToTop.
     */
    private static final int MESSAGE_DELAY = 200;

    /**
     * Handler message codes; the 'what' field tells handleMessage and modifyListView which list's
     * margin to animate.
     */
    private static final int MODIFY_APP_LIST_MARGINTOP = 1000;

    private static final int MODIFY_GAME_LIST_MARGINTOP = 1001;

    /**
     * Holds the request type of the visible tab, 2 for games or 1 for apps, not its pager
     * position; the game tab is shown first.
     */
    protected int mCurrentTabId = TAB_ID_FOR_GAME + 2;

    protected TabHost mTabHost;

    protected TextView mAppTabView;

    protected TextView mGameTabView;

    /**
     * One loading row shared by both app lists; it is attached only while a later page is being
     * fetched.
     */
    private RelativeLayout mFooter = null;

    protected ViewPager mViewPager = null;

    protected CategoryPagerAdapter mCategoryPagerAdapter;

    /**
     * Pager pages in order: the game content view at index 0, the app content view at index 1.
     */
    protected List<View> mContentListViews = new ArrayList<View>();

    private View mGameCategoryContentView;

    private View mAppCategoryContentView;

    private GridView mGameCategoryListView;

    private CategoryAdapter mGameCategoryListAdapter;

    private CustomHorizontalScrollView mGameCategoryCustomHorizontalScrollView;

    private GridView mAppCategoryListView;

    private CategoryAdapter mAppCategoryListAdapter;

    private CustomHorizontalScrollView mAppCategoryCustomHorizontalScrollView;

    /**
     * Backing lists of the two CategoryAdapters; setCategoryData clears and refills them in place
     * so each adapter keeps seeing the same list object.
     */
    private List<Category> mAppCategoryList = new ArrayList<Category>();

    private List<Category> mGameCategoryList = new ArrayList<Category>();

    /**
     * Apps of the selected category, grown page by page; setAppListData replaces the field with
     * the list returned by CacheDataManager.restructCacheData.
     */
    private List<AppInfo> mAppListData = new ArrayList<AppInfo>();

    private List<AppInfo> mGameListData = new ArrayList<AppInfo>();

    /**
     * Paging state for the category requests; responses only update their total count.
     */
    private PageInfo mGameCategoryPageInfo = new PageInfo(6, 0, 0, 10, 30, 30);

    private PageInfo mAppCategoryPageInfo = new PageInfo(5, 0, 0, 10, 30, 30);

    /**
     * Paging state for the app lists: the page index is raised on pull-to-load, rolled back when
     * that request fails, and the whole object is rebuilt with the initial arguments when a new
     * category is clicked.
     */
    private PageInfo mGamePageInfo = new PageInfo(6, 0, 0, 10, 30, 30);

    private PageInfo mAppPageInfo = new PageInfo(5, 0, 0, 10, 30, 30);

    /**
     * Set while a category list request is in flight, so a second getCategoryList call is dropped.
     */
    private boolean isCategoryRequesting = false;

    /**
     * Set while an app list request is in flight; it is shared by both tabs, so only one app
     * request runs at a time across them.
     */
    private boolean isRequesting = false;

    private boolean mAppScrollDown = false;

    private boolean mGameScrollDown = false;

    /**
     * Set by getCategoryDetailList once the item index reaches the total count; it stops ACTION_UP
     * from asking for more pages until a category click clears it.
     */
    private boolean mAppLastPage = false;

    private boolean mGameLastPage = false;

    /**
     * Marks a back-to-top that has to wait for the list to settle before the grid is reopened; the
     * scroll listener finishes it.
     */
    private boolean mIsAppBackToTop = false;

    private boolean mIsGameBackToTop = false;

    /**
     * Selected category id per tab; -1 means none yet, which makes setCategoryData pick the first
     * category.
     */
    private int mAppCategoryId = -1;

    private int mGameCategoryId = -1;

    /**
     * Current top margin in pixels of each app list; every assignment clamps it to 0..MARGINTOP,
     * where MARGINTOP leaves the whole grid visible above the list.
     */
    private int mAppMarginTop;

    private int mGameMarginTop;

    /**
     * Snap threshold in modifyListView; it is read from the category item height dimension.
     */
    private static int HALFMARGINTOP;

    private static int CATEGORY_ITEM_WIDTH;

    private static int CATEGORY_ITEM_WIDTH_SMALLER;

    /**
     * Grid height in pixels, the largest margin an app list can have.
     */
    private static int MARGINTOP;

    private static int CATEGORY_GRIDVIEW_HEIGHT;

    /**
     * Pixel step added to or taken from yto each time modifyListView re-posts itself, which makes
     * each animation step larger than the last.
     */
    private static int DALTAY;

    /**
     * Vertical travel in pixels under which a gesture counts as a click rather than a drag.
     */
    private static int CLICK_MOVE_THRESHOLD_DELTAY;

    /**
     * Category count above which the grid switches to the smaller column width.
     */
    private static int CATEGORY_ITEM_MOUNT;

    /**
     * Largest number of categories shown from one response.
     */
    private static final int CATEGORY_MAX_AMOUNT = 10;

    /**
     * Used as the ViewPager offscreen limit, so both pages stay built.
     */
    private static final int FRAGMENTCOUNT = 2;

    /**
     * Touch positions: Down is where the finger went down, From is the previous move, To is the
     * current move, Up is where it lifted.
     */
    private float mAppYDown, mAppYUp, mAppYFrom, mAppYTo;

    private float mGameYDown, mGameYUp, mGameYFrom, mGameYTo;

    /**
     * Created at the end of initListView on the thread running it, so margin animation steps run
     * on that thread's message loop.
     */
    private Handler mHandler;

    private ListView mAppListView;

    private ListView mGameListView;

    private AppAdapter<AppInfo> mAppListAdapter;

    private AppAdapter<AppInfo> mGameListAdapter;

    @Override
    public void onRefreshAction() {
        if (TAB_ID_FOR_APP == mCurrentTabId) {
            if (mAppCategoryList != null && mAppCategoryList.size() == 0) {
                getCategoryList(TAB_ID_FOR_APP);
            } else {
                getCategoryDetailList(TAB_ID_FOR_APP, mAppCategoryId);
            }
        } else if (TAB_ID_FOR_GAME + 2 == mCurrentTabId) {
            if (mGameCategoryList != null && mGameCategoryList.size() == 0) {
                getCategoryList(TAB_ID_FOR_GAME + 2);
            } else {
                getCategoryDetailList(TAB_ID_FOR_GAME + 2, mGameCategoryId);
            }
        }
    }

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.ssp_base_tab_fragment, null);
        mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);

        mTabHost = (TabHost) mContentView.findViewById(android.R.id.tabhost);
        // setup() is needed before addTab when the TabHost is not hosted by a TabActivity.
        mTabHost.setup();

        mGameTabView = (TextView) inflater.inflate(R.layout.ssp_tab_fragment_tab_layout, null);

        mAppTabView = (TextView) inflater.inflate(R.layout.ssp_tab_fragment_tab_layout, null);

        mGameTabView.setText(getText(R.string.tab_game));
        mAppTabView.setText(getText(R.string.tab_app));
        // Both tabs point at the same tabcontent placeholder; the visible page content comes from
        // the ViewPager instead.
        mTabHost.addTab(mTabHost.newTabSpec(TAB_GAME_SPEC).setIndicator(mGameTabView).setContent(android.R.id.tabcontent));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_APP_SPEC).setIndicator(mAppTabView).setContent(android.R.id.tabcontent));
        // Registered after both tabs are added, so the first tab selected while adding does not
        // reach onTabChanged.
        mTabHost.setOnTabChangedListener(this);

        // Must run before the page list is built, because it inflates the two content views added
        // next.
        initListView(inflater);

        mContentListViews.add(mGameCategoryContentView);
        mContentListViews.add(mAppCategoryContentView);

        mCategoryPagerAdapter = new CategoryPagerAdapter(mContentListViews);
        mViewPager = (ViewPager) mContentView.findViewById(R.id.pager);
        mViewPager.setAdapter(mCategoryPagerAdapter);
        mViewPager.setAlwaysDrawnWithCacheEnabled(true);
        mViewPager.setAnimationCacheEnabled(true);
        mViewPager.setOffscreenPageLimit(FRAGMENTCOUNT);
        // A swipe selects the matching tab, recolors the tab views and runs onTabSelected, which
        // resets that list's margin and starts the grid-reveal animation.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
                updateTabHostUi(position);
                onTabSelected(position);
            }
        });

        mAppCategoryCustomHorizontalScrollView.setViewPager(mViewPager);
        mGameCategoryCustomHorizontalScrollView.setViewPager(mViewPager);
        mViewPager.setVisibility(View.VISIBLE);
        // Matches the TabHost, whose first tab is the game tab, with updateTabHostUi(0) coloring
        // it as selected.
        mCurrentTabId = TAB_ID_FOR_GAME + 2;
        updateTabHostUi(0);

        return mContentView;
    }

    /**
     * Copies layout sizes from resources into static fields; MARGINTOP and
     * CATEGORY_GRIDVIEW_HEIGHT both get the grid height, so a list with the full margin starts
     * exactly below the grid.
     */
    synchronized private void initConstancData() {
        HALFMARGINTOP = getResources().getDimensionPixelSize(R.dimen.ssp_category_item_height);
        CATEGORY_ITEM_WIDTH = getResources().getDimensionPixelSize(R.dimen.ssp_category_item_width);
        CATEGORY_ITEM_WIDTH_SMALLER = getResources().getDimensionPixelSize(R.dimen.ssp_category_item_width_smaller);
        MARGINTOP = getResources().getDimensionPixelSize(R.dimen.ssp_category_gridview_height);
        CATEGORY_GRIDVIEW_HEIGHT = MARGINTOP;
        DALTAY = getResources().getDimensionPixelSize(R.dimen.ssp_category_app_list_scroll_ydelta);
        CLICK_MOVE_THRESHOLD_DELTAY = getResources().getDimensionPixelSize(
                R.dimen.ssp_category_app_list_click_move_threshhold_ydelta);
        CATEGORY_ITEM_MOUNT = getResources().getInteger(R.integer.category_item_mount);
    }

    /**
     * Inflates each content view, the footer and the horizontal scroll views only when still null,
     * then rebuilds grids, adapters, listeners and the Handler, and finally requests the current
     * tab's categories.
     */
    public void initListView(LayoutInflater inflater) {
        if (null == mAppCategoryContentView) {
            mAppCategoryContentView = inflater.inflate(R.layout.ssp_category_fragment, null);
        }
        if (null == mGameCategoryContentView) {
            mGameCategoryContentView = inflater.inflate(R.layout.ssp_category_fragment, null);
        }
        if (null == mFooter) {
            mFooter = (RelativeLayout) inflater.inflate(R.layout.ssp_foot_loading, null);
        }
        if (null == mAppCategoryCustomHorizontalScrollView) {
            mAppCategoryCustomHorizontalScrollView = (CustomHorizontalScrollView) mAppCategoryContentView
                    .findViewById(R.id.ssp_category_horizontal);
        }
        if (null == mGameCategoryCustomHorizontalScrollView) {
            mGameCategoryCustomHorizontalScrollView = (CustomHorizontalScrollView) mGameCategoryContentView
                    .findViewById(R.id.ssp_category_horizontal);
        }

        // Each page uses the same layout, so the same ids are looked up separately in each content
        // view.
        mAppCategoryListView = (GridView) mAppCategoryContentView.findViewById(R.id.ssp_category_gridview);
        mGameCategoryListView = (GridView) mGameCategoryContentView.findViewById(R.id.ssp_category_gridview);
        // The adapters wrap the category list fields directly, so setCategoryData only needs to
        // refill those lists and notify.
        mAppCategoryListAdapter = new CategoryAdapter(mActivity, TAB_ID_FOR_APP, mAppCategoryList);
        mGameCategoryListAdapter = new CategoryAdapter(mActivity, TAB_ID_FOR_GAME + 2, mGameCategoryList);
        mAppCategoryListView.setAdapter(mAppCategoryListAdapter);
        mGameCategoryListView.setAdapter(mGameCategoryListAdapter);

        initConstancData();
        int mAppCategoryListSize;
        // Two rows of categories mean ceil(size/2) columns: 5 categories give 5/2 + 1 = 3 columns,
        // 4 give 2.
        if (mAppCategoryList.size() % 2 == 0) {
            mAppCategoryListSize = mAppCategoryList.size() / 2;
        } else {
            mAppCategoryListSize = mAppCategoryList.size() / 2 + 1;
        }
        int gameCategoryListSize;
        if (mGameCategoryList.size() % 2 == 0) {
            gameCategoryListSize = mGameCategoryList.size() / 2;
        } else {
            gameCategoryListSize = mGameCategoryList.size() / 2 + 1;
        }
        LinearLayout.LayoutParams appCategoryLayoutParams = new LinearLayout.LayoutParams(mAppCategoryListView.getLayoutParams());
        appCategoryLayoutParams.width = CATEGORY_ITEM_WIDTH * mAppCategoryListSize;
        LinearLayout.LayoutParams gameCategoryLayoutParams = new
                LinearLayout.LayoutParams(mGameCategoryListView.getLayoutParams());
        gameCategoryLayoutParams.width = CATEGORY_ITEM_WIDTH * gameCategoryListSize;

        // add listener
        mAppCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A category tap records an analytics event, passes the tapped position to the
                // adapter's notifyDataSetChanged overload, then starts that category from its
                // first page.
                try {
                    EasyTrackerUtil.sendEvent("点击应用分类", "应用分类", mAppCategoryList.get(position).getName());
                    mAppCategoryListAdapter.notifyDataSetChanged(position);
                    // If the id is not numeric, NumberFormatException skips the clearing and
                    // reload below, though the highlight has already been applied.
                    mAppCategoryId = Integer.parseInt(mAppCategoryList.get(position).getId());
                    mAppListData.clear();
                    mAppListAdapter.notifyDataSetChanged();
                    // A fresh PageInfo with the initial arguments resets the page index and item
                    // index, so the first request asks for the first page of the new category.
                    mAppPageInfo = new PageInfo(5, 0, 0, 10, 30, 30);
                    mAppLastPage = false;
                    getCategoryDetailList(TAB_ID_FOR_APP, mAppCategoryId);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "firstEnter categoryid NumberFormatException");
                }
            }
        });

        mGameCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same steps as the app grid, using the game list, page state and type 2.
                try {
                    EasyTrackerUtil.sendEvent("点击游戏分类", "游戏分类", mGameCategoryList.get(position).getName());
                    mGameCategoryListAdapter.notifyDataSetChanged(position);
                    mGameCategoryId = Integer.parseInt(mGameCategoryList.get(position).getId());
                    mGameListData.clear();
                    mGameListAdapter.notifyDataSetChanged();
                    mGamePageInfo = new PageInfo(6, 0, 0, 10, 30, 30);
                    mGameLastPage = false;
                    getCategoryDetailList(TAB_ID_FOR_GAME + 2, mGameCategoryId);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "firstEnter categoryid NumberFormatException");
                }
            }
        });

        mAppListView = (ListView) mAppCategoryContentView.findViewById(R.id.ssp_category_app_list);
        mGameListView = (ListView) mGameCategoryContentView.findViewById(R.id.ssp_category_app_list);
        LinearLayout.LayoutParams appListLayoutParams =
                new LinearLayout.LayoutParams(mAppListView.getLayoutParams());
        // Lists start with the full margin, so the category grid is fully visible when a page
        // first shows.
        appListLayoutParams.topMargin = MARGINTOP;
        mAppListView.setLayoutParams(appListLayoutParams);
        LinearLayout.LayoutParams gameListLayoutParams =
                new LinearLayout.LayoutParams(mGameListView.getLayoutParams());
        gameListLayoutParams.topMargin = MARGINTOP;
        mGameListView.setLayoutParams(gameListLayoutParams);
        mAppListAdapter =
                new AppAdapter<AppInfo>(mActivity, mAppListData, false, R.string.category_detail_url, "应用分类");
        mGameListAdapter =
                new AppAdapter<AppInfo>(mActivity, mGameListData, false, R.string.category_detail_url, "游戏分类");

        // On platform versions before API 19, ListView accepts footers only when they are added
        // before setAdapter; adding and removing mFooter here lets setFooterState add it later.
        mAppListView.addFooterView(mFooter);
        mAppListView.setAdapter(mAppListAdapter);
        mAppListView.removeFooterView(mFooter);
        mGameListView.addFooterView(mFooter);
        mGameListView.setAdapter(mGameListAdapter);
        mGameListView.removeFooterView(mFooter);

        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the data, such as the footer row, is ignored.
                if (position >= mAppListData.size()) {
                    return;
                }
                EasyTrackerUtil.sendEvent("点击内容", "分类子页面", mAppListData.get(position).getName());
                startAppDetailActivity(mAppListData.get(position).getId());
            }
        });

        mGameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= mGameListData.size()) {
                    return;
                }
                EasyTrackerUtil.sendEvent("点击内容", "分类子页面", mGameListData.get(position).getName());
                startAppDetailActivity(mGameListData.get(position).getId());
            }
        });

        // Turns vertical drags into changes of the list's top margin, so dragging opens or closes
        // the category grid; events it returns true for never reach the ListView's own scrolling
        // or click handling.
        mAppListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // get down point
                        mAppYDown = event.getY();
                        mAppYFrom = mAppYDown;
                        // Every assignment clamps mAppMarginTop into this range, so each down
                        // event is consumed and the gesture stays with this listener.
                        if ((mAppMarginTop >= 0) && (mAppMarginTop <= MARGINTOP)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A margin between the two ends is snapped by modifyListView; the DPoint
                        // carries the whole gesture.
                        if ((mAppMarginTop != 0) && (mAppMarginTop != MARGINTOP)) {
                            mAppYUp = event.getY();
                            mHandler.sendMessage(mHandler.obtainMessage(MODIFY_APP_LIST_MARGINTOP,
                                    new DPoint(mAppYDown, mAppYFrom, mAppYTo, mAppYUp)));
                            return true;
                        } else {
                            if (mAppMarginTop == 0) {
                                if (mAppListView.getFirstVisiblePosition() == 0) {
                                    // The list is at its top with the grid closed: a drag longer
                                    // than the threshold is consumed so it is not taken as a
                                    // click.
                                    if (Math.abs(mAppYDown - event.getY()) > CLICK_MOVE_THRESHOLD_DELTAY) {
                                        return true;
                                    }
                                } else {
                                    // The grid is closed, the list is scrolled and its last data
                                    // row is showing, so the next page is requested unless a
                                    // request is running or the last page was reached.
                                    if (!mAppLastPage && !isRequesting
                                            && mAppListView.getLastVisiblePosition() == mAppListData.size() - 1) {
                                        // The next page's item index is page index times page
                                        // size: if the return number were 10, page 0 becomes page
                                        // 1 with item index 10.
                                        if (mAppPageInfo.getItemIndex() < mAppPageInfo.getTotalCount()) {
                                            mAppPageInfo.setPageIndex(mAppPageInfo.getPageIndex() + 1);
                                            mAppPageInfo.setItemIndex(mAppPageInfo.getPageIndex()
                                                    * mAppPageInfo.getReturnNum());
                                        }
                                        // Lets setAppListData log a page-turn event for this
                                        // response.
                                        isRequestingForNextPage = true;
                                        getCategoryDetailList(TAB_ID_FOR_APP, mAppCategoryId);
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Movement is left to the ListView when the grid is closed and the list is
                        // scrolled, or when the finger has moved no more than the click threshold
                        // from where it went down.
                        if (((mAppMarginTop == 0) && (mAppListView.getFirstVisiblePosition() > 0))
                                || Math.abs(mAppYDown - event.getY()) <= CLICK_MOVE_THRESHOLD_DELTAY) {
                            break;
                        }
                        if (Math.abs(mAppYFrom - event.getY()) < 1.0F) {
                            // to prevent many times action move insteadof only
                            // one
                            return true;
                        }
                        // get the direction of scroll
                        mAppScrollDown = (event.getY() - mAppYFrom) >= 0;
                        // With the grid closed, an upward drag just scrolls the list.
                        if ((mAppMarginTop == 0) && !mAppScrollDown) {
                            break;
                        }
                        mAppYTo = event.getY();
                        float dy = mAppYTo - mAppYFrom;
                        // set margin top of applist,if up direction, the
                        // margin decrease
                        float tmp = mAppMarginTop + dy;
                        // With the grid already closed, a drag that would push the margin below
                        // zero is left to the ListView.
                        if ((mAppMarginTop == 0) && (tmp < 0)) {
                            break;
                        }

                        if (tmp < 0) {
                            mAppMarginTop = 0;
                        } else if (tmp > MARGINTOP) {
                            mAppMarginTop = MARGINTOP;
                        } else {
                            mAppMarginTop = (int) tmp;
                        }
                        // With no activity the margin value and position still track the finger,
                        // but no layout change is posted.
                        if (mActivity == null) {
                            mAppYFrom = mAppYTo;
                            return true;
                        }
                        // A live drag cancels any snap animation still queued for this list.
                        mHandler.removeMessages(MODIFY_APP_LIST_MARGINTOP);

                        if (mAppScrollDown) {
                            // Pulling down only moves the list while its first row is showing;
                            // otherwise the list scrolls back to the top first.
                            if (mAppListView.getFirstVisiblePosition() == 0) {
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mActivity != null) {
                                            LinearLayout.LayoutParams param = new
                                                    LinearLayout.LayoutParams(mAppListView.getLayoutParams());
                                            param.topMargin = mAppMarginTop;
                                            mAppListView.setLayoutParams(param);

                                            mAppListView.postInvalidate();
                                            mAppCategoryListView.postInvalidate();
                                        }
                                    }
                                });
                            }
                            // Once the grid is fully open and the list is near its top, returning
                            // false lets the ListView scroll on its own.
                            if ((mAppMarginTop == MARGINTOP) && (mAppListView.getFirstVisiblePosition() <= 3)) {
                                mAppYFrom = mAppYTo;
                                return false;
                            }
                        } else {
                            // An upward drag always shrinks the margin, whatever the list's scroll
                            // position.
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mActivity != null) {
                                        LinearLayout.LayoutParams param = new
                                                LinearLayout.LayoutParams(mAppListView.getLayoutParams());
                                        param.topMargin = mAppMarginTop;
                                        mAppListView.setLayoutParams(param);
                                        mAppListView.postInvalidate();
                                    }
                                }
                            });
                        }
                        // The next move measures its delta from here, so the margin follows the
                        // finger step by step.
                        mAppYFrom = mAppYTo;
                        return true;
                }
                return false;
            }
        });

        // Same gesture handling as the app list, using the game fields and message code.
        mGameListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // get down point
                        mGameYDown = event.getY();
                        mGameYFrom = mGameYDown;

                        if ((mGameMarginTop >= 0) && (mGameMarginTop <= MARGINTOP)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if ((mGameMarginTop != 0) && (mGameMarginTop != MARGINTOP)) {
                            mGameYUp = event.getY();
                            mHandler.sendMessage(mHandler.obtainMessage(MODIFY_GAME_LIST_MARGINTOP,
                                    new DPoint(mGameYDown, mGameYFrom, mGameYTo, mGameYUp)));
                            return true;
                        } else {
                            if (mGameMarginTop == 0) {
                                if (mGameListView.getFirstVisiblePosition() == 0) {
                                    if (Math.abs(mGameYDown - event.getY()) > CLICK_MOVE_THRESHOLD_DELTAY) {
                                        return true;
                                    }
                                } else {
                                    if (!mGameLastPage && !isRequesting
                                            && mGameListView.getLastVisiblePosition() == mGameListData.size() - 1) {
                                        if (mGamePageInfo.getItemIndex() < mGamePageInfo.getTotalCount()) {
                                            mGamePageInfo.setPageIndex(mGamePageInfo.getPageIndex() + 1);
                                            mGamePageInfo.setItemIndex(mGamePageInfo.getPageIndex()
                                                    * mGamePageInfo.getReturnNum());
                                        }
                                        isRequestingForNextPage = true;
                                        getCategoryDetailList(TAB_ID_FOR_GAME + 2, mGameCategoryId);
                                    }
                                }
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (((mGameMarginTop == 0) && (mGameListView.getFirstVisiblePosition() > 0))
                                || Math.abs(mGameYDown - event.getY()) <= CLICK_MOVE_THRESHOLD_DELTAY) {
                            break;
                        }
                        if (Math.abs(mGameYFrom - event.getY()) < 1.0F) {
                            // to prevent many times action move insteadof only
                            // one
                            return true;
                        }
                        // get the direction of scroll

                        mGameScrollDown = (event.getY() - mGameYFrom) >= 0;

                        if ((mGameMarginTop == 0) && !mGameScrollDown) {
                            break;
                        }

                        mGameYTo = event.getY();
                        float dy = mGameYTo - mGameYFrom;
                        // set margin top of gamelist,if up direction, the
                        // margin decrease

                        float tmp = mGameMarginTop + dy;

                        if ((mGameMarginTop == 0) && (tmp < 0)) {
                            break;
                        }
                        if (tmp < 0) {
                            mGameMarginTop = 0;
                        } else if (tmp > MARGINTOP) {
                            mGameMarginTop = MARGINTOP;
                        } else {
                            mGameMarginTop = (int) tmp;
                        }

                        if (mActivity == null) {
                            mGameYFrom = mGameYTo;
                            return true;
                        }
                        mHandler.removeMessages(MODIFY_GAME_LIST_MARGINTOP);

                        if (mGameScrollDown) {

                            if (mGameListView.getFirstVisiblePosition() == 0) {
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mActivity != null) {
                                            LinearLayout.LayoutParams param = new
                                                    LinearLayout.LayoutParams(mGameListView.getLayoutParams());
                                            param.topMargin = mGameMarginTop;
                                            mGameListView.setLayoutParams(param);
                                            mGameListView.postInvalidate();
                                            mGameCategoryListView.postInvalidate();
                                        }
                                    }
                                });
                            }
                            if ((mGameMarginTop == MARGINTOP) && (mGameListView.getFirstVisiblePosition() <= 3)) {
                                mGameYFrom = mGameYTo;
                                return false;
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mActivity != null) {
                                        LinearLayout.LayoutParams param = new
                                                LinearLayout.LayoutParams(mGameListView.getLayoutParams());
                                        param.topMargin = mGameMarginTop;
                                        mGameListView.setLayoutParams(param);
                                        mGameListView.postInvalidate();
                                    }
                                }
                            });
                        }
                        mGameYFrom = mGameYTo;
                        return true;

                }
                return false;
            }
        });

        mAppListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops the back-to-top button is refreshed; a back-to-top that was
                // waiting reopens the grid once the list is at its top with the margin at 0.
                if (scrollState == SCROLL_STATE_IDLE) {
                    setBackToTopState(TAB_ID_FOR_APP);
                    if (mIsAppBackToTop &&
                            (0 == mAppListView.getFirstVisiblePosition()) && (0 == mAppMarginTop)) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                MODIFY_APP_LIST_MARGINTOP, new DPoint(0, 0, 2, 2)), 0);
                        mIsAppBackToTop = false;
                    }
                } else {
                    // The back-to-top button is hidden during any scroll.
                    sendBackToTopStateChangeEvent(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, final int totalItemCount) {
            }
        });

        mGameListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Same as the app list, for the game list and message code.
                if (scrollState == SCROLL_STATE_IDLE) {
                    setBackToTopState(TAB_ID_FOR_GAME + 2);
                    if (mIsGameBackToTop &&
                            (0 == mGameListView.getFirstVisiblePosition()) && (0 == mGameMarginTop)) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                MODIFY_GAME_LIST_MARGINTOP, new DPoint(0, 0, 2, 2)), 0);
                        mIsGameBackToTop = false;
                    }
                } else {
                    sendBackToTopStateChangeEvent(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, final int totalItemCount) {

            }
        });

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Every message posted in this class carries a DPoint; the code picks the list
                // whose margin the step animates.
                DPoint dp = (DPoint) msg.obj;
                switch (msg.what) {
                    case MODIFY_APP_LIST_MARGINTOP:
                        modifyListView(mAppListView, dp, MODIFY_APP_LIST_MARGINTOP);

                        break;
                    case MODIFY_GAME_LIST_MARGINTOP:
                        modifyListView(mGameListView, dp, MODIFY_GAME_LIST_MARGINTOP);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        getCategoryList(mCurrentTabId);
    }

    /**
     * Runs one animation step and posts the next. The step adds yto - ydown to the margin and
     * clamps it, and the direction comes from yto - yfrom; each re-post moves yto by DALTAY, so
     * steps grow. Example with MARGINTOP 300, DALTAY 20, margin 0 and DPoint(0,0,2,2): margins 2,
     * 24, 66, 128, 210, then 312 clamped to 300, where re-posting stops.
     */
    private void modifyListView(final ListView listView, DPoint dp, final int type) {
        // After a drag, yfrom already equals yto whenever the last move updated it, so down is 0
        // and the final branch picks the snap direction.
        float down = dp.yto - dp.yfrom;
        int dy = (int) (dp.yto - dp.ydown);
        int tmp = 0;

        if (type == MODIFY_APP_LIST_MARGINTOP) {
            tmp = mAppMarginTop + dy;

        } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
            tmp = mGameMarginTop + dy;

        }

        if (type == MODIFY_APP_LIST_MARGINTOP) {
            if (tmp <= 0) {
                mAppMarginTop = 0;
            } else if (tmp >= MARGINTOP) {
                mAppMarginTop = MARGINTOP;
            } else {
                mAppMarginTop = tmp;
            }
        } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
            if (tmp <= 0) {
                mGameMarginTop = 0;
            } else if (tmp >= MARGINTOP) {
                mGameMarginTop = MARGINTOP;
            } else {
                mGameMarginTop = tmp;
            }
        }
        // Copies the current params so only the top margin changes; the copy is filled on the UI
        // thread.
        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(listView.getLayoutParams());
        // Moving down: the list is laid out again only while its first row is showing, though the
        // margin field has already changed.
        if (down > 0) {
            // slipping down
            if (listView.getFirstVisiblePosition() == 0 && null != mActivity) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (type == MODIFY_APP_LIST_MARGINTOP) {
                            param.topMargin = mAppMarginTop;
                            mAppCategoryListView.postInvalidate();
                        } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
                            param.topMargin = mGameMarginTop;
                            mGameCategoryListView.postInvalidate();
                        }
                        listView.setLayoutParams(param);

                        listView.scrollTo(0, 0);
                        listView.postInvalidate();
                    }
                });
            }
            // Once the margin reaches either end, the back-to-top button is shown or hidden for
            // the new position.
            if (type == MODIFY_APP_LIST_MARGINTOP) {
                if (0 == mAppMarginTop || MARGINTOP == mAppMarginTop) {
                    setBackToTopState(TAB_ID_FOR_APP);
                }
            } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
                if (0 == mGameMarginTop || MARGINTOP == mGameMarginTop) {
                    setBackToTopState(TAB_ID_FOR_GAME + 2);
                }
            }
            // While the grid is not fully open, the next step is queued with yto moved down by
            // DALTAY; removeMessages keeps only one step pending.
            if ((type == MODIFY_APP_LIST_MARGINTOP) && (mAppMarginTop < MARGINTOP)) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto + DALTAY, dp.yup)));
            }
            if ((type == MODIFY_GAME_LIST_MARGINTOP) && (mGameMarginTop < MARGINTOP)) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto + DALTAY, dp.yup)));
            }
        } else if (down < 0) {
            // Moving up: the list is always laid out again with the smaller margin.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (type == MODIFY_APP_LIST_MARGINTOP) {
                            param.topMargin = mAppMarginTop;
                        } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
                            param.topMargin = mGameMarginTop;
                        }
                        listView.setLayoutParams(param);

                        listView.scrollTo(0, 0);

                        listView.postInvalidate();
                    }
                });
            }
            if (type == MODIFY_APP_LIST_MARGINTOP) {
                if (0 == mAppMarginTop || MARGINTOP == mAppMarginTop) {
                    setBackToTopState(TAB_ID_FOR_APP);
                }
            } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
                if (0 == mGameMarginTop || MARGINTOP == mGameMarginTop) {
                    setBackToTopState(TAB_ID_FOR_GAME + 2);
                }
            }
            // While the margin is above zero, the next step is queued with yto moved up by DALTAY,
            // which keeps down negative.
            if (type == MODIFY_APP_LIST_MARGINTOP && mAppMarginTop > 0) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto - DALTAY, dp.yup)));
            }
            if (type == MODIFY_GAME_LIST_MARGINTOP && mGameMarginTop > 0) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto - DALTAY, dp.yup)));
            }
        } else {
            // No direction yet: a margin at or below HALFMARGINTOP snaps closed by moving yto up,
            // a larger one snaps open by moving it down; the next step then has a nonzero
            // direction.
            if ((type == MODIFY_APP_LIST_MARGINTOP) && (mAppMarginTop <= HALFMARGINTOP)) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto - DALTAY, dp.yup)));
            } else if (type == MODIFY_APP_LIST_MARGINTOP) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto + DALTAY, dp.yup)));
            }
            if ((type == MODIFY_GAME_LIST_MARGINTOP) && (mGameMarginTop <= HALFMARGINTOP)) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto - DALTAY, dp.yup)));
            } else if (type == MODIFY_GAME_LIST_MARGINTOP) {
                mHandler.removeMessages(type);
                mHandler.sendMessage(mHandler.obtainMessage(type,
                        new DPoint(dp.ydown, dp.yfrom, dp.yto + DALTAY, dp.yup)));
            }

        }
    }

    /**
     * Colors the tab views for a pager position: 0 marks the game tab selected, 1 the app tab;
     * other positions change nothing.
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

    /**
     * Opens the detail screen for one app, passing its id as the app_id extra; the flags start it
     * in a new task and clear any activities above an existing instance.
     */
    private void startAppDetailActivity(String id) {
        Intent startAppDetailIntent = new Intent(mActivity, AppDetailActivity.class);
        startAppDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startAppDetailIntent.putExtra("app_id", id);
        mActivity.startActivity(startAppDetailIntent);
    }

    @Override
    protected void doUpdateUI() {
        if (mCurrentTabId == TAB_ID_FOR_APP) {
            mAppListAdapter.notifyDataSetChanged();
        } else if (mCurrentTabId == TAB_ID_FOR_GAME + 2) {
            mGameListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void doUpdateAppDownloadState(String appId) {
        Utils.updateAppState(appId, mAppListData);
        Utils.updateAppState(appId, mGameListData);
    }

    @Override
    public void onTabChanged(String tag) {
         if (tag.equals(TAB_GAME_SPEC)) {
            EasyTrackerUtil.sendEvent("标签切换", "分类", "游戏标签");
            EasyTrackerUtil.sendView("游戏分类");
             HttpRequestManager.addPageViewInfo(getString(R.string.category_game_url), "", 2,
                     null);
            mViewPager.setCurrentItem(0, true);
            mCurrentTabId = TAB_ID_FOR_GAME + 2;
            if (mConnected && mGameCategoryList != null && mGameCategoryList.size() == 0
                    ) {
                getCategoryList(TAB_ID_FOR_GAME + 2);
            }
        } else if (tag.equals(TAB_APP_SPEC)) {
            EasyTrackerUtil.sendEvent("标签切换", "分类", "应用标签");
            EasyTrackerUtil.sendView("应用分类");
             HttpRequestManager.addPageViewInfo(getString(R.string.category_app_url), "", 2,
                     null);
            mViewPager.setCurrentItem(1, true);
            mCurrentTabId = TAB_ID_FOR_APP;
            if (mConnected && mAppCategoryList != null && mAppCategoryList.size() == 0
                    ) {
                getCategoryList(TAB_ID_FOR_APP);
            }
        }
        doUpdateBackToTopState();
        switchNetworkErrorView(mConnected);

    }

    /**
     * Requests one tab's category list unless a category request is already running; the result
     * goes to setCategoryData and a failure to updateCategoryUI.
     */
    private void getCategoryList(final int type) {
        PageInfo pageInfo = null;
        String pageName = null;
        if (TAB_ID_FOR_GAME + 2 == type) {
            pageInfo = mGameCategoryPageInfo;
            pageName = getString(R.string.category_game_url);
            // The tab's app list is made visible even when the request is dropped by the flag
            // below.
            mGameListView.setVisibility(View.VISIBLE);
        } else if (TAB_ID_FOR_APP == type) {
            pageInfo = mAppCategoryPageInfo;
            pageName = getString(R.string.category_app_url);
            mAppListView.setVisibility(View.VISIBLE);
        }

        if (!isCategoryRequesting) {
            isCategoryRequesting = true;
            setRequestState();
            HttpRequestManager.addPageViewInfo(pageName, "", 2, null);
            HttpRequestManager.getCategoryList(type, pageInfo, new RequestCallback<List<Category>>() {

                @Override
                public void onSuccess(List<Category> values, final PageInfo pageInfo) {
                    Logger.d(TAG, "getCategoryList onSuccess: ");
                    setCategoryData(type, values, pageInfo);
                }

                @Override
                public void onFindCache(List<Category> values, PageInfo pageInfo) {

                }

                @Override
                public void onFailed(int responseCode, String message) {

                    // The flag is cleared here and again on the UI thread in updateCategoryUI.
                    isCategoryRequesting = false;
                    Logger.e(TAG, "getCategoryList onFailed: " + message + "response code: "
                            + responseCode);

                    updateCategoryUI(type);
                }
            });
        }
    }

    /**
     * On the UI thread, clears the request flag, updates the total count, and fills the tab's
     * category list when the response is for the current page, then sizes the grid and, if no
     * category is chosen yet, selects the first one and requests its apps.
     */
    private void setCategoryData(final int type, final List<Category> categories,
            final PageInfo pageInfo) {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mActivity != null) {
                        isCategoryRequesting = false;
                        setRequestState();
                        PageInfo categoryPageInfo = null;
                        if (TAB_ID_FOR_GAME + 2 == type) {
                            categoryPageInfo = mGameCategoryPageInfo;
                        } else if (TAB_ID_FOR_APP == type) {
                            categoryPageInfo = mAppCategoryPageInfo;
                        }
                        if (categoryPageInfo != null && pageInfo != null &&
                                categoryPageInfo.getTotalCount() != pageInfo.getTotalCount()) {
                            categoryPageInfo.setTotalCount(pageInfo.getTotalCount());
                        }
                        List<Category> searchData;
                        // subList is a view over the response; addAll below copies its elements
                        // into the field list.
                        if (categories.size() < CATEGORY_MAX_AMOUNT) { // 一次最多10个分类
                            searchData = categories;
                        } else {
                            searchData = categories.subList(0, CATEGORY_MAX_AMOUNT);
                        }
                        // A response for a different page index than the stored one leaves the
                        // category list unchanged.
                        if (categoryPageInfo != null && pageInfo != null &&
                                categoryPageInfo.getPageIndex() == pageInfo.getPageIndex()) {
                            if (TAB_ID_FOR_GAME + 2 == type) {
                                mGameCategoryList.clear();
                                mGameCategoryList.addAll(searchData);
                                mGameCategoryListAdapter.notifyDataSetChanged();
                                int categoryListSize;
                                if (mGameCategoryList.size() % 2 == 0) {
                                    categoryListSize = mGameCategoryList.size() / 2;
                                } else {
                                    categoryListSize = mGameCategoryList.size() / 2 + 1;
                                }
                                // The grid is sized to fit all columns so the horizontal scroll
                                // view can scroll across it: 7 categories give 4 columns, width 4
                                // times CATEGORY_ITEM_WIDTH.
                                LinearLayout.LayoutParams categoryLayoutParams = new
                                        LinearLayout.LayoutParams(CATEGORY_ITEM_WIDTH * categoryListSize,
                                        CATEGORY_GRIDVIEW_HEIGHT);
                                // With more than CATEGORY_ITEM_MOUNT categories, narrower columns
                                // are used and the width is recomputed with them.
                                if (mGameCategoryList.size() > CATEGORY_ITEM_MOUNT) {
                                    mGameCategoryListView.setColumnWidth(CATEGORY_ITEM_WIDTH_SMALLER);
                                    categoryLayoutParams.width = CATEGORY_ITEM_WIDTH_SMALLER * categoryListSize;
                                } else {
                                    mGameCategoryListView.setColumnWidth(CATEGORY_ITEM_WIDTH);
                                }
                                mGameCategoryListView.setNumColumns(categoryListSize);
                                mGameCategoryListView.setLayoutParams(categoryLayoutParams);

                                // First load: the first category becomes the selection, its apps
                                // are requested and position 0 is passed to the adapter to
                                // highlight it.
                                if (mGameCategoryId == -1 && mGameCategoryList.size() > 0) {
                                    try {
                                        mGameCategoryId = Integer.parseInt(mGameCategoryList.get(0).getId());
                                    } catch (NumberFormatException e) {
                                        Logger.e(TAG, "firstEnter categoryid NumberFormatException");
                                    }
                                    getCategoryDetailList(TAB_ID_FOR_GAME + 2, mGameCategoryId);
                                    mGameCategoryListAdapter.notifyDataSetChanged(0);
                                }
                            } else if (TAB_ID_FOR_APP == type) {
                                mAppCategoryList.clear();
                                mAppCategoryList.addAll(searchData);
                                mAppCategoryListAdapter.notifyDataSetChanged();
                                int categoryListSize;
                                if (mAppCategoryList.size() % 2 == 0) {
                                    categoryListSize = mAppCategoryList.size() / 2;
                                } else {
                                    categoryListSize = mAppCategoryList.size() / 2 + 1;
                                }
                                LinearLayout.LayoutParams categoryLayoutParams = new
                                        LinearLayout.LayoutParams(CATEGORY_ITEM_WIDTH * categoryListSize,
                                        CATEGORY_GRIDVIEW_HEIGHT);
                                if (mAppCategoryList.size() > CATEGORY_ITEM_MOUNT) {
                                    mAppCategoryListView.setColumnWidth(CATEGORY_ITEM_WIDTH_SMALLER);
                                    categoryLayoutParams.width = CATEGORY_ITEM_WIDTH_SMALLER * categoryListSize;
                                } else {
                                    mAppCategoryListView.setColumnWidth(CATEGORY_ITEM_WIDTH);
                                }
                                mAppCategoryListView.setNumColumns(categoryListSize);
                                mAppCategoryListView.setLayoutParams(categoryLayoutParams);

                                if (mAppCategoryId == -1 && mAppCategoryList.size() > 0) {
                                    try {
                                        mAppCategoryId = Integer.parseInt(mAppCategoryList.get(0).getId());
                                    } catch (NumberFormatException e) {
                                        Logger.e(TAG, "firstEnter categoryid NumberFormatException");
                                    }
                                    getCategoryDetailList(TAB_ID_FOR_APP, mAppCategoryId);
                                    mAppCategoryListAdapter.notifyDataSetChanged(0);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles a failed category request on the UI thread: clears the flag, updates the request
     * state and shows a timeout toast when the fragment is active.
     */
    public void updateCategoryUI(final int type) {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        isCategoryRequesting = false;
                        setRequestState();
                        if (mActive) {
                            showToast(R.string.connect_timeout);
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles a failed app request on the UI thread: removes the footer, updates the request state
     * and shows a timeout toast when active.
     */
    public void updateCategoryAppUI(final int type, final int categoryId) {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mActivity != null) {
                        setFooterState(type, false);
                        setRequestState();
                        if (mActive) {
                            showToast(R.string.connect_timeout);
                        }
                        // When the failure was for the current category and a later page, the page
                        // index goes back one so the next pull asks for the same page again.
                        if (TAB_ID_FOR_GAME + 2 == type && categoryId == mGameCategoryId &&
                                mGamePageInfo.getPageIndex() > 0) {
                            mGamePageInfo.setPageIndex(mGamePageInfo.getPageIndex() - 1);
                        } else if (TAB_ID_FOR_APP == type && categoryId == mAppCategoryId
                                && mAppPageInfo.getPageIndex() > 0) {
                            mAppPageInfo.setPageIndex(mAppPageInfo.getPageIndex() - 1);
                        }
                    }
                }
            });
        }

    }

    /**
     * Requests the next page of a category's apps for one tab, unless the tab's item index has
     * reached its total count (the tab is then marked as on its last page) or another app request
     * is running.
     */
    public void getCategoryDetailList(final int type, final int categoryId) {
        if (TAB_ID_FOR_GAME + 2 == type) {
            if (mGamePageInfo.getItemIndex() >= mGamePageInfo.getTotalCount()) {
                mGameLastPage = true;
                isRequestingForNextPage = false;
                return;
            }
        } else if (TAB_ID_FOR_APP == type) {
            if (mAppPageInfo.getItemIndex() >= mAppPageInfo.getTotalCount()) {
                mAppLastPage = true;
                isRequestingForNextPage = false;
                return;
            }
        }
        // A call that arrives while a request runs is dropped, not queued; the next pull or tap
        // asks again.
        if (isRequesting) {
            isRequestingForNextPage = false;
            return; // in requesting, return; and continue getting data
            // next time
        } else {
            isRequesting = true;
            setRequestState();
            // Any type other than the app type uses the game page state.
            PageInfo pageInfo = mGamePageInfo;

            if (TAB_ID_FOR_APP == type) {
                pageInfo = mAppPageInfo;
            }

            // The loading footer is shown only for later pages, not for the first one.
            if (pageInfo.getPageIndex() > 0) {
                setFooterState(type, true);

            }

            HttpRequestManager.addPageViewInfo(getString(R.string.category_detail_url), "" +
                    categoryId, 2, null);

            HttpRequestManager.getCategoryDetailList(categoryId, pageInfo,
                    new RequestCallback<List<AppInfo>>() {

                        @Override
                        public void onSuccess(List<AppInfo> values, final PageInfo pageInfo) {
                            // The flag is cleared before the UI thread work, so a request started
                            // from setAppListData is not blocked.
                            isRequesting = false;
                            setAppListData(type, categoryId, values, pageInfo);
                            Logger.d(TAG, "getCategoryDetailList onSuccess");
                        }

                        // Cached results are handled like fresh ones; each page takes its place in
                        // the list, so a page delivered again (network after cache, refresh) is
                        // not appended twice.
                        @Override
                        public void onFindCache(List<AppInfo> values, final PageInfo pageInfo) {
                            isRequesting = false;
                            Logger.d(TAG, "getCategoryDetailList onFindCache: ");
                            setAppListData(type, categoryId, values, pageInfo);
                        }

                        @Override
                        public void onFailed(int responseCode, String message) {
                            Logger.e(TAG, message + " response code: " +
                                    responseCode);
                            isRequesting = false;
                            // A failed page request also drops the page-turn flag, so no page
                            // event is logged for it.
                            isRequestingForNextPage = false;
                            updateCategoryAppUI(type, categoryId);
                        }
                    });
        }
    }

    /**
     * On the UI thread, removes the footer, logs a page-turn event when this was a later page
     * asked for by a pull, and merges the apps into the tab's list when the response is for the
     * selected category.
     */
    private void setAppListData(final int type, final int categoryId, final List<AppInfo> appList,
            final PageInfo pageInfo) {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mActivity != null) {
                        setFooterState(type, false);
                        setRequestState();

                        // An empty result returns before the total count or the list is touched.
                        if (appList.size() == 0) {
                            return;
                        } else {
                            if ((pageInfo.getPageIndex() > 0) && isRequestingForNextPage) {
                                // Page index counts from zero, so the logged page number is one
                                // higher: page index 2 is logged as page 3.
                                int pageNum = pageInfo.getPageIndex() + 1;
                                EasyTrackerUtil.sendEvent("向下翻页", "分类子页面", String.format("第%1$d页", pageNum));
                                isRequestingForNextPage = false;
                            }
                        }

                        if (type == TAB_ID_FOR_APP) {
                            // A response for a category that is no longer selected is dropped, and
                            // the selected category is requested instead.
                            if (categoryId == mAppCategoryId) {
                                if (mAppPageInfo.getTotalCount() != pageInfo.getTotalCount()) {
                                    mAppPageInfo.setTotalCount(pageInfo.getTotalCount());
                                }
                                if (mAppPageInfo.getCacheTotal() != pageInfo.getCacheTotal()) {
                                    mAppPageInfo.setCacheTotal(pageInfo.getCacheTotal());
                                }
                                // restructCacheData places the page according to pageInfo, and the
                                // returned list becomes the tab's data.
                                mAppListData = CacheDataManager.restructCacheData(pageInfo, mAppListData, appList);
                                mAppListAdapter.notifyDataSetChanged();
                            } else {
                                getCategoryDetailList(type, mAppCategoryId);
                            }

                        } else if (type == TAB_ID_FOR_GAME + 2) {
                            if (categoryId == mGameCategoryId) {
                                if (mGamePageInfo.getTotalCount() != pageInfo.getTotalCount()) {
                                    mGamePageInfo.setTotalCount(pageInfo.getTotalCount());
                                }
                                if (mGamePageInfo.getCacheTotal() != pageInfo.getCacheTotal()) {
                                    mGamePageInfo.setCacheTotal(pageInfo.getCacheTotal());
                                }
                                mGameListData = CacheDataManager.restructCacheData(pageInfo, mGameListData, appList);
                                mGameListAdapter.notifyDataSetChanged();
                            } else {
                                getCategoryDetailList(type, mGameCategoryId);
                            }

                        }
                    }
                }

            });
        }
    }

    /**
     * Takes a pager position, 1 for apps and 0 for games: closes that list's grid at once, returns
     * the other list to its first row, then after MESSAGE_DELAY animates the grid open with
     * DPoint(0,0,2,2).
     */
    public void onTabSelected(int position) {

        if (TAB_ID_FOR_APP == position && mAppListView != null && mGameListView != null) {

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mAppListView.getLayoutParams());
            mAppMarginTop = 0;
            param.topMargin = 0;
            mAppListView.setLayoutParams(param);
            mGameListView.setSelection(0);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MODIFY_APP_LIST_MARGINTOP,
                    new DPoint(0, 0, 2, 2)), MESSAGE_DELAY);
        }
        if (position == 0 && mGameListView != null && mAppListView != null) {

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mGameListView.getLayoutParams());
            mGameMarginTop = 0;
            param.topMargin = 0;
            mGameListView.setLayoutParams(param);
            mAppListView.setSelection(0);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MODIFY_GAME_LIST_MARGINTOP,
                    new DPoint(0, 0, 2, 2)), MESSAGE_DELAY);
        }
    }

    @Override
    public void onBackToTop() {
        if (TAB_ID_FOR_APP == mCurrentTabId && null != mAppListView) {
            mAppListView.setSelection(0);
            if (0 == mAppMarginTop) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MODIFY_APP_LIST_MARGINTOP,
                        new DPoint(0, 0, 2, 2)), MESSAGE_DELAY);
            } else {
                mIsAppBackToTop = true;
            }
        }
        if (TAB_ID_FOR_GAME + 2 == mCurrentTabId && null != mGameListView) {
            mGameListView.setSelection(0);
            if (0 == mGameMarginTop) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MODIFY_GAME_LIST_MARGINTOP,
                        new DPoint(0, 0, 2, 2)), MESSAGE_DELAY);
            } else {
                mIsGameBackToTop = true;
            }
        }
    }

    @Override
    protected void doUpdateBackToTopState() {
        if (mCurrentTabId == 2 && null != mGameListView) {
            setBackToTopState(TAB_ID_FOR_GAME + 2);
        } else if (mCurrentTabId == 1 && null != mAppListView) {
            setBackToTopState(TAB_ID_FOR_APP);
        }
    }

    /**
     * Attaches or detaches the shared loading footer on the list for the given type.
     */
    private void setFooterState(int type, boolean enable) {
        if (type == TAB_ID_FOR_APP && mAppListView != null) {
            if (enable) {
                mAppListView.addFooterView(mFooter);
            } else {
                mAppListView.removeFooterView(mFooter);
            }
        }
        if (type == TAB_ID_FOR_GAME + 2 && mGameListView != null) {
            if (enable) {
                mGameListView.addFooterView(mFooter);
            } else {
                mGameListView.removeFooterView(mFooter);
            }
        }
    }

    @Override
    public void changeActive(boolean active) {
        if (active) {

            if (mCurrentTabId == TAB_ID_FOR_APP) {
                onTabSelected(TAB_ID_FOR_APP);
            } else if (mCurrentTabId == TAB_ID_FOR_GAME + 2) {
                onTabSelected(TAB_ID_FOR_GAME);
            }
            doUpdateBackToTopState();

            if (mPendingUpdateUI) {
                mPendingUpdateUI = false;
                doUpdateUI();
            }
        } else {
            if (mCurrentTabId == TAB_ID_FOR_APP && null != mAppListView) {
                mAppListView.setSelection(0); // 重置状态到初始
            } else if (mCurrentTabId == TAB_ID_FOR_GAME + 2 && null != mGameListView) {
                mGameListView.setSelection(0);
            }
        }
    }

    /**
     * Reports busy while either a category request or an app request is in flight, idle otherwise.
     */
    private void setRequestState() {
        if (isRequesting || isCategoryRequesting) {
            sendRequestStateChangeEvent(REQUEST_STATE.REQUESTTING);
        } else {
            sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
        }
    }

    @Override
    protected boolean hasData() {
        if (mTabHost.getCurrentTab() == 1) {
            if (mAppListView != null && mAppListView.getAdapter() != null &&
                    mAppListView.getAdapter().getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (mGameListView != null && mGameListView.getAdapter() != null &&
                    mGameListView.getAdapter().getCount() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public String getGALogTag() {
        return mCurrentTabId == 2 ? "游戏分类" : "应用分类";
    }

    /**
     * Carries one gesture's y positions from the touch listeners to modifyListView; ymove1 becomes
     * yfrom and ymove2 becomes yto.
     */
    static class DPoint {

        float ydown, yfrom, yto, yup;

        DPoint(float ydown, float ymove1, float ymove2, float yup) {
            this.ydown = ydown;
            this.yfrom = ymove1;
            this.yto = ymove2;
            this.yup = yup;
        }

    }

    /**
     * Serves the two prebuilt content views as pager pages; each page's key object is its view.
     */
    public static class CategoryPagerAdapter extends PagerAdapter {

        public List<View> mContentViews;

        public CategoryPagerAdapter(List<View> contentViews) {
            mContentViews = contentViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            Logger.d(TAG, "MyPagerAdapter destroyItem " + container + " " + position);
            if (container instanceof ViewPager) {
                ((ViewPager) container).removeView(mContentViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return mContentViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            Logger.d(TAG, "MyPagerAdapter  instantiateItem " + container + " " + position);
            try {
                if (mContentViews.get(position).getParent() == null) {
                    if (container instanceof ViewPager) {
                        ((ViewPager) container).addView(mContentViews.get(position), 0);
                    }
                }else{
                    ((ViewGroup) mContentViews.get(position).getParent())
                            .removeView(mContentViews.get(position));
                    if (container instanceof ViewPager) {
                        ((ViewPager) container).addView(mContentViews.get(position), 0);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "MyPagerAdapter  instantiateItem exception " + mContentViews.get(position).getParent());
                e.printStackTrace();
            }
            return mContentViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    /**
     * Hides the back-to-top button when the list is at its first row with the grid fully open,
     * shows it when the list has data, and hides it otherwise.
     */
    private void setBackToTopState(int type) {
        if (type == TAB_ID_FOR_GAME + 2) {
            if (mGameListView.getFirstVisiblePosition() == 0 && mGameMarginTop == MARGINTOP) {
                sendBackToTopStateChangeEvent(View.GONE);
            } else if (mGameListData.size() > 0) {
                sendBackToTopStateChangeEvent(View.VISIBLE);
            } else {
                sendBackToTopStateChangeEvent(View.GONE);
            }
        } else if (type == TAB_ID_FOR_APP) {
            if (mAppListView.getFirstVisiblePosition() == 0 && mAppMarginTop == MARGINTOP) {
                sendBackToTopStateChangeEvent(View.GONE);
            } else if (mAppListData.size() > 0) {
                sendBackToTopStateChangeEvent(View.VISIBLE);
            } else {
                sendBackToTopStateChangeEvent(View.GONE);
            }
        }
    }

    /**
     * Set when a pull asks for the next page; setAppListData logs the page event and clears it,
     * and guard returns or failures in getCategoryDetailList clear it too.
     */
    private boolean isRequestingForNextPage = false;

}
