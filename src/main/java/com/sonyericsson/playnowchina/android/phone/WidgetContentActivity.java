/*
 * Hosts two WidgetContentFragment pages in a ViewPager, index 0 for games and index 1 for apps,
 * with custom tab labels in the action bar. parseIntent reads the content id and a content type
 * from the intent, where 2 means game and 1 means app. setSelectedTabAndItem pushes the type and
 * id into each fragment, highlights the matching tab and moves the pager. A receiver registered in
 * onCreate and removed in onDestroy makes the matching fragment reload its list when widget
 * content changes. Page switches, back presses and tab views are reported through EasyTrackerUtil.
 * mIsTabSwitchNeeded suppresses the tab-switch event for switches the code makes itself.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.widget.SonySelectWidgetProvider;

public class WidgetContentActivity extends BaseActivity {
    private static final int TAB_GAME = 0;
    private static final int TAB_APP = 1;
    private ActionBar mActionBar = null;
    private TextView mGameTab = null;
    private TextView mAppTab = null;
    private RelativeLayout mActionBarCustomView = null;
    private String mContentId = null;
    /**
     * Defaults to 2, the game list, when the intent carries no parsable type.
     */
    private int mContentType = 2;
    /**
     * Pager index of the visible page; 0 matches the game tab at start.
     */
    private int mCurrentTabId = 0;
    /**
     * Set when the next onPageSelected comes from a switch the code makes, so that one page change
     * sends no tab-switch event.
     */
    private boolean mIsTabSwitchNeeded = false;
    private WidgetContentFragmentPageAdapter mWidgetContentFragmentPageAdapter = null;
    private ViewPager mViewPager = null;
    private BroadcastReceiver mWidgetContentChangedBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so mContentType and mContentId are already set while the
        // base class builds the screen.
        parseIntent();
        handleNewIntentForGA();
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "mContentType: " + mContentType);
        // Starts the widget service with action 3 only when the law clause is accepted, no widget
        // content cache exists and a SonySelectWidgetProvider widget has been added.
        if (Utils.isLawClauseAccepted(this) &&
                !DownloadCacheManager.isWidgetContentCacheExist() && ((SonyStoreApplication) getApplicationContext()).isAddWidget(SonySelectWidgetProvider.class)) {
            Intent intent = new Intent();
            intent.setAction("com.sonyericsson.playnowchina.android.action.WIDGET_SERVICE");
            intent.putExtra("extra_key_widget_service_action", 3);
            Utils.startCurrentAppService(this, intent);
        }
        registerReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With an instance count of at most 1, the first new intent runs preCheck and later ones
        // run checkInitSteps. Otherwise init runs directly.
        if (PlaynowPreferences.getInstance(this).getInstanceCount() <= 1) {
            if (!mIsChecked) {
                mIsChecked = true;
                preCheck();
            } else {
                checkInitSteps();
            }
        } else {
            init();
        }
        parseIntent();
        handleNewIntentForGA();
        setSelectedTabAndItem();
    }

    private void handleNewIntentForGA() {
        // Example: the type is 1 while mCurrentTabId is 0, so the flag is set. The later
        // setCurrentItem(TAB_APP) fires onPageSelected, which clears the flag instead of sending
        // an event.
        if ((mContentType == 2 && mCurrentTabId != TAB_GAME)
                || (mContentType == 1 && mCurrentTabId != TAB_APP)) {
            mIsTabSwitchNeeded = true;
        }
        String tabName = " Widget游戏页面";
        if (mContentType == 1) {
            tabName = "Widget应用页面";
        }
        EasyTrackerUtil.sendView(tabName);
    }

    private void parseIntent() {
        mContentId = getIntent().getStringExtra("extra_key_widget_content_appid");
        try {
            String type = getIntent().getStringExtra("extra_key_widget_content_app_type");
            // Integer.parseInt(null) also throws NumberFormatException, so a missing or bad type
            // keeps the previous mContentType.
            mContentType = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            //do nothing
        }
        Logger.d(TAG, "mContentId: " + mContentId + " mContentType: " + mContentType);
    }

    @Override
    protected int initFragments() {
        BaseFragment gameFragment = new WidgetContentFragment();
        gameFragment.addFragmentEventListener(this);

        BaseFragment appFragment = new WidgetContentFragment();
        appFragment.addFragmentEventListener(this);

        // Index 0 is the game page and index 1 the app page. Each fragment learns its list type
        // later through setSelectedAppItem.
        mFragments = new WidgetContentFragment[2];
        mFragments[0] = gameFragment;
        mFragments[1] = appFragment;

        return mFragments.length;
    }

    @Override
    protected void initActivity() {
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.ssp_widget_content_activity_layout);
        mViewPager = (ViewPager) findViewById(R.id.ssp_widget_content_viewpager);

        // Inflated without a parent, because setCustomView attaches it to the action bar.
        mActionBarCustomView = (RelativeLayout) getLayoutInflater().inflate(R.layout.ssp_widget_content_title_bar, null);
        mActionBar.setTitle(null);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBarCustomView.findViewById(R.id.ssp_widget_content_action_bar_title)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doHomeClick();
                    }
                });

        mActionBar.setCustomView(mActionBarCustomView);

        mGameTab = (TextView) mActionBarCustomView.findViewById(R.id.ssp_widget_content_action_bar_tab_game);
        mAppTab = (TextView) mActionBarCustomView.findViewById(R.id.ssp_widget_content_action_bar_tab_app);

        mGameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the page view, then switches the page. The tab highlight follows from
                // onPageSelected.
                HttpRequestManager.addPageViewInfo(getString(R.string.widget_game_url), "", 1, null);
                mViewPager.setCurrentItem(TAB_GAME);
            }
        });

        mAppTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpRequestManager.addPageViewInfo(getString(R.string.widget_app_url), "", 1, null);
                mViewPager.setCurrentItem(TAB_APP);
            }
        });

        mWidgetContentFragmentPageAdapter = new WidgetContentFragmentPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mWidgetContentFragmentPageAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                //ignore this operation
            }

            @Override
            public void onPageSelected(int position) {
                // The flag is used up by the first page selection after a switch the code made,
                // and only swipes or taps after that are reported.
                if (mIsTabSwitchNeeded) {
                    mIsTabSwitchNeeded = false;
                } else {
                    if (position == 0) {
                        EasyTrackerUtil.sendEvent("标签切换", "Widget页面", "游戏标签");
                    } else {
                        EasyTrackerUtil.sendEvent("标签切换", "Widget页面", "应用标签");
                    }
                }
                // Kept in sync so handleNewIntentForGA compares the incoming type with the page
                // actually shown.
                mCurrentTabId = position;
                onTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                //ignore this operation
            }
        });

        setSelectedTabAndItem();
    }

    private void setSelectedTabAndItem() {
        Logger.d(TAG, "setSelectedTabAndItem, mContentType: " + mContentType + " mContentId: " + mContentId);
        // Only the fragment for the requested type gets the id, and the other gets null. A type
        // other than 1 or 2 changes nothing. onTabSelected is called directly because ViewPager
        // fires no onPageSelected when the page is already current.
        if (mContentType == 2) {
            ((WidgetContentFragment) mFragments[0]).setSelectedAppItem(2, mContentId);
            ((WidgetContentFragment) mFragments[1]).setSelectedAppItem(1, null);
            onTabSelected(0);
            mViewPager.setCurrentItem(TAB_GAME);
        } else if (mContentType == 1) {
            ((WidgetContentFragment) mFragments[0]).setSelectedAppItem(2, null);
            ((WidgetContentFragment) mFragments[1]).setSelectedAppItem(1, mContentId);
            onTabSelected(1);
            mViewPager.setCurrentItem(TAB_APP);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it does not outlive the activity.
        unregisterReceiver();
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs the back key with the visible page's name, then leaves the key to normal handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            String currentTab = " Widget游戏页面";
            if (mViewPager.getCurrentItem() == 1) {
                currentTab = "Widget应用页面";
            }
            EasyTrackerUtil.sendEvent("按实体键", "后退键", currentTab);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Menu item id 1 selects the game page and id 2 the app page.
            case TAB_GAME + 1:
                mViewPager.setCurrentItem(TAB_GAME);
                ret = true;
                break;
            case TAB_APP + 1:
                mViewPager.setCurrentItem(TAB_APP);
                ret = true;
                break;
            case android.R.id.home:
                doHomeClick();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void onTabSelected(int position) {
        // The selected label gets white text and the selected background; the other gets
        // half-transparent text on a transparent background.
        if (position == TAB_GAME) {
            mGameTab.setTextColor(getResources().getColor(R.color.color_white));
            mGameTab.setBackgroundResource(R.drawable.ssp_widget_list_tab_selected_bg);
            mAppTab.setTextColor(getResources().getColor(R.color.color_white_trans50));
            mAppTab.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else if (position == TAB_APP) {
            mGameTab.setTextColor(getResources().getColor(R.color.color_white_trans50));
            mGameTab.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mAppTab.setTextColor(getResources().getColor(R.color.color_white));
            mAppTab.setBackgroundResource(R.drawable.ssp_widget_list_tab_selected_bg);
        }
    }

    private void registerReceiver() {
        // Created once and reused if registerReceiver is called again.
        if (mWidgetContentChangedBroadcastReceiver == null) {
            mWidgetContentChangedBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A type extra of 2 reloads the game fragment and 1 the app fragment; a
                    // missing extra gives 0 and reloads nothing.
                    if (intent != null && mFragments != null) {
                        int type = intent.getIntExtra("extra_key_widget_content_app_type", 0);
                        Logger.d(TAG, "mWidgetContentChangedBroadcastReceiver onReceive, type: " + type);
                        if (type == 2 && mFragments[0] != null) {
                            ((WidgetContentFragment) mFragments[0]).doUpdateUI();
                        } else if (type == 1 && mFragments[1] != null) {
                            ((WidgetContentFragment) mFragments[1]).doUpdateUI();
                        }
                    }
                }
            };
        }
        registerReceiver(mWidgetContentChangedBroadcastReceiver,
                new IntentFilter("com.sonyericsson.playnowchina.android.WIDGET_CONTENT_CHANGED_BROADCAST"));
    }

    private void unregisterReceiver() {
        // The field is cleared afterwards, so a second call does not unregister again.
        if (mWidgetContentChangedBroadcastReceiver != null) {
            unregisterReceiver(mWidgetContentChangedBroadcastReceiver);
        }
        mWidgetContentChangedBroadcastReceiver = null;
    }

    private void doHomeClick() {
        // When mIntentFromId is 1, home opens the main activity and passes that id on; otherwise
        // it acts as the back key.
        if (mIntentFromId == 1) {
            Intent intent = new Intent();
            intent.setClassName(this, MAIN_ACTIVITY.getName());
            intent.putExtra("intent_from_id", mIntentFromId);
            startActivity(intent);
        } else {
            onBackPressed();
        }
    }

    private class WidgetContentFragmentPageAdapter extends FragmentPagerAdapter {

        public WidgetContentFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instances built in initFragments, so the receiver and
            // setSelectedTabAndItem act on the fragments that are shown.
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragmentCount;
        }

    }
}
