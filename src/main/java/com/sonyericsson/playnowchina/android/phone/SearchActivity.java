/*
 * Hosts a single SearchFragment in a FrameLayout beneath a custom titlebar. initFragments creates
 * the fragment array that initActivity then adds to the layout, so it must run first. A page view
 * is logged when the activity is set up and on each new intent. Back, up and title clicks all lead
 * to doHomeClick unless the fragment consumes back itself.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

public class SearchActivity extends BaseActivity implements TitlebarEventListener {

    /**
     * Used as the FrameLayout's view ID and as the container ID for the fragment transaction.
     */
    private static int VIWE_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化titlebar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(null);
        // The custom TitlebarView replaces the default title, and this activity receives its
        // events.
        getActionBar().setDisplayShowCustomEnabled(true);
        TitlebarView customView = (TitlebarView) getLayoutInflater().inflate(
                R.layout.ssp_main_title_bar, null);
        customView.setTitle(R.string.ssp_str_search);
        customView.setRefreshLoadingMenuVisibility(View.GONE);
        customView.setTitlebarEventListener(this);
        getActionBar().setCustomView(customView);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int initFragments() {

        // 初始化fragment
        BaseFragment fragment = new SearchFragment();
        // The fragment is marked active and wired to this activity's listener before it is stored
        // or added.
        fragment.onActiveChanged(true);
        fragment.addFragmentEventListener(this);

        mFragments = new BaseFragment[1];
        mFragments[0] = fragment;

        // 发送GA log
        EasyTrackerUtil.sendView(fragment.getGALogTag());
        // The returned count matches the single-element fragment array.
        return 1;

    }

    @Override
    protected void initActivity() {
        FrameLayout layout = new FrameLayout(this);
        layout.setId(VIWE_ID);
        setContentView(layout);
        // Add the search fragment inside the frame.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(VIWE_ID, mFragments[0]);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        ft.commitAllowingStateLoss();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        // Logs a search page view with an empty second argument and the entry source ID.
        HttpRequestManager.addPageViewInfo(getString(R.string.search_url), "", mIntentFromId, null);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onTitleClick() {

        doHomeClick();
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            result = true;
            // 统计按后退键事件。
            EasyTrackerUtil.sendEvent("按实体键", "后退键",
                    ((SearchFragment) mFragments[0]).getGALogTag());

            // The fragment's onBack returns false when it has nothing to handle; only then does
            // the activity leave to the main screen.
            if (mFragments[0] != null && !((SearchFragment) mFragments[0]).onBack()) {
                doHomeClick();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            result = true;
            doHomeClick();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    private void doHomeClick() {
        Intent intent = new Intent();
        intent.setClassName(this, MAIN_ACTIVITY.getName());
        // REORDER_TO_FRONT brings an existing MainActivity forward without clearing the activities
        // above it, and this activity then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

}
