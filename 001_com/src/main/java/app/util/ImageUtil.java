package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ScrollView;

/**
 * Captures screens as images and keeps them.
 */
public class ImageUtil {

    /**
     * The whole content of the scroll view, the part scrolled out of sight included, on the scroll
     * view's background. Null when it has no size yet or memory runs out.
     */
    public static Bitmap captureView(ScrollView scrollView) {
        int height = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            height += scrollView.getChildAt(i).getHeight();
        }
        int width = scrollView.getWidth();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable background = scrollView.getBackground();
            if (background != null) {
                background.setBounds(0, 0, width, height);
                background.draw(canvas);
            }
            // The children are drawn themselves: the scroll view would clip them to what is on
            // screen.
            for (int i = 0; i < scrollView.getChildCount(); i++) {
                View child = scrollView.getChildAt(i);
                int save = canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                child.draw(canvas);
                canvas.restoreToCount(save);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    /**
     * Saves the bitmap into the photo album.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        return ImageSaver.saveToAlbum(context, bitmap, true);
    }
}
