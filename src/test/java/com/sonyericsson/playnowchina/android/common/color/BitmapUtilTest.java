package com.sonyericsson.playnowchina.android.common.color;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The album header takes its colour from the cover: a bright, saturated colour wins over a larger
 * grey or dark area, and the most frequent colour wins among equally vivid ones. Only bitmaps are
 * involved, so a plain Application stands in for the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapUtilTest {

    private static Bitmap cover(int mainColor, int mainRows, int otherColor) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                bitmap.setPixel(x, y, y < mainRows ? mainColor : otherColor);
            }
        }
        return bitmap;
    }

    @Test
    public void extractColorPrefersVividOverLargerDullArea() {
        assertEquals(Color.RED, BitmapUtil.extractColor(cover(Color.RED, 3, Color.GRAY)));
        assertEquals(Color.BLUE, BitmapUtil.extractColor(cover(Color.BLUE, 2, Color.BLACK)));
        assertEquals(Color.GREEN, BitmapUtil.extractColor(cover(Color.GREEN, 6, Color.RED)));
    }
}
