package com.sonyericsson.playnowchina.android.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decorates icons and banners with the mask bitmaps of CacheData.
 */
public class BitmapUtilities {

    /** Decodes the stream (null when it holds no image) and closes it; a failed close is ignored. */
    public static Bitmap decodeAndClose(InputStream in) {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // the bitmap is already decoded
            }
        }
    }

    /**
     * Returns a new bitmap of the source's size: the source cut to the shape of the type's mask,
     * with the mask's top layer drawn over it. Both mask layers are scaled to the source. A null
     * source (a failed decode) gives null.
     */
    public static Bitmap decorateBitmap(Bitmap src, CacheData.BmpType type, Resources res) {
        if (src == null) {
            return null;
        }
        Bitmap mask = CacheData.getMaskBitmap(type, res);
        Bitmap maskTop = CacheData.getMaskTopBitmap(type, res);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Bitmap output = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // The mask goes first: SRC_IN then keeps the source's pixels only where the mask has alpha.
        canvas.drawBitmap(mask, null, rect, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, null, rect, paint);
        paint.setXfermode(null);
        canvas.drawBitmap(maskTop, null, rect, paint);
        return output;
    }

    /**
     * A banner image of the phone layout, decorated with the banner masks.
     */
    public static Bitmap drawPhoneBannerImage(Bitmap src, Resources res) {
        return decorateBitmap(src, CacheData.BmpType.BANNER, res);
    }
}
