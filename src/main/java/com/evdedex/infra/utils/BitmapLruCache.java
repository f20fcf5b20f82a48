/*
 * Keeps decoded bitmaps in an android LruCache keyed by string, holding up to the given number of
 * entries and evicting the least recently used. Adding a bitmap under a key that is already
 * present leaves the existing entry in place.
 */
package com.evdedex.infra.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.evdedex.infra.log.LPMobileLog;

public class BitmapLruCache {

    public static final String TAG = BitmapLruCache.class.getSimpleName();

    private LruCache<String, Bitmap> mLruCache;

    public BitmapLruCache(int numOfBitmaps) {
        mLruCache = new LruCache<>(numOfBitmaps);
    }

    public void addBitmapToCache(String key, Bitmap bitmap){
        // The lookup also marks an existing entry as recently used, so a repeated add refreshes it
        // without replacing the bitmap.
        if (getBitmapFromCache(key) == null){
            LPMobileLog.d(TAG, "addBitmapToCache: Add bitmap to cache. Key: " + key);
            mLruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key){
        return mLruCache.get(key);
    }
}
