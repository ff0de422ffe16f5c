/*
 * Base for fragments that show one content view, track lifecycle flags and an active flag set from
 * outside, and pass events on to registered FragmentEventListener objects. Subclasses supply the
 * view through getMainView, which onCreateView calls, and they implement the update hooks.
 * onStateChangBroadcast updates download state at once but holds back doUpdateUI until the
 * fragment is active. changeActive then runs that deferred update. mActivity lives from onAttach
 * to onDetach, and the toast helpers check it both before posting and again on the UI thread.
 */
package com.sonyericsson.playnowchina.android.phone.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    

    
    /**
     * These are set only by the lifecycle callbacks below and are left for subclasses to read.
     */
    protected boolean mResumed = false;
    protected boolean mViewCreated = false;
    /**
     * This is separate from the lifecycle and changes only through onActiveChanged.
     */
    protected boolean mActive = false;
    
    /**
     * Set when a state-change broadcast arrives while the fragment is inactive, and cleared once
     * changeActive(true) has run the deferred doUpdateUI.
     */
    protected boolean mPendingUpdateUI = false;
    
    protected int mIntentFromId = 2;
    
    protected View mContentView = null;
    
    /**
     * Stays null unless a subclass assigns it, and in that case switchNetworkErrorView only
     * records the connection state.
     */
    protected View mNetworkErrorView = null;
    protected boolean mConnected = true;
    
    /**
     * Because the state starts at IDLE, a first sendRequestStateChangeEvent(IDLE) notifies no one.
     */
    protected REQUEST_STATE mRequestState = REQUEST_STATE.IDLE;
    /**
     * Listeners are kept in the order they were added, and a duplicate is notified once per entry;
     * onDestroy empties the list.
     */
    protected List<FragmentEventListener> mFragmentEventListenerArray = new ArrayList<FragmentEventListener>();


    protected abstract View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);





    protected abstract void doUpdateUI();

    protected abstract void doUpdateAppDownloadState(String packageName);

    protected abstract void doUpdateBackToTopState();
    
    public abstract void onRefreshAction();
    
    public abstract void onBackToTop();

    /**
     * 返回GA打点需要的tag
     *
     * @return
     */
    public abstract String getGALogTag();


    /**
     * 判断当前是否有数据，用于切换网络异常界面
     *
     * @return
     */
    protected abstract boolean hasData();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
        // Kept so that toasts can still be posted after the view is destroyed; onDetach clears it,
        // and that cleared value is what the toast runnables test.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        mContentView = getMainView(inflater, container, savedInstanceState);
        mViewCreated = true;
        
        return mContentView;
    }
    

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        mResumed = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden){
    	super.onHiddenChanged(hidden);
        Logger.d(TAG, "onHiddenChanged hidden=" + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        mResumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewCreated = false;
        Logger.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener references so that a destroyed fragment neither notifies nor holds
        // them.
        mFragmentEventListenerArray.clear();
        Logger.d(TAG, "onDestroy");
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
        mActivity = null;
    }
    
    /**
     * Only a real change of value reaches changeActive, so repeated calls with the same flag do
     * not redo the back-to-top and deferred UI work; mActive is updated before changeActive runs.
     */
    public void onActiveChanged(boolean isActive) {
        Logger.d(TAG, "setActive isActive=" + isActive);
        if (mActive != isActive) {
            mActive = isActive;
            changeActive(isActive);
        }
    }
    
    public void addFragmentEventListener(FragmentEventListener l) {
        if (l != null) {
            mFragmentEventListenerArray.add(l);
        }
    }
    
    /**
     * The package's download state is always refreshed. For example, a broadcast while inactive
     * sets mPendingUpdateUI, and the full doUpdateUI then runs on the next onActiveChanged(true).
     */
    public void onStateChangBroadcast(String packageName) {
        doUpdateAppDownloadState(packageName);
        if (mActive) {
            doUpdateUI();
        } else {
            mPendingUpdateUI = true;
        }
    }
    
    /**
     * Listeners get the new state together with the current active flag. For example, REQUESTTING
     * sent twice in a row notifies them once.
     */
    protected void sendRequestStateChangeEvent(REQUEST_STATE state) {
        if (mRequestState != state) {
            mRequestState = state;
            for (FragmentEventListener l : mFragmentEventListenerArray) {
                if (l != null) {
                    l.onFragmentRequestStateChanged(mRequestState, mActive);
                }
            }
        }
    }
    
    /**
     * Unlike request-state events, this is sent on every call, even when the visibility has not
     * changed.
     */
    protected void sendBackToTopStateChangeEvent(int visibility) {
        for (FragmentEventListener l : mFragmentEventListenerArray) {
            if (l != null) {
                l.onFragmentBackToTopStateChanged(visibility, mActive);
            }
        }
    }
    
    /**
     * Deactivating does nothing here. A direct call skips the mActive comparison in
     * onActiveChanged and does not update mActive.
     */
    public void changeActive(boolean isActive) {
        if (isActive) {
            doUpdateBackToTopState();
            if (mPendingUpdateUI) {
                mPendingUpdateUI = false;
                doUpdateUI();
            }
        }
    }
    
    /**
     * The error view shows only when the fragment is disconnected and hasData returns false.
     * mConnected is stored even with no view, so later calls such as the one in onTabChanged can
     * re-evaluate using the last known state.
     */
    protected void switchNetworkErrorView(boolean isConnected) {
        mConnected = isConnected;
        if (mNetworkErrorView != null) {
            if (mConnected) {
                mNetworkErrorView.setVisibility(View.GONE);
            } else {
                if (!hasData()) {
                    mNetworkErrorView.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrorView.setVisibility(View.GONE);
                }
            }
        }
    }
    
    public final void setIntentFromId(int intentFromId) {
        mIntentFromId = intentFromId;
    }
    
    public REQUEST_STATE getRequestState() {
        return mRequestState;
    }
    
    public enum REQUEST_STATE {
        IDLE, REQUESTTING, SUCCED, FAILED
    }
    
    protected Activity mActivity;
    /**
     * Posts to the UI thread so the method can be called from background threads. The runnable
     * checks mActivity again because the fragment may detach before it runs.
     */
    public void showToast(final int resourceId){
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null) {
                        return;
                    }
                    //网络超时显示增加GA打点
                    if (resourceId == R.string.connect_timeout) {
                        // Timeouts are also reported to analytics as an exception before the toast
                        // is shown.
                        EasyTrackerUtil.sendException("网络超时", true);
                    }
                    Toast.makeText(mActivity, getString(resourceId), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    /**
     * Same flow as the resource-id overload, but shows the given text with no analytics step.
     */
    public void showToast(final String msg){
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null) {
                        return;
                    }
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
