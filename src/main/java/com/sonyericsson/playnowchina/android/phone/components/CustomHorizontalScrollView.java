package com.sonyericsson.playnowchina.android.phone.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView inside a page of a ViewPager: while a finger is on it the pager does not
 * take the gesture, so a horizontal swipe scrolls this view instead of turning the page.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    private ViewPager mViewPager;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MyGallery.holdViewPager(mViewPager, ev);
        return super.dispatchTouchEvent(ev);
    }
}
