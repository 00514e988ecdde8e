/*
 * Keeps bitmaps in one process-wide LruCache, reached through a singleton made on first use. When
 * the budget is exceeded, the least recently used entries are evicted, with sizes counted in
 * kilobytes.
 */
package com.renvolia.framework.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An in-memory cache of bitmaps by key (their URL), sized to an eighth of the heap.
 */
public class BitmapCacheManager {

    private static BitmapCacheManager instance;

    private final LruCache<String, Bitmap> memoryCache;

    private BitmapCacheManager() {
        // The budget is in KB to match sizeOf: a 256 MB heap gives 268435456 / 1024 / 8 = 32768
        // KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCacheManager getInstance() {
        if (instance == null) {
            instance = new BitmapCacheManager();
        }
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An entry already cached under the key is kept, not replaced, and the lookup also marks
        // it as recently used.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }
}
