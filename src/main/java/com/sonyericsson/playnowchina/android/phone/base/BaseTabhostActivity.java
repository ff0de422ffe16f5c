/*
 * Base for a screen that pairs a TabHost row of inflated tab indicators with a ViewPager of the
 * inherited fragments, and puts a custom title bar in the action bar. Subclasses assign the views,
 * including mViewPager, in initViews, and fill the tab list and look in initTabItems; initActivity
 * then builds one indicator per TabItem and attaches the pager adapter. Tab clicks restyle the
 * indicators and move the pager, while page swipes call setCurrentTab, so both paths end on the
 * same index. mCurrentTab tracks the styled tab and the inherited mCurrentFragment tracks the
 * active fragment. Title bar refresh, back-to-top and request-state events go to the current
 * fragment or to the inherited refresh.
 */
package com.sonyericsson.playnowchina.android.phone.base;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

/**
 * BaseTabhostActivity for base tabHost view,subclass implements initTabItems and initViews.<br>
 * use TabAttributes to specify different look.<br>
 * PagerAdapter's getItem will return tabs' fragments.<br>
 * */
public abstract class BaseTabhostActivity extends BaseActivity implements TitlebarEventListener, OnBackToTopListener {
    /** title bar view shown as the action bar's custom view */
    protected TitlebarView mTitlebarView = null;
    /** Viewpager to support fragments switch */
    public ViewPager mViewPager = null;
    /** tabHost to switch tabsLayout */
    protected TabHost mTabHost = null;
    /** index of the currently selected tab */
    protected int mCurrentTab = 0;
    /**
     * Adapter that hands the activity's existing fragments to mViewPager; it is created in
     * initActivity before the tabs are set up.
     */
    protected MyPagerAdapter mMyPagerAdapter;
    /**
     * Set to true only at the end of initActivity, after the tabs and the pager are wired.
     */
    protected boolean mIsInited = false;
    /**
     * Tab definitions in display order; an item's index is both its TabHost tab index and its
     * pager position. initTabItems must fill this array.
     */
    protected TabItem[] mTabItems;
    /**
     * Shared look for every indicator; initTabItems must set it too, because setIndicator reads
     * its layout id.
     */
    protected TabAttributes mTabAttibutes;
    /**
     * Passed to recordGALogForTabChange on the next real tab change and then reset to false, so
     * only that one change is logged with it set.
     */
    protected boolean mIsInitSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar is inflated and installed as the action bar's custom view before
        // super.onCreate, so it already exists for any setup the superclass's onCreate starts.
        mTitlebarView = (TitlebarView) getLayoutInflater()
                .inflate(R.layout.ssp_main_title_bar, null);
        ActionBar localActionBar = getActionBar();
        localActionBar.setDisplayShowCustomEnabled(true);
        localActionBar.setCustomView(mTitlebarView);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initActivity() {
        // Order matters here. initViews must assign mViewPager, and the listener call needs
        // mTitlebarView. setup() must run on the TabHost found by id before any tab is added.
        // initTabItems must fill mTabItems and mTabAttibutes before setupViewPagerAndTab reads
        // them.
        initViews();
        // 设置标题导航栏监听
        mTitlebarView.setTitlebarEventListener(this);
        // Initial the ViewPager and TabHost
        mMyPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        initTabItems();
        setupViewPagerAndTab();
        mIsInited = true;
    }

    abstract protected void initTabItems();

    /**
     * 初始化资源控件，将其声明为全局变量
     */
    abstract protected void initViews();

    /** 根据tabName，确定所在的tab位置 */
    protected int getTabItemIndexByKey(String tabName) {
        // Linear search over the tab keys in which the first match wins, so duplicate keys resolve
        // to the earlier tab. An unknown or null name falls back to 0: with keys {"home","game"},
        // "game" gives 1 and "other" gives 0.
        for (int i = 0; i < mTabItems.length; i++) {
            if (mTabItems[i].key.equals(tabName)) {
                return i;
            }
        }
        return 0;
    }

    private void setIndicator(String key, int textStringId, int imageResource, int contentId) {
        // Each tab gets its own inflated indicator tagged with its key; the key is also the tab
        // spec tag, and that tag is the string onTabChanged receives.
        View localTabView = LayoutInflater.from(this).inflate(mTabAttibutes.mLayoutId, null);
        localTabView.setTag(key);
        if (mTabAttibutes.mHasImage) {
            ((ImageView) localTabView.findViewById(R.id.tab_image))
                    .setBackgroundResource(imageResource);
        }
        ((TextView) localTabView.findViewById(R.id.tab_text)).setText(textStringId);

        // Every tab uses android.R.id.tabcontent as its content; the visible page comes from the
        // ViewPager, not from the TabHost.
        TabHost.TabSpec localTabSpec = mTabHost.newTabSpec(key).setIndicator(localTabView)
                .setContent(contentId);
        mTabHost.addTab(localTabSpec);
    }

    /** 设置ViewPager和TabHost的显示效果 */
    private void setupViewPagerAndTab() {
        // Compatibility: label, drawableid, drawableid, android.R.id.tabcontent
        for (TabItem item : mTabItems) {
            // Every indicator starts with its inactive icon; the selected one is restyled at the
            // end of this method.
            setIndicator(item.key, item.text, item.icon_deactive, android.R.id.tabcontent);
        }

        mViewPager.setAdapter(mMyPagerAdapter);
        mViewPager.setAlwaysDrawnWithCacheEnabled(true);
        mViewPager.setAnimationCacheEnabled(true);
        // Keeping as many offscreen pages as there are fragments keeps every page alive while the
        // user moves between tabs.
        mViewPager.setOffscreenPageLimit(mFragmentCount);
        // 为TabHost增加tab页切换事件监听，当切换到新的Tab页时，图标变化,并且对ViewPage进行切换。
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int tab = getTabItemIndexByKey(tabId);

                // Returns early when the tab is already the styled one, so a reselection neither
                // logs nor restyles anything.
                if (mCurrentTab == tab) {
                    return;
                }

                recordGALogForTabChange(tab, mIsInitSwitch);
                if (mIsInitSwitch) {
                    mIsInitSwitch = false;
                }

                TabWidget tabWidget = mTabHost.getTabWidget();

                // The old indicator is reset through mCurrentTab, which still holds the previous
                // index here; it is overwritten only after the new tab is styled.
                View oldtabView = tabWidget.getChildTabViewAt(mCurrentTab);
                TextView oldTitleView = (TextView) oldtabView.findViewById(R.id.tab_text);
                oldTitleView.setTextColor(mTabAttibutes.mTextColorDeactive);
                oldtabView.findViewById(R.id.tabsLayout).setBackgroundDrawable(
                        mTabAttibutes.mBackgroundDeactive);
                if (mTabAttibutes.mHasImage) {
                    ImageView oldImage = (ImageView) oldtabView.findViewById(R.id.tab_image);
                    oldImage.setBackgroundResource(mTabItems[mCurrentTab].icon_deactive);
                }

                View tabView = tabWidget.getChildTabViewAt(tab);
                TextView titleView = (TextView) tabView.findViewById(R.id.tab_text);
                titleView.setTextColor(mTabAttibutes.mTextColorActive);
                // Index 4 gets mTextColorMusicActive instead of the normal active colour set on
                // the line above.
                if (tab==4){
                    titleView.setTextColor(mTabAttibutes.mTextColorMusicActive);
                }
                tabView.findViewById(R.id.tabsLayout).setBackgroundDrawable(
                        mTabAttibutes.mBackgroundActive);
                if (mTabAttibutes.mHasImage) {
                    ImageView image = (ImageView) tabView.findViewById(R.id.tab_image);
                    image.setBackgroundResource(mTabItems[tab].icon_active);
                }

                mCurrentTab = tab;
                // setCurrentItem fires onPageSelected, which reaches onViewPagerPageSelected to
                // switch the active fragment and the title bar state.
                mViewPager.setCurrentItem(tab);
                // 显示或隐藏当前tab的网络异常View
                switchNetworkErrorView();
            }
        });

        // Swipes reach the tabs through this listener: onViewPagerPageSelected calls
        // setCurrentTab, which drives the tab listener above.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int id) {
                onViewPagerPageSelected(id);
            }
        });

        // The tab listener does not fire for the initial tab, so its indicator is highlighted here
        // directly, using the same index-4 colour rule.
        mViewPager.setVisibility(View.VISIBLE);
        // highlight the current tab's indicator
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(mCurrentTab);
        TextView titleView = (TextView) tabView.findViewById(R.id.tab_text);
        titleView.setTextColor(mTabAttibutes.mTextColorActive);
        if (mCurrentTab==4){
            titleView.setTextColor(mTabAttibutes.mTextColorMusicActive);
        }
        tabView.findViewById(R.id.tabsLayout).setBackgroundDrawable(mTabAttibutes.mBackgroundActive);
        if (mTabAttibutes.mHasImage) {
            ImageView image = (ImageView) tabView.findViewById(R.id.tab_image);
            image.setBackgroundResource(mTabItems[mCurrentTab].icon_active);
        }
    }

    /**
     * Runs on every page selection, and mCurrentFragment, not mCurrentTab, decides whether
     * anything changed. The old fragment is told it is inactive before the index moves; then the
     * new one is told it is active, and its request state is shown in the title bar. For example,
     * moving from page 1 to page 3 calls onActiveChanged(false) on fragment 1 and
     * onActiveChanged(true) on fragment 3.
     */
    protected void onViewPagerPageSelected(int id) {
        Log.d(TAG, "onPageSelected oldtab=" + mCurrentFragment + " newtab=" + id);

        if (mCurrentFragment != id) {

            mTabHost.setCurrentTab(id);

            getFragmentAt(mCurrentFragment).onActiveChanged(false);

            mCurrentFragment = id;

            getFragmentAt(mCurrentFragment).onActiveChanged(true);

            mTitlebarView.setRequestState(getFragmentAt(mCurrentFragment).getRequestState());
        }
    }

    @Override
    public void onRefresh() {
            notifyRefresh();
    }

    @Override
    public void onBackToTop() {
            // Forwarded only to the fragment at mCurrentFragment.
            mFragments[mCurrentFragment].onBackToTop();
    }

    @Override
    public void onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE state, boolean isForground) {
            // Background fragments may report states too, but only the foreground one changes the
            // title bar.
            if (isForground
                    && mTitlebarView != null) {
                mTitlebarView.setRequestState(state);
        }
    }

    /**
     * isForchVisible receives mIsInitSwitch as it stood before onTabChanged cleared it.
     */
    protected abstract void recordGALogForTabChange(int tabIndex, boolean isForchVisible);

    /**
     * getItem returns fragments the activity already holds instead of creating new ones, and the
     * page count is the inherited fragment count.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentAt(position);
        }

        @Override
        public int getCount() {
            return mFragmentCount;
        }
    }

    /**
     * Holds resource ids for the label and both icons, plus the key that identifies the tab in
     * TabHost and in getTabItemIndexByKey.
     */
    public static class TabItem {
        /** 文本 */
        public int text;
        /** 选中状态下图片 */
        public int icon_active;
        /** 未选中状态下图片 */
        public int icon_deactive;

        /** the key of the tab */
        public String key;

        /**
         * 
         * @param text
         *            文本
         * @param icon_active
         *            选中状态下图片
         * @param icon_deactive
         *            未选中状态下图片
         */
        public TabItem(String key, int text, int icon_active, int icon_deactive) {
            this.text = text;
            this.key = key;
            this.icon_active = icon_active;
            this.icon_deactive = icon_deactive;
        }
    }


    public static class TabAttributes {
        /**
         * 
         * @param layout_id
         *            布局id，必须包含id为tab_text children
         * @param hasImage
         * @param textColorActive
         * @param textColorMusicActive
         * @param textColorDeactive
         * @param backgroundResActive
         * @param backgroundResDeactive
         */
        public TabAttributes(int layout_id, boolean hasImage, int textColorActive, int textColorMusicActive,
                int textColorDeactive, Drawable backgroundResActive,
                Drawable backgroundResDeactive) {
            this.mLayoutId = layout_id;
            this.mHasImage = hasImage;
            this.mTextColorActive = textColorActive;
            this.mTextColorMusicActive = textColorMusicActive;
            this.mTextColorDeactive = textColorDeactive;
            this.mBackgroundActive = backgroundResActive;
            this.mBackgroundDeactive = backgroundResDeactive;
        }

        /**
         * Image-capable variant whose colours and background drawables are read from resources.
         */
        public TabAttributes(int layout_id, boolean hasImage, Resources resource) {
            this.mLayoutId = layout_id;
            this.mHasImage = hasImage;
            this.mTextColorActive = resource.getColor(R.color.ssp_app_detail_tab_blue_color);
            this.mTextColorMusicActive = resource.getColor(R.color.ssp_music_yellow);
            this.mTextColorDeactive = resource.getColor(R.color.color_white);        
            this.mBackgroundActive = resource
                    .getDrawable(R.drawable.ssp_main_navi_tab_btn_bg_pressed_icn);
            this.mBackgroundDeactive = resource
                    .getDrawable(R.drawable.ssp_main_navi_tab_btn_bg_normal_icn);
        }

        /**
         * Text-only variant: it has no image, and its null backgrounds make setBackgroundDrawable
         * clear the tab background in both states.
         */
        public TabAttributes(int layout_id, Resources resource) {
            this.mLayoutId = layout_id;
            this.mHasImage = false;
            this.mTextColorActive = resource.getColor(R.color.color_white);
            this.mTextColorDeactive = resource.getColor(R.color.ssp_app_detail_tab_gray_color);
            this.mBackgroundActive = null;// transparent
            this.mBackgroundDeactive = null;
        }

        /** 布局id，必须有id为tab_text的Children */
        public int mLayoutId;
        public boolean mHasImage;
        public int mTextColorActive;
        public int mTextColorDeactive;
        public int mTextColorMusicActive;
        public Drawable mBackgroundActive;
        public Drawable mBackgroundDeactive;
    }

    /**
     * Back presses are logged with the current fragment's tag, and nothing is logged when no
     * fragment sits at mCurrentFragment. The event still goes to super, so normal back handling
     * continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getFragmentAt(mCurrentFragment) != null) {
            String currentGALogTag = getFragmentAt(mCurrentFragment).getGALogTag();

            if (KeyEvent.KEYCODE_BACK == keyCode) {
                EasyTrackerUtil.sendEvent("按实体键", "后退键", currentGALogTag);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
