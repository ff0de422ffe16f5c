/*
 * Keeps process-wide bitmap caches behind soft references, so the garbage collector can reclaim
 * the bitmaps when memory runs low. Decorated bitmaps and widget bitmaps are keyed by string, and
 * each kind has its own reference queue. When a lookup finds a cleared reference, that queue is
 * drained and the dead entries are removed from the map. Mask and mask-top bitmaps are keyed by
 * BmpType and decoded from raw resources on demand, always both for a type at once. One default
 * gallery bitmap is decoded once and then held strongly.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.playnowchina.android.R;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  This class caches decorated bitmaps, widget bitmaps and mask bitmaps.
 *  */


public class CacheData {
    public static final int DEFAULT = 0;
    /**
     * The collector enqueues here the BitmapReference objects of sSoftBitmapCache after clearing
     * them; cleanReferenceQueue drains it.
     */
    private static ReferenceQueue<Bitmap> sReferenceQueue = new ReferenceQueue<Bitmap>();
    private static ReferenceQueue<Bitmap> sWidgetReferenceQueue = new ReferenceQueue<Bitmap>();
    private static Map<String, BitmapReference> sSoftBitmapCache = new ConcurrentHashMap<String, BitmapReference>();
    /**
     * Filled in pairs with sSoftMaskTopBitmapCache by addMaskBitmap, holding at most one entry per
     * BmpType.
     */
    private static Map<BmpType, SoftReference<Bitmap>> sSoftMaskBitmapCache = new HashMap<BmpType, SoftReference<Bitmap>>();
    private static Map<BmpType, SoftReference<Bitmap>> sSoftMaskTopBitmapCache = new HashMap<BmpType, SoftReference<Bitmap>>();
    private static Map<String, BitmapReference> mSoftWidgetBitmapCache = new ConcurrentHashMap<String, BitmapReference>();
    /**
     * Held by a strong reference, so once decoded it stays for the life of the process.
     */
    private static Bitmap sWidgetContentGellaryDefaultBitmap = null;
    /**
     * Element DEFAULT, at index 0, is the monitor that getWidgetGellaryDefaultBitmap synchronizes
     * on.
     */
    private static byte[][] lock = new byte[][] {
            new byte[0]
    };

    /**
     * Soft reference that remembers its map key, so when it is polled from a queue the owning
     * entry can be located and removed. The one-argument constructor sets neither a key nor a
     * queue.
     */
    private static final class BitmapReference extends SoftReference<Bitmap> {
        String key;

        public BitmapReference(Bitmap r) {
            super(r);
        }

        public BitmapReference(String url, Bitmap b, ReferenceQueue<Bitmap> q) {
            super(b, q);
            key = url;
        }
    }

    /**
     * Loops until poll returns null; every polled reference has already had its bitmap cleared.
     */
    private static void cleanReferenceQueue() {
        for (;;) {
            BitmapReference bh = (BitmapReference)sReferenceQueue.poll();
            if (bh == null) {
                break;
            }
            // Removes the entry only while it still maps to this reference, so a newer live entry
            // put under the same key stays.
            ((ConcurrentHashMap<String, BitmapReference>) sSoftBitmapCache).remove(bh.key, bh);
        }
    }

    /**
     * Decodes both the mask and its top layer for the type and replaces both map entries, so
     * reloading one also reloads the other.
     */
    private static void addMaskBitmap(BmpType type, Resources res) {
        switch (type) {
            case APP: {
                Bitmap bmp = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_apk_mask));
                sSoftMaskBitmapCache.put(type, new SoftReference<Bitmap>(bmp));
                Bitmap bmptop = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_apk_mask_top));
                sSoftMaskTopBitmapCache.put(type, new SoftReference<Bitmap>(bmptop));
                break;
            }
            case BANNER: {
                Bitmap bmp = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_home_banner_mask));
                sSoftMaskBitmapCache.put(type, new SoftReference<Bitmap>(bmp));
                Bitmap bmptop = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_home_banner_mask_top));
                sSoftMaskTopBitmapCache.put(type, new SoftReference<Bitmap>(bmptop));
                break;
            }
            case FEATURE_LIST: {
                Bitmap bmp = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_feature_list_mask));
                sSoftMaskBitmapCache.put(type, new SoftReference<Bitmap>(bmp));
                Bitmap bmptop = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_feature_list_mask_top));
                sSoftMaskTopBitmapCache.put(type, new SoftReference<Bitmap>(bmptop));
                break;
            }
            case FEATURE_BANNER: {
                Bitmap bmp = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_feature_banner_mask));
                sSoftMaskBitmapCache.put(type, new SoftReference<Bitmap>(bmp));
                Bitmap bmptop = BitmapUtilities.decodeAndClose(res.openRawResource(R.drawable.pnt_feature_banner_mask_top
                        ));
                sSoftMaskTopBitmapCache.put(type, new SoftReference<Bitmap>(bmptop));
                break;
            }
        }
    }

    /**
     * Returns null when the key is absent or its bitmap was reclaimed. In the reclaimed case the
     * queue is drained, which drops this stale entry once the collector has enqueued it.
     */
    public static Bitmap getDecoratedBitmap(String k) {
        Bitmap bmp =  null;
        BitmapReference bitmapReference = sSoftBitmapCache.get(k);
        if (bitmapReference != null) {
            bmp =  bitmapReference.get();
            if (bmp == null) {
                cleanReferenceQueue();
            }
        }
        return bmp;
    }

    public static Bitmap getCachedWidgetBitmap(String k) {
        Bitmap bmp =  null;
        SoftReference<Bitmap> bitmapReference = mSoftWidgetBitmapCache.get(k);
        if (bitmapReference != null) {
            bmp =  bitmapReference.get();
            if (bmp == null) {
                cleanWidgetReferenceQueue();
            }
        }
        return bmp;
    }

    /**
     * Replacing an existing key leaves the old reference to be enqueued later, and the
     * two-argument remove in cleanWidgetReferenceQueue then skips it because the key now maps to
     * the new reference.
     */
    public static void putWidgetBitmapToCache(String exactUrl, Bitmap bitmapToCache) {
        mSoftWidgetBitmapCache.put(exactUrl, new BitmapReference(exactUrl, bitmapToCache,
                sWidgetReferenceQueue));
    }

    private static void cleanWidgetReferenceQueue() {
        for (;;) {
            BitmapReference bh = (BitmapReference)sWidgetReferenceQueue.poll();
            if (bh == null) {
                break;
            }
            ((ConcurrentHashMap<String, BitmapReference>) mSoftWidgetBitmapCache).remove(bh.key, bh);
        }
    }

    public static void putDecoratedBitmap(String key, Bitmap bmp) {  
        sSoftBitmapCache.put(key, new BitmapReference(key, bmp, sReferenceQueue));
    }

    /**
     * If the soft reference is missing or cleared, both masks for the type are reloaded before the
     * stored reference is read again. For example, once the APP mask is reclaimed, a call with APP
     * decodes pnt_apk_mask and pnt_apk_mask_top anew.
     */
    public static Bitmap getMaskBitmap(BmpType type, Resources res) {
        SoftReference<Bitmap> maskBitmapReference = sSoftMaskBitmapCache.get(type);
        Bitmap maskBitmap = null;
        if (maskBitmapReference != null) {
            maskBitmap = maskBitmapReference.get();
        }
        if (null == maskBitmap) {
            addMaskBitmap(type, res);
        }
        return sSoftMaskBitmapCache.get(type).get();
    }
    
    public static Bitmap getMaskTopBitmap(BmpType type, Resources res) {
        SoftReference<Bitmap> maskTopBitmapReference = sSoftMaskTopBitmapCache.get(type);
        Bitmap maskTopBitmap = null;
        if (maskTopBitmapReference != null) {
            maskTopBitmap = maskTopBitmapReference.get();
        }
        if (null == maskTopBitmap) {
            addMaskBitmap(type, res);
        }
        return sSoftMaskTopBitmapCache.get(type).get();
    }

    /**
     * The lock makes concurrent first calls decode the resource only once; later calls return the
     * same instance.
     */
    public static Bitmap getWidgetGellaryDefaultBitmap(Context context) {
        synchronized (lock[DEFAULT]) {
            if (sWidgetContentGellaryDefaultBitmap == null) {
                sWidgetContentGellaryDefaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ss_main_navi_hot_banner_default_pic_icn);
            } 
          return sWidgetContentGellaryDefaultBitmap;  
        }
    }

    /**
     * Chooses which pair of mask resources addMaskBitmap decodes.
     */
    public enum BmpType {
        APP,
        BANNER,
        FEATURE_LIST,
        FEATURE_BANNER
    }
}
