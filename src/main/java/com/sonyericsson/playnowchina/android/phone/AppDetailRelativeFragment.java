/*
 * Shows a paged list of apps related to one app, identified by a tag string, inside an
 * SSPAppListView that calls back into this fragment for its data. The list asks for pages through
 * requestNetworkData, which passes the current tag, the list's PageInfo and its callback to
 * HttpRequestManager.getRelativeAppList. The first request is started by whichever comes second,
 * view creation in getMainView or setAppTag, because each checks whether the other has already
 * run. clearView resets the tag and request flag so the fragment can be reused for another app.
 * Loading state reported by the list through setIsRequesting is forwarded as request-state events.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppListView;

import java.util.List;

/**
 * APPDetail 相关内容fragment
 *
 */
public class AppDetailRelativeFragment extends BaseFragment implements SSPAppListView.SSPAppListViewListener {

    /**
     * Set only in getMainView and null before then, so methods that can run earlier check it
     * first.
     */
    private SSPAppListView mListView;
    /**
     * Tag of the app whose related list is shown; null until setAppTag is called and again after
     * clearView.
     */
    private String mAppTag = null;

    private boolean mIsRequesting = false;

    /**
     * the default constructor
     */
    public AppDetailRelativeFragment() {
    }

    /**
     * Re-runs the list's network request; does nothing if the view has not been created yet.
     */
    @Override
    public void onRefreshAction() {
        if (mListView != null) {
            mListView.networkRequest();
        }
    }

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_app_detail_relative, null);
        mListView = (SSPAppListView)mContentView.findViewById(R.id.relative_list);
        // Binds this fragment as the list's listener, so it supplies the data requests and
        // receives the scroll and state callbacks.
        mListView.init(this, -1, true, 2, false, R.string.app_relative_url, "相关内容");
        // Requests here only if the tag arrived before the view; otherwise setAppTag starts the
        // request once the tag is known.
        if (mAppTag != null) {
            mListView.networkRequest();
        }
        return mContentView;
    }

    /**
     * 更新UI
     * 
     * @see com.sonyericsson.playnowchina.android.phone.base.BaseFragment#doUpdateUI()
     */
    @Override
    protected void doUpdateUI() {
        // Redraws the rows from the adapter's current data without requesting anything from the
        // network.
        mListView.getAppAdapter().notifyDataSetChanged();
    }

    /**
     * do update app state
     * @param appId appId
     */
    @Override
    protected void doUpdateAppDownloadState(String appId) {
        if (mListView != null) {
            mListView.updateAppState(appId);
        }
    }

    @Override
    protected void doUpdateBackToTopState() {

    }

    /**
     * 设置App的Tag，
     * 
     * @param appTag Tag字符串
     */
    public void setAppTag(String appTag) {
        mAppTag = appTag;
        // 在获取到TAG之后进行网络请求
        if (mListView != null) {
            // If the view is not built yet, nothing is requested here; getMainView makes the
            // request later because mAppTag is now set.
            mListView.networkRequest();
        }
    }

    /**
     * set is requesting
     * @param isRequesting isRequesting
     */
    @Override
    public void setIsRequesting(boolean isRequesting) {
        mIsRequesting = isRequesting;
        // Turns the flag into a REQUESTTING or IDLE event so listeners of the base fragment follow
        // the list's loading state.
        if (mIsRequesting) {
            sendRequestStateChangeEvent(REQUEST_STATE.REQUESTTING);
        } else {
            sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
        }
    }

    /**
     * request network data
     * @param pageInfo pageInfo
     * @param requestCallback requestCallback
     */
    @Override
    public void requestNetworkData(PageInfo pageInfo, RequestCallback<List<AppInfo>> requestCallback) {
        // Sends whatever tag is current, including null if the list requests before setAppTag or
        // after clearView.
        HttpRequestManager.getRelativeAppList(mAppTag, pageInfo, requestCallback);
    }

    /**
     * 当列表试图滚动时的回调方法
     * 
     * @param firstVisibleItem 最上面的视图对应的adapter当中的index.
     * @param scrollState 滚动的状态
     * @see com.sonyericsson.playnowchina.android.phone.components.SSPAppListView.SSPAppListViewListener#
     *      onListScroll(int, int)
     */
    @Override
    public void onListScroll(int firstVisibleItem, int scrollState) {
        // do nothing
    }

    /**
     * when click home icon first need to scroll to top if the list is not at top
     * @see com.sonyericsson.playnowchina.android.phone.components.SSPAppListView.SSPAppListViewListener#onBackToTop()
     */
    @Override
    public void onBackToTop() {
        // do nothing
    }

    @Override
    public void showLoadingView() {
        // do nothing
    }

    @Override
    public void showResultView() {
        // do nothing
    }

    @Override
    public void hideLoadingView() {
        // do nothing
    }

    public void clearView() {
        // Resets the per-app state so the fragment can show another app; the list data is cleared
        // only once the view exists, since mListView is null before that.
        mIsRequesting = false;
        mIntentFromId = -1;
        mAppTag = null;
        if (mViewCreated) {
            mListView.clearListData();
        }
    }

    @Override
    protected boolean hasData() {
        // Reports data as present whatever the list holds.
        return true;
    }

    @Override
    public void onRequestFinish(boolean isFinishOK) {
        // Shows the timeout toast only for a failed request while the fragment is active, so
        // failures while it is in the background stay silent.
        if (mActive && !isFinishOK) {
            showToast(R.string.connect_timeout);
        }
    }

    /**
     * get the current page log name
     * @see com.sonyericsson.playnowchina.android.phone.components.SSPAppListView.SSPAppListViewListener#
     *      getGALogTag()
     */
    @Override
    public String getGALogTag() {
        // Same label that getMainView passes to the list in init.
        return "相关内容";
    }
}
