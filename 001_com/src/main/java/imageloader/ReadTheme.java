package imageloader;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Checks and keys of the image loader.
 */
public class ReadTheme {

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    public static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Key of one load task: the same url decoded at another size is another task.
     */
    public static String buildTaskCacheKey(String url, int decodeMaxW, int decodeMaxH) {
        // The same key the loader (reader.image.BitmapLoader) gives its containers' mTaskCacheKey.
        return reader.image.ImageUtils.buildKey(url, decodeMaxW, decodeMaxH);
    }
}
