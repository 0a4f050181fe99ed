package qrcode;

import android.graphics.Bitmap;

import image.ImageProcessor;

/**
 * Writes content as a QR code PNG of width x height: color modules on backgroundColor, with an
 * optional logo in the middle.
 */
public class QRCodeEncoder {

    public static boolean encodeToFile(String content, int width, int height, int backgroundColor, int color,
                                       Bitmap logo, String savePath) {
        return ImageProcessor.process(content, width, height, backgroundColor, color, logo, savePath);
    }
}
