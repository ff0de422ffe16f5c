/*
 * Runs the five-tab home screen. It sets up a view pager of recommendation, new product, ranking,
 * category and music fragments, a left sliding drawer, and title-bar buttons for search, updates,
 * news and music. The drawer holds login, cloud app and music entries, settings, help and upgrade.
 * BaseTabhostActivity calls the overridden init hooks; handleIntent needs the pager that initViews
 * builds, and mDrawerToggle must exist before initActivity syncs it. Receivers registered in
 * onCreate and released in onDestroy keep the update badge, news icon and drawer counts current.
 * The flags mIsInitSwitch and mIsInitSwitchInside mark tab switches driven by an intent, so
 * onResume and recordGALogForTabChange skip duplicate tracking.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.AppManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.MusicNewsInfo;
import com.sonyericsson.playnowchina.android.common.util.AppDetailStack;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.BaseTabhostActivity;
import com.sonyericsson.playnowchina.android.phone.components.SSPLoginProcess;
import com.sonyericsson.playnowchina.android.phone.components.SSPLoginView;
import com.sonyericsson.playnowchina.android.phone.oauth.OnGetAccountInfoListener;

import java.util.List;

public class MainActivity extends BaseTabhostActivity {

    /**
     * Sizes both mFragments and mTabItems, so slots 0 to 4 line up with the ID_ constants below.
     */
    private static final int TAB_COUNT = 5;

    /**
     * Tab keys passed to each TabItem in initTabItems, one per tab, in the same order as the ID_
     * indices.
     */
    public static final String KEY_RECOMMENDATION = "key_recommendation";

    public static final String KEY_NEWPRODUCT = "key_newproduct";

    public static final String KEY_RANKING = "key_ranking";

    public static final String KEY_CATEGORY = "key_category";

    public static final String KEY_MUSIC = "key_music";

    /**
     * Page indices in the view pager. They must match the slot order in initFragments and
     * initTabItems; for example, ID_MUSIC = 4 is the MusicFragment slot.
     */
    public static final int ID_RECOMMENDATION = 0;

    public static final int ID_NEWPRODUCT = 1;

    public static final int ID_RANKING = 2;

    public static final int ID_CATEGORY = 3;

    public static final int ID_MUSIC = 4;

    /**
     * Created on demand when a logged-out user taps the cloud app entry or a music entry;
     * onDestroy dismisses its dialog.
     */
    private SSPLoginProcess mLoginProcess;

    /**
     * Login widget inside the drawer header; checkAccountValid switches it between the login
     * layout and the user-info layout on every resume.
     */
    private SSPLoginView mLoginView;

    /**
     * Receivers are created lazily in registerBroadcastReceiver and released in
     * unregisterBroadcastReceiver. This one recounts pending app updates.
     */
    private BroadcastReceiver mAppUpdateBroadcastReceiver;

    /**
     * Registered through LocalBroadcastManager rather than the activity context, so it only hears
     * broadcasts sent inside this process.
     */
    private BroadcastReceiver mNewsUpdateBroadcastReceiver;

    private BroadcastReceiver mBackupRestoreBroadcastRecever;

    private BroadcastReceiver mMyMusicBroadcastRecever;

    /**
     * Title-bar badge with the pending update count, capped at 999 and hidden when the count is
     * zero.
     */
    private TextView mAppUpdateNumTextView;

    /**
     * News icon whose tag carries the latest MusicNewsInfo from the news broadcast; the news
     * button reads this tag to decide whether to open a URL.
     */
    private ImageView mNewsUpdateImageView;

    private LinearLayout mSearchButton;

    private LinearLayout mUpdateButton;

    private LinearLayout mNewsButton;

    private LinearLayout mMusicButton;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private LinearLayout mSlidingDrawerView;

    private ListView mDrawerList;

    /**
     * Same object as this, kept so anonymous listeners and login callbacks can use it as their
     * Context.
     */
    private Activity mContext;

    /**
     * Rows holding the cloud app and music counts. They are hidden when the user is logged out or
     * the count is zero.
     */
    private View mBackupRestoreCountLayout;

    private TextView mBackupRestoreCountView;

    private View mMyMusicCountLayout;

    private TextView mMusicCountView;

    /**
     * Upgrade group in the drawer, shown only while verStatus reports status "1" or "2".
     */
    private TextView mUpgradeTitleView;

    private LinearLayout mUpgradeView;

    private TextView mCloudManagerNote;

    private TextView mMusicNote;

    /**
     * Back-to-top button; fragments toggle it through onFragmentBackToTopStateChanged, and a tap
     * scrolls through onBackToTop.
     */
    protected View mBackToTopBtn;

    /**
     * Set by handleIntent when an intent forces a tab change. onResume reads it to skip a
     * duplicate view log and then clears it.
     */
    protected boolean mIsInitSwitchInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The background services start only once the stored legal-acceptance flag is true.
        if (PlaynowPreferences.getInstance(this).getLawAcceptedFlag() == true) {
            Utils.startService(this, 11);
            Utils.startService(this, 23);
        }
        // Registration here is paired with unregisterBroadcastReceiver in onDestroy, so receivers
        // live as long as the activity.
        registerBroadcastReceiver();
        // Clears the shared AppDetailStack singleton on entry, as onDestroy does again on exit.
        AppDetailStack.clearStack(AppDetailStack.getInstance());
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
        // Dismisses any login dialog still showing so it does not outlive the destroyed activity
        // window.
        if (mLoginProcess != null) {
            mLoginProcess.dismissDialog();
        }

        if (mLoginView != null) {
            mLoginView.onDestroy();
        }

        unregisterBroadcastReceiver();
        AppDetailStack.clearStack(AppDetailStack.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "OnResume MainActivity " + TAG);
        // isInited becomes false when the fragments are not built yet; in that case the home view
        // name is logged instead of a fragment's tag.
        boolean isInited = true;
        boolean isGALogNeeded = true;
        if (mFragments != null && mFragments[mCurrentFragment] != null) {
            getFragmentAt(mCurrentFragment).onActiveChanged(true);
        } else {
            isInited = false;
        }

        // A rank-page launch skips the view log if the fragments are not ready or handleIntent
        // already switched tabs, because the tab-change logging covers it. A homepage launch skips
        // only on that inside switch.
        if (getIntent() != null) {
            String action = getIntent().getAction();
            if ("com.velnenor.playnowchina.android.action.RANK_PAGE".equals(action)) {
                if (isInited == false || mIsInitSwitchInside == true) {
                    isGALogNeeded = false;
                }
            } else if ("com.velnenor.playnowchina.homepage".equals(action)) {
                if (mIsInitSwitchInside == true) {
                    isGALogNeeded = false;
                }
            }
        }

        // The music tab never sends a view from here.
        if ((mFragments != null) && mFragments[mCurrentFragment].getClass().equals(
                MusicFragment.class)) {
            isGALogNeeded = false;
        }

        // Example: resuming on tab 3 with no special action and fragments ready sends
        // CategoryFragment's getGALogTag value.
        if (isGALogNeeded == true) {
            if (isInited == false) {
                EasyTrackerUtil.sendView("\u9996\u9875");
            } else {
                EasyTrackerUtil.sendView(mFragments[mCurrentFragment].getGALogTag());
            }
        }

        // Reset so the next resume logs normally unless handleIntent sets it again.
        mIsInitSwitchInside = false;

        // Refreshes the drawer's login state on each resume, picking up logins or logouts done in
        // other activities.
        checkAccountValid();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: tells the visible fragment it is no longer active.
        if (mFragments != null && mFragments[mCurrentFragment] != null) {
            getFragmentAt(mCurrentFragment).onActiveChanged(false);
        }
    }

    @Override
    protected void initActivity() {
        super.initActivity();
        DeviceConfig.init(this);
        // First-launch hint. The flag is cleared at once so the hint runs only once; the drawer
        // opens after 1.5 s and closes 1.5 s after that.
        if (PlaynowPreferences.getInstance(this).getFirstTime()) {
            PlaynowPreferences.getInstance(this).setFirstTime(false);
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    }, 1500);
                }
            }, 1500);

        }
        // Aligns the action-bar drawer indicator with the current drawer state; mDrawerToggle is
        // created in initSlidingDrawer, so the views must already exist.
        mDrawerToggle.syncState();

        // Routes the launching intent to a tab, which needs mViewPager from initViews.
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent calls mViewPager.setCurrentItem, so it is skipped until the pager has been
        // built.
        if (mViewPager != null) {
            handleIntent();
        }
    }

    @Override
    protected int initFragments() {
        // Each fragment gets this activity as its event listener. The slot order must match the
        // ID_ constants, which handleIntent and onViewPagerPageSelected rely on.
        mFragments = new BaseFragment[TAB_COUNT];
        BaseFragment frag = new RecommendationFragment();
        frag.addFragmentEventListener(this);
        mFragments[0] = frag;

        frag = new NewProductFragment();
        frag.addFragmentEventListener(this);
        mFragments[1] = frag;

        frag = new RankingFragment();
        frag.addFragmentEventListener(this);
        mFragments[2] = frag;

        frag = new CategoryFragment();
        frag.addFragmentEventListener(this);
        mFragments[3] = frag;

        frag = new MusicFragment();
        frag.addFragmentEventListener(this);
        mFragments[4] = frag;
        return TAB_COUNT;
    }

    @Override
    protected void initViews() {
        // The layout must be set first: initSlidingDrawer and the findViewById calls below look up
        // views inside it.
        setContentView(R.layout.ssp_main_activity);

        initSlidingDrawer();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // mTitlebarView comes from the base class; the search, update and news buttons are made
        // visible here, while the music button keeps its layout visibility until
        // onViewPagerPageSelected changes it.
        mSearchButton = (LinearLayout) mTitlebarView.findViewById(R.id.menu_search);
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is recorded as a channel-switch event before SearchActivity opens.
                EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                        "\u9891\u9053\u5207\u6362",
                        "\u641c\u7d22");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
            }
        });

        mUpdateButton = (LinearLayout) mTitlebarView.findViewById(R.id.menu_update);
        mUpdateButton.setVisibility(View.VISIBLE);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // CLEAR_TOP with NEW_TASK reuses a running AppUpdateActivity and drops anything
                // stacked above it instead of piling up copies.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(getApplicationContext(), AppUpdateActivity.class);
                startActivity(intent);
            }
        });

        mNewsButton = (LinearLayout) mTitlebarView.findViewById(R.id.menu_news);
        mNewsButton.setVisibility(View.VISIBLE);
        mNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap resets the icon to the no-update image. A URL opens only if the tag
                // holds info flagged as an update with a non-null URL; that info is saved to
                // preferences before the ACTION_VIEW launch.
                mNewsUpdateImageView
                        .setImageResource(R.drawable.ssp_actionbar_new_info_no_update);
                if (mNewsUpdateImageView.getTag() != null) {
                    MusicNewsInfo serverNewsInfo = (MusicNewsInfo)mNewsUpdateImageView.getTag();
                    if(serverNewsInfo.isUpdateNews() == true && serverNewsInfo.getNewsUrl() != null) {
                        PlaynowPreferences.getInstance(getApplicationContext())
                                .saveSonyMusicNewsInfo(serverNewsInfo);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(serverNewsInfo.getNewsUrl());
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                }
            }
        });

        mMusicButton = (LinearLayout) mTitlebarView.findViewById(R.id.menu_music);
        mMusicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes operation 4 to MyMusicActivity; the drawer's music entry passes 3
                // instead.
                loginToMyMusic(4);
            }
        });

        mAppUpdateNumTextView = (TextView) mTitlebarView.findViewById(R.id.menu_update_num);
        mNewsUpdateImageView = (ImageView) mTitlebarView.findViewById(R.id.menu_news_update_num);
        // The back-to-top tap sends a tracking event, then delegates to the base class's
        // onBackToTop.
        mBackToTopBtn = findViewById(R.id.ssp_back_to_top_btn);
        mBackToTopBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EasyTrackerUtil.sendEvent("\u70b9\u51fbTop\u6309\u94ae",
                        "\u5176\u4ed6",
                        "\u8fd4\u56de\u9876\u90e8");
                onBackToTop();
            }
        });
    }

    private void initSlidingDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.ssp_main_drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerList = (ListView) findViewById(R.id.ssp_sliding_drawer);

        // The drawer content is a single header view inflated without a parent. The list adapter
        // is given an empty array, so the ListView shows only this header.
        mSlidingDrawerView = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.ssp_sliding_main_view_layout, null);
        // Drawable alpha runs from 0 to 255, so 60 makes the header background about a quarter
        // opaque.
        mSlidingDrawerView.getBackground().setAlpha(60);
        mDrawerList.addHeaderView(mSlidingDrawerView);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new String[] {}));

        mLoginView = (SSPLoginView) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_login_view);
        // Sets up the login widget and asks for the supported login platform types before the user
        // opens the drawer.
        mLoginView.init(this, false);
        mLoginView.requestForSupportedPlatformType();

        RelativeLayout myAppView = (RelativeLayout) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_manage);

        LinearLayout settingsView = (LinearLayout) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_settings);
        LinearLayout helpView = (LinearLayout) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_help);

        mUpgradeView = (LinearLayout) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_upgrade_group);
        mUpgradeTitleView = (TextView) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_upgrade_title);
        mBackupRestoreCountLayout = (View) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_backup_restore_count_layout);
        mBackupRestoreCountView = (TextView) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_backup_restore_count);
        mMyMusicCountLayout = (View) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_my_music_count_layout);
        mMusicCountView = (TextView) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_my_music_count);
        mCloudManagerNote = (TextView) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_manage_note);
        mMusicNote = (TextView) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_manage_music_note);
        // Counts are filled once here. Later changes arrive through the backup-restore and
        // my-music receivers and through checkAccountValid.
        updateBackupRestoreCountView();
        updateMyMusicCountView();

        Button updateBtn = (Button) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_update_btn);
        RelativeLayout myMusicView = (RelativeLayout) mSlidingDrawerView
                .findViewById(R.id.ssp_sliding_menu_cloud_music);
        // Logs a page view. If logged in, it starts service 15 and opens the backup/restore
        // screen. Otherwise it runs the login flow and does the same in onComplete. Errors and
        // login-UI finish are ignored, so a failed login just leaves the user here.
        myAppView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                        "\u9891\u9053\u5207\u6362",
                        "\u6211\u7684\u5e94\u7528");
                HttpRequestManager.addPageViewInfo(
                        getString(R.string.my_app_url), "",
                        2, null);

                if (PlaynowPreferences.getInstance(mContext).getLoginFlag()) {
                    Utils.startService(mContext, 15);
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(mContext,
                            AppBackupRestoreActivity.class);
                    startActivity(intent);
                } else {
                    mLoginProcess = new SSPLoginProcess(mContext);
                    mLoginProcess.start(new OnGetAccountInfoListener() {
                        @Override
                        public void onLoginUIFinish() {
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                        }

                        @Override
                        public void onComplete(AccountInfo info) {
                            Utils.startService(mContext, 15);
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(mContext,
                                    AppBackupRestoreActivity.class);
                            startActivity(intent);
                        }
                    }, R.string.ssp_str_backup_restore_title);
                }
            }
        });

        // The drawer's music entry uses operation 3, unlike the title-bar music button's 4.
        myMusicView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginToMyMusic(3);
            }
        });

        settingsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                        "\u9891\u9053\u5207\u6362",
                        "\u8bbe\u7f6e");
                startSettingsActivity();
            }
        });

        helpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                        "\u9891\u9053\u5207\u6362",
                        "\u5e2e\u52a9");
                startHelpActivity();
            }
        });

        updateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeDialog();
            }
        });

        // On close, the refresh/loading menu comes back except on the music tab, matching
        // onViewPagerPageSelected. On open it is hidden and the upgrade entry is refreshed from
        // verStatus.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ssp_drawer_icn,
                R.string.ssp_str_sliding_drawer_open,
                R.string.ssp_str_sliding_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                if (mCurrentTab != ID_MUSIC) {
                    mTitlebarView.setRefreshLoadingMenuVisibility(View.VISIBLE);
                } else {
                    mTitlebarView.setRefreshLoadingMenuVisibility(View.GONE);
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();

                mTitlebarView.setRefreshLoadingMenuVisibility(View.GONE);
                updateUpgradeView();
            }
        };
        // Without this listener the toggle would not see drawer slides, and the open/close
        // callbacks above would never run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void initTabItems() {
        // Every tab uses the same item layout. Each TabItem pairs a key, title and pressed/normal
        // icons, in the same order as the fragments.
        mTabAttibutes = new TabAttributes(R.layout.ssp_main_activity_tab_item, true,
                getResources());

        mTabItems = new TabItem[TAB_COUNT];
        mTabItems[0] = new TabItem(KEY_RECOMMENDATION, R.string.ssp_str_recommendation,
                R.drawable.ssp_main_navi_hot_pressed_icn,
                R.drawable.ssp_main_navi_hot_normal_icn);
        mTabItems[1] = new TabItem(KEY_NEWPRODUCT, R.string.ssp_str_new_products,
                R.drawable.ssp_main_navi_new_pressed_icn,
                R.drawable.ssp_main_navi_new_normal_icn);
        mTabItems[2] = new TabItem(KEY_RANKING, R.string.ssp_str_ranking,
                R.drawable.ssp_main_navi_ranking_pressed_icn,
                R.drawable.ssp_main_navi_ranking_normal_icn);
        mTabItems[3] = new TabItem(KEY_CATEGORY, R.string.ssp_str_category,
                R.drawable.ssp_main_navi_category_pressed_icn,
                R.drawable.ssp_main_navi_category_normal_icn);
        mTabItems[4] = new TabItem(KEY_MUSIC, R.string.ssp_str_music,
                R.drawable.ssp_main_navi_music_pressed_icn,
                R.drawable.ssp_main_navi_music_normal_icn);
    }

    @Override
    public void onFragmentBackToTopStateChanged(int visibility, boolean isForground) {
        // Only the foreground fragment's request is applied, so a background page cannot show or
        // hide the button over the visible one.
        if (isForground == true) {
            mBackToTopBtn.setVisibility(visibility);
        }
    }

    @Override
    protected void recordGALogForTabChange(int tabIndex, boolean isInitSwitch) {
        // When isInitSwitch is true the switch came from an intent, and handleIntent has already
        // logged the page view with mIntentFromId. So the channel event and page view are skipped,
        // but the view name is still sent.
        switch (tabIndex) {
            case 0:
                if ((isInitSwitch == false)) {
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                            "\u9891\u9053\u5207\u6362",
                            "\u9996\u9875");
                    HttpRequestManager.addPageViewInfo(
                            getString(R.string.home_url), "",
                            2, null);
                }
                EasyTrackerUtil.sendView("\u9996\u9875");

                break;
            case 1:
                if ((isInitSwitch == false)) {
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                            "\u9891\u9053\u5207\u6362",
                            "\u65b0\u54c1");
                    String pageName = "";
                    // The app or game URL is chosen by comparing the fragment's current tracking
                    // tag with a fixed string; any other tag falls to the app URL.
                    if ("\u6e38\u620f\u65b0\u54c1".equals(mFragments[1].getGALogTag())) {
                        pageName = getString(R.string.new_game_url);
                    } else {

                        pageName = getString(R.string.new_app_url);
                    }
                    HttpRequestManager.addPageViewInfo(pageName, "",
                            2, null);
                }
                EasyTrackerUtil.sendView(mFragments[1].getGALogTag());
                break;
            case 2:
                // The ranking tab also checks the fragment's own mIsInitSwitch, which handleIntent
                // sets when it changes the inner ranking tab.
                if ((isInitSwitch == false) && (((RankingFragment)mFragments[2]).mIsInitSwitch == false)) {
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                            "\u9891\u9053\u5207\u6362",
                            "\u6392\u884c");
                    String pageName = "";
                    if ("\u6e38\u620f\u6392\u884c".equals(mFragments[2].getGALogTag())) {
                        pageName = getString(R.string.rank_game_url);
                    } else {
                        pageName = getString(R.string.rank_app_url);
                    }
                    HttpRequestManager.addPageViewInfo(pageName, "",
                            2, null);
                }

                // If the ranking fragment has no inner pager yet, the view name comes from the
                // intent's free_rank_app extra. Value 3 sends one name, 4 (also the default) sends
                // the other, and any other value sends nothing.
                if (((RankingFragment)mFragments[2]).mViewPager == null) {
                    int channelId = getIntent().getIntExtra(
                            "free_rank_app",
                            4);
                    if (3 == channelId) {
                        EasyTrackerUtil.sendView("\u5e94\u7528\u6392\u884c");
                    } else if (4 == channelId) {
                        EasyTrackerUtil.sendView("\u6e38\u620f\u6392\u884c");
                    }
                } else {
                    EasyTrackerUtil.sendView(mFragments[2].getGALogTag());
                }
                break;
            case 3:
                if ((isInitSwitch == false)) {
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u9891\u9053",
                            "\u9891\u9053\u5207\u6362",
                            "\u5206\u7c7b");
                    String pageName = "";
                    if ("\u6e38\u620f\u5206\u7c7b".equals(mFragments[3].getGALogTag())) {
                        pageName = getString(R.string.category_game_url);
                    } else {
                        pageName = getString(R.string.category_app_url);
                    }
                    HttpRequestManager.addPageViewInfo(pageName, "",
                            2, null);
                }
                EasyTrackerUtil.sendView(mFragments[3].getGALogTag());
                break;
            case 4:
                // The music tab logs only a music-related entry with type 1 and mIntentFromId on a
                // user switch; it sends no view name.
                if ((isInitSwitch == false)) {
                    HttpRequestManager.addMusicRelatedLog(R.string.music_url, "", "",
                            1, mIntentFromId);
                }
                break;
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // ChannelId defaults to 0, which matches none of the channel checks below, so no page
            // view is logged for it.
            int id = intent.getIntExtra("ChannelId",
                    0);

            boolean isFromBackupRestore = intent.getBooleanExtra(
                    "extra_key_intent_from_br", false);
            boolean isFromUpdate = intent.getBooleanExtra(
                    "extra_key_intent_from_update", false);
            boolean isFromMyMusic = intent.getBooleanExtra(
                    "extra_key_intent_from_my_music", false);

            Logger.d(TAG, "handleIntent action " + action + " channelID " + id);
            // For both home actions, the init-switch flags are set only when the tab actually
            // changes. A page view is logged only for channel 1 or 7. An open drawer is closed
            // when the launch came from backup/restore, update or my music.
            if ("android.intent.action.sonymobile.playnow".equals(action)
                    || "com.velnenor.playnowchina.android.action.HOME_PAGE".equals(action)) {
                if (mCurrentTab != ID_RECOMMENDATION) {
                    mIsInitSwitch = true;
                    mIsInitSwitchInside = true;
                }
                if (1 == id) {
                    HttpRequestManager.addPageViewInfo(
                            getString(R.string.home_url), "", mIntentFromId,
                            null);
                    Logger.d(TAG, "handleIntent home " + mIntentFromId);
                } else if (7 == id) {
                    HttpRequestManager.addPageViewInfo(
                            getString(R.string.home_bannerl), "", mIntentFromId,
                            null);
                }
                if ((isFromBackupRestore || isFromUpdate || isFromMyMusic)
                        && (mDrawerLayout != null)
                        && (mDrawerLayout.isDrawerOpen(Gravity.LEFT))) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                mViewPager.setCurrentItem(ID_RECOMMENDATION);
            } else if ("com.velnenor.playnowchina.android.action.RANK_PAGE".equals(action)) {
                // channel 3 is the app ranking, 4 the game ranking
                if ((3 == id)
                        || (4 == id)) {
                    // Maps the channel to the ranking fragment's inner tab: id 3 gives inner tab
                    // 1, and id 4 keeps 2.
                    int newTabId = 2;
                    if (id == 3) {
                        newTabId = 1;
                    }

                    // The flags are raised only for a real tab change, so onResume and
                    // recordGALogForTabChange skip their duplicate logs.
                    if (mCurrentTab != ID_RANKING) {
                        mIsInitSwitch = true;
                        mIsInitSwitchInside = true;
                    }

                    if (3 == id) {
                        HttpRequestManager.addPageViewInfo(
                                getString(R.string.rank_app_url), "",
                                mIntentFromId, null);
                    } else {
                        HttpRequestManager.addPageViewInfo(
                                getString(R.string.rank_game_url), "", mIntentFromId,
                                null);
                    }
                    Logger.d(TAG, "handleIntent rank app " + mIntentFromId);

                    // Fetches the ranking fragment through the pager adapter. If its inner pager
                    // exists, a changed tab id also marks an init switch and setCurrentTab applies
                    // it; otherwise only mCurrentTabId is recorded.
                    RankingFragment r = ((RankingFragment) (((BaseTabhostActivity.MyPagerAdapter) mViewPager
                            .getAdapter()).getItem(ID_RANKING)));

                    if (r.mViewPager != null) {
                        if (r.mCurrentTabId != newTabId) {
                            r.mCurrentTabId = newTabId;
                            r.mIsInitSwitch = true;
                        }
                        r.setCurrentTab();
                    } else {
                        if (r.mCurrentTabId != newTabId) {
                            r.mCurrentTabId = newTabId;
                        }
                    }
                    mViewPager.setCurrentItem(ID_RANKING);
                }
            } else if ("com.velnenor.playnowchina.homepage".equals(action)) {
                // The homepage action always logs the home page view, unlike the two home actions
                // above, which depend on the channel.
                HttpRequestManager.addPageViewInfo(
                        getString(R.string.home_url), "", mIntentFromId,
                        null);
                Logger.d(TAG, "handleIntent home " + mIntentFromId);
                if (mCurrentTab != ID_RECOMMENDATION) {
                    mIsInitSwitch = true;
                    mIsInitSwitchInside = true;
                }
                mViewPager.setCurrentItem(ID_RECOMMENDATION);
            } else if ("com.velnenor.playnowchina.android.action.MUSIC_PAGE".equals(action)) {
                // Only a launch from my music closes an open drawer. A music-related entry with
                // type 4 is logged before the tab switches.
                if ((isFromMyMusic == true) && (mDrawerLayout != null)
                        && (mDrawerLayout.isDrawerOpen(Gravity.LEFT))) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                HttpRequestManager.addMusicRelatedLog(R.string.music_url, "", "",
                        4, mIntentFromId);
                Logger.d(TAG, "handleIntent home " + mIntentFromId);
                if (mCurrentTab != ID_MUSIC) {
                    mIsInitSwitch = true;
                    mIsInitSwitchInside = true;
                }
                mViewPager.setCurrentItem(ID_MUSIC);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it shows the exit dialog instead of
        // finishing the activity.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                showExitDialog();
            }
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void notifyUpdate(String appId) {
        super.notifyUpdate(appId);
        // The update badge is recounted only when the download state is 10 and the app is in the
        // cached app-update list.
        if ((DownloadCacheManager.getDownloadInfoState(appId) == 10)
                && DownloadCacheManager.includeInAppUpdateListCache(appId)) {
            updateAppUpdateInfo();
        }
    }

    @Override
    protected boolean hasData() {
        // Always reports data present, so the base class treats this screen as loaded.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void registerBroadcastReceiver() {
        // Each receiver is built only if its field is null; registration happens on every call.
        if (mAppUpdateBroadcastReceiver == null) {
            mAppUpdateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int type = intent.getIntExtra(
                            "extra_key_appupdate_broadcast_type",
                            1);
                    // A missing type extra defaults to 1, so such broadcasts refresh the badge;
                    // only types 1 and 2 trigger it.
                    if (type == 1
                            || type == 2) {
                        updateAppUpdateInfo();
                    }
                }
            };
        }
        registerReceiver(mAppUpdateBroadcastReceiver, new IntentFilter(
                "com.sonyericsson.playnowchina.android.appupdate_applist_update_broadcast"));

        if (mNewsUpdateBroadcastReceiver == null) {
            mNewsUpdateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The icon is looked up again from the title bar if the field has not been
                    // assigned yet.
                    if (mNewsUpdateImageView == null) {
                        mNewsUpdateImageView = (ImageView) mTitlebarView
                                .findViewById(R.id.menu_news_update_num);
                    }

                    // A missing info extra clears the tag and leaves the icon unchanged, so a
                    // later news tap only resets the icon.
                    if (intent.getSerializableExtra(
                            "extra_key_newsupdate_broadcast_info") == null) {
                        mNewsUpdateImageView.setTag(null);
                    } else {
                        MusicNewsInfo newInfo = (MusicNewsInfo) intent
                                .getSerializableExtra(
                                        "extra_key_newsupdate_broadcast_info");
                        mNewsUpdateImageView.setTag(newInfo);
                        // The tag always holds the received info, but only an info flagged as an
                        // update shows the update icon.
                        if (newInfo.isUpdateNews()) {
                            mNewsUpdateImageView
                                    .setImageResource(R.drawable.ssp_actionbar_new_info_update);
                        } else {
                            mNewsUpdateImageView
                                    .setImageResource(R.drawable.ssp_actionbar_new_info_no_update);
                        }
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewsUpdateBroadcastReceiver, new IntentFilter(
                "com.sonyericsson.playnowchina.android.update_news_update_broadcast"));

        if (mBackupRestoreBroadcastRecever == null) {
            mBackupRestoreBroadcastRecever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int type = intent.getIntExtra(
                            "extra_key_myapp_broadcast_type",
                            2);
                    if ((type == 0)
                            || (type == 2)) {
                        updateBackupRestoreCountView();
                    }

                }
            };
        }
        registerReceiver(mBackupRestoreBroadcastRecever, new IntentFilter(
                "com.sonyericsson.playnowchina.android.myapp_list_broadcast"));

        if (mMyMusicBroadcastRecever == null) {
            mMyMusicBroadcastRecever = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any broadcast on this action refreshes the music count; the intent's extras
                    // are not read.
                    updateMyMusicCountView();
                }
            };
        }
        registerReceiver(mMyMusicBroadcastRecever, new IntentFilter(
                "com.sonyericsson.playnowchina.android.mymusic_list_broadcast"));
    }

    private void updateAppUpdateInfo() {
        List<AppInfo> list = AppManager.getInstance(MainActivity.this)
                .getFilteredAppUpdateList();
        // Preferences store the raw list size, while the badge shows at most 999. For example,
        // 1500 updates store 1500 but display 999 at size 10; 42 displays at size 13.
        int updateCount = list.size();
        PlaynowPreferences.getInstance(getApplicationContext())
                .setAppUpdateCount(updateCount);
        if (mAppUpdateNumTextView != null) {
            if (updateCount > 0) {
                if (updateCount > 999) {
                    updateCount = 999;
                }
                if (updateCount > 99) {
                    mAppUpdateNumTextView.setTextSize(10);
                } else {
                    mAppUpdateNumTextView.setTextSize(13);
                }
                mAppUpdateNumTextView
                        .setText(String.valueOf(updateCount));
                mAppUpdateNumTextView.setVisibility(View.VISIBLE);
            } else {
                mAppUpdateNumTextView.setVisibility(View.GONE);
            }
        }

        // Builds a summary from at most the first two names joined by a comma and takes the first
        // app's small icon. A suffix is added when there are three or more. For example, [A, B, C]
        // gives "A,B" plus the suffix; an empty list gives "" and a null icon.
        if (mFragments != null && mFragments[0] != null) {
            StringBuffer sb = new StringBuffer();
            String updateIcon = null;
            for (int i = 0; i < updateCount && i < 2; i++) {
                if (i == 0) {
                    updateIcon = list.get(i).getSmallIcon();
                }
                sb.append(list.get(i).getName()).append(",");
            }

            if (sb.length() > 0) {
                // Drops the trailing comma left by the loop.
                sb.deleteCharAt(sb.length() - 1);
                // updateCount may already be capped at 999 here, which does not affect this check
                // or the fragment's count beyond that cap.
                if (updateCount >= 3) {
                    sb.append("等");
                }
            }
            ((RecommendationFragment) mFragments[0])
                    .onReceiveAppUpdateBroadcast(updateCount, sb.toString(),
                            updateIcon);
        }
    }

    private void unregisterBroadcastReceiver() {
        // Each receiver is released from the same manager it was registered with; the news
        // receiver uses LocalBroadcastManager.
        unregisterReceiver(mAppUpdateBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewsUpdateBroadcastReceiver);
        unregisterReceiver(mBackupRestoreBroadcastRecever);
        unregisterReceiver(mMyMusicBroadcastRecever);

        // Cleared fields make registerBroadcastReceiver build fresh receivers the next time it
        // runs.
        mAppUpdateBroadcastReceiver = null;
        mBackupRestoreBroadcastRecever = null;
        mMyMusicBroadcastRecever = null;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    private void updateUpgradeView() {
        // verStatus comes from the base class. Status "1" or "2" shows the group with its version
        // code in the title; anything else, including a null verStatus, hides it.
        if (mUpgradeView != null
                && (verStatus != null && (verStatus.getStatus()
                        .equals("2") || verStatus
                        .getStatus().equals("1")))) {
            mUpgradeView.setVisibility(View.VISIBLE);
            mUpgradeTitleView.setText(getString(
                    R.string.ssp_str_sliding_menu_upgrade_title_txt,
                    verStatus.getVersionCode()));
        } else if (mUpgradeView != null) {
            mUpgradeView.setVisibility(View.GONE);
        }
    }

    public void updateBackupRestoreCountView() {
        // Does nothing until initSlidingDrawer has found these views.
        if ((mBackupRestoreCountView != null) && (mCloudManagerNote != null)) {
            boolean isLogin = PlaynowPreferences.getInstance(this).getLoginFlag();
            int count = DownloadCacheManager.getFilteredMyAppListCount();
            // The count row appears only when logged in with a positive count. Text is 12 dip for
            // 100 to 999 and 16 dip for 1 to 99; for example, 1200 shows as 999 at 12 dip.
            if ((isLogin == true) && (count > 0)) {
                // Cap the displayed count at 999.
                if (count > 999) {
                    count = 999;
                }

                if (count > 99) {
                    mBackupRestoreCountView.setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            12.0F);
                } else if ((count > 0) && (count < 100)) {
                    mBackupRestoreCountView.setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16.0F);
                }
                mBackupRestoreCountLayout.setVisibility(View.VISIBLE);
                mBackupRestoreCountView
                        .setText(getString(
                                R.string.ssp_str_sliding_menu_cloud_myapp_count_txt,
                                count));
            } else {
                mBackupRestoreCountLayout.setVisibility(View.GONE);
            }

            // The note follows the login state whether or not the count row is shown.
            if (isLogin == true) {
                mCloudManagerNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_myapp_after_login_note));
            } else {
                mCloudManagerNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_myapp_before_login_note));
            }
        }
    }

    public void updateMyMusicCountView() {
        // Same rules as the cloud app count, but the number is the amount of successful paid music
        // orders, formatted with the same count string.
        if ((mMusicCountView != null) && (mMusicNote != null)) {
            boolean isLogin = PlaynowPreferences.getInstance(this).getLoginFlag();
            int count = DownloadCacheManager.getMySuccessPaidMusicOrderAmount(mContext);
            if ((isLogin == true) && (count > 0)) {
                // Cap the displayed count at 999.
                if (count > 999) {
                    count = 999;
                }

                if (count > 99) {
                    mMusicCountView.setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            12.0F);
                } else if ((count > 0) && (count < 100)) {
                    mMusicCountView.setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16.0F);
                }
                mMyMusicCountLayout.setVisibility(View.VISIBLE);
                mMusicCountView
                        .setText(getString(
                                R.string.ssp_str_sliding_menu_cloud_myapp_count_txt,
                                count));
            } else {
                mMyMusicCountLayout.setVisibility(View.GONE);
            }

            if (isLogin == true) {
                mMusicNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_mymusic_after_login_note));
            } else {
                mMusicNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_mymusic_before_login_note));
            }
        }
    }

    private void startSettingsActivity() {
        Intent intent = new Intent();
        // REORDER_TO_FRONT brings an existing SettingsActivity forward instead of starting another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void startHelpActivity() {
        Intent intent = new Intent(this, HelpWebViewActivity.class);
        startActivity(intent);
    }

    private void showUpgradeDialog() {
        // Posted to a Handler on the calling UI thread, so the dialog opens after the click
        // finishes. Status "1" shows dialog 17, "2" shows dialog 18, and anything else only logs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (verStatus != null) {
                    if ("1".equals(verStatus
                            .getStatus())) {
                        showDialog(17);
                    } else if ("2".equals(verStatus
                            .getStatus())) {
                        showDialog(18);
                    } else {
                        Logger.d(TAG, "暂无更新");
                    }
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing configuration changes to the toggle keeps its indicator sized for the new
        // configuration.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up tap to open or close the drawer; any other item goes to
        // the base class.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkAccountValid() {
        // Runs only after initSlidingDrawer has created the login view. When logged in, it sets
        // the logged-in notes but leaves the count rows as they are.
        if (mLoginView != null) {
            PlaynowPreferences preference = PlaynowPreferences
                    .getInstance(getApplicationContext());
            boolean isAutoLogin = preference.getLoginFlag();
            if (isAutoLogin) { // the user is logged in
                mCloudManagerNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_myapp_after_login_note));
                mMusicNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_mymusic_after_login_note));
                boolean isUserInfoStored = preference.getGetUserInfoFlag();
                // Stored account info is shown right away. Otherwise the login view fetches it
                // with the saved user id and selected platform, without showing UI for it.
                if (isUserInfoStored) { // the user info is already stored
                    AccountInfo accountInfo = preference.getAccountInfo();
                    mLoginView.showUserInfoLayout(accountInfo);
                } else {
                    String semcID = preference.getUserSomcID();
                    String platformID = preference.getSelectedSSOPlatfrom();
                    mLoginView.getUserInfo(semcID, platformID, false);
                }
            } else { // the user is not logged in
                mCloudManagerNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_myapp_before_login_note));
                mMusicNote
                        .setText(getString(R.string.ssp_str_sliding_drawer_cloud_mymusic_before_login_note));
                // Logged-out users never see counts, so both count rows are hidden before the
                // login layout appears.
                mBackupRestoreCountLayout.setVisibility(View.GONE);
                mMyMusicCountLayout.setVisibility(View.GONE);
                mLoginView.showLoginLayout();
            }
        }
    }

    @Override
    public void onTitleClick() {
        // A title tap toggles the drawer; nothing happens without a drawer.
        if ((mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onViewPagerPageSelected(int position) {
        super.onViewPagerPageSelected(position);

        ActionBar actionBar = getActionBar();
        // The music tab gets its own action-bar background and title, and only the music menu.
        // Every other tab restores the default background and title, the app name, and the
        // refresh, upgrade and search menus.
        if (position == ID_MUSIC) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.ssp_music_actionbar_bg_icn));
            actionBar.setDisplayShowHomeEnabled(false);
            // Below API 18, the home area is shown with a transparent icon.
            if (Build.VERSION.SDK_INT < 18) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(android.R.color.transparent);
            }
            mTitlebarView.setTitle(R.string.ssp_str_actionbar_title_music,
                    true);
            mTitlebarView.setMusicMenuVisibility(View.VISIBLE);
            mTitlebarView.setRefreshLoadingMenuVisibility(View.GONE);
            mTitlebarView.setUpgdateMenuVisibility(View.GONE);
            mTitlebarView.setSearchMenuVisibility(View.GONE);
        } else {
            actionBar.setDisplayShowHomeEnabled(true);
            getActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.actionbar_bg));
            mTitlebarView.setTitle(R.string.app_name);
            mTitlebarView.setMusicMenuVisibility(View.GONE);
            mTitlebarView.setRefreshLoadingMenuVisibility(View.VISIBLE);
            mTitlebarView.setUpgdateMenuVisibility(View.VISIBLE);
            mTitlebarView.setSearchMenuVisibility(View.VISIBLE);
        }
        // Both branches end with the home display disabled.
        actionBar.setDisplayShowHomeEnabled(false);

        // The news menu is visible only on the recommendation tab.
        if (position == ID_RECOMMENDATION) {
            mTitlebarView.setNewsMenuVisibility(View.VISIBLE);
        } else {
            mTitlebarView.setNewsMenuVisibility(View.GONE);
        }
    }

    /**
     * The operation value rides along as an extra to MyMusicActivity. Logged-out users go through
     * the login flow first, and the same launch runs in onComplete; errors are ignored.
     */
    private void loginToMyMusic(int operation) {
        if (PlaynowPreferences.getInstance(mContext)
                .getLoginFlag()) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_key_download_broadcast_albumid", operation);
            intent.setClass(mContext,
                    MyMusicActivity.class);
            startActivity(intent);
        } else {
            mLoginProcess = new SSPLoginProcess(mContext);
            mLoginProcess.start(new OnGetAccountInfoListener() {
                @Override
                public void onLoginUIFinish() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }

                @Override
                public void onComplete(AccountInfo info) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_key_download_broadcast_albumid", operation);
                    intent.setClass(mContext,
                            MyMusicActivity.class);
                    startActivity(intent);
                }
            }, R.string.ssp_str_sliding_menu_cloud_mymusic_txt);
        }
    }

    /**
     * Lets callers mark the next tab switch as intent-driven, so recordGALogForTabChange skips its
     * channel event and page view.
     */
    public void setIsInitSwitchValueForLog(boolean isInitSwitch) {
        mIsInitSwitch = isInitSwitch;
    }
}
