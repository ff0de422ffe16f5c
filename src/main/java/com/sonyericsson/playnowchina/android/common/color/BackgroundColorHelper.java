package com.sonyericsson.playnowchina.android.common.color;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

/**
 * Gives a view the background colour taken from an image: it starts from a default colour and
 * fades to each extracted colour.
 */
public class BackgroundColorHelper {

    private static final int DEFAULT_BACKGROUND_COLOR = Color.DKGRAY;

    private static final long FADE_DURATION = 500;

    private final View mTarget;

    private int mColor = DEFAULT_BACKGROUND_COLOR;

    private ValueAnimator mAnimator;

    public BackgroundColorHelper(View target) {
        mTarget = target;
    }

    public void setDefaultBackgroundColor() {
        stop();
        mColor = DEFAULT_BACKGROUND_COLOR;
        mTarget.setBackgroundColor(mColor);
    }

    /**
     * Fades from the colour shown now to the given one.
     */
    public void onColorExtracted(int color) {
        stop();
        mAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), mColor, color);
        mAnimator.setDuration(FADE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mColor = (Integer) animation.getAnimatedValue();
                mTarget.setBackgroundColor(mColor);
            }
        });
        mAnimator.start();
    }

    /**
     * Ends a running fade at its target colour.
     */
    public void stop() {
        if (mAnimator != null) {
            mAnimator.end();
            mAnimator = null;
        }
    }
}
