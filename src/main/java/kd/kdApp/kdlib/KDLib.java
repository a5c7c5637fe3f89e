package kd.kdApp.kdlib;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Singleton that holds the one memory cache of bitmaps shared by the library views and the app.
 */
public class KDLib {

    private static KDLib instance;

    private LruCache<String, Bitmap> mMemoryCache;

    private KDLib() {
        // The cache gets an eighth of the memory the VM may use, counted in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized KDLib getInstance() {
        if (instance == null)
            instance = new KDLib();
        return instance;
    }

    /**
     * A null key is never cached and gives null.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null)
            return null;
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;
        mMemoryCache.put(key, bitmap);
    }
}
