package com.zaltavik.ondago.engine.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, sized to an eighth of the heap the VM allows and
 * counted in kilobytes of bitmap data.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        this(defaultCacheSizeInKb());
    }

    public LruBitmapCache(int maxSizeInKb) {
        super(maxSizeInKb);
    }

    private static int defaultCacheSizeInKb() {
        final int maxMemoryInKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemoryInKb / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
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
