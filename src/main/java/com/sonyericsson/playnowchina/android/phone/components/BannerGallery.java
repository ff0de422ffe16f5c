/*
 * A Gallery for banners: a horizontal drag past a small distance takes the touch away from its
 * children, while shorter motions still reach them as clicks. Every constructor enables static
 * child transformations and caches the display metrics that scale the drag threshold. The rotation
 * angle and zoom values are only stored and returned by their accessors.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.sonyericsson.playnowchina.android.common.util.Logger;

public class BannerGallery extends Gallery {

    /**
     * Drag threshold in dp, scaled by density: 20 × 2.0 = 40 px.
     */
    private static final int MOVE_DISTANCE_CLICK = 20;
    private static final String TAG = "BannerGallery";
    private int mMaxRotationAngle = 15;
    private int mMaxZoom = -200;
    private float mDownX;
    private DisplayMetrics mMetrics;

    public BannerGallery(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
        mMetrics = context.getResources().getDisplayMetrics();
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
        mMetrics = context.getResources().getDisplayMetrics();
    }

    public BannerGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
        mMetrics = context.getResources().getDisplayMetrics();
    }

    public int getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        mMaxZoom = maxZoom;
    }

    /**
     * Each event first goes to the gallery's own onTouchEvent, so it tracks the gesture even while
     * a child holds it. Once a move drifts past the threshold from the down position, returning
     * true hands the rest of the gesture to the gallery.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            Logger.d(TAG, "move dis=" + Math.abs(mDownX - ev.getX()));
            if (Math.abs(mDownX - ev.getX()) > MOVE_DISTANCE_CLICK * mMetrics.density) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
