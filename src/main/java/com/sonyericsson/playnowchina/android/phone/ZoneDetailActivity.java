/*
 * Hosts a single ZoneDetailFragment in a content frame and installs a custom title bar as the
 * action bar view. onCreate builds the title bar before calling super. initFragments creates the
 * fragment and passes it either the incoming URI or the app_id extra. initActivity lays out the
 * screen and commits mFragments[0], so it relies on initFragments having run first. The alias
 * parsed from the URI decides whether the shared app-detail stack is cleared, and mIntentFromId
 * decides whether home opens the main activity or acts as back.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.util.AppDetailStack;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

public class ZoneDetailActivity extends BaseActivity implements TitlebarEventListener {

    /**
     * Runtime id given to the content frame; the fragment transaction targets this id rather than
     * the layout id.
     */
    private static int VIWE_ID = 1;
    private FrameLayout mFeatureContent;
    /**
     * Second path segment of the incoming URI. It is null when there is no URI or parsing fails; a
     * non-empty value marks a URI launch for stack clearing and is sent to the main activity on
     * home.
     */
    private String mZoneAlias;
    // Title bar
    protected TitlebarView mTitlebarView = null;

    @Override
    protected int initFragments() {
        BaseFragment fg = new ZoneDetailFragment();
        fg.onActiveChanged(true);
        fg.addFragmentEventListener(this);
        // Exactly one fragment; every other method reads mFragments[0] directly.
        mFragments = new BaseFragment[1];
        mFragments[0] = fg;

        // Transfer intent data to fragment
        Bundle data = fg.getArguments();
        if (data == null) {
            data = new Bundle();
        }
        // The fragment reads this back to choose between an alias request and an id request.
        data.putInt("intent_from_id", mIntentFromId);
        Uri uri = getIntent().getData();
        if (uri != null) {
            data.putString("third_party_uri", uri.toString());
            try {
                // For a path such as /zone/abc, getPathSegments() is [zone, abc] and index 1 gives
                // abc; a path with fewer than two segments throws and leaves the alias null.
                mZoneAlias = uri.getPath() != null ? uri.getPathSegments().get(1) : null;
            } catch (Exception e) {
                Logger.e(TAG, "Camera support uri parse error! uri path: " + uri.getPath());
            }
        } else {
            // Without a URI the intent must carry extras with app_id, which the fragment then uses
            // as the zone id.
            data.putString("app_id", getIntent().getExtras().getString("app_id"));
        }
        if (!TextUtils.isEmpty(mZoneAlias)) {
            AppDetailStack.clearStack(AppDetailStack.getInstance());
        }
        fg.setArguments(data);

        // Matches the length of mFragments.
        return 1;
    }

    @Override
    protected void initActivity() {
        setContentView(R.layout.ssp_zone_detail_activity_layout);

        mTitlebarView.setTitlebarEventListener(this);
        mFeatureContent = (FrameLayout) findViewById(R.id.ssp_feature_content);
        // Reassigning the frame's id to VIWE_ID lets replace() below find it by that id.
        mFeatureContent.setId(VIWE_ID);

        // add main content
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(VIWE_ID, mFragments[0]);
        // commitAllowingStateLoss lets the commit proceed even after the activity state has been
        // saved, at the cost of losing the transaction on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar is created before super.onCreate, so mTitlebarView is non-null for any
        // later use, including the listener set in initActivity.
        mTitlebarView = (TitlebarView) getLayoutInflater().inflate(
                R.layout.ssp_main_title_bar, null);
        mTitlebarView.setTitle(R.string.str_subjection);
        mTitlebarView.setTitlebarEventListener(this);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(mTitlebarView);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE requestState, boolean isForground) {
        // Only a foreground fragment's request state is shown on the title bar.
        if (isForground && mTitlebarView != null) {
            mTitlebarView.setRequestState(requestState);
        }
    }

    public void onRefresh() {
        notifyRefresh();
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    public void onResume() {
        if (getIntent() != null) {
            if (mFragments != null && mFragments.length >= 0) {
                ZoneDetailFragment fg = (ZoneDetailFragment) mFragments[0];
                // The zone name stays empty until the fragment's first response sets it, so an
                // early resume reports a label with no name.
                EasyTrackerUtil.sendView("专区 - " + fg.mZoneName);
            } else {
                EasyTrackerUtil.sendView("专区 - ");
            }
        }
        super.onResume();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The action-bar home/up item is handled like a title click; other items go to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            doHomeClick();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFragments != null && mFragments.length >= 0) {
            // On the hardware back key, logs an event tagged with the fragment's tracking tag; the
            // key is still passed on to super.
            String className = mFragments[0].getGALogTag();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    EasyTrackerUtil.sendEvent("按实体键", "后退键", className);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void doHomeClick() {
        // Source id 5 is the URI launch case (the fragment treats 5 as third party): home opens
        // the main activity with the alias and source id, then clears the app-detail stack.
        // Otherwise the click is logged and handled as back.
        if (mIntentFromId == 5) {
            ZoneDetailFragment fg = (ZoneDetailFragment) mFragments[0];
            EasyTrackerUtil.sendEvent("点击链接", "专区 - " + fg.mZoneName, "首页链接");
            Intent intent = new Intent();
            intent.setClassName(this, MAIN_ACTIVITY.getName());
            intent.putExtra("intent_from_name", mZoneAlias);
            intent.putExtra("intent_from_id", mIntentFromId);
            startActivity(intent);
            AppDetailStack.clearStack(AppDetailStack.getInstance());
        } else {
            ZoneDetailFragment fg = (ZoneDetailFragment) mFragments[0];
            EasyTrackerUtil.sendEvent("点击链接", "专区 - " + fg.mZoneName, "后退链接");
            onBackPressed();
        }
    }

    @Override
    public void onTitleClick() {
        doHomeClick();
    }

    @Override
    public void onBackPressed() {
        // Leaving a URI-launched zone clears the shared app-detail stack, matching the clear done
        // in initFragments.
        if (!TextUtils.isEmpty(mZoneAlias)) {
            AppDetailStack.clearStack(AppDetailStack.getInstance());
        }
        super.onBackPressed();
    }
}
