/*
 * Shows one app's details in three swipeable tabs (comments, introduction, related) under a title
 * view with download controls and a share button. handleIntent takes the app id from either a
 * share link or an "app_id" extra. initFragments builds the tabs and records the id on the shared
 * AppDetailStack, and postInitViews configures the views and calls networkRequest. The detail
 * result, cached or fresh, goes through setData, which fills the title and introduction tab on the
 * UI thread. Back navigation pops the stack and reopens this activity for an earlier app, or
 * returns to the main activity once one entry is left.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppDetail;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.AppDetailStack;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.BaseTabhostActivity;
import com.sonyericsson.playnowchina.android.phone.components.AppDetailTitleView;

import java.util.Iterator;
import java.util.List;

/**
 * 应用详情页
 */
public class AppDetailActivity extends BaseTabhostActivity {
    /**
     * The tab ids below index both mFragments and mTabItems, so they must stay distinct and within
     * 0..TAB_COUNT-1.
     */
    public final static String KEY_COMMENTS = "key_comments";
    public final static String KEY_DETAIL = "key_detail";
    public final static String KEY_RELATIVE = "key_relative";
    public final static int ID_COMMENTS = 0;
    public final static int ID_DETAIL = 1;
    public final static int ID_RELATIVE = 2;
    private static final int TAB_COUNT = 3;

    /**
     * Starts as "" rather than null, so the first handleIntent still runs the change check;
     * clearViews then does nothing because mIsInited is still false.
     */
    private String mAppId = "";
    private AppDetailRelativeFragment mRelativeFragment;
    /**
     * Non-null means hasData reports true; it can be preset from the "extra_key_app_detail_body"
     * extra before any request finishes.
     */
    private AppDetail mAppDetail = null;// 应用详情数据
    private AppDetailCommentsFragment mCommentsFragment;// 评论tab
    private AppDetailIntroductionFragment mDetailFragment;// 详情tab

    private AppDetailTitleView mTitleView;
    private LinearLayout mShareButton;

    public String mAppName = null;
    /**
     * Set for the span of a detail request; onRefresh checks it so a refresh does not start a
     * second request.
     */
    private boolean mIsDetailRequsting = false;
    /**
     * True when onBackPressed relaunched this activity, whose id is then already on the stack.
     */
    private boolean isFromStack = false; // is this activity from the appstack or not
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // if singletop, onCreate will not call, so we need to refresh the views
        // here
        super.onNewIntent(intent);
        // Re-reads the id and, once the views exist, reruns postInitViews, which reconfigures the
        // tabs and requests the detail again.
        handleIntent();
        if (mIsInited) {
            postInitViews();
        }
    }

    
    /**
     * Empties the three tabs and the title, then jumps to the detail tab without animation; before
     * init the fragments and views may not exist, so it does nothing.
     */
    private void clearViews() {
        if (mIsInited) {
            mDetailFragment.clearView();
            mCommentsFragment.clearView();
            mRelativeFragment.clearView();
            mTitleView.clearView();
            
            mViewPager.setCurrentItem(ID_DETAIL, false);
        }
    }
    
    @Override
    protected void onStart() {
        // mTitleView is null until initViews runs, so a start before that skips both the receiver
        // and the service call; the 19 is passed through as given.
        if (mTitleView != null) {
            mTitleView.registerDownloadReceiver();
            Utils.startService(this, 19, mAppId);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, so the receiver is only registered while the activity is started.
        if (mTitleView != null) {
            mTitleView.unregisterDownloadReceiver();
        }
        super.onStop();
    }
    
    @SuppressWarnings("boxing")
    private void handleIntent() {
        Intent iIntent = getIntent();
        String iUri = iIntent.getDataString();
        String iAppId = null;

        // get appId from intent.
        if (iUri != null && iUri.indexOf(getString(R.string.share_link_prefix)) != -1) {
            // open this activity from share url.
            try {
                // The id is everything after the last "/", e.g. the share prefix followed by "123"
                // yields "123"; the catch shows a toast and closes the activity.
                iAppId = iUri.substring(iUri.lastIndexOf("/") + 1);
            } catch (Exception e) {
                Toast.makeText(AppDetailActivity.this, getString(R.string.share_no_app), Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {
            // open this activity with an app id extra.
            String iAppIdString = getIntent().getExtras().getString(
                    "app_id");
            if (iAppIdString != null) {
                iAppId = getIntent().getExtras().getString(
                        "app_id");
            }
        }

        // With no id found, the previous id and state are left unchanged.
        if (iAppId != null) {
            // the appId has changed

            if ((mAppId != null) && (!mAppId.equals(iAppId))) {
                // Opening a different app clears the old data so it is not shown while the new
                // request runs.
                clearViews();
            }
            mAppId = iAppId;
            // Any failure reading the preloaded body, including a wrong type, is ignored and the
            // earlier mAppDetail is kept.
            try {
                Object object = iIntent.getExtras().get("extra_key_app_detail_body");
                if (object != null) {
                    mAppDetail = (AppDetail)object;
                }
            } catch (Exception e) {
            }
            // Ids with this prefix set the source to 3, the value postInitViews and setData treat
            // as an internal recommendation page without sharing.
            if (mAppId.startsWith("bd")) {
                mIntentFromId = 3;
            }
            isFromStack = getIntent().getBooleanExtra("is_from_appstack", false);
        }
    }

    @Override
    protected int initFragments() {
        handleIntent();
        // A relaunch from the stack targets an id that is already recorded, so pushing it again
        // would duplicate the entry.
        if(!isFromStack){
            AppDetailStack.pushToStack(AppDetailStack.getInstance(), mAppId); // record this app in the appstack
        }
        Logger.d(TAG, "stack length=" + AppDetailStack.lengthOfStack(AppDetailStack.getInstance())
                + "\tcontent=" + AppDetailStack.contentOfStack(AppDetailStack.getInstance()));

        // Slots are filled by tab id, so the order here need not match the declaration order.
        mFragments = new BaseFragment[TAB_COUNT];
        mCommentsFragment = new AppDetailCommentsFragment();
        mCommentsFragment.addFragmentEventListener(this);
        mFragments[ID_COMMENTS] = mCommentsFragment;
        
        mDetailFragment = new AppDetailIntroductionFragment();
        mDetailFragment.addFragmentEventListener(this);
        mFragments[ID_DETAIL] = mDetailFragment;
        
        mRelativeFragment = new AppDetailRelativeFragment();
        mRelativeFragment.addFragmentEventListener(this);
        mFragments[ID_RELATIVE] = mRelativeFragment;
        
        return TAB_COUNT;
    }
    
    @Override
    protected void initViews() {
        setContentView(R.layout.ssp_app_detail_activity);
        mViewPager  = (ViewPager) findViewById(R.id.pager);
        mNetworkErrorView = findViewById(R.id.network_error_view);
        
        mTitleView = (AppDetailTitleView) findViewById(R.id.app_detail_main);
        // Uses mDetailFragment, so initFragments must have run before initViews.
        mDetailFragment.setViewPager(mViewPager);
    }
    
    /**
     * Runs both after first init and on each new intent; every call re-inits the title and starts
     * a detail request.
     */
    private void postInitViews() {
        mTitleView.setIds(mIntentFromId, mAppId);
        mTitleView.init();
        mShareButton = (LinearLayout)findViewById(R.id.title_bar_layout).findViewById(R.id.menu_share);
        TabWidget iTabWidget = mTabHost.getTabWidget();
        // 内部推荐页面，不支持分享，禁用相应的按钮和tab的点击事件
        if (mIntentFromId != 3) {
            // The button is shown but stays disabled until setData enables it, so sharing waits
            // for the app's name.
            mShareButton.setVisibility(View.VISIBLE);
            mShareButton.setEnabled(false);
            mShareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mAppDetail != null) { //the button only set enable after AppDetail got, that mean AppDetail is never null

                        String view = "详细页面";
                        if (mCurrentFragment == ID_COMMENTS) {
                            view = "评论页面";
                        } else if (mCurrentFragment == ID_RELATIVE) {
                            view = "相关内容";
                        }

                        EasyTrackerUtil.sendEvent("点击分享", view, mAppDetail.getName());

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text1)
                                + mAppDetail.getName()
                                + getString(R.string.share_text2)
                                + getString(R.string.share_link_prefix)
                                + mAppId);

                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_subject)));
                    }
                }
            });
            iTabWidget.getChildTabViewAt(ID_COMMENTS).setEnabled(true);
            iTabWidget.getChildTabViewAt(ID_RELATIVE).setEnabled(true);
            // Removes a touch blocker left by an earlier source-3 app, so swiping works again.
            mViewPager.setOnTouchListener(null);
            mCommentsFragment.setAppId(mAppId);
        } else {
            mShareButton.setVisibility(View.GONE);
            iTabWidget.getChildTabViewAt(ID_COMMENTS).setEnabled(false);
            iTabWidget.getChildTabViewAt(ID_RELATIVE).setEnabled(false);
            // Consuming every touch keeps the pager from swiping to the disabled comment and
            // related tabs.
            mViewPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View pV, MotionEvent pEvent) {
                    // 直接返回true，ViewPager不会响应任何事件
                    return true;
                }
            });
        }
        networkRequest();
    }

    @Override
    protected void initTabItems() {
        mTitlebarView.setTitle(R.string.app_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Resources iResources = getResources();
        mTabAttibutes = new TabAttributes(
                R.layout.ssp_app_detail_activity_tab_item, iResources);

        mTabItems = new TabItem[TAB_COUNT];
        mTabItems[ID_COMMENTS] = new TabItem(KEY_COMMENTS,
                R.string.ssp_str_app_tab_comments, 0, 0);
        mTabItems[ID_DETAIL] = new TabItem(KEY_DETAIL,
                R.string.ssp_str_app_tab_detail, 0, 0);
        mTabItems[ID_RELATIVE] = new TabItem(KEY_RELATIVE,
                R.string.ssp_str_app_tab_relative, 0, 0);

    }

    @Override
    protected void initActivity() {
        super.initActivity();
        mViewPager.setCurrentItem(ID_DETAIL, false);
        postInitViews();
        
    }

    /**
     * The flag and REQUESTTING state are set before the call, and each callback path resets them
     * to idle. onFindCache and onSuccess both go through setData, so cached data can be shown
     * first and then replaced by the fresh result.
     */
    public void networkRequest() {
        mIsDetailRequsting = true;
        onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE.REQUESTTING, true);
        HttpRequestManager.getAppDetail(mAppId, new RequestCallback<AppDetail>() {

            @Override
            public void onFailed(int pErrorCode, String pMessage) {
                // Callbacks may arrive off the UI thread, so the toast and state change are posted
                // to it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(AppDetailActivity.this,
                                getString(R.string.connect_timeout), Toast.LENGTH_LONG).show();
                        EasyTrackerUtil.sendException("网络超时", true);
                        mIsDetailRequsting = false;
                        onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE.IDLE, true);
                    }
                });
            }

            @Override
            public void onSuccess(AppDetail pAppDetailRes, PageInfo pPageInfo) {
                setData(pAppDetailRes);
            }

            @Override
            public void onFindCache(AppDetail pAppDetailRes, PageInfo pPageInfo) {
                setData(pAppDetailRes);
            }
        });
    }

    private void setData(final AppDetail pAppDetail) {
        // Assigned on the calling thread before posting, so hasData and the share button see the
        // detail at once.
        this.mAppDetail = pAppDetail;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAppName = pAppDetail.getName();
                HttpRequestManager.addPageViewInfoForAppDetail(
                        getString(R.string.app_detail_url), mAppName,
                        pAppDetail.getId(), mIntentFromId, null);
                mTitleView.setData(pAppDetail);
                mDetailFragment.setData(pAppDetail);
                
                // 内部推荐页面，不支持分享，禁用相应的按钮和tab的点击事件
                if (mIntentFromId != 3) {
                    mShareButton.setEnabled(true);// 请求到数据，可以分享

                    // 设置相关Fragment的tag
                    mRelativeFragment.setAppTag(mAppDetail.getTag());
                }
                mIsDetailRequsting = false;
                onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE.IDLE, true);
            }
        });
    }

    @Override
    public void onRefresh() {
        // While a detail request is pending, the base class handles the refresh; otherwise the
        // detail is requested again.
        if (mIsDetailRequsting) {
            super.onRefresh();
        } else { // 当前没有在请求时，重新请求数据，初始化title和详细Tab的数据
            networkRequest();
        }
    }
    
    @Override
    protected void notifyUpdate(String pId) {
        super.notifyUpdate(pId);
        mTitleView.updateStateButton();
    }
    
    @Override
    protected void recordGALogForTabChange(int pIndex, boolean pInit) {
        // Logs a page view for the selected tab with a fixed source of 2 and sends the matching
        // tracker view; unknown indexes log nothing.
        switch (pIndex) {
        case ID_COMMENTS:
            HttpRequestManager.addPageViewInfo(getString(R.string.app_comment_url), "", 2, null);
            EasyTrackerUtil.sendView("评论页面");
            break;
        case ID_DETAIL:
            HttpRequestManager.addPageViewInfoForAppDetail(getString(R.string.app_detail_url), "", "",
                    2, null);
            EasyTrackerUtil.sendView("详细页面");
            break;
        case ID_RELATIVE:
            HttpRequestManager.addPageViewInfo(getString(R.string.app_relative_url), "", 2, null);
            EasyTrackerUtil.sendView("相关内容");
            break;   
        default:
            break;
        }
    }

    @Override
    protected boolean hasData() {
        return mAppDetail != null;
    }
    
    @Override
    protected void switchNetworkErrorView() {
         super.switchNetworkErrorView();
         // Keeps the title view's connection state in step with the base class's network error
         // view.
         if (mTitleView != null) {
             mTitleView.setConnected(mConnected);
         }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Example: stack [A, B] has length 2, so B is popped and this activity is relaunched with
        // the id getDataFromStack then returns and is_from_appstack set, so initFragments does not
        // push it again.
        int num = AppDetailStack.lengthOfStack(AppDetailStack.getInstance());  //get current stack lenth
        if (num <= 1) { //user is in the app layer first
            // At the first layer, the stack is cleared so the next detail page starts a fresh
            // history.
            AppDetailStack.clearStack(AppDetailStack.getInstance());
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Scans running tasks for this task's entry to learn whether this activity is its
            // base, e.g. when opened straight from a share link.
            List tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            boolean isTaskRoot = false;
            Iterator i = tasks.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo)i.next();
                ComponentName activity = info.baseActivity;
                if (info.id == this.getTaskId()) {
                    if (activity.getClassName().equals(this.getClass().getName())) {
                        isTaskRoot = true;
                        break;
                    }
                }

            }

            // this activity is the root of its task, so open the main activity in a fresh task
            if (isTaskRoot) {
                // Without this, back would leave the app entirely instead of landing on the main
                // activity in a cleared task.
                Intent newintent = new Intent();
                newintent.setClassName(this, MAIN_ACTIVITY.getName());
                newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newintent); //return main Activity
            }
        } else { //come cross the second layer
            AppDetailStack.popOutStack(AppDetailStack.getInstance());
            //reopen this activity for the previous app in the stack
            Intent newIntent = new Intent(this, AppDetailActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("is_from_appstack", true);
            newIntent.putExtra("app_id",
            AppDetailStack.getDataFromStack(AppDetailStack.getInstance()));
            
            startActivity(newIntent);
        }
        // Runs on every path, finishing this instance after any relaunch has been started.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        // The action bar's up arrow goes through the same stack logic as the back key.
        if (pItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    public void onTitleClick() {
        // A title click also goes through the stack-aware back logic.
        onBackPressed();
    }
    
}
