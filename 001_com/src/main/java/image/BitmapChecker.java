package image;

import android.graphics.Bitmap;

public class BitmapChecker {

    /**
     * A bitmap that cannot be drawn: null or recycled.
     */
    public static boolean isInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
