/*
 * Keeps one shared NoteUtils loader and sends local resource, file and network bitmap requests to
 * it. The constructor calls init with PATH's cache directory and the LRU cache type, so the loader
 * exists as soon as getInstance returns. Resource lookups read the current skin name, set through
 * switchSkinName under the instance lock, to choose a skin-specific cache key. View-bound network
 * requests store the returned ImageContainer as a view tag keyed by the view id. A repeat request
 * for the same task key then reuses that container, while a different key cancels the old request
 * and replaces it.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import imageloader.NoteUtils;
import imageloader.ReadTheme;

import imagecache.LoginSuccessHelper;
import imagecache.LruBitmapCache;
import imagecache.MemoryAwareImageLoader;

public class VolleyLoader
{
    /**
     * Assigned only inside the synchronized block of getInstance; being volatile, the unlocked
     * first check in getInstance sees a fully constructed object.
     */
    public static volatile VolleyLoader instance;

    /**
     * A url that ReadTheme.isEmpty rejects, or a loader that was never created, makes this do
     * nothing.
     */
    public void addCache(String url, Bitmap bitmap)
    {
        if (ReadTheme.isEmpty(url))
            return;
        if (imageLoader != null)
        {
            imageLoader.putBitmap(url, bitmap);
        }
    }

    /**
     * 加载本地图片
     *
     * @param context
     * @param resid
     * @return
     */
    public Bitmap get(Context context, int resid)
    {

        // A resource id of 0 is treated as no image, and the result is null.
        if (resid == 0 || imageLoader == null)
            return null;
        // getCurrSkinName returns "" when no skin is set, so the plain resource path is taken.
        // Otherwise the skin name is appended to the id to form the key: id 5 with skin "night"
        // gives "5night", which keeps it apart from the unskinned bitmap of the same id.
        String currSkinName = getCurrSkinName();
        if (ReadTheme.isEmpty(currSkinName))
            return this.imageLoader.loadResourceBitmap(context, resid);
        return this.imageLoader.loadSkinResourceBitmap(context, resid, resid + currSkinName);
    }

    /**
     * 保存应用主题名的
     */
    public String skinName;

    /**
     * 加载本地图片
     *
     * @param context
     * @param resid   图片id
     * @return
     */
    public Bitmap get(Context context, int resid, String isSkin)
    {
        // Works like the skin-aware overload above, but the skin suffix comes from the caller
        // rather than from the stored skin name.
        if (imageLoader == null)
            return null;
        if (resid == 0)
            return null;
        if (ReadTheme.isEmpty(isSkin))
            return this.imageLoader.loadResourceBitmap(context, resid);
        return this.imageLoader.loadSkinResourceBitmap(context, resid, resid + isSkin);
    }

    /**
     * 加载本地图片
     *
     * @param context
     * @param name    图片名称或路径
     * @return
     */
    public Bitmap get(Context context, String name)
    {
        if (ReadTheme.isEmpty(name) || imageLoader == null)
            return null;
        return this.imageLoader.loadBitmap(context, name);
    }

    /**
     * 加载本地图片
     *
     * @param context
     * @param name    图片名称或路径
     * @return
     */
    public Bitmap get(Context context, String name, int w, int h)
    {
        // Passes the requested width and height to loadScaledBitmap; the overload without a
        // Context uses decodeBitmap instead.
        if (ReadTheme.isEmpty(name) || imageLoader == null)
            return null;
        return this.imageLoader.loadScaledBitmap(context, name, w, h);
    }

    /**
     * 加载本地图片
     *
     * @param name 图片名称或路径
     * @param w
     * @param h
     * @return
     */
    public Bitmap get(String name, int w, int h)
    {
        if (ReadTheme.isEmpty(name) || imageLoader == null)
            return null;
        return this.imageLoader.decodeBitmap(name, w, h);
    }

    /**
     * Set once by init: a MemoryAwareImageLoader on ICE_CREAM_SANDWICH and later, a plain
     * NoteUtils otherwise. Most methods return null or do nothing while it is null.
     */
    public NoteUtils imageLoader;

    /**
     * Used as the key prefix when a network get is given no url. It is set only on the first init
     * call.
     */
    public String cacheDir;

    /**
     * init compares the cache type with CACHE_LRU ignoring case. Only that value creates an
     * LruBitmapCache; any other value, CACHE_SOFT included, leaves the cache passed to the loader
     * as null.
     */
    public static final String CACHE_SOFT = "soft";

    public static final String CACHE_LRU = "lru";

    public final void init(String cacheDir, String cacheType)
    {

        // Makes init idempotent: once a loader exists, later calls keep the first cacheDir and
        // cache type.
        if (imageLoader != null)
        {
            return;
        }

        this.cacheDir = cacheDir;

        LruBitmapCache imageCache = null;

        if (cacheType != null && cacheType.equalsIgnoreCase(CACHE_LRU))
        {
            // The memory cache size comes from LoginSuccessHelper's builder defaults for the
            // application context.
            LoginSuccessHelper defConfig = new LoginSuccessHelper.Builder(APP.getAppContext()).build();
            imageCache = new LruBitmapCache(defConfig.getMemoryCacheSize());
        }

        // On these versions the loader is registered for component callbacks on the application
        // context. onAppExit undoes that registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            imageLoader = new MemoryAwareImageLoader(imageCache);
            APP.getAppContext().registerComponentCallbacks((MemoryAwareImageLoader) imageLoader);
        }
        else
        {
            imageLoader = new NoteUtils(imageCache);
        }

    }

    /**
     * Joins the key's hashCode, the width and the height with no separators. For example, a
     * hashCode of 123 with 40x60 gives "1234060".
     */
    private String buildCacheKey(String url, int popWidth, int popHeight)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(url.hashCode());
        sb.append(popWidth).append(popHeight);
        return sb.toString();
    }

    public static VolleyLoader getInstance()
    {
        // Double-checked locking: the unlocked check avoids taking the class lock once the
        // instance exists, and the second check inside the lock stops two threads from both
        // constructing one.
        if (instance == null)
        {
            synchronized (VolleyLoader.class)
            {
                if (instance == null)
                {
                    instance = new VolleyLoader();
                }
            }
        }
        return instance;
    }

    public VolleyLoader()
    {
        // Each construction runs init, so a new object always starts with an LRU-backed loader
        // rooted at PATH's cache directory.
        String path = PATH.getCacheDir();
        init(path, CACHE_LRU);
    }

    public static final String SUFFIX = "/assets/";

    public static final String SUFFIX_RAW = "/res/raw/";

    /**
     * Returns "" instead of null, so callers can test the name with isEmpty and append it to keys
     * without getting "null".
     */
    public synchronized String getCurrSkinName()
    {
        if (this.skinName == null)
            return "";
        return skinName;
    }

    public synchronized void switchSkinName(String name)
    {
        this.skinName = name;
    }

    public Bitmap getCachedBitmap(String url, int popWidth, int popHeight)
    {
        if (imageLoader == null)
            return null;
        // The size is handed on so the loader can match a scaled cache entry for this url.
        return imageLoader.getScaledCachedBitmap(url, popWidth, popHeight);
    }

    /**
     * 根据target获取Bitmap
     *
     * @param target
     * @return Bitmap
     */
    public Bitmap getCachedBitmap(String target)
    {
        return imageLoader.getCachedBitmap(target);
    }

    /**
     * 判定某个图片是否被缓存
     *
     * @param key 网址链接（http://...）
     * @return true 缓存 false 没 缓存
     */
    public boolean isCached(String key)
    {
        // A null or empty key is reported as not cached without asking the loader.
        if (key == null || key.equals(""))
            return false;
        return this.imageLoader.isCached(key);
    }

    /**
     * 尝试加载网络图片
     *
     * @param obtainer 获取图片的控件
     * @param hash     唯一标记
     * @param key      图片url
     * @param listener
     * @return
     */
    public ImageContainer get(View obtainer, String hash, String key, final ImageListener listener)
    {

        // Delegates to the view-tag overload with decodeMaxW and decodeMaxH of 0.
        return get(obtainer, hash, key, listener, 0, 0);

    }

    @Deprecated
    public ImageContainer get(String hash, String key, final ImageListener listener)
    {
        return get(hash, key, listener, 0, 0);
    }

    public ImageContainer get(String hash, String key, final ImageListener listener, Bitmap.Config confid)
    {
        return get(hash, key, listener, 0, 0, confid);
    }


    /**
     * 尝试加载网络图片
     *
     * @param hash       唯一标记
     * @param url        图片url
     * @param listener
     * @param decodeMaxW 限制宽度
     * @param decodeMaxH 限制高度
     * @return
     */
    public ImageContainer get(String hash, String url, final ImageListener listener, int decodeMaxW, int decodeMaxH, Bitmap.Config config)
    {
        if (imageLoader == null)
        {
            return null;
        }

        // With no url, the key becomes cacheDir followed by buildCacheKey(hash, w, h), so the same
        // hash and size always map to the same key.
        if (ReadTheme.isEmpty(url))
        {// 无链接则以缓存目录和hash生成key
            url = cacheDir + buildCacheKey(hash, decodeMaxW, decodeMaxH);
        }
        return this.imageLoader.fetchImage(hash, url, listener, decodeMaxW, decodeMaxH, config);
    }

    public ImageContainer get(String hash, String url, final ImageListener listener, int decodeMaxW, int decodeMaxH)
    {
        // Defaults the decode config to RGB_565.
        return get(hash, url, listener, decodeMaxW, decodeMaxH, Bitmap.Config.RGB_565);
    }

    /**
     * 尝试加载网络图片
     *
     * @param hash       唯一标记
     * @param url        图片url
     * @param listener
     * @param decodeMaxW 限制宽度
     * @param decodeMaxH 限制高度
     * @param hashId     自定义id
     * @return
     */
    public ImageContainer get(View obtainer, String hash, String url, final ImageListener listener,
                              int decodeMaxW, int decodeMaxH, int hashId)
    {
        if (imageLoader == null)
        {
            return null;
        }

        if (ReadTheme.isEmpty(url))
        {
            return null;
        }

        // This task key is compared with the key stored on the tagged container to decide whether
        // the earlier request can be reused.
        String taskCacheKey = ReadTheme.buildTaskCacheKey(url, decodeMaxW, decodeMaxH);
        int id = obtainer.getId();
        // A view id that is not positive gives no tag key, so the request falls back to the
        // untagged hash/url overload and nothing is stored on the view.
        if (id <= 0)
        {// 未设置id
            return get(hash, url, listener, decodeMaxW, decodeMaxH);
        } else
        {
            // Scaling by hashId + 1 lets one view hold several containers. For view id 100, hashId
            // 0 uses tag 100 and hashId 2 uses tag 300.
            id *= (hashId + 1);
        }
        // The stored container is reused only if its bitmap is not recycled and it was built for
        // the same url and size. In that case the listener is called at once with true.
        ImageContainer imageContainer = (ImageContainer) obtainer.getTag(id);
        if (imageContainer != null
                && !ReadTheme.isRecycled(imageContainer.mBitmap)
                && taskCacheKey.equals(imageContainer.mTaskCacheKey))
        {
            listener.onResponse(imageContainer, true);
            return imageContainer;
        } else
        {
            // A stale container's request is cancelled before a new container takes its place in
            // the tag.
            if (imageContainer != null)
            {
                imageContainer.cancelRequest();
            }
        }

        // Loads with RGB_565 and false as the third argument, then stores the container under the
        // scaled tag for the next call on this view.
        imageContainer = this.imageLoader.loadImage(hash, url, false, listener, decodeMaxW, decodeMaxH, Bitmap.Config.RGB_565);
        obtainer.setTag(id, imageContainer);
        return imageContainer;
    }

    public ImageContainer get(View obtainer, String hash, String url, final ImageListener listener,
                              int decodeMaxW, int decodeMaxH)
    {
        if (imageLoader == null)
        {
            return null;
        }

        if (ReadTheme.isEmpty(url))
        {
            return null;
        }

        String taskCacheKey = ReadTheme.buildTaskCacheKey(url, decodeMaxW, decodeMaxH);
        int id = obtainer.getId();
        if (id <= 0)
        {// 未设置id
            return get(hash, url, listener, decodeMaxW, decodeMaxH);
        }
        ImageContainer imageContainer = (ImageContainer) obtainer.getTag(id);
        if (imageContainer != null
                && !ReadTheme.isRecycled(imageContainer.mBitmap)
                && taskCacheKey.equals(imageContainer.mTaskCacheKey))
        {
            listener.onResponse(imageContainer, true);
            return imageContainer;
        } else
        {
            if (imageContainer != null)
            {
                imageContainer.cancelRequest();
            }
        }

        // Unlike the hashId overload, this path uses requestImage and the unscaled view id as the
        // tag key.
        imageContainer = this.imageLoader.requestImage(hash, url, listener, decodeMaxW, decodeMaxH);
        obtainer.setTag(id, imageContainer);
        return imageContainer;
    }

    public void pauseLoadBitmap()
    {
    }



    public void resumeLoadBitmap()
    {
    }

    /**
     * 停止加载图片
     *
     * @param imageContainer
     */
    public void cancelImage(ImageContainer imageContainer)
    {
    }

    /**
     * APP退出的时候
     */
    public void onAppExit()
    {
        // Only the memory-aware loader was registered in init, so only that loader is unregistered
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (imageLoader != null && imageLoader instanceof MemoryAwareImageLoader)
            {
                APP.getAppContext().unregisterComponentCallbacks((MemoryAwareImageLoader) imageLoader);
            }
        }
    }

    public NoteUtils getImageLoader()
    {
        return imageLoader;
    }
}
