package imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * MemoryCache bounded by the bytes its bitmaps take: past maxSize the least recently used ones
 * are dropped.
 */
public class LruBitmapCache implements MemoryCache {

    private final LruCache<String, Bitmap> mCache;

    public LruBitmapCache(int maxSize) {
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        return mCache.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mCache.put(key, bitmap);
    }

    @Override
    public void clearMemory() {
        mCache.evictAll();
    }
}
