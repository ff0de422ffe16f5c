package com.sonyericsson.playnowchina.android.common.color;

/**
 * Contract for reducing a ColorInfo to one integer score.
 */
public interface ColorEvaluator {

    public int evaluate(ColorInfo cInfo);

}
