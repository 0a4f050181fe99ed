package imagetools;

import android.graphics.Bitmap;

public class BitmapTools {

    /**
     * True for a bitmap that is gone: recycled, or null.
     */
    public static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
