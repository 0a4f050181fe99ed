package com.torbedor.iReader.widget;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap into a new one: the image is first scaled down (which is cheap and already
 * softens it), then blurred with three box-blur passes of the given radius, which together come
 * close to a Gaussian blur. The source bitmap is left as it is.
 */
public class ImageBlur {

    public static final int PASSES = 3;

    /**
     * Scales the image down by scale (2 halves each side) before blurring.
     */
    public static Bitmap blur(Bitmap src, int radius, int scale) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        int factor = Math.max(1, scale);
        return blur(src, Math.max(1, src.getWidth() / factor), Math.max(1, src.getHeight() / factor), radius);
    }

    /**
     * Scales the image to width x height before blurring.
     */
    public static Bitmap blur(Bitmap src, int width, int height, int radius) {
        if (src == null || src.isRecycled() || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        int w = scaled.getWidth();
        int h = scaled.getHeight();
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        if (scaled != src) {
            scaled.recycle();
        }

        if (radius > 0) {
            int[] tmp = new int[w * h];
            for (int i = 0; i < PASSES; i++) {
                boxBlur(pixels, tmp, w, h, radius, true);
                boxBlur(tmp, pixels, w, h, radius, false);
            }
        }

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One pass along rows (horizontal) or columns: each pixel becomes the mean of the 2r+1 pixels
     * around it on that line, edge pixels repeated past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, rr = 0, g = 0, b = 0;
            for (int k = -r; k <= r; k++) {
                int p = in[start + clamp(k, length) * step];
                a += p >>> 24;
                rr += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((rr / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - r, length) * step];
                int entering = in[start + clamp(i + r + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                rr += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
