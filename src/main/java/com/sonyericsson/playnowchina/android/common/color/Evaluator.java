package com.sonyericsson.playnowchina.android.common.color;

/**
 * Same single-method contract, turning a ColorInfo into an integer.
 */
public interface Evaluator {

    public int evaluate(ColorInfo cInfo);

}
