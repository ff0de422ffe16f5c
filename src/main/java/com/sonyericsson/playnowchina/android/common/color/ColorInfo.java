package com.sonyericsson.playnowchina.android.common.color;

/**
 * One colour of a bitmap, with what an evaluator scores it by: its share of the pixels relative to
 * the most frequent colour (0 to 1), and its HSV brightness and saturation (0 to 1).
 */
public class ColorInfo {

    int mColor;

    float mNormalized;

    float mBrightness;

    float mSaturation;

}
