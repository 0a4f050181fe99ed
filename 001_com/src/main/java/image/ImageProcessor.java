package image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import callback.ImageCallback;

/**
 * Draws text as a QR image and writes it as PNG to a file: dark modules in fgColor on bgColor,
 * with an optional logo in the middle (it covers part of the code, so pair it with a high error
 * correction level).
 */
public class ImageProcessor {

    /** Share of the image's smaller side the logo may take. */
    public static final float LOGO_FRACTION = 1f / 5;

    public static boolean process(String content, int width, int height, int bgColor, int fgColor,
                                  Bitmap logo, String outPath) {
        return processWithCallback(content, width, height, bgColor, fgColor, logo, outPath, null);
    }

    /**
     * @param level error correction; null keeps the encoder's default
     * @return whether the image was written to outPath
     */
    public static boolean processWithCallback(String content, int width, int height, int bgColor,
                                              int fgColor, Bitmap logo, String outPath,
                                              ImageCallback level) {
        if (content == null || content.length() == 0 || width <= 0 || height <= 0 || outPath == null) {
            return false;
        }
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            if (level != null) {
                hints.put(EncodeHintType.ERROR_CORRECTION, level.level);
            }
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[row + x] = matrix.get(x, y) ? fgColor : bgColor;
                }
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            if (logo != null && !logo.isRecycled()) {
                int side = (int) (Math.min(w, h) * LOGO_FRACTION);
                int left = (w - side) / 2;
                int top = (h - side) / 2;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
            }

            File file = new File(outPath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (WriterException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
