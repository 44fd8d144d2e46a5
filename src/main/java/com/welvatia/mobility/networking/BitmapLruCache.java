/*
 * Keeps decoded bitmaps in memory, keyed by URL, for Volley's ImageLoader to read and fill. One
 * instance is created lazily and shared. Its LRU budget counts bytes rather than entries because
 * sizeOf returns each bitmap's byte count, so the least recently used images are dropped once the
 * total passes an eighth of maxMemory.
 */
package com.welvatia.mobility.networking;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The one bitmap cache that all image requests share, sized by bytes to an eighth of the heap.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static BitmapLruCache _instance;

    private BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    public static synchronized BitmapLruCache getLruCache() {
        if (_instance == null) {
            // For example, a 256 MB heap gives a budget of 33,554,432 bytes, or 32 MB.
            _instance = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return _instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
