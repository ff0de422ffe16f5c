/*
 * Hosts a single AppUpdateFragment full screen under an action bar that shows a custom title bar.
 * onCreate logs a page view and configures the action bar and title bar before handing over to the
 * base class. initFragments builds the one-element fragment array that initActivity then adds into
 * a FrameLayout created in code, so initActivity relies on initFragments having run first. The
 * action bar home item, a tap on the title and the hardware back key all lead back out of the
 * screen, and the back key also sends an analytics event.
 */
package com.sonyericsson.playnowchina.android.phone;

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
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

/**
 * 软件更新界面
 *
 */
public class AppUpdateActivity extends BaseActivity implements TitlebarEventListener {
    /**
     * Id given to the FrameLayout built in code, so the fragment transaction can name it as the
     * container.
     */
    private static int VIWE_ID = 1;

    /**
     * 初始化Activity
     * 
     * @see com.sonyericsson.playnowchina.android.phone.base.BaseActivity#onCreate(android.os.Bundle)
     * @param savedInstanceState 本次Activity中保存的实例数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the page view before any view setup, with an empty second argument and the id of
        // the screen this activity was opened from.
        HttpRequestManager.addPageViewInfo(getString(R.string.update_url), "", mIntentFromId, null);
        // 设置返回图标，不显示标题
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The standard title is cleared so only the custom title bar view is shown.
        getActionBar().setTitle(null);
        getActionBar().setDisplayShowCustomEnabled(true);

        TitlebarView titlebarView = (TitlebarView)(getLayoutInflater().inflate(
                R.layout.ssp_main_title_bar, null));
        titlebarView.setTitle(R.string.ssp_str_update_title);
        // This screen has no refresh action, so the title bar's loading menu is hidden.
        titlebarView.setRefreshLoadingMenuVisibility(View.GONE);
        titlebarView.setTitlebarEventListener(this);

        getActionBar().setCustomView(titlebarView);

        super.onCreate(savedInstanceState);
        // Starts the service with command code 11 on the application context rather than on this
        // activity.
        Utils.startService(getApplicationContext(), 11);
    }

    /**
     * 初始化Fragment
     * 
     * @return 返回加载Fragment的长度
     * @see com.sonyericsson.playnowchina.android.phone.base.BaseActivity#initFragments()
     */
    @Override
    protected int initFragments() {
        EasyTrackerUtil.sendView("更新管理");
        BaseFragment fragment = new AppUpdateFragment();
        // The fragment is marked active before it is attached, and this activity is registered to
        // receive its events.
        fragment.onActiveChanged(true);
        fragment.addFragmentEventListener(this);
        mFragments = new BaseFragment[] { fragment };
        // Always 1, as the array holds only the update fragment.
        return mFragments.length;
    }

    /**
     * 如果是 View add View
     * 
     * @see com.sonyericsson.playnowchina.android.phone.base.BaseActivity#initActivity()
     */
    @Override
    protected void initActivity() {
        FrameLayout view = new FrameLayout(this);
        // Must match the id used in ft.add below, and the view must be the content view before the
        // transaction commits.
        view.setId(VIWE_ID);
        setContentView(view);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(VIWE_ID, mFragments[0]);
        // commitAllowingStateLoss lets the add go through even after the activity state was saved,
        // though the add is then missing from that saved state.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    public void onRefresh() {

    }

    /**
     * 响应当home键点击时
     * 
     * @param item 被点击的menuItem
     * @return true, 点击的item来自ActionBar并且已经被处理时为true,若没有被处理，请返回父类的方法
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTitleClick() {
        // A tap on the custom title bar also leaves the screen.
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Only logs the hardware back key; the key itself is still handled by the superclass.
            EasyTrackerUtil.sendEvent("按实体键", "后退键", "更新管理");
        }

        return super.onKeyDown(keyCode, event);
    }
}
