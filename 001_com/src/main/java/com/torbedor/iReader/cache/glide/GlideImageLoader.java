/*
 * Builds Glide requests for bitmaps and files from urls, resource ids and Uris. Each request first
 * turns non-positive sizes into a sentinel and maps a Bitmap.Config to a Glide DecodeFormat.
 * Bitmap results reach a ZyImageLoaderListener through a ModelSimpleTarget or RequestListener
 * adapter, or go directly into an ImageView or a custom view target. Download methods either copy
 * Glide's downloaded file to a local path, or decode a bitmap on ThreadPool, save it as PNG
 * through compress and post the listener callback to the application handler. When the local file
 * already exists, the bitmap download overloads read it through VolleyLoader instead of asking
 * Glide.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget790Compat;
import com.torbedor.iReader.cache.glide.request.target.ModelSimpleTarget;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.util.BitmapUtil;
import app.util.StringUtil;

public class GlideImageLoader {
    /**
     * Glide's marker for the source dimension. The callback and download paths use it when the
     * requested width or height is not positive.
     */
    public static final int SIZE_ORIGINAL = Target.SIZE_ORIGINAL;
    /**
     * Passed to override by the view-bound loads when the requested width or height is not
     * positive.
     */
    public static final int UNSET = -1;

    //强制PNG格式
    private void compress(Bitmap bitmap, String localPath) {
        // Writes at quality 100 and skips a recycled or null bitmap. If compress reports failure
        // or any step throws, the stream is closed and the partly written file deleted; the
        // finally block closes the stream in every case.
        BufferedOutputStream bos = null;
        try {
            if (!BitmapUtil.isRecycledOrNull(bitmap)) {

                // The file is created before the output stream is opened on that path.
                FILE.createEmptyFile(localPath);

                bos = new BufferedOutputStream(new FileOutputStream(localPath));

                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // Flushing before the written check pushes the buffered bytes into the file even
                // when the file is then deleted.
                bos.flush();
                if (!written) {
                    FILE.close(bos);
                    FILE.delete(localPath);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            FILE.close(bos);
            FILE.delete(localPath);
        } finally {
            FILE.close(bos);
        }
    }

    @VersionCode(7400000)
    public static RequestManager getRequestManager() {
        // Built from the application context, so these requests follow the application lifecycle
        // rather than that of an activity or fragment.
        return com.bumptech.glide.Glide.with(APP.getAppContext());
    }

    /**
     * 图片获取回调实现
     */
    @VersionCode(7400000)
    public static RequestListener<Bitmap> buildDefaultListener(final ZyImageLoaderListener listener) {
        // Adapts Glide's callbacks to ZyImageLoaderListener. A model that is not a String is
        // reported as null on error and as "" on success, and a MEMORY_CACHE data source becomes
        // the cache-hit flag.
        return new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object url, Target<Bitmap> target, boolean isFirstResource) {
                if (listener != null) {
                    String imageForUrl = url instanceof String ? (String) url : null;
                    listener.onError(e, imageForUrl, null);
                }
                // Returning false lets Glide go on to call the target's own failure handling.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, Object url, Target<Bitmap> target, DataSource dataSource, boolean
                    isFirstResource) {

                if (listener != null) {
                    if (url instanceof String) {
                        listener.onResponse(bitmap, (String) url, dataSource == DataSource.MEMORY_CACHE);
                    } else {
                        listener.onResponse(bitmap, "", dataSource == DataSource.MEMORY_CACHE);
                    }
                }
                // Returning true tells Glide the resource has been handled, so the target's
                // onResourceReady is not called.
                return true;
            }
        };
    }

    @Deprecated
    @VersionCode(7410000)
    public static ModelSimpleTarget<Bitmap> buildSimpleTarget(final ZyImageLoaderListener listener) {
        // The target returned here is also passed to addListener in the get overloads. The model
        // argument, named postfix, is reported as the url when it is a String.
        return new ModelSimpleTarget<Bitmap>() {

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                super.onLoadCleared(placeholder);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable placeholder, Object postfix) {
                super.onLoadFailed(placeholder, postfix);
                if (listener != null) {
                    String imageForUrl = postfix instanceof String ? (String) postfix : null;
                    // This callback gets no GlideException, so a generic exception is reported,
                    // and the placeholder drawable is passed on to the listener.
                    listener.onError(new Exception("onLoadFailed"), imageForUrl, placeholder);
                }
            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, Object postfix, @Nullable Transition<? super Bitmap> transition, boolean hit) {
                if (listener != null) {
                    if (postfix instanceof String) {
                        listener.onResponse(bitmap, (String) postfix, hit);
                    } else {
                        listener.onResponse(bitmap, "", hit);
                    }
                }
            }
        };
    }

    /**
     * Glide downloads the url into a file of its own, and on success that file is copied to
     * localPath. Nothing is reported to the caller. An empty url or path returns at once, and
     * non-positive sizes become SIZE_ORIGINAL.
     */
    @VersionCode(79000)
    public void downloadImage(String url, final String localPath, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(localPath)) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = SIZE_ORIGINAL;
        }
        if (maxHeight <= 0) {
            maxHeight = SIZE_ORIGINAL;
        }
        com.bumptech.glide.Glide.with(PluginRely.getAppContext())
                .asFile()
                .load(url)
                .format(getDecodeFormat(config))
                .addListener(new RequestListener<File>() {
                    @Override
                    public boolean onResourceReady(File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        FILE.copy(file.getAbsolutePath(), localPath);
                        // Returning false still lets Glide complete the submitted future with the
                        // file.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .submit(maxWidth, maxHeight);
    }

    /**
     * An empty url returns without a callback. The same ModelSimpleTarget is both listener and
     * target, and it receives the normalised size through override.
     */
    @Deprecated
    @VersionCode(79000)
    public void get(String url, final ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = SIZE_ORIGINAL;
        }
        if (maxHeight <= 0) {
            maxHeight = SIZE_ORIGINAL;
        }

        ModelSimpleTarget<Bitmap> target = buildSimpleTarget(listener);
        getRequestManager()
                .asBitmap()
                .override(maxWidth, maxHeight)
                .load(url)
                .format(getDecodeFormat(config))
                .dontAnimate()
                .addListener(target)
                .into(target);
    }

    @Deprecated
    @VersionCode(79000)
    public void downloadImage(final String picUrl, final String localPath, final ZyImageLoaderListener listener, int maxWidth, int maxHeight,
                              final Bitmap.Config config) {
        // Returns without any callback when the url or local path is empty.
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }
        // 本地已存在则直接读取本地文件
        if (FILE.isExist(localPath)) {
            if (listener != null) {
                // Posted to the application handler, so both the decode of the existing file and
                // the callback run there. The hit flag is true because the bitmap came from a
                // local file.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localPath);
                        if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                            listener.onResponse(bitmap, picUrl, true);
                        } else {
                            listener.onError(new Exception("Failed to load bitmap"), picUrl, null);
                        }
                    }
                });
            }
            return;
        }
        // Kept as final copies so the pool Runnable can capture them.
        final int finalWidth = maxWidth <= 0 ? SIZE_ORIGINAL : maxWidth;
        final int finalHeight = maxHeight <= 0 ? SIZE_ORIGINAL : maxHeight;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeFormat format = getDecodeFormat(config);
                    // submit().get() blocks the pool thread until Glide delivers a bitmap or
                    // throws, which is why this work runs on ThreadPool and not on the caller's
                    // thread.
                    final Bitmap bitmap = com.bumptech.glide.Glide.with(PluginRely.getAppContext())
                            .asBitmap()
                            .load(picUrl)
                            .format(format)
                            .submit(finalWidth, finalHeight)
                            .get();
                    if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                        // compress runs before success is posted, so by the time the listener sees
                        // the bitmap the file has been written or deleted. The hit flag is false
                        // for a fresh download.
                        compress(bitmap, localPath);
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponse(bitmap, picUrl, false);
                                }
                            });
                        }
                    } else if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Exception("Failed to download bitmap"), picUrl, null);
                            }
                        });
                    }
                } catch (final Throwable e) {
                    LOG.e(e);
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Exception(e), picUrl, null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Boxing with Integer.valueOf sends the id through Glide's load(Integer) resource overload.
     * Non-positive sizes become SIZE_ORIGINAL.
     */
    @VersionCode(79000)
    public void get(int resId, final ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (maxWidth <= 0) {
            maxWidth = SIZE_ORIGINAL;
        }
        if (maxHeight <= 0) {
            maxHeight = SIZE_ORIGINAL;
        }
        ModelSimpleTarget<Bitmap> target = buildSimpleTarget(listener);
        getRequestManager()
                .asBitmap()
                .override(maxWidth, maxHeight)
                .load(Integer.valueOf(resId))
                .format(getDecodeFormat(config))
                .dontAnimate()
                .addListener(target)
                .into(target);
    }

    /**
     * Same file download as the first overload, except that results are reported. A copy counts as
     * successful when FILE.copy does not return -1. Callbacks go through IreaderApplication.post,
     * and onResponse receives Glide's own file, not the copy at localPath, with hit false.
     */
    @VersionCode(7430000)
    public void downloadImage(final String picUrl, final String localPath, final GlideLoadListener<File> listener, int maxWidth, int maxHeight,
                              Bitmap.Config config) {
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = SIZE_ORIGINAL;
        }
        if (maxHeight <= 0) {
            maxHeight = SIZE_ORIGINAL;
        }
        com.bumptech.glide.Glide.with(PluginRely.getAppContext())
                .asFile()
                .load(picUrl)
                .format(getDecodeFormat(config))
                .addListener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable final GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        if (listener != null) {
                            IreaderApplication.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(e, picUrl);
                                }
                            });
                        }
                        // Returning false in both callbacks leaves Glide's normal completion of
                        // the submitted future unchanged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        boolean copied = FILE.copy(file.getAbsolutePath(), localPath) != -1;
                        if (listener != null) {
                            if (copied) {
                                IreaderApplication.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponse(file, picUrl, false);
                                    }
                                });
                            } else {
                                IreaderApplication.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(new Exception("glide file copy fail"), picUrl);
                                    }
                                });
                            }
                        }
                        return false;
                    }
                })
                .submit(maxWidth, maxHeight);
    }

    /**
     * Loads a Uri into a ModelSimpleTarget that also acts as the listener, with non-positive sizes
     * turned into SIZE_ORIGINAL.
     */
    @VersionCode(79000)
    public void get(Uri uri, final ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (maxWidth <= 0) {
            maxWidth = SIZE_ORIGINAL;
        }
        if (maxHeight <= 0) {
            maxHeight = SIZE_ORIGINAL;
        }
        ModelSimpleTarget<Bitmap> target = buildSimpleTarget(listener);
        getRequestManager()
                .asBitmap()
                .load(uri)
                .format(getDecodeFormat(config))
                .dontAnimate()
                .override(maxWidth, maxHeight)
                .addListener(target)
                .into(target);
    }

    @Deprecated
    @VersionCode(7150000)
    public void downloadImage(String picUrl, String localPath, ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config,
                              boolean forceUpdate) {
        // Deleting the existing file first makes the delegate skip its local-file branch and
        // download again. Without forceUpdate an existing file is reused.
        if (forceUpdate && FILE.isExist(localPath)) {
            FILE.delete(localPath);
        }
        downloadImage(picUrl, localPath, listener, maxWidth, maxHeight, config);
    }

    /**
     * Follows the url-based bitmap download, but for a Uri and through getRequestManager with
     * dontAnimate. The size is set through override while into is given SIZE_ORIGINAL for both
     * dimensions. Callbacks report uri.toString() as the url.
     */
    @VersionCode(11510)
    public void downloadImage(final Uri uri, final String localPath, final ZyImageLoaderListener listener, int maxWidth, int maxHeight,
                              final Bitmap.Config config) {
        if (uri == null || StringUtil.isEmpty(localPath)) {
            return;
        }
        // 本地已存在则直接读取本地文件
        if (FILE.isExist(localPath)) {
            if (listener != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localPath);
                        if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                            listener.onResponse(bitmap, uri.toString(), true);
                        } else {
                            listener.onError(new Exception("Failed to load bitmap"), uri.toString(), null);
                        }
                    }
                });
            }
            return;
        }
        final int finalMaxWidth = maxWidth <= 0 ? SIZE_ORIGINAL : maxWidth;
        final int finalMaxHeight = maxHeight <= 0 ? SIZE_ORIGINAL : maxHeight;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = getRequestManager()
                            .asBitmap()
                            .load(uri)
                            .format(getDecodeFormat(config))
                            .dontAnimate()
                            .override(finalMaxWidth, finalMaxHeight)
                            .into(SIZE_ORIGINAL, SIZE_ORIGINAL)
                            .get();
                    if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                        compress(bitmap, localPath);
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponse(bitmap, uri.toString(), false);
                                }
                            });
                        }
                    } else if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Exception("Failed to download bitmap"), uri.toString(), null);
                            }
                        });
                    }
                } catch (final Throwable e) {
                    // The Throwable is printed to the stack trace instead of going through LOG,
                    // and the listener still receives it wrapped and posted.
                    e.printStackTrace();
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Exception(e), uri.toString(), null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 将Bitmap.Config转换为Glide的DecodeFormat
     */
    @VersionCode(79000)
    private DecodeFormat getDecodeFormat(Bitmap.Config config) {
        // A null config or one not listed here stays PREFER_RGB_565. ALPHA_8, ARGB_4444 and
        // ARGB_8888 all map to PREFER_ARGB_8888. For example, null gives RGB_565 and ARGB_4444
        // gives ARGB_8888.
        DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
        if (config != null) {
            switch (config) {
                case ALPHA_8:
                case ARGB_4444:
                case ARGB_8888:
                    decodeFormat = DecodeFormat.PREFER_ARGB_8888;
                    break;
                case RGB_565:
                    decodeFormat = DecodeFormat.PREFER_RGB_565;
                    break;
            }
        }
        return decodeFormat;
    }

    @VersionCode(79000)
    public void get(ImageView img, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        // An empty url or null view returns without starting a request. Loading into the ImageView
        // lets Glide cancel the request it held for that view before.
        if (StringUtil.isEmpty(url) || img == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = UNSET;
        }
        if (maxHeight <= 0) {
            maxHeight = UNSET;
        }
        getRequestManager()
                .asBitmap()
                .load(url)
                .override(maxWidth, maxHeight)
                .format(getDecodeFormat(config))
                .dontAnimate()
                .into(img);
    }

    @VersionCode(79000)
    public void get(ImageView img, String url, int maxWidth, int maxHeight, int res, Drawable errRes, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || img == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = UNSET;
        }
        if (maxHeight <= 0) {
            maxHeight = UNSET;
        }
        // res is used as the placeholder resource and errRes as the drawable shown when loading
        // fails.
        getRequestManager()
                .asBitmap()
                .load(url)
                .override(maxWidth, maxHeight)
                .format(getDecodeFormat(config))
                .dontAnimate()
                .placeholder(res)
                .error(errRes)
                .into(img);
    }

    @Deprecated
    @VersionCode(79000)
    public void get(ZyImageTargetView imgtv, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || imgtv == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = UNSET;
        }
        if (maxHeight <= 0) {
            maxHeight = UNSET;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);

        // A new compat wrapper is built for each call and serves as both listener and target for
        // the view.
        BitmapCustomViewTarget790Compat compatTarget = new BitmapCustomViewTarget790Compat(imgtv);

        getRequestManager()
                .asBitmap()
                .load(url)
                .override(maxWidth, maxHeight)
                .format(decodeFormat)
                .dontAnimate()
                .addListener(compatTarget)
                .into(compatTarget);
    }

    @Deprecated
    @VersionCode(79000)
    public void get(ZyImageTargetView imgtv, String url, int maxWidth, int maxHeight, int res, Drawable errRes, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || imgtv == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = UNSET;
        }
        if (maxHeight <= 0) {
            maxHeight = UNSET;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        // Same as the overload above, with a placeholder resource and an error drawable added to
        // the request.
        BitmapCustomViewTarget790Compat compatTarget = new BitmapCustomViewTarget790Compat(imgtv);

        getRequestManager()
                .asBitmap()
                .load(url)
                .placeholder(res)
                .error(errRes)
                .override(maxWidth, maxHeight)
                .format(decodeFormat)
                .dontAnimate()
                .addListener(compatTarget)
                .into(compatTarget);
    }

    @VersionCode(7400000)
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        get(target, url, maxWidth, maxHeight, 0, null, config);
    }

    @VersionCode(7400000)
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int maxWidth, int maxHeight, int res, Drawable errRes, Bitmap.Config config) {
        // The caller's target is both the request listener and the target, so its own callbacks
        // receive the result.
        if (StringUtil.isEmpty(url) || target == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = UNSET;
        }
        if (maxHeight <= 0) {
            maxHeight = UNSET;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        getRequestManager()
                .asBitmap()
                .load(url)
                .placeholder(res)
                .error(errRes)
                .override(maxWidth, maxHeight)
                .format(decodeFormat)
                .dontAnimate()
                .addListener(target)
                .into(target);
    }

}
