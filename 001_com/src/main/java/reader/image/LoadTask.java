/*
 * Runnable that doLoad puts on ThreadPool to decode the file at path. The image is downsampled to
 * width by height only when decodeOptions yields options. The bitmap then goes to the
 * application's main handler inside a DeliverTask, which reads this task's fields to cache and
 * deliver it.
 */
package reader.image;

import android.graphics.Bitmap;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageListener;

import app.util.BitmapUtil;

/**
 * 在后台从本地文件加载图片的Runnable
 */
public class LoadTask implements Runnable {

    public final String path;
    public final String cacheKey;
    public final String url;
    public final int width;
    public final int height;
    public final BitmapLoader loader;
    public final ImageListener listener;

    public LoadTask(BitmapLoader loader,
                    String path,
                    int width,
                    int height,
                    String cacheKey,
                    String url,
                    ImageListener listener) {
        this.loader = loader;
        this.path = path;
        this.width = width;
        this.height = height;
        this.cacheKey = cacheKey;
        this.url = url;
        this.listener = listener;
    }


    @Override
    public void run() {
        Bitmap bitmap = BitmapUtil.decodeFileSafe(path, BitmapLoader.getDecodeOptions(loader, path, width, height));
        // 生成的bitmap通过DeliverTask在主线程回调
        if (IreaderApplication.getInstance().getMainHandler() != null) {
            // Without a main handler the bitmap is neither cached nor delivered, and the listener
            // keeps only doLoad's empty placeholder.
            IreaderApplication.getInstance().getMainHandler().post(new DeliverTask(this, bitmap));
        }
    }
}
