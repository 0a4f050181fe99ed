/*
 * Loads bitmaps from resources, assets, classpath raw resources, files and URLs into a shared
 * MemoryCache under string keys. The synchronous load methods look up the key and treat a null or
 * recycled entry as a miss. On a miss they decode and store the result through cacheBitmap, which
 * skips null and recycled bitmaps. doLoad must run on the main thread: it answers at once from the
 * cache or with an empty placeholder, then completes later through either a background LoadTask
 * and DeliverTask or ZyImageLoader, whose result is also saved as a PNG at the given path.
 */
package reader.image;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.util.BitmapUtil;
import app.util.StringUtil;

import imagecache.MemoryCache;

public class BitmapLoader implements ComponentCallbacks {
    /**
     * Public and reassignable; DeliverTask fills it through cacheBitmap and onLowMemory clears it.
     */
    public MemoryCache cache;

    public BitmapLoader(MemoryCache cache) {
        this.cache = cache;
    }

    /**
     * Replaces a null listener in doLoad so its callbacks can be made without null checks.
     */
    private ImageListener emptyListener() {
        return new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) { }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) { }
        };
    }

    /**
     * Reads only the image bounds, then asks BitmapUtil for a sample size that fits width by
     * height, and resets inJustDecodeBounds so the options decode pixels. Returns null for a 0
     * size, a sample size of 1 or less, or any exception, so callers get options only when
     * downsampling applies.
     */
    @VersionCode(10700)
    private BitmapFactory.Options decodeOptions(String path, int width, int height) {
        if (width == 0 || height == 0) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return options.inSampleSize > 1 ? options : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands a PNG write at quality 100 to ThreadPool, so the file may not exist yet when this
     * returns; empty paths and null or recycled bitmaps are ignored.
     */
    private void saveToDisk(final String path, final Bitmap bitmap) {
        if (StringUtil.isEmpty(path)) return;
        if (bitmap == null || BitmapUtil.isRecycledOrNull(bitmap)) return;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // write to a temporary file first, then replace the target file
                File temp = new File(path + System.currentTimeMillis());
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(temp);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    // The old file is removed only after the new PNG has been written and closed.
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }

                    temp.renameTo(f);

                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null)
                            out.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Also throws on threads with no Looper, since myLooper then returns null.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
    }

    /**
     * Skipping null and recycled bitmaps means a failed decode never adds or replaces an entry.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (ImageUtils.isRecycled(bitmap)) return;
        cache.put(key, bitmap);
    }

    public Bitmap loadResource(Context context, int resourceId) {
        Bitmap bitmap = null;
        try {
            // The key is just the decimal id, e.g. id 42 gives key "42".
            String key = String.valueOf(resourceId);
            bitmap = cache.get(key);
            if (!ImageUtils.isRecycled(bitmap)) return bitmap;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, null);
            cacheBitmap(key, bitmap);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while decoding is absorbed after a garbage-collection request,
            // and nothing is cached.
            System.gc();
        } catch (Exception e) { }
        return bitmap;
    }

    /**
     * Works as loadResource does, but under the caller's key, so one resource may be cached under
     * several keys; loadResourceByIdWithKey does the same with the arguments reordered.
     */
    public Bitmap loadResourceWithKey(Context context, int resourceId, String key) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(key);
            if (!ImageUtils.isRecycled(bitmap)) return bitmap;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, null);
            cacheBitmap(key, bitmap);
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) { }
        return bitmap;
    }


    /**
     * Chooses the source by name prefix and decodes at full size as RGB_565, caching under the
     * bare name with no size suffix.
     */
    public Bitmap loadAsset(Context context, String assetName) {
        Bitmap bitmap = cache.get(assetName);
        if (!ImageUtils.isRecycled(bitmap)) return bitmap;

        try {
            BitmapDecoder bd = new BitmapDecoder();
            if (assetName.startsWith("/assets/")) {
                // substring(8) strips "/assets/", e.g. "/assets/cover.png" opens asset
                // "cover.png".
                bitmap = bd.decodeStream(context.getResources().getAssets().open(assetName.substring(8)), Bitmap.Config.RGB_565, 0, 0);
            } else if (assetName.startsWith("/res/raw/")) {
                // A classpath resource is tried first; only if none is found does substring(9)
                // strip "/res/raw/" to open an asset, e.g. "/res/raw/bg.png" becomes "bg.png".
                InputStream is = getClass().getResourceAsStream(assetName);
                if (is == null)
                    is = context.getResources().getAssets().open(assetName.substring(9));
                bitmap = bd.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);
            } else {
                // Other names are file paths; loadFile also caches under buildKey(name, 0, 0), so
                // such a bitmap ends up under two keys.
                bitmap = loadFile(assetName, 0, 0);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        // Errors are swallowed; whatever null or recycled value they leave is ignored by
        // cacheBitmap.
        cacheBitmap(assetName, bitmap);
        return bitmap;
    }

    public Bitmap loadResourceByIdWithKey(Context context, String key, int resId) {

        Bitmap bitmap = null;
        try {
            bitmap = cache.get(key);
            if (!ImageUtils.isRecycled(bitmap)) return bitmap;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
            cacheBitmap(key, bitmap);
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Works as loadAsset does, but the size goes to the decoder and into the key, so each size is
     * its own entry; e.g. "/assets/a.png" at 100 by 200 uses key "/assets/a.png100200".
     */
    public Bitmap loadScaled(Context context, String assetName, int width, int height) {
        String key = ImageUtils.buildKey(assetName, width, height);
        Bitmap bitmap = cache.get(key);
        if (!ImageUtils.isRecycled(bitmap)) return bitmap;

        try {
            BitmapDecoder bd = new BitmapDecoder();
            if (assetName.startsWith("/assets/")) {
                bitmap = bd.decodeStream(context.getResources().getAssets().open(assetName.substring(8)), Bitmap.Config.RGB_565, width, height);
            } else if (assetName.startsWith("/res/raw/")) {
                InputStream is = getClass().getResourceAsStream(assetName);
                if (is == null)
                    is = context.getResources().getAssets().open(assetName.substring(9));
                bitmap = bd.decodeStream(is, Bitmap.Config.RGB_565, width, height);
            } else {
                bitmap = loadFile(assetName, width, height);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        cacheBitmap(key, bitmap);
        return bitmap;
    }

    /**
     * A missing file skips decoding and leaves the cache unchanged.
     */
    public Bitmap loadFile(String path, int width, int height) {
        String key = ImageUtils.buildKey(path, width, height);
        Bitmap bitmap = cache.get(key);
        if (!ImageUtils.isRecycled(bitmap)) return bitmap;

        File file = new File(path);
        if (file.exists())
            bitmap = new BitmapDecoder().decodeFile(path, Bitmap.Config.RGB_565, width, height);
        cacheBitmap(key, bitmap);
        return bitmap;
    }

    /**
     * These wrappers fill in size 0 by 0, RGB_565 and cacheState false, so on a cache miss they
     * always fetch through ZyImageLoader rather than a local file.
     */
    public ImageContainer loadWithListener(String url, String path, ImageListener listener) {
        return loadWithSize(url, path, listener, 0, 0);
    }

    public ImageContainer loadWithSize(String url, String path, ImageListener listener, int size, int height) {
        return loadWithConfig(url, path, listener, size, height, Bitmap.Config.RGB_565);
    }

    public ImageContainer loadWithConfig(String url, String path, ImageListener listener, int size, int height, Bitmap.Config decodeConfig) {
        return doLoad(url, path, false, listener, size, height, decodeConfig);
    }

    /**
     * Static bridges to the private helpers, used by LoadTask and by doLoad's network callback.
     */
    public static BitmapFactory.Options getDecodeOptions(BitmapLoader loader, String path, int width, int height) {
        return loader.decodeOptions(path, width, height);
    }

    public static void saveBitmap(BitmapLoader loader, String path, Bitmap bitmap) {
        loader.saveToDisk(path, bitmap);
    }

    /**
     * Calls the listener up to twice. A cache hit delivers the bitmap with isImmediate false and
     * stops. A miss first delivers an empty container with isImmediate true, then later either the
     * bitmap with isImmediate false or an error. The key is built from path and size, not url.
     */
    public ImageContainer doLoad(final String url,
                                 final String path,
                                 final boolean cacheState,
                                 final ImageListener listener,
                                 final int sizeWidth, final int height, Bitmap.Config decodeConfig) {
        checkMainThread();
        final String cacheKey = ImageUtils.buildKey(path, sizeWidth, height);
        Bitmap bitmap = cache.get(cacheKey);
        final ImageListener delegate = listener == null ? emptyListener() : listener;
        if (!ImageUtils.isRecycled(bitmap)) {
            ImageContainer container = new ImageContainer(bitmap, url, path, cacheKey, null);
            delegate.onResponse(container, false);
            return container;
        }

        final ImageContainer imageContainer = new ImageContainer(null, url, path, cacheKey, delegate);
        delegate.onResponse(imageContainer, true);

        // With cacheState true and a file at path, this decodes that file on ThreadPool instead of
        // fetching url; decodeConfig is not used on this branch.
        if (cacheState && FILE.isExist(path)) {
            ThreadPool.submit(new LoadTask(this, path, sizeWidth, height, cacheKey, url, delegate));
            return imageContainer;
        }

        ZyImageLoaderListener realListener = new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String imageUrl, boolean isImmediate) {
                // Caches under the sized key and passes the bitmap as received to saveBitmap for
                // writing to path, then delivers it.
                cacheBitmap(cacheKey, bitmap);
                saveBitmap(BitmapLoader.this, path, bitmap);
                ImageContainer imageContainer = new ImageContainer(bitmap, url, path, cacheKey, null);
                delegate.onResponse(imageContainer, false);
            }

            @Override
            public void onError(Exception e, String mUrl, Drawable errorDrawable) {
                ErrorVolley error = new ErrorVolley(e);
                delegate.onErrorResponse(error);
            }
        };

        ZyImageLoader.getInstance().get(url, realListener, sizeWidth, height, decodeConfig);
        return imageContainer;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    /**
     * Any Throwable from clearing the cache is swallowed so this callback never throws.
     */
    @Override
    public void onLowMemory() {
        try {
            if (cache != null)
                cache.clearMemory();
        } catch (Throwable e) {

        }
    }

    public void onLoaded(ImageContainer imageContainer) {

    }

    public void onDestroy() {

    }

    /**
     * Lookup only, with no decoding or recycled check; the 0-by-0 key matches unsized loads, e.g.
     * "/a.png" becomes "/a.png00". getCachedScaled does the same for a given size.
     */
    public Bitmap getCached(String path) {
        String key = ImageUtils.buildKey(path, 0, 0);
        if (ImageUtils.isEmpty(key)) return null;
        return cache.get(key);
    }

    public Bitmap getCachedScaled(String path, int width, int height) {
        String key = ImageUtils.buildKey(path, width, height);
        if (ImageUtils.isEmpty(key)) return null;
        return cache.get(key);
    }

    public boolean isLoading(String path) {
        return false;
    }

    public void pause() {

    }

    public void resume() {

    }

    public MemoryCache getCache() {
        return cache;
    }
}
