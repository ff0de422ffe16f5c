/*
 * Keeps an in-memory map from image URL to cached file path. The map is seeded at construction
 * from the map saved by CacheDataManager, if that one is non-null and non-empty. Every read and
 * write holds a static lock. save writes the current map back through CacheDataManager.
 */
package com.sonyericsson.playnowchina.android.common.back;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SonyImageCacheManager implements ImageLoader.CacheManagerInterface {

    private static final String TAG = "SonyImageCacheManager";
    private Map<String, String> cacheMap = new HashMap<String, String>();
    /**
     * A zero-length array serving only as a monitor; because it is static, all instances share
     * this one lock.
     */
    private static byte[] fileLock = new byte[0];

    public SonyImageCacheManager() {
        if (cacheMap.size() == 0) {
            Logger.e(TAG, " cache map is empty!");
            Map<String, String> cacheMapTmp = CacheDataManager.getImageCacheMap();
            if (cacheMapTmp != null && cacheMapTmp.size() != 0) {
                // The field now refers to the returned map object itself, and later updates change
                // that object.
                cacheMap = cacheMapTmp;
                Logger.i(TAG, " saved cache map size: " + cacheMap.size());
            }
        }
    }

    @Override
    public String getPath(String url) {
        // Reads take the same lock as updates.
        synchronized (fileLock) {
            // Returns null for a URL that has no entry.
            return cacheMap.get(url);
        }
    }

    @Override
    public void update(String url, String path) {
        synchronized (fileLock) {
            Logger.i("sony", " image cache update  url : " + url + " , path: " + path);
            // An existing entry for the same URL is replaced by the new path.
            cacheMap.put(url, path);
        }
    }

    @Override
    public void delete(String url) {
        synchronized (fileLock) {
            cacheMap.remove(url);
        }
    }

    @Override
    public void save() {
        synchronized (fileLock) {
            CacheDataManager.saveImageCacheMap(cacheMap);
        }
    }

    @Override
    public void clear() {
        // Clear only empties memory; the saved copy stays until save is called.
        synchronized (fileLock) {
            cacheMap.clear();
        }
    }

}
