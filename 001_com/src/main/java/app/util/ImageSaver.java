package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torbedor.iReader.app.APP;

/**
 * Saves images into the system photo album.
 */
public class ImageSaver {

    public static boolean saveToAlbum(Bitmap bitmap, boolean notifyGallery) {
        return saveToAlbum(APP.getAppContext(), bitmap, notifyGallery);
    }

    /**
     * Adds the bitmap to the album as a new picture; notifyGallery also asks the media scanner to
     * pick it up, as gallery apps read their list from it.
     *
     * @return whether the picture was saved
     */
    public static boolean saveToAlbum(Context context, Bitmap bitmap, boolean notifyGallery) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try {
            String title = "IMG_" + System.currentTimeMillis();
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null);
            if (uri == null) {
                return false;
            }
            if (notifyGallery) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.parse(uri));
                context.sendBroadcast(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
