/*
 * Answers the image loader's lookups from an LruCache limited to 20 entries. Each bitmap counts as
 * one entry whatever its size, so adding a 21st URL evicts the least recently used one.
 */
package app.account.load;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's in-memory bitmap cache, keyed by request URL.
 */
public class LruBitmapCache implements ImageLoader.ImageCache {
    public LruCache<String, Bitmap> cache = new LruCache<>(20);

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
