package imagecache;

import android.graphics.Bitmap;

/**
 * In-memory store of decoded bitmaps, keyed by the loader's cache keys.
 */
public interface MemoryCache {

    Bitmap get(String key);

    void put(String key, Bitmap bitmap);

    /**
     * Drops every bitmap held.
     */
    void clearMemory();
}
