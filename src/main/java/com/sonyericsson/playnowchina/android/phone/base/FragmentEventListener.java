package com.sonyericsson.playnowchina.android.phone.base;

public interface FragmentEventListener {
    /** called when fragment's request state changed */
    void onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE state, boolean isForground);

    /**
     * state is an int here, not a REQUEST_STATE.
     */
    void onFragmentBackToTopStateChanged(int state, boolean isForground);
}
