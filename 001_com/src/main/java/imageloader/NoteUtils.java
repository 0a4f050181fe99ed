package imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;

import imagecache.MemoryCache;
import reader.image.BitmapLoader;
import reader.image.ImageUtils;

/**
 * The image loader behind VolleyLoader: local resources, assets and files are decoded through
 * the memory cache; remote images come from their local copy when it exists, else they are
 * downloaded (and saved to that copy). In the request methods "hash" is the image's url and "url"
 * the path of its local copy, which is also the key its containers and errors carry.
 */
public class NoteUtils extends BitmapLoader {

    public NoteUtils(MemoryCache cache) {
        super(cache);
    }

    /**
     * Puts a bitmap under the key getCachedBitmap(url) looks for.
     */
    public void putBitmap(String url, Bitmap bitmap) {
        cacheBitmap(ImageUtils.buildKey(url, 0, 0), bitmap);
    }

    public Bitmap loadResourceBitmap(Context context, int resId) {
        return loadResource(context, resId);
    }

    public Bitmap loadSkinResourceBitmap(Context context, int resId, String key) {
        return loadResourceWithKey(context, resId, key);
    }

    public Bitmap loadBitmap(Context context, String name) {
        return loadAsset(context, name);
    }

    public Bitmap loadScaledBitmap(Context context, String name, int width, int height) {
        return loadScaled(context, name, width, height);
    }

    public Bitmap decodeBitmap(String path, int width, int height) {
        return loadFile(path, width, height);
    }

    public Bitmap getScaledCachedBitmap(String url, int width, int height) {
        return getCachedScaled(url, width, height);
    }

    public Bitmap getCachedBitmap(String target) {
        return getCached(target);
    }

    public boolean isCached(String key) {
        return !ImageUtils.isRecycled(getCached(key));
    }

    /**
     * Uses the local copy at url when there is one, else downloads hash.
     */
    public ImageContainer fetchImage(String hash, String url, ImageListener listener, int maxWidth,
                                     int maxHeight, Bitmap.Config config) {
        return loadImage(hash, url, true, listener, maxWidth, maxHeight, config);
    }

    public ImageContainer requestImage(String hash, String url, ImageListener listener, int maxWidth,
                                       int maxHeight) {
        return fetchImage(hash, url, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    /**
     * useLocalCopy false always downloads hash, even when a copy is saved at url.
     */
    public ImageContainer loadImage(String hash, String url, boolean useLocalCopy,
                                    ImageListener listener, int maxWidth, int maxHeight,
                                    Bitmap.Config config) {
        KeyedListener keyed = new KeyedListener(url, listener);
        ImageContainer container = doLoad(hash, url, useLocalCopy, keyed, maxWidth, maxHeight, config);
        keyed.container = container;
        return container;
    }

    /**
     * Stamps failures with the request's cache key, and stops delivering once the request's
     * container has been canceled.
     */
    private static class KeyedListener implements ImageListener {

        private final String cacheKey;
        private final ImageListener listener;
        private ImageContainer container;

        KeyedListener(String cacheKey, ImageListener listener) {
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(ErrorVolley error) {
            if (listener == null || (container != null && container.isCanceled())) {
                return;
            }
            if (error != null && error.mCacheKey == null) {
                error.mCacheKey = cacheKey;
            }
            listener.onErrorResponse(error);
        }

        @Override
        public void onResponse(ImageContainer response, boolean isImmediate) {
            if (listener == null || (container != null && container.isCanceled())) {
                return;
            }
            listener.onResponse(response, isImmediate);
        }
    }
}
