/*
 * Action-bar view for BaseFragment. After inflation it looks up its title and menu children by id,
 * then passes title and refresh clicks to the TitlebarEventListener the fragment sets. Setters
 * change the title text and colour, show a description line only for the music title, swap the
 * refresh and loading menus by request state, and show or hide single menus. The layout must
 * provide the title, description and refresh ids because init uses them without null checks, and
 * the setters need onFinishInflate to have run.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;

/** BaseFragment中ActionBar里面显示的View，里面有操作按钮，在点击后BaseFragment使用对应的
 * TitlebarEventListener响应操作.
 * BaseFragment和它的子类使用对应操作事件的接口.
 */
public class TitlebarView extends RelativeLayout implements View.OnClickListener {

    /** Refresh button view.*/
    private LinearLayout        mRefreshMenu        = null;
    /** 请求 button view.*/
    private LinearLayout        mLoadingMenu        = null;
    /** Refresh loading menu view.*/
    private FrameLayout         mRefreshLoadingMenu = null;
    /** Update 按钮. */
    private LinearLayout        mUpdateMenu         = null;
    /** News 按钮. */
    private LinearLayout        mNewsMenu           = null;
    /** Music 按钮. */
    private LinearLayout        mMusicMenu          = null;
    /** Search menu.*/
    private LinearLayout        mSearchMenu         = null;
    
    /**
     * Set by setTitlebarEventListener; clicks that arrive earlier are ignored.
     */
    private TitlebarEventListener mListener = null;
    
    /** 在主界面中显示Title.*/
    private TextView            mTitle              = null;
    
    private TextView mTitleDesc = null;

    /** 构造函数.
     * @param context 构造单元
     */
    public TitlebarView(Context context) {
        super(context);
    }

    /** 构造函数.
     * @param context 构造单元
     * @param attrs 定义构造函数的属性
     */
    public TitlebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 构造函数.
     * @param context 构造单元
     * @param attrs 定义构造函数的属性
     * @param defStyle 定义构造函数的样式
     */
    public TitlebarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 继承方法.完成Inflate后，执行的动作. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation completes, so the lookups wait until here.
        init();
    }

    /** 初始化内部的成员变量，主要是按钮. */
    private void init() {
        mTitle = (TextView) findViewById(R.id.app_title);
        
        mTitleDesc = (TextView) findViewById(R.id.app_title_desc);
        // Only the title and refresh get click handlers; the other menus found here are only shown
        // or hidden.
        mTitle.setOnClickListener(this);

        mRefreshMenu = (LinearLayout) findViewById(R.id.menu_refresh);
        mRefreshMenu.setOnClickListener(this);

        mLoadingMenu = (LinearLayout) findViewById(R.id.menu_loading);
        
        mRefreshLoadingMenu = (FrameLayout) findViewById(R.id.menu_refresh_loading);

        mUpdateMenu = (LinearLayout) findViewById(R.id.menu_update);
        mMusicMenu = (LinearLayout) findViewById(R.id.menu_music);
        mSearchMenu = (LinearLayout) findViewById(R.id.menu_search);
        mNewsMenu = (LinearLayout) findViewById(R.id.menu_news);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; any other id does nothing.
        switch (v.getId()) {
          case R.id.app_title:
              if (mListener != null) {
                  mListener.onTitleClick();
              }
              break;
          case R.id.menu_refresh:
              // The analytics event is sent even when no listener is set.
              EasyTrackerUtil.sendEvent("点击刷新", "其他", "刷新");
              if (mListener != null) {
                  mListener.onRefresh();
              }
              break;
          default:
              break;
        }
        
    }
    
    /** 设置ActionBar的显示界面Title.
     * @param titleStrRes Title标题
     */
    public void setTitle(int titleStrRes, boolean isMusicPage) {
        // The music title adds the description line and any other title hides it; isMusicPage
        // picks black text on the music page and white elsewhere.
        if(titleStrRes == R.string.ssp_str_actionbar_title_music) {
            mTitleDesc.setVisibility(View.VISIBLE);
            mTitleDesc.setText(R.string.ssp_str_actionbar_title_music_url);
        } else {
            mTitleDesc.setVisibility(View.GONE);
        }
        mTitle.setText(titleStrRes);
        if (isMusicPage) {
            mTitle.setTextColor(getResources().getColor(R.color.color_black));
        } else {
            mTitle.setTextColor(getResources().getColor(R.color.color_white));
        }
    }
    
    /** 设置ActionBar的显示界面Title.
     * @param titleStrRes Title标题
     */
    public void setTitle(int titleStrRes) {
        // Same as the two-argument version, except the text is always white.
        mTitle.setText(titleStrRes);
        mTitle.setTextColor(getResources().getColor(R.color.color_white));
        if(titleStrRes == R.string.ssp_str_actionbar_title_music) {
            mTitleDesc.setVisibility(View.VISIBLE);
            mTitleDesc.setText(R.string.ssp_str_actionbar_title_music_url);
        } else {
            mTitleDesc.setVisibility(View.GONE);
        }
    }

    /** 设置请求状态.
     * @param requestState 不同请求状态，提供对应的Button显示
     */
    public void setRequestState(BaseFragment.REQUEST_STATE requestState) {
        // While requesting, the loading menu replaces the refresh button; every other state shows
        // refresh again.
        if (requestState == BaseFragment.REQUEST_STATE.REQUESTTING) {
            mRefreshMenu.setVisibility(View.GONE);
            mLoadingMenu.setVisibility(View.VISIBLE);
        } else {
            mRefreshMenu.setVisibility(View.VISIBLE);
            mLoadingMenu.setVisibility(View.GONE);
        }
    }

    /** 设置事件监听.*/
    public void setTitlebarEventListener(TitlebarEventListener listener) {
        mListener = listener;
    }

    /** 在页面需要时，显示Menu.
     * @param isShow：true代表显示menu，false代表不显示menu
     */
    public void showMenu(boolean isShow) {
        if (isShow) {
            // Shows or hides the whole right-hand container by id.
            findViewById(R.id.titlebar_right).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.titlebar_right).setVisibility(View.GONE);
        }
    }

    /** 在页面需要时，设置Menu 刷新加载按钮的可见性.
     * @param visibility is visibility or not
     */
    public void setRefreshLoadingMenuVisibility(int visibility) {
        // findViewById returns null for missing ids, so these null checks let the setters run on
        // layouts that lack a given menu.
        if (mRefreshLoadingMenu != null) {
            mRefreshLoadingMenu.setVisibility(visibility);
        }
    }
    /** 在页面需要时，显示Menu 更新按钮.
     * @param visibility is visibility or not
     */
    public void setUpgdateMenuVisibility(int visibility) {
        if (mUpdateMenu != null) {
            mUpdateMenu.setVisibility(visibility);
        }
    }
    /** 在页面需要时，显示Menu news 按钮.
     * @param visibility is visibility or not
     */
    public void setNewsMenuVisibility(int visibility) {
        if (mNewsMenu != null) {
            mNewsMenu.setVisibility(visibility);
        }
    }
    
    /** 在页面需要时，显示Menu described as mMusicMenu button.
     * @param visibility is visibility
     */
    public void setMusicMenuVisibility(int visibility) {
        if (mMusicMenu != null) {
            mMusicMenu.setVisibility(visibility);
        }
    }
    
    /** 在页面需要时，显示Menu described as search menu button.
     * @param visibility is visibility
     */
    public void setSearchMenuVisibility(int visibility) {
        if (mSearchMenu != null) {
            mSearchMenu.setVisibility(visibility);
        }
    }
}
