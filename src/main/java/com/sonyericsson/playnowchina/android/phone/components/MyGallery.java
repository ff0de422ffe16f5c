package com.sonyericsson.playnowchina.android.phone.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery inside a page of a ViewPager: while a finger is on the gallery the pager does not take
 * the gesture, so a horizontal swipe scrolls the gallery instead of turning the page.
 */
public class MyGallery extends Gallery {

    private ViewPager mViewPager;

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null pager (none set) leaves every gesture to the parents as usual.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        holdViewPager(mViewPager, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Keeps the pager from taking the gesture from its down event until the finger is lifted.
     */
    static void holdViewPager(ViewPager viewPager, MotionEvent ev) {
        if (viewPager != null) {
            int action = ev.getActionMasked();
            viewPager.requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
    }
}
