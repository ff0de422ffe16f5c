/*
 * Scores a color by its normalized share, brightness and saturation, each raising the result,
 * which is always offset by one.
 */
package com.sonyericsson.playnowchina.android.common.color;

public class MainColorEvaluator implements ColorEvaluator {

    public MainColorEvaluator() {
        super();
    }

    @Override
    public int evaluate(ColorInfo cInfo) {
        int mainColorRate = 1000;
        // For example, normalized 1, brightness 0.5 and saturation 0.9 give about 1000 × 1.01 ×
        // 0.5 × 1.0 ≈ 505, and the method returns 506.
        double dNormalizedScore = mainColorRate * (Math.pow(cInfo.mNormalized, 0.3) + 0.01f);
        dNormalizedScore *= cInfo.mBrightness;
        dNormalizedScore *= cInfo.mSaturation + 0.1f;
        return (int) Math.round(dNormalizedScore) + 1;
    }

}
