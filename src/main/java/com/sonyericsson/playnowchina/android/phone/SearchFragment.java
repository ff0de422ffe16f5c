/*
 * Drives a search screen that first shows up to six suggested keywords fetched from the server,
 * then, once the user presses Enter or taps a keyword, shows paged search results in a list.
 * getMainView builds the views and wires the input listeners, and init sets up the result list,
 * its adapter and scroll-driven paging. networkRequest resets the paging state before getAppList
 * fetches each page, and setData applies each reply on the UI thread, flattening AppInfo objects
 * into string maps and inserting placeholder header rows that the adapter's item setter draws as
 * section titles. mSearchSerial ties each callback to the search that issued it, and the show*View
 * methods decide which panel is visible. When the first results page fails with code -4, a
 * separate SSPAppListView is asked to load its own list instead.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.NetableSimpleAdapter;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment implements SSPAppListView.SSPAppListViewListener {
    public static final byte FOOTER_HIDE = 0;
    public static final byte FOOTER_LOADING = 1;
    public static final byte FOOTER_NET_ERRO = 2;

    /**
     * Page size handed to every PageInfo this fragment creates, both at view creation and at each
     * new search.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Map keys read from each row of mListData; the adapter binds them in order to the view ids in
     * TO, so both arrays must stay the same length and in step.
     */
    private static final String[] FROM = new String[] {
        "SmallIcon", "Name", "Size", "Grade", "AppState"
    };

    /**
     * Target view ids matching FROM one-to-one; the last entry is the download button, which the
     * adapter's click listener and item setter also look up by id.
     */
    private static final int[] TO = new int[] {
        R.id.sscp_app_item_icon, R.id.sscp_app_item_name, R.id.sscp_app_item_size,
        R.id.sscp_app_item_ratingbar, R.id.sscp_app_item_download_btn
    };
    
    protected Animation animation;

    private View mLayoutFooter;

    private EditText mSearchInputView;
    private Button mRefreshButton;

    private LinearLayout mLoadingLayout, mRefreshLayout, mGameListLayout;
    private FrameLayout mKeywordLayout;
    private SSPAppListView mGameList;

    /**
     * Guards requestKeywordsList against overlapping keyword requests; it is cleared on success
     * inside the UI-thread runnable and on failure directly in the callback.
     */
    private boolean isKeywordRequesting = false ;
    /**
     * Shared guard for result paging: getAppList sets it before a request, setData and the failure
     * path clear it, and setIsRequesting lets the embedded app list write it too.
     */
    private boolean isRequesting = false;
    /**
     * Set once the loaded row count, not counting header rows, reaches the server total or a later
     * page fails with -4; it stops onScroll from asking for more.
     */
    private boolean isLastPage = false;
    /**
     * Backing list of the result adapter; besides real results it can hold up to two placeholder
     * rows with empty values that act as section headers.
     */
    private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();
    private NetableSimpleAdapter<Map<String, String>> mListAdapter;
    private ListView mListView = null;
    /**
     * Remembers the first visible row when the last page request was issued, so scrolling that
     * keeps the same first row does not trigger a second request.
     */
    private int previousFirstVisibleItem = -1;

    /**
     * Paging state for the current search; it is replaced by a fresh object on every new search,
     * and setData copies the totals from the server only while the page index is 0.
     */
    private PageInfo mPageInfo;

    private String[] keywords = null;

    /**
     * True after any results page arrives; showResultView only switches to the fallback app list
     * while this is false.
     */
    private boolean mSearchSuccess = false;

    /**
     * Views holding the suggested keywords, filled from keywordViewsId after one of the keyword
     * layouts has been inflated.
     */
    private TextView[] keywordViews;
    private int[] keywordViewsId = { R.id.keyword_view1,
                                     R.id.keyword_view2,
                                     R.id.keyword_view3,
                                     R.id.keyword_view4,
                                     R.id.keyword_view5,
                                     R.id.keyword_view6 };
    
    private int[] keywordLayoutId = { R.layout.search_keywords_layout1,
                                      R.layout.search_keywords_layout2 };
    
    /**
     * Upper bound on how many suggested keywords are shown, fixed at six by the id array above.
     */
    private int KeyWordsViewSize = keywordViewsId.length;
    
    
    /**
     * Chooses between the keyword page and the result page; it selects the analytics label, what
     * the refresh button retries and what onBack does.
     */
    private boolean mIsSearchResultPage = false;
    /**
     * Trimmed query text of the current search; null or empty means there is nothing to search,
     * and both networkRequest and getAppList check this.
     */
    private String keysearch;

    /**
     * Marks a request started by scrolling, so setData can log the page-turn event exactly once
     * per scrolled page.
     */
    private boolean isRequestingForNextPage = false;

    /**
     * 1 when a placeholder title row sits at index 0 of mListData, otherwise 0; it converts list
     * positions to result indexes.
     */
    private int mTrustedHeaderCount = 0;
    /**
     * 1 once the placeholder row for the second section has been inserted; it is excluded from the
     * count when deciding isLastPage.
     */
    private int mBaiduHeaderCount = 0;
    /**
     * Incremented by every new search; callbacks capture the value at request time and drop their
     * reply when it no longer matches, so late replies from an older query never reach the list.
     */
    private volatile int mSearchSerial = 0;
    @Override
    public void onRefreshAction() {
    }

    /**
     * Builds the whole view tree, wires the search box, picks a keyword layout, sets up the result
     * list through init and finally starts the keyword request.
     */
    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_search_fragment_layout, null);

        mSearchInputView = (EditText) mContentView.findViewById(R.id.edittext_search);

        mLoadingLayout = (LinearLayout) mContentView.findViewById(R.id.linearLayout_load_dialog);
        // Clears the included dialog backgrounds so the loading and refresh panels show the
        // fragment's own background.
        mLoadingLayout.findViewById(R.id.include_dialog).setBackgroundColor(0x00000000);

        mRefreshLayout = (LinearLayout) mContentView.findViewById(R.id.linearLayout_fresh);
        mRefreshLayout.findViewById(R.id.include_fresh_dialog).setBackgroundColor(0x00000000);

        mGameListLayout = (LinearLayout) mContentView.findViewById(R.id.gameListLayout);
        mGameList = (SSPAppListView)mContentView.findViewById(R.id.gameListView);
        mGameList.init(this, 4, true, mIntentFromId, false, R.string.rank_game_url,"NA");
        mGameListLayout.setVisibility(View.GONE);

        // When the view is rebuilt while the fragment still holds rows, the old results and header
        // counts are dropped; the adapter exists then because init ran on the earlier build.
        if (!mListData.isEmpty()) {
            mListData.clear();
            mTrustedHeaderCount = 0;
            mBaiduHeaderCount = 0;
            mListAdapter.notifyDataSetChanged();
        }

        // The clear icon is drawn at two thirds of its natural size; w stays the full intrinsic
        // width and is reused for the touch area and padding below.
        final Drawable imgX = getResources().getDrawable( R.drawable.ss_search_input_field_close_btn_icn);
        final int w = imgX.getIntrinsicWidth();
        final int h = imgX.getIntrinsicHeight();
        imgX.setBounds(0, 0, w*2/3, h*2/3);
        // The original paddings are captured once so the clear-icon code can restore them exactly
        // after temporarily widening the right padding.
        final int paddingLeft = mSearchInputView.getPaddingLeft();
        final int paddingRight = mSearchInputView.getPaddingRight();
        final int paddingTop = mSearchInputView.getPaddingTop();
        final int paddingBottom = mSearchInputView.getPaddingBottom();
        // Enter starts a search with the trimmed text; returning false lets the EditText still
        // process the key itself.
        View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    keysearch = mSearchInputView.getText().toString().trim();

                    // The event label names the page the user was on when pressing Enter: the
                    // first press from the keyword page also switches the fragment to result-page
                    // mode.
                    String GALabel = "搜索结果页";
                    if (!mIsSearchResultPage) {
                        mIsSearchResultPage = true;
                        GALabel = "搜索页面";
                    }
                    EasyTrackerUtil.sendEvent("点击搜索", GALabel,
                            keysearch);
                    networkRequest();
                }

                return false;
            }

        };

        mSearchInputView.setOnKeyListener(enterKeyListener);

        // Treats a lift of the finger over the right edge as a tap on the clear icon; returning
        // false keeps normal EditText touch handling such as focus and cursor placement.
        mSearchInputView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No right drawable means the box is empty and no clear icon is showing, so the
                // touch is ignored.
                if (mSearchInputView.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // touch on the clear icon at the right edge
                if (event.getX() > mSearchInputView.getWidth()
                        - mSearchInputView.getPaddingRight() - w) {
                    // Clearing the text also removes the icon and restores padding here directly,
                    // not relying only on the TextWatcher.
                    mSearchInputView.setText("");
                    mSearchInputView.setPadding(paddingLeft, paddingTop,
                            paddingRight, paddingBottom);
                    mSearchInputView.setCompoundDrawables(null, null, null,
                            null);

                    keysearch = null;

                    // Clearing while results are shown returns to the keyword page and reloads the
                    // suggestions; on the keyword page only the text is cleared.
                    if (mIsSearchResultPage) {
                        requestKeywordsList();
                        mIsSearchResultPage = false;
                        mSearchInputView.clearFocus();
                        EasyTrackerUtil.sendView("搜索页面");
                    }
                }

                return false;
            }

        });

        // Shows the clear icon only while the box holds text, keeping the icon and the extra
        // padding in step with the content.
        mSearchInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (mSearchInputView.getText().toString().equals("")) {
                    mSearchInputView.setPadding(paddingLeft, paddingTop,
                            paddingRight, paddingBottom);
                    mSearchInputView.setCompoundDrawables(null, null, null,
                            null);
                } else {

                    // The extra right padding is a sixth of the icon's full width, e.g. an icon 48
                    // pixels wide is drawn 32 pixels wide and adds 8 pixels of padding.
                    mSearchInputView.setPadding(paddingLeft, paddingTop, paddingRight + w / 6, paddingBottom);
                    mSearchInputView.setCompoundDrawables(null, null, imgX,
                            null);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }
        });
        
        
        mKeywordLayout = (FrameLayout) mContentView.findViewById(R.id.keyword_list);
        // Fresh paging state for the keyword page; networkRequest replaces it again with the same
        // values when a search starts.
        mPageInfo = new PageInfo(-1, 0, 0, PAGE_SIZE, 30, 30);

        //randomly select from some keyword layout
        LayoutInflater mLayoutInflater = LayoutInflater.from(mActivity);
        
        // Math.random() is below 1, so the index is always 0 or 1 and picks one of the two keyword
        // layouts, inflated straight into the keyword frame.
        mLayoutInflater.inflate(keywordLayoutId[(int)(Math.random() * keywordLayoutId.length)], mKeywordLayout);
        
        // The ids are looked up in mContentView after inflation, so both layouts must contain all
        // six keyword view ids or the lookup returns null.
        keywordViews = new TextView[keywordViewsId.length];

        for (int i=0; i< keywordViewsId.length; i++) {
            // Every keyword view starts hidden; setKeywordData reveals only as many as there are
            // keywords.
            keywordViews[i] = (TextView) mContentView.findViewById(keywordViewsId[i]);
            keywordViews[i].setTextColor(Color.WHITE);
            keywordViews[i].setVisibility(View.GONE);
            // Tapping a keyword copies its text into the box and runs the same search as Enter,
            // but always reports the keyword-page event.
            keywordViews[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v instanceof TextView) {
                       
                        String searchKey = ((TextView) v).getText().toString().trim();
    
                        mSearchInputView.setText(searchKey);
    
                        keysearch = searchKey;
                        mIsSearchResultPage = true;
                    
                        EasyTrackerUtil.sendEvent("点击关键字", "搜索页面", keysearch);
                        networkRequest();
                    }
                }
            });
        }
        
        // One shared animation object is started on every revealed keyword view.
        animation = AnimationUtils.loadAnimation(mActivity, R.anim.search_scale_action);
        
        init();
        
        // Runs last, after init has created the list view that showLoadingView hides.
        requestKeywordsList();

        return mContentView;
    }

    /**
     * Creates the result list, its footer, adapter, click handling, per-row view setup, scroll
     * paging and the refresh button; getMainView must call it before any request can return.
     */
    private void init() {
        LinearLayout searchBg = (LinearLayout) mContentView.findViewById(R.id.result_list);
        searchBg.setEnabled(false);
        // A click listener makes the view clickable, so touches landing on this area stop here
        // instead of reaching views beneath it.
        searchBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        searchBg.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Loading footer below the results; getAppList shows it while a page is pending and
        // showSearchResultView or updateUI hide it.
        mLayoutFooter = LayoutInflater.from(mActivity).inflate(R.layout.ssp_foot_loading, null);
        mLayoutFooter.setVisibility(View.GONE);

        mListView = (ListView) mContentView.findViewById(R.id.listview_onesearch);
        // Added before setAdapter below, which older ListView versions require for footers.
        mListView.addFooterView(mLayoutFooter);

        // The footer's position equals the data size, and placeholder header rows have an empty
        // Id, so both are skipped and only real results open the detail screen.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position != mListData.size() && !TextUtils.isEmpty(mListData.get(position).get("Id"))) {
                    String appId = mListData.get(position).get("Id");
                    String itemName = mListData.get(position).get("Name");
                    // Ids starting with "bd" mark results from the second section, whose analytics
                    // name gets a prefix.
                    if (appId.startsWith("bd")) {
                        itemName = "站外 - " + itemName;
                    }
                    EasyTrackerUtil.sendEvent("点击内容", "搜索结果页", itemName);
                    startAppDetailActivity(mListData.get(position));
                }

            }
        });

        // The adapter reads mListData directly, so every change to that list must be followed by
        // notifyDataSetChanged.
        mListAdapter = new NetableSimpleAdapter<Map<String, String>>(mActivity,
                mListData, R.layout.ssp_search_app_list_item, FROM, TO);

        mListAdapter.setImageLoader(ImageLoader.getInstance(mActivity));

        mListAdapter.setLoadingImage(R.drawable.ss_list_app_logo_default_icn, false);

        // Passes scroll events to the adapter for its image loading and drives paging: a new page
        // is requested when the last row, including the footer, comes into view while scrolling
        // down.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mListAdapter != null) {
                    mListAdapter.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                if (mListAdapter != null) {
                    mListAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // Scrolling up only lowers the remembered position, so coming back down to the
                // same bottom row can trigger the next request again.
                if (firstVisibleItem != previousFirstVisibleItem) {
                    if (previousFirstVisibleItem > firstVisibleItem) {
                        previousFirstVisibleItem = firstVisibleItem;
                    } else {
                        if (totalItemCount > 0) {
                            // For example with 5 visible rows starting at row 7 and 12 rows in
                            // total, 7 + 5 equals 12, so the bottom, footer included, is visible.
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (!isLastPage && !isRequesting) {
                                    previousFirstVisibleItem = firstVisibleItem;
                                    if (!isRequesting) {
                                        // The page advances only while items remain; otherwise
                                        // getAppList sees itemIndex at or past the total and marks
                                        // the last page instead of sending a request.
                                        if (mPageInfo.getItemIndex() < mPageInfo.getTotalCount()) {
                                            mPageInfo.setPageIndex(mPageInfo.getPageIndex() + 1);
                                            // Item offset is derived from the page index, e.g.
                                            // page 2 with a return count of 10 starts at item 20.
                                            mPageInfo.setItemIndex(mPageInfo.getPageIndex() * mPageInfo.getReturnNum());
                                        }

                                        isRequestingForNextPage = true;

                                        getAppList();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Handles the download button per app state: 3 starts a download, 4 records an install and
        // sends action 7, 5 either sends action 8 for "bd" ids or starts an update download, 6
        // sends action 8, and other states do nothing.
        mListAdapter.setOnClickListener(new NetableSimpleAdapter.ItemOnClickListener() {

            @Override
            public void onClick(View v, int position) {
                Map<String, String> currentItem = mListAdapter.getItem(position);
                String appId = currentItem.get("Id");
                int state = mListAdapter.getAppState(position);
                String itemName = currentItem.get("Name");
                if (appId.startsWith("bd")) {
                    itemName = "站外 - " + itemName;
                }

                switch (state) {
                    case 3:

                        EasyTrackerUtil.sendEvent("点击下载", "搜索结果页" ,itemName);
                        // The download record carries the page URL string and mIntentFromId, built
                        // from the row's stored map values.
                        DownloadInfo di = new DownloadInfo(appId, itemName, mActivity.getString(R.string.search_result_url), currentItem.get("SmallIcon"), currentItem.get("VersionName"), currentItem.get("Publisher"), currentItem.get("Grade"), mIntentFromId);
                        Utils.startService(mActivity, 0, di);
                        break;
                    case 4:
                    	EasyTrackerUtil.sendEvent("点击安装", "搜索结果页" ,itemName);
                    	// The install is recorded by app id before the service call so the cache
                    	// knows this install had no download through this screen.
                    	DownloadCacheManager.recordInstallationWithoutDownload(currentItem.get("Id"));
                        startService(currentItem, 7);
                        break;
                    case 5:
                    	if (appId.startsWith("bd")) {
                    		startService(currentItem, 8);
                    	} else {
                    		EasyTrackerUtil.sendEvent("点击更新", "搜索结果页" ,itemName);
                    		DownloadInfo updateDi = new DownloadInfo(appId, itemName, mActivity.getString(R.string.search_result_url), currentItem.get("SmallIcon"), currentItem.get("VersionName"), currentItem.get("Publisher"), currentItem.get("Grade"));
                    		Utils.startService(mActivity, 0, updateDi);
                    	}
                        break;
                    case 6:
                    	EasyTrackerUtil.sendEvent("点击运行", "搜索结果页" ,itemName);
                        startService(currentItem, 8);
                        break;
                    default:
                        break;
                }

            }
        }, R.id.sscp_app_item_download_btn);
        
        // Runs for every row as it is bound: sets the button text by app state, then turns
        // placeholder rows into section titles and hides ratings for rows in the second section.
        mListAdapter.setItemSettings(new NetableSimpleAdapter.ItemSetters() {
            
            @Override
            public void setting(View v, int position) {
                Button btn = (Button) v.findViewById(R.id.sscp_app_item_download_btn);
                int state = mListAdapter.getAppState(position);
                switch (state) {
                    case 0:
                        btn.setText(getString(R.string.list_downloading));
                        btn.setEnabled(false);
                        break;
                    case 1:
                        btn.setText(R.string.app_installing);
                        btn.setEnabled(false);
                        break;
                    case 2:
                        btn.setText(R.string.ssp_str_smart_download_pending);
                        btn.setEnabled(false);
                        break;
                    case 3:
                        btn.setText(getString(R.string.list_install));
                        break;
                    case 4:
                        btn.setText(getString(R.string.list_install));
                        btn.setEnabled(true);
                        break;
                    case 5:
                        btn.setEnabled(true);
                        if( mListData.get(position).get("Id").startsWith("bd")){
                            btn.setText(getString(R.string.list_run));
                        }else{
                            btn.setText(getString(R.string.list_upgrade));
                        }                        
                        break;
                    case 6:
                        btn.setText(getString(R.string.list_run));
                        btn.setEnabled(true);
                        break;
                    default:
                        break;

                }
                if (state != 0)
                	btn.setEnabled(true);

                // A row is the second-section title when its position minus the top header count
                // equals the section start, e.g. start 12 with a top header puts that title at
                // position 13.
                if(position - mTrustedHeaderCount == mPageInfo.getBaiduStartIndex() && mPageInfo.getBaiduStartIndex() >= 0){
                    TextView text = (TextView)v.findViewById(R.id.tv_baidu);                   
                    text.setText(mPageInfo.getBaiduDescription());
                    v.findViewById(R.id.ll_baidu).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.sscp_app_item).setVisibility(View.GONE);
                }else if(position == 0 && mPageInfo.getBaiduStartIndex() != 0){
                    TextView text = (TextView)v.findViewById(R.id.tv_baidu);
                    text.setText(R.string.isTrusted);
                    v.findViewById(R.id.ll_baidu).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.sscp_app_item).setVisibility(View.GONE);
                }else{
                    v.findViewById(R.id.ll_baidu).setVisibility(View.GONE);
                    v.findViewById(R.id.sscp_app_item).setVisibility(View.VISIBLE);
                }


                // Every row at or after the second-section start, its title included, hides the
                // rating bar; a negative start leaves ratings visible on all rows.
                if((position - mTrustedHeaderCount >= mPageInfo.getBaiduStartIndex()) && mPageInfo.getBaiduStartIndex() >= 0){
                    v.findViewById(R.id.sscp_app_item_ratingbar).setVisibility(View.GONE);
                }else{
                    v.findViewById(R.id.sscp_app_item_ratingbar).setVisibility(View.VISIBLE);
                }
            }
        });

        mListView.setAdapter(mListAdapter);

        mRefreshButton = (Button) mContentView.findViewById(R.id.btn_refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refresh retries what failed: the search on the result page, otherwise the
                // keyword request.
                if(mIsSearchResultPage){
                    networkRequest();
                }else{
                    requestKeywordsList();
                }

            }
        });
    }

    /**
     * Appends one string map per AppInfo to mListData in list order; numbers and booleans become
     * their toString text, so readers must parse them back.
     */
    private void convertAppInfoToMap(List<AppInfo> list){
        for (int i = 0; i < list.size(); i++) {
            AppInfo appInfo = list.get(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("Id", appInfo.getId());
            map.put("Name", appInfo.getName());
            map.put("PackageName", appInfo.getPackageName());
            map.put("Size", Float.toString(appInfo.getSize()));
            map.put("Grade", Float.toString(appInfo.getGrade()));
            map.put("SmallIcon", appInfo.getSmallIcon());
            map.put("IsFree", Boolean.toString(appInfo.getIsFree()));
            map.put("Price", Float.toString(appInfo.getPrice()));
            map.put("VersionName", appInfo.getVersionName());
            map.put("VersionCode", Integer.toString(appInfo.getVersionCode()));
            map.put("Publisher", appInfo.getPublisher());
            mListData.add(map);
        }
    }

    /**
     * Same mapping for a single AppInfo; setData uses it to append the empty placeholder rows that
     * serve as section titles.
     */
    private void convertAppInfoToMap(AppInfo appInfo){
        Map<String, String> map = new HashMap<String, String>();
        map.put("Id", appInfo.getId());
        map.put("Name", appInfo.getName());
        map.put("PackageName", appInfo.getPackageName());
        map.put("Size", Float.toString(appInfo.getSize()));
        map.put("Grade", Float.toString(appInfo.getGrade()));
        map.put("SmallIcon", appInfo.getSmallIcon());
        map.put("IsFree", Boolean.toString(appInfo.getIsFree()));
        map.put("Price", Float.toString(appInfo.getPrice()));
        map.put("VersionName", appInfo.getVersionName());
        map.put("VersionCode", Integer.toString(appInfo.getVersionCode()));
        map.put("Publisher", appInfo.getPublisher());
        mListData.add(map);
    }


    /**
     * request the recommended list of search keywords by network.
     */
    private void requestKeywordsList() {

        // Hides the keyboard before the guard check, so it is hidden even when a request is
        // already running.
        showKeyboard(false);
        if (isKeywordRequesting) {
            return;
        }
        isKeywordRequesting = true;
        
        showLoadingView();

        // The reply arrives off the UI thread; success is handed to setKeywordData, which switches
        // to the UI thread itself.
        HttpRequestManager.getSearchKeyword(new RequestCallback<List<String>>() {

            @Override
            public void onSuccess(List<String> list, PageInfo pageInfo) {
                setKeywordData(list, pageInfo);
            }

            // Cached keyword lists are ignored; only a network reply updates the keyword views.
            @Override
            public void onFindCache(List<String> list, PageInfo pageInfo) {}

            @Override
            public void onFailed(int responseCode, String reason) {

                isKeywordRequesting = false;

                // The UI change is skipped when the fragment is no longer attached, but the
                // request flag above is still cleared so a later request can start.
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            showRefreshView();
                        }
                    });
                }

            }
        });
    }

    /**
     * Shows the keyword panel and fills the first keyword views on the UI thread; views past the
     * returned count are left unchanged.
     */
    private void setKeywordData(final List<String> list, final PageInfo pageInfo) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the UI thread together with the view changes, so a second request
                    // cannot start until this reply has been applied.
                    isKeywordRequesting = false;
                    showKeywordList();

                    // Caps the count at the number of views, e.g. 9 keywords fill all 6 views
                    // while 4 keywords fill views 0 to 3.
                    int len = 0;
                    if (list.size() > KeyWordsViewSize) {
                        len = KeyWordsViewSize;
                    } else {
                        len = list.size();
                    }

                    if (len > 0) {
                        keywords = new String[len];
                        for (int i = 0; i < len; i++) {
                            keywords[i] = list.get(i);
                            keywordViews[i].setText(keywords[i]);
                            keywordViews[i].setVisibility(View.VISIBLE);
                            keywordViews[i].startAnimation(animation);
                        }
                    }

                }
            });
        }
    }

    /**
     * Starts a new search for keysearch: resets paging, drops the old rows and requests page 0, or
     * shows an error toast when the query is empty.
     */
    public void networkRequest() {
        showKeyboard(false);
        if (keysearch != null && keysearch.length() > 0) {
            showLoadingView();

            // isRequesting is forced false so a page still in flight for the previous query does
            // not block the first page of this one.
            isLastPage = false;
            isRequesting = false;
            // Bumping the serial before the fresh request makes any reply from an earlier search
            // fail the serial check in its callback.
            mSearchSerial++;

            mPageInfo = new PageInfo(-1, 0, 0, PAGE_SIZE, 30, 30);
            if (!mListData.isEmpty()) {
                mListData.clear();
                mTrustedHeaderCount = 0;
                mBaiduHeaderCount = 0;
                mListAdapter.notifyDataSetChanged();
            }

            EasyTrackerUtil.sendView("搜索结果页");

            getAppList();
        }
        else {
            showToast(R.string.search_error);
        }
    }

    /**
     * request search list by network.
     * 
     */
    public void getAppList() {

        // Requests the page described by mPageInfo; callers must advance pageIndex and itemIndex
        // first, as onScroll and the empty-page branch of setData do.
        showKeyboard(false);
        // A running request wins; the page-turn flag is cleared so the analytics event is not
        // logged for a request that never happened.
        if (isRequesting) {
            isRequestingForNextPage = false;
            return;
        }
        if (keysearch != null && keysearch.length() > 0) {
            // Reaching the total ends paging without a request, e.g. itemIndex 30 with a total of
            // 30.
            if (mPageInfo.getItemIndex() >= mPageInfo.getTotalCount()) {
                isLastPage = true;
                isRequestingForNextPage = false;
                return;
            }
            
            // The footer spinner shows under the list while this page loads.
            mLayoutFooter.setVisibility(View.VISIBLE);

            isRequesting = true;

            // The source id sent with the page-view record changes to 3 only for later pages whose
            // item offset has reached the second-section start.
            int fromId = mIntentFromId;

            if (mPageInfo.getPageIndex() > 0) {

                if (mPageInfo.getItemIndex() >= mPageInfo.getBaiduStartIndex()) {
                    fromId = 3;
                }
            }

            // The escaped query is used both for the page-view record and for the search request
            // itself.
            String _keysearch = encodeKeyword(keysearch);
            // Captured so the callbacks below can tell whether a newer search has started since
            // this request was sent.
            final int serial = mSearchSerial;
            
            HttpRequestManager.addPageViewInfo(getString(R.string.search_result_url), _keysearch, fromId, null);
            HttpRequestManager.getSearchList(_keysearch, mPageInfo, new RequestCallback<List<AppInfo>>() {

                @Override
                public void onSuccess(List<AppInfo> list, PageInfo pageInfo) {
                    // Stale replies are dropped without touching isRequesting, since
                    // networkRequest already reset it for the newer search.
                    if (serial == mSearchSerial) {
                        setData(list, pageInfo);
                    }
                }

                @Override
                public void onFindCache(List<AppInfo> list, PageInfo pageInfo) {}

                @Override
                public void onFailed(int responseCode, String reason) {

                    Logger.e(TAG, reason +" response code: " + responseCode);
                    // Logs every failure but applies only failures from the current search,
                    // resetting the flags and delegating the UI response to updateUI.
                    if (serial != mSearchSerial) {
                        return;
                    }
                    
                    isRequesting = false;
                    isRequestingForNextPage = false;

                    updateUI(responseCode);
                }
            });

        }else {
        	isRequestingForNextPage = false;
        }
    }
    
    /**
     * Replaces each listed delimiter with '%' followed by its character code in lowercase hex,
     * e.g. "a,b" becomes "a%2cb" and "x=y" becomes "x%3dy".
     */
    private String encodeKeyword(String src) {
    	char[] dstchars = {'\'', '"', ',', ':', '=', '|', '\\', };
    	
    	// Each pass replaces all occurrences of one character, and the inserted text contains none
    	// of the listed characters, so the inner loop body runs at most once per character.
    	for (char c : dstchars) {
    		while (src.contains(Character.toString(c))) {
				src = src.replace("" + c, "%" + Integer.toHexString(c));
			}
    	}
    	 	
    	return src;
    }

    /**
     * set list data in list view.
     * 
     * @param results
     * @param pageInfo
     */
    private void setData(final List<AppInfo> results, final PageInfo pageInfo) {
        // Runs on the UI thread; if the fragment has no activity the reply is dropped and
        // isRequesting stays set.
        if (mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    isRequesting = false;

                    mSearchSuccess = true;

                    showSearchResultView();

                    // Totals and the second-section data come only from the first page; later
                    // pages update just the cache index.
                    if (mPageInfo.getPageIndex() == 0){
                        mPageInfo.setTotalCount(pageInfo.getTotalCount());
                        mPageInfo.setBaiduStartIndex(pageInfo.getBaiduStartIndex());
                        mPageInfo.setBaiduDescription(pageInfo.getBaiduDescription());
                    }

                    mPageInfo.setBaiduCacheIndex(pageInfo.getBaiduCacheIndex());
                    
                    if (results != null && results.size() != 0) {
                                          
                    	if (pageInfo.getPageIndex() > 0 && isRequestingForNextPage) {
                    		//不是第一页 && 向下翻页
                            int currentPageIndex = pageInfo.getPageIndex() + 1;
                            EasyTrackerUtil.sendEvent("向下翻页", "搜索结果页", String.format("第%1$d页", currentPageIndex));
                            isRequestingForNextPage = false;
                        }
                    	
                    	// Positions below are counted in results, without header rows, so they can
                    	// be compared with the second-section start index from the server.
                    	int returnedSize = results.size();
                        int baiduStart = mPageInfo.getBaiduStartIndex();
                        // Placeholder row with empty fields; its empty Id keeps item clicks from
                        // opening it, and the item setter draws it as a title.
                        AppInfo appInfoInTitlePosition = new AppInfo("", "", "", 0, 0, "", false, 0, "", 0, "");
                        if(returnedSize > 0){
                            // The top title is inserted once, on the first page, unless the second
                            // section starts at 0 and its own title comes first.
                            if(mPageInfo.getPageIndex() ==0 && mPageInfo.getBaiduStartIndex() != 0){
                                convertAppInfoToMap(appInfoInTitlePosition);
                                mTrustedHeaderCount = 1;
                            }
                            
                            // Number of real results already loaded, e.g. 11 rows with a top
                            // header means 10 results.
                            int currentSize = mListData.size() - mTrustedHeaderCount;
                            
                            //标题在列表区间中的位置  && 标题的位置大于当前列表大小
                            if(currentSize <= baiduStart && currentSize + returnedSize > baiduStart){                            
                                // Splits a page that straddles the section start, e.g. 10 results
                                // loaded, start 12 and 10 returned: 2 results, then the title row,
                                // then the remaining 8.
                                convertAppInfoToMap(results.subList(0, baiduStart-currentSize));
                                convertAppInfoToMap(appInfoInTitlePosition);
                                convertAppInfoToMap(results.subList(baiduStart - currentSize, returnedSize));
                                mBaiduHeaderCount = 1;
                            }else{
                                convertAppInfoToMap(results);
                            }
                        }

                        mListAdapter.notifyDataSetChanged();
                        // Header rows are subtracted so the comparison counts only real results
                        // against the server total.
                        if (mListData.size() - mTrustedHeaderCount - mBaiduHeaderCount >= mPageInfo.getTotalCount()) {
                            isLastPage = true;
                        }
                        // Only the first page scrolls back to the top; later pages keep the user's
                        // position.
                        if (mPageInfo.getPageIndex() == 0) {
                            mListView.setSelection(0);
                        }
                    } else {
                    	// An empty page makes this request the next page immediately. It stops only when
                    	// getAppList finds itemIndex at or past the total count, or when another
                    	// request is already running.
                    	isRequestingForNextPage = false;
                        if (mPageInfo.getItemIndex() < mPageInfo.getTotalCount()) {
                            mPageInfo.setPageIndex(mPageInfo.getPageIndex() + 1);
                            mPageInfo.setItemIndex(mPageInfo.getPageIndex() * mPageInfo.getReturnNum());
                        }
                        getAppList();
                    }
                }
            });
        }
    }

    /**
     * Refreshes both the result list and the fallback app list, since either may be showing.
     */
    @Override
    protected void doUpdateUI() {
        mListAdapter.notifyDataSetChanged();
        mGameList.getAppAdapter().notifyDataSetChanged();
    }

    /**
     * Passes a download state change to both lists, the search rows being matched in mListData by
     * their stored maps.
     */
    @Override
    protected void doUpdateAppDownloadState(String appId) {
        mGameList.updateAppState(appId);
        Utils.updateAppStateOld(appId, mListData);
    }


    /**
     * call intent download service with specified id, name, packagename of the APP.
     * 
     * @param item the list item holding the id, name and package name of the app
     * @param action the service action to perform
     */
    public void startService(Map<String, String> item, int action) {
    	// Reads the id, name and package name from the row's map and hands them with the action
    	// code to the download service helper.
    	Utils.startService(mActivity, action, item.get("Id"), item.get("Name"), item.get("PackageName"));
    }

    /**
     * Opens the detail screen for the row's Id; the flags start it in a new task and clear any
     * activities above an existing instance.
     */
    private void startAppDetailActivity(Map<String, String> item) {
        showKeyboard(false);
    	
    	Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(mActivity, AppDetailActivity.class);
        intent.putExtra("app_id", item.get("Id"));
        startActivity(intent);
    }

    /**
     * Acts on whichever view currently holds focus; with no focused view nothing happens.
     */
    private void showKeyboard(boolean showIt) {

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            if (showIt) {
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows only the loading panel and hides the other four panels; each show*View method sets all
     * five panels so exactly one is visible afterwards.
     */
    @Override
    public void showLoadingView(){
        mLoadingLayout.setVisibility(View.VISIBLE);
        mRefreshLayout.setVisibility(View.GONE);
        mKeywordLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mGameListLayout.setVisibility(View.GONE);
    }

    public void showSearchResultView(){
        // Does nothing on the keyword page, so a results reply arriving after the user went back
        // does not replace the keyword panel.
        if (mIsSearchResultPage) {

            // The footer spinner is hidden along with the panel switch, ending any page-loading
            // indicator.
            mLayoutFooter.setVisibility(View.GONE);

            mLoadingLayout.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.GONE);
            mKeywordLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mGameListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Left empty: panels are switched only by the other show methods here.
     */
    @Override
    public void hideLoadingView(){

    }

    /**
     * Shows the refresh panel whose button retries the search or the keyword request, depending on
     * mIsSearchResultPage.
     */
    public void showRefreshView(){
        mLoadingLayout.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.VISIBLE);
        mKeywordLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mGameListLayout.setVisibility(View.GONE);
    }

    @Override
    public void showResultView() {
        // Switches to the fallback app list only on the result page while no results page has
        // arrived.
        if (mIsSearchResultPage && !mSearchSuccess) {
            mLoadingLayout.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.GONE);
            mKeywordLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mGameListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the suggested keywords panel, used when keyword data has been applied.
     */
    public void showKeywordList(){
        mLoadingLayout.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.GONE);
        mKeywordLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mGameListLayout.setVisibility(View.GONE);
    }

    /**
     * Applies a failed search on the UI thread; the outcome depends on whether the failed page was
     * the first one and whether the code was -4.
     */
    public void updateUI(final int responseCode){
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mLayoutFooter.setVisibility(View.GONE);
                    
                    if (mPageInfo.getPageIndex() == 0) {
                    	// A -4 on the first page clears the success flag and asks the embedded app
                    	// list to load its own data instead of showing an error.
                    	if (responseCode == -4) {
                    		mSearchSuccess = false;
                    		mGameList.networkRequest();
                    	} else {
	                        showRefreshView();
	                        showToast(R.string.connect_timeout);
                    	}
                    } else {
                        // On later pages -4 ends paging, while other errors roll the page index
                        // back so the next scroll to the bottom advances to the same page and
                        // retries it.
                        if (responseCode == -4) {
                            isLastPage = true;
                        } else {
                            if (mPageInfo.getPageIndex() > 0) {
                                mPageInfo.setPageIndex(mPageInfo.getPageIndex() - 1);
                            }
                            showToast(R.string.connect_timeout);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackToTop() {
    }

    @Override
    protected void doUpdateBackToTopState() {
    }

    /**
     * Writes the same flag getAppList checks, so this callback can hold or release the search
     * list's paging guard.
     */
    @Override
    public void setIsRequesting(boolean isRequesting) {
        this.isRequesting = isRequesting;
    }

    /**
     * Data for the fallback app list comes from the free-app list request with fixed arguments,
     * not from the search query.
     */
    @Override
    public void requestNetworkData(PageInfo pageInfo, RequestCallback<List<AppInfo>> callback) {
        HttpRequestManager.getFreeAppList(2, "desc", pageInfo, callback);
    }

    /**
     * Analytics label follows the current mode: the result-page label while results are shown, the
     * keyword-page label otherwise.
     */
    @Override
    public String getGALogTag() {
        return mIsSearchResultPage? "搜索结果页" : "搜索页面";
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    /**
     * Reports failures only while the fragment is active; successful loads need no message.
     */
    @Override
    public void onRequestFinish(boolean success) {
        if (mActive && !success) {
            showToast(R.string.connect_timeout);
        }
    }

    @Override
    public void onListScroll(int firstItem, int visibleItem) {
        
    }

    /**
     * Consumes the back press only on the result page, returning to the keyword page with cleared
     * input and a fresh keyword request; on the keyword page it returns false so the caller can
     * handle back itself.
     */
    public boolean onBack() {
        // Captured before the mode flag is cleared below, so the return value reflects the page
        // that was showing when back was pressed.
        boolean isInSearchResultPage = mIsSearchResultPage;
        if (mIsSearchResultPage) {
            mSearchInputView.setText("");
            mSearchInputView.setCompoundDrawables(null,null,null,null);
            keysearch = null;
            requestKeywordsList();
            mIsSearchResultPage = false;
            mSearchInputView.clearFocus();
            EasyTrackerUtil.sendView("搜索页面");
        }
        return isInSearchResultPage;
    }
}
