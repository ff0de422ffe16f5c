package com.sonyericsson.playnowchina.android.common.color;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Picks the main colour of a bitmap.
 */
public class BitmapUtil {

    /**
     * Groups the pixels into colours of 4 bits per channel, gives each its ColorInfo and returns
     * the average colour of the group that MainColorEvaluator scores highest: frequent, bright and
     * saturated colours win over a larger grey or dark area.
     */
    public static int extractColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] counts = new int[4096];
        long[][] sums = new long[4096][3];
        int maxCount = 0;
        for (int pixel : pixels) {
            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);
            int key = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
            counts[key]++;
            sums[key][0] += r;
            sums[key][1] += g;
            sums[key][2] += b;
            maxCount = Math.max(maxCount, counts[key]);
        }

        ColorEvaluator evaluator = new MainColorEvaluator();
        ColorInfo best = null;
        int bestScore = Integer.MIN_VALUE;
        float[] hsv = new float[3];
        for (int key = 0; key < counts.length; key++) {
            int n = counts[key];
            if (n == 0) {
                continue;
            }
            ColorInfo info = new ColorInfo();
            info.mColor = Color.rgb((int) (sums[key][0] / n), (int) (sums[key][1] / n), (int) (sums[key][2] / n));
            Color.colorToHSV(info.mColor, hsv);
            info.mNormalized = (float) n / maxCount;
            info.mSaturation = hsv[1];
            info.mBrightness = hsv[2];
            int score = evaluator.evaluate(info);
            if (score > bestScore) {
                bestScore = score;
                best = info;
            }
        }
        return best.mColor;
    }
}
