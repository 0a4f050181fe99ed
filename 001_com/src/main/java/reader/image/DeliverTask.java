/*
 * Runnable posted back by LoadTask. It caches the decoded bitmap under the task's key and gives
 * the listener a filled container with isImmediate false, the same final callback doLoad's network
 * path makes.
 */
package reader.image;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.ImageContainer;

/**
 * 回到主线程的Runnable
 */
public class DeliverTask implements Runnable {

    public final LoadTask loadTask;
    public final Bitmap bitmap;

    public DeliverTask(LoadTask loadTask, Bitmap bitmap) {
        this.loadTask = loadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        loadTask.loader.cacheBitmap(loadTask.cacheKey, bitmap);
        ImageContainer imageContainer = new ImageContainer(bitmap, loadTask.url, loadTask.path, loadTask.cacheKey, null);
        loadTask.listener.onResponse(imageContainer, false);
    }
}
