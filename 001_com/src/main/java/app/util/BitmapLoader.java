/*
 * Wraps ImageProcessor so that callers get a decoded Bitmap. Each method asks ImageProcessor to
 * process the image at filePath and write the result to opaquePath. Only when that reports success
 * is the written file decoded with BitmapFactory; otherwise the method returns null.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import callback.ImageCallback;
import image.ImageProcessor;

/**
 * Bitmap 载入工具
 * 
 */
public class BitmapLoader {
	/**
	 * Processes the image at filePath and, on success, decodes the result written to opaquePath.
	 */
	public static Bitmap loadBitmapChecked(String filePath, int minZoomOut, int maxZoomIn, int minAllowedWidth, int minAllowedHeight, Bitmap bitmap,
			String opaquePath, ImageCallback callback) {
		// This variant forwards maxZoomIn and the callback. BitmapFactory.decodeFile can itself
		// return null if the file at opaquePath cannot be decoded.
		if(ImageProcessor.processWithCallback(filePath, minZoomOut, maxZoomIn, minAllowedWidth, minAllowedHeight, bitmap, opaquePath, callback))
			return BitmapFactory.decodeFile(opaquePath);
		else
			return null;
	}

	public static Bitmap loadBitmap(String filePath, int minZoomOut, int minAllowedWidth, int minAllowedHeight, Bitmap bitmap, String opaquePath) {
		// Passes -1 as the fourth argument to ImageProcessor.process, between minAllowedWidth and
		// minAllowedHeight.
		if(ImageProcessor.process(filePath, minZoomOut, minAllowedWidth, -1, minAllowedHeight, bitmap, opaquePath))
			return BitmapFactory.decodeFile(opaquePath);
		else
			return null;
	}
}
