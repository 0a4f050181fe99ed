/*
 * Draws, decodes, scales, crops and saves Android bitmaps for the reader app: book cover
 * composition, text-to-image rendering, view capture, sampled decoding from files, assets and raw
 * resources, and JPEG/PNG output. Most methods stand alone, but several share a path: openStream
 * or decodeFileSafe supply streams, calculateInSampleSize picks the decode sampling, and the
 * decode*Safe wrappers turn exceptions and OutOfMemoryError into a null result. The cover builders
 * and cacheScaledImage read and write the VolleyLoader.getInstance() cache, which is the only
 * shared state they touch. Many methods recycle bitmaps they are given, so callers must check each
 * method's rule before reusing an argument.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.UploadIconUtil;
import com.torbedor.iReader.widget.ImageBlur;

import scroll.DisplayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * All members are static and the class holds no mutable fields of its own; callers use it without
 * creating an instance.
 */
public class BitmapUtil {

    /**
     * Values for the side argument of createCoverBitmap and createCoverFromFile; MODE_NONE, or any
     * other value, draws no side art at all.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_LEFT = 1;
    public static final int MODE_RIGHT = 2;
    public static final int MODE_BOTH = 3;
    /**
     * Path prefixes recognised by openStream and decodeFileSafe; a path matching neither is
     * treated as a plain file path.
     */
    public static final String RAW_RESOURCE_PREFIX = "/res/raw/";
    public static final String ASSET_PREFIX = "/assets/";
    /**
     * Cache keys for the cover builders. For example, GL_CIRCLE_KEY_FORMAT with background -1,
     * width 300, height 400 and side 3 gives "BG_GL_C-1_W300_H400_S3", so any change in colour,
     * size or side mode yields a separate cache entry.
     */
    public static final String GL_PORTRAIT_KEY_FORMAT = "BG_GL_P%s_W%d_H%d_S%d";
    public static final String GL_CIRCLE_KEY_FORMAT = "BG_GL_C%d_W%d_H%d_S%d";
    /**
     * Upper bound on decoded pixel count used by decodeSampledFile, equal to 2,764,800 pixels.
     */
    public static final int MAX_DECODE_PIXELS = 1440 * 1920;

    /**
     * A null or recycled bitmap leaves the view's background unchanged; otherwise a blurred copy
     * with the given alpha (0 to 255) replaces the background.
     */
    public static void setBlurredBackground(View view, Bitmap bitmap, int alpha) {
        if (!isRecycledOrNull(bitmap)) {
            Bitmap bgBitmap = ImageBlur.blur(bitmap, 30, 40, 5);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bgBitmap);
            bitmapDrawable.setAlpha(alpha);
            view.setBackgroundDrawable(bitmapDrawable);
        }
    }

    /**
     * 获取默认封面
     */
    public static Bitmap getDefaultCover(int coverType) {
        int res;
        // Only BOOKTYPE_OEB gets the EPUB cover; every other type gets the transparent drawable,
        // both loaded through VolleyLoader.getInstance().
        if (coverType != CONSTANT.BOOKTYPE_OEB) {
            res = R.drawable.transparent;
        } else {
            res = R.drawable.cover_type_epub;
        }
        return VolleyLoader.getInstance().get(APP.getAppContext(), res);
    }

    public static String getBookTypeInfo(int coverType, String filePath) {
        String tips;
        // Maps the book type to a short label; the filePath argument plays no part in the result.
        if (coverType == CONSTANT.BOOKTYPE_OEB ||
                coverType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
            tips = "EPUB";
        } else if (coverType == CONSTANT.BOOKTYPE_VOICE ||
                coverType == CONSTANT.BOOKTYPE_ALBUM) {
            tips = "有声";
        } else{
            tips = APP.getResources().getString(R.string.book_detail_unknow_info);
        }
        return tips;
    }

    /**
     * 拼接bitmap
     *
     * @param bigBitmap   底图
     * @param smallBitmap 叠加在左上角的图
     */
    public static Bitmap mergeBitmaps(Bitmap bigBitmap, Bitmap smallBitmap) {
        // Returns null for a null or recycled input. In the space check below, byte counts are cut
        // to whole megabytes by integer division, so a 900 KB bitmap subtracts 0 before the
        // comparison with 10.
        if (isRecycledOrNull(bigBitmap) || isRecycledOrNull(smallBitmap)) return null;
        //剩余空间不足10M时不做处理
        if (UploadIconUtil.getCacheSize(APP.getAppContext())
                - bigBitmap.getByteCount() / 1024 / 1024
                - smallBitmap.getByteCount() / 1024 / 1024 < 10) {
            return null;
        }
        // The copy is mutable so a Canvas can draw on it, and RGB_565 drops any alpha of the base
        // image; the small image is drawn at the origin and is clipped if it extends past the
        // base.
        Bitmap temp = bigBitmap.copy(Bitmap.Config.RGB_565, true);
        Canvas canvas1 = new Canvas(temp);
        canvas1.drawBitmap(smallBitmap, 0.0f, 0.0f, null);
        return temp;
    }

    /**
     * 从raw资源、assets或文件路径打开输入流，用于BitmapFactory.decodeStream()
     */
    public static final InputStream openStream(String path) {
        InputStream is = null;
        try {
            // Raw paths first try the class loader and then fall back to assets with the prefix
            // removed. Any exception leaves the result null, and the caller owns and must close a
            // returned stream.
            if (path.startsWith(RAW_RESOURCE_PREFIX)) {
                is = BitmapUtil.class.getResourceAsStream(path);

                if (is == null) {
                    is = APP.getAppContext().getAssets().open(path.substring(RAW_RESOURCE_PREFIX.length()));
                }
            } else if (path.startsWith(ASSET_PREFIX)) {
                is = APP.getAppContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
            } else {
                is = new FileInputStream(path);
            }
        } catch (Exception e) {
        }

        return is;
    }

    /**
     * Safe to call with null or an already recycled bitmap; both are ignored.
     */
    public final static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled())
            bmp.recycle();
    }

    public static void recycleDrawable(Drawable drawable) {
        BitmapDrawable bitmapDrawable;
        // Only BitmapDrawable is handled; other drawable types and null pass through untouched,
        // and the bitmap is recycled without regard to other holders of it.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bmp = bitmapDrawable.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            } else {
                bitmapDrawable.setCallback(null);
            }
        }
    }

    /**
     * 释放ImageView 的图片
     *
     * @param image
     */
    public static void clearImageViewBitmap(ImageView image) {
        if (image != null) {
            Drawable d = image.getDrawable();
            // The view is detached from the drawable before recycling, so it never tries to draw a
            // recycled bitmap.
            image.setImageDrawable(null);
            recycleDrawable(d);
        }
    }

    public static Bitmap captureView(View v) {
        Bitmap mBitmap = null;
        try {
            // Uses the last measured size, so an unmeasured view with width or height 0 makes
            // createBitmap throw; that is caught below and null is returned. On OutOfMemoryError a
            // GC is requested and null is returned.
            mBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mBitmap);
            try {
                Drawable bgDrawable = v.getBackground();
                if (bgDrawable != null) bgDrawable.draw(c);
                v.draw(c);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            System.gc();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * Black 18 px text on white with no line limit (-1), wrapped to the given width by
     * drawTextToBitmap.
     */
    public final static Bitmap createTextBitmap(String text, int width) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(18);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setAntiAlias(true);
        return drawTextToBitmap(text, textPaint, Color.WHITE, -1, width);
    }

    public final static Bitmap createStyledTextBitmap(String text, int bgColor, int textColor, int textSize,
                                                      int lines, int width) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setAntiAlias(true);
        return drawTextToBitmap(text, textPaint, bgColor, lines, width);
    }

    /**
     * 自动换行 创建文字位图
     */
    public static final Bitmap drawTextToBitmap(String gText, TextPaint textPaint, int bgColor,
                                                int line, int width) {
        // Returns null for a null paint, empty text or no resulting lines; padding is 10 dp
        // converted to pixels and the wrap width is width minus one padding.
        if (textPaint == null || StringUtil.isEmpty(gText)) return null;
        int padding = Util.dipToPixel(APP.getAppContext(), 10);
        int w = width - padding;
        ArrayList<String> lines = StringUtil.splitTextToLines(textPaint, gText, w);
        int lineCount;
        if (lines == null) {
            lineCount = 0;
        } else {
            lineCount = lines.size();
        }
        if (line > 0) {//line<=0不限行数 否则限制最大行数
            lineCount = line > lineCount ? lineCount : line;
        }
        if (lineCount == 0) {
            return null;
        }

        FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Each line gets the font's full top-to-bottom extent plus 10 px. For example, top -20 and
        // bottom 5 give lineHeight 35, so with 30 px padding three lines need a bitmap 30*2 + 35*3
        // = 165 px tall.
        int lineHeight = fontMetricsInt.bottom - fontMetricsInt.top + 10;
        Bitmap bitmap = Bitmap.createBitmap(width, padding * 2 + lineHeight * lineCount, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);

        for (int i = 0; i < lineCount; i++) {
            String lineContent = lines.get(i);
            // The baseline sits at padding + lineHeight*i - top; top is negative, so the first
            // baseline is 30 + 20 = 50 in the example above, leaving room for ascenders below the
            // top padding.
            canvas.drawText(lineContent, padding, padding + lineHeight * i - fontMetricsInt.top, textPaint);
        }
        return bitmap;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() gives the wrapped drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // The input bitmap is recycled here, so the caller must not draw or reuse it after this
        // call.
        bitmap.recycle();
        return baos.toByteArray();
    }

    public static Bitmap roundCorners(Bitmap inputBitmap, int radius) {
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        Rect rect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
        RectF rectF = new RectF(rect);
        // The output starts fully transparent, gets a white rounded rectangle, and then SRC_IN
        // keeps the input's pixels only where that rectangle was painted, giving rounded
        // transparent corners.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inputBitmap, rect, rect, paint);
        return outputBitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleSize) {
        Matrix matrix = new Matrix();
        // Scales both axes by the same factor with filtering; a factor of 0.5 turns 200x100 into
        // 100x50.
        matrix.postScale(scaleSize, scaleSize);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmapXY(Bitmap bitmap, float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * PNG无损压缩
     *
     * @param bitmap    要压缩的bitmap
     * @param isRecycle 是否自动释放
     * @return byte[]
     */
    public static byte[] compressToPng(Bitmap bitmap, boolean isRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Recycling is optional here, unlike toPngBytes, which always recycles.
        if (isRecycle) {
            bitmap.recycle();
        }
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FILE.close(baos);
        }
        return bytes;
    }

    public static final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 1 and changes only when the source exceeds the requested size in either
        // dimension.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // The shorter side sets the first guess. For example, 2000x1000 requested as 500x500
            // gives round(1000/500) = 2.
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {

                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Raises the factor until the sampled pixel count is at most twice the requested area.
            // In the example, 2,000,000/4 = 500,000 is not above 500*500*2 = 500,000, so the
            // result stays 2.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    /**
     * Given a color and an alpha float value, computes the corresponding color.
     *
     * @param color The color to which alpha should be applied.
     * @param alpha The alpha value (in range [0, 1])
     * @return The resulting color.
     */
    public static int applyAlpha(int color, float alpha) {
        // Alpha is scaled to 0..255 and clamped, then replaces the top byte while RGB is kept. For
        // example, 0xFF3366CC with 0.5 gives (int)127.5 = 127, so the result is 0x7F3366CC.
        int alphaBytes = (int) (255 * alpha);
        alphaBytes = Math.min(alphaBytes, 255);
        alphaBytes = Math.max(alphaBytes, 0);
        return (alphaBytes << 24) + (color & 0xFFFFFF);
    }

    public static final String saveJpeg(Bitmap bitmap, String file) {
        return saveJpegWithQuality(bitmap, file, 100);
    }

    public static final String saveJpegWithQuality(Bitmap bitmap, String file, int quality) {
        BufferedOutputStream os = null;
        try {
            // Returns an empty string for a null or recycled bitmap or any exception, and the
            // target path otherwise; the file is created first so the output stream has a target.
            if (isRecycledOrNull(bitmap))
                return "";

            FILE.createEmptyFile(file);
            os = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(CompressFormat.JPEG, quality, os);
            return file;
        } catch (Exception e) {
            return "";
        } finally {
            FILE.close(os);
        }
    }

    /**
     * 按比例扩展bitmap，多余部分填充默认背景色
     *
     * @param bitmap 原始bitmap
     * @param radio  最终比例 例：800*600  radio = 4/3;
     */
    @VersionCode(10200)
    public static Bitmap centerCropWithDefaultColor(Bitmap bitmap, float radio) {
        // Pads rather than crops: it delegates to cropToRatio with the common_bg colour as fill.
        int color = APP.getResources().getColor(R.color.common_bg);
        return cropToRatio(bitmap, radio, color);
    }

    //将bitmap按宽高比补齐,ratio =width/height,多余部分填充color;
    @VersionCode(10300)
    public static Bitmap cropToRatio(Bitmap bitmap, float ratio, @ColorInt int color) {
        // Null, recycled and zero-sized bitmaps are returned as given, and so is one whose ratio
        // already matches exactly under float equality.
        if (isRecycledOrNull(bitmap)) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0)
            return bitmap;
        float cRadio = (w + 0.0f) / h;
        if (cRadio == ratio) {
            return bitmap;
        }
        // If the image is narrower than the target ratio it is widened and centred horizontally.
        // For example, 600x600 at ratio 1.333 gives width (int)(600*1.333) = 800, left offset 100,
        // and an 800x600 result.
        if (cRadio < ratio) {
            int toWidth = (int) (h * ratio);
            int left = (toWidth - w) / 2;
            // The padded result is RGB_565, so any transparency in the source becomes the fill
            // colour or black.
            Bitmap b = Bitmap.createBitmap(toWidth, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(color);
            canvas.drawBitmap(bitmap, left, 0, null);
            return b;
        } else {
            // If the image is wider than the target ratio it is heightened and centred vertically.
            // For example, 800x400 at ratio 1.333 gives height 600 and top offset 100.
            int toHeight = (int) (w / ratio);
            int top = (toHeight - h) / 2;
            Bitmap b = Bitmap.createBitmap(w, toHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(color);
            canvas.drawBitmap(bitmap, 0, top, null);
            return b;
        }
    }

    /**
     * 压缩bitmap
     *
     * @param ctx    上下文
     * @param src    源文件
     * @param dest   目标文件
     * @param height 目标高度
     * @param width  目标宽度
     * @return 目标文件路径，失败时为空串
     * @throws IOException
     */
    public static final String compressImageFile(Context ctx, String src,
                                                 String dest, int height, int width) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = height;
        // First pass reads only the bounds, and the second pass decodes with the sample size
        // computed from them; the outHeight set above is overwritten by the bounds decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        options.inJustDecodeBounds = false;

        options.inSampleSize = calculateInSampleSize(options, width, height);
        Bitmap bitmap = decodeFileSafe(src, options);

        if (bitmap == null) {
            // An undecodable source is reported as an IOException rather than an empty-string
            // result.
            throw new IOException();
        }

        try {
            File errorFile = new File(dest);
            // Any old destination file is removed before the JPEG (quality 60) is written. A write
            // failure returns an empty string, and the decoded bitmap is recycled in every case.
            errorFile.delete();

            FileOutputStream fos = new FileOutputStream(dest);
            bitmap.compress(CompressFormat.JPEG, 60, fos);
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            dest = "";
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return dest;
    }

    /**
     * 压缩bitmap<br></br>
     *
     * @param srcPath 源文件
     * @param destImage 目标文件
     * @throws Exception
     */
    public static final void cacheScaledImage(String srcPath, String destImage) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        FileInputStream is = new FileInputStream(new File(srcPath));
        // The target size comes from the cover_default_new drawable, so cached covers are sampled
        // toward its width and height.
        Bitmap cacheImage = VolleyLoader.getInstance().get(APP.getAppContext(),
                R.drawable.cover_default_new);
        int width = cacheImage.getWidth();
        int height = cacheImage.getHeight();
        options.outHeight = height;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        FILE.close(is);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // decodeStreamSafe closes this second stream itself; the first stream was closed after the
        // bounds pass.
        Bitmap fileImage = decodeStreamSafe(new FileInputStream(new File(srcPath)), options);

        if (!isRecycledOrNull(fileImage)) {
            // The decoded image is cached under the destination path before the file write, so the
            // cache entry exists even if the write fails.
            VolleyLoader.getInstance().addCache(destImage, fileImage);
            try {
                File errorFile = new File(destImage);
                errorFile.delete();

                FileOutputStream fos = new FileOutputStream(destImage);

                // Images with alpha are stored as PNG to keep transparency, and opaque ones as
                // JPEG, both at quality 100.
                if (fileImage.hasAlpha())
                    fileImage.compress(CompressFormat.PNG, 100, fos);
                else
                    fileImage.compress(CompressFormat.JPEG, 100, fos);

                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 创建书籍封面内容图片
     *
     * @param totalwidth     封面图宽度，包含阴影的整个图片的宽度。
     * @param totalheight    封面图高度，包含阴影的整个图片高度。
     * @param pagebackground 内容页面的背景
     * @param side           侧面样式
     * @param mleft          左侧区域
     * @param mleftShadow    书脊区域
     * @param mright         右侧区域
     * @return 已经创建好
     */
    public static final Bitmap createCoverBitmap(int totalwidth, int totalheight, int pagebackground, int side,
                                                 RectF mleft, RectF mleftShadow, RectF mright) {
        String key = String.format(GL_CIRCLE_KEY_FORMAT, pagebackground, totalwidth, totalheight, side);

        // Returns the cached bitmap when present and not recycled; otherwise a new one is drawn
        // and returned.
        Bitmap cacheBmp = VolleyLoader.getInstance().get(key, 0, 0);

        if (isRecycledOrNull(cacheBmp)) {
            cacheBmp = null;
            try {
                Bitmap bmp = null;
                // ARGB_8888 is used only on API 23+ with cache size above 10 and device level
                // above 1; otherwise RGB_565 halves the memory per pixel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && UploadIconUtil.getCacheSize(APP.getAppContext()) > 10
                        && DisplayUtil.getDeviceLevel(APP.getAppContext()) > 1) {
                    bmp = Bitmap.createBitmap(totalwidth, totalheight, Config.ARGB_8888);
                } else {
                    bmp = Bitmap.createBitmap(totalwidth, totalheight, Config.RGB_565);
                }
                // The whole bitmap is filled with the page background before any side art is
                // drawn.
                bmp.eraseColor(pagebackground);
                cacheBmp = bmp;
                Canvas canvas = new Canvas(cacheBmp);
                if (side == MODE_BOTH) {
                    Bitmap rightSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                    NinePatch patch = new NinePatch(rightSide, rightSide.getNinePatchChunk(), null);
                    canvas.save();
                    Matrix m = new Matrix();
                    // The matrix maps x to mleft.right - x, a horizontal mirror. With mleft =
                    // (0,0,20,300), x 0 goes to 20 and 20 goes to 0, so the mirrored patch lands
                    // back on mleft only when mleft.left is 0.
                    float arr[] = {-1, 0, mleft.right, 0, 1, 0, 0, 0, 1};
                    m.setValues(arr);
                    canvas.setMatrix(m);
                    patch.draw(canvas, mleft);
                    canvas.restore();

                    Bitmap leftSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
                    NinePatch patch2 = new NinePatch(leftSide, leftSide.getNinePatchChunk(), null);
                    canvas.save();
                    Matrix m2 = new Matrix();
                    // Using mright.right + mright.left as the offset mirrors the patch within
                    // mright itself. For (280,0,300,300), x 280 goes to 300 and 300 goes to 280.
                    float arr2[] = {-1, 0, mright.right + mright.left, 0, 1, 0, 0, 0, 1};
                    m2.setValues(arr2);
                    canvas.setMatrix(m2);
                    patch2.draw(canvas, mright);
                    canvas.restore();
                } else if (side == MODE_LEFT) {
                    Bitmap leftSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
                    NinePatch patch2 = new NinePatch(leftSide, leftSide.getNinePatchChunk(), null);
                    patch2.draw(canvas, mleft);

                    Bitmap rightSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                    NinePatch patch = new NinePatch(rightSide, rightSide.getNinePatchChunk(), null);
                    patch.draw(canvas, mright);
                } else if (side == MODE_RIGHT) {

                    // The right mode draws a mirrored right_side in mleft, the book_spine patch
                    // over mleftShadow, and right_side, not left_side, in mright.
                    Bitmap rightSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                    NinePatch patch = new NinePatch(rightSide, rightSide.getNinePatchChunk(), null);
                    canvas.save();
                    Matrix m = new Matrix();
                    float arr[] = {-1, 0, mleft.right, 0, 1, 0, 0, 0, 1};
                    m.setValues(arr);
                    canvas.setMatrix(m);
                    patch.draw(canvas, mleft);
                    canvas.restore();

                    Bitmap spin = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.book_spine);
                    NinePatch patch3 = new NinePatch(spin, spin.getNinePatchChunk(), null);
                    patch3.draw(canvas, mleftShadow);

                    Bitmap leftSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                    NinePatch patch2 = new NinePatch(leftSide, leftSide.getNinePatchChunk(), null);
                    patch2.draw(canvas, mright);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception drops the half-drawn bitmap and returns null.
                cacheBmp = null;
            }
        }
        return cacheBmp;
    }

    /**
     * 创建封面图片，包含阴影。
     *
     * @param totalwidth  图片总宽度
     * @param totalheight 图片总高度
     * @param file        内容页面图的路径
     * @param side        侧面样式
     * @param mleft       左侧区域
     * @param mleftShadow 书脊区域
     * @param mright      右侧区域
     * @return
     */
    public static final Bitmap createCoverFromFile(int totalwidth, int totalheight, String file, int side,
                                                   RectF mleft, RectF mleftShadow, RectF mright) {
        if (TextUtils.isEmpty(file)) return null;
        // The file's modification time is part of the key, so rewriting the image file makes the
        // next call build a fresh cover instead of reusing a stale one.
        String key = String.format(GL_PORTRAIT_KEY_FORMAT, file +
                new File(file).lastModified(), totalwidth, totalheight, side);

        Bitmap cacheBitmap = VolleyLoader.getInstance().get(key, 0, 0);

        if (isRecycledOrNull(cacheBitmap)) {
            cacheBitmap = null;

            try {

                // openStream returns null on failure. The NullPointerException that follows is
                // caught below, and the method then returns null without caching anything.
                InputStream is = openStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only pass gives the source width, which decides tiling, and the
                // sample size; the file is then opened a second time for the real decode.
                BitmapFactory.decodeStream(is, null, options);
                is.close();
                int imageWidth = options.outWidth;
                options.inSampleSize = calculateInSampleSize(options, totalwidth, totalheight);

                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;

                InputStream is2 = openStream(file);
                Bitmap bmp = Bitmap.createBitmap(totalwidth, totalheight, Config.ARGB_8888);

                Bitmap tmpBmp = BitmapFactory.decodeStream(is2, null, options);
                Canvas canvas = new Canvas(bmp);

                is2.close();
                if (bmp != null) {
                    BitmapDrawable drawable = new BitmapDrawable(tmpBmp);
                    // Sources narrower than 400 px are tiled across the area rather than
                    // stretched.
                    if (imageWidth < 400) {
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    }
                    Rect rect = new Rect(0, 0, totalwidth, totalheight);
                    drawable.setBounds(rect);
                    drawable.draw(canvas);
                    // The full-area draw above is repeated into the content region for the left
                    // and right modes, so the page image lines up with the area between the side
                    // strips.
                    if (side == MODE_LEFT) {
                        rect.set(0, 0, (int) (totalwidth - mright.width()), totalheight);
                        drawable.setBounds(rect);
                        drawable.draw(canvas);
                    } else if (side == MODE_RIGHT) {
                        rect.set((int) mleft.width(), 0, (int) (totalwidth - mright.width()), totalheight);
                        drawable.setBounds(rect);
                        drawable.draw(canvas);
                    }

                    // Side art follows the same rules as createCoverBitmap, including the mirror
                    // transforms.
                    if (side == MODE_BOTH) {

                        Bitmap rightSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch patch = new NinePatch(rightSide, rightSide.getNinePatchChunk(), null);
                        canvas.save();
                        Matrix m = new Matrix();
                        float arr[] = {-1, 0, mleft.right, 0, 1, 0, 0, 0, 1};
                        m.setValues(arr);
                        canvas.setMatrix(m);
                        patch.draw(canvas, mleft);
                        canvas.restore();

                        Bitmap leftSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
                        NinePatch patch2 = new NinePatch(leftSide, leftSide.getNinePatchChunk(), null);
                        canvas.save();
                        Matrix m2 = new Matrix();
                        float arr2[] = {-1, 0, mright.right + mright.left, 0, 1, 0, 0, 0, 1};
                        m2.setValues(arr2);
                        canvas.setMatrix(m2);
                        patch2.draw(canvas, mright);
                        canvas.restore();
                    } else if (side == MODE_LEFT) {
                        Bitmap leftSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
                        NinePatch patch2 = new NinePatch(leftSide, leftSide.getNinePatchChunk(), null);
                        patch2.draw(canvas, mleft);

                        Bitmap rightSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch patch = new NinePatch(rightSide, rightSide.getNinePatchChunk(), null);
                        patch.draw(canvas, mright);

                    } else if (side == MODE_RIGHT) {
                        Bitmap rightSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch patch = new NinePatch(rightSide, rightSide.getNinePatchChunk(), null);
                        canvas.save();
                        Matrix m = new Matrix();
                        float arr[] = {-1, 0, mleft.right, 0, 1, 0, 0, 0, 1};
                        m.setValues(arr);
                        canvas.setMatrix(m);
                        patch.draw(canvas, mleft);
                        canvas.restore();

                        Bitmap spin = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.book_spine);
                        NinePatch patch3 = new NinePatch(spin, spin.getNinePatchChunk(), null);
                        patch3.draw(canvas, mleftShadow);

                        Bitmap leftSide = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch patch2 = new NinePatch(leftSide, leftSide.getNinePatchChunk(), null);
                        patch2.draw(canvas, mright);
                    }


                    // Unlike createCoverBitmap, the finished cover is stored in the cache here.
                    VolleyLoader.getInstance().addCache(key, bmp);
                    cacheBitmap = bmp;
                    return cacheBitmap;
                }
            } catch (Exception e1) {

                e1.printStackTrace();

            } catch (OutOfMemoryError e2) {

                // OutOfMemoryError is caught as well as exceptions; both leave the result null.
                e2.printStackTrace();

            }
        }
        return cacheBitmap;
    }

    /**
     * @see BitmapFactory#decodeResource(Resources, int)
     */
    public static Bitmap decodeResourceSafe(Resources res, int id) {
        Bitmap b = null;

        try {
            // Exceptions and OutOfMemoryError are swallowed, so null is the only failure signal.
            b = BitmapFactory.decodeResource(res, id);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        return b;
    }

    public static Bitmap decodeResourceWithOptions(Resources res, int id,
                                                   Options opts) {
        Bitmap b = null;

        try {
            // Same null-on-failure contract as decodeResourceSafe, with caller-supplied options.
            b = BitmapFactory.decodeResource(res, id, opts);
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }

        return b;
    }

    /**
     * @see BitmapFactory#decodeStream(InputStream, Rect, Options)
     */
    public final static Bitmap decodeStreamSafe(InputStream is, Options opts) {
        Bitmap b = null;

        try {
            // Decoding failures and OutOfMemoryError give null.
            b = BitmapFactory.decodeStream(is, null, opts);

        } catch (Exception e) {
            b = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            b = null;
        } finally {
            // The stream is always closed here, so callers hand over ownership and must not read
            // from it again.
            FILE.close(is);
        }

        return b;
    }

    /**
     * @see BitmapFactory#decodeFile(String, Options)
     */
    public final static Bitmap decodeFileSafe(String filePath, Options options) {
        // An empty path returns null at once.
        if (StringUtil.isEmpty(filePath)) return null;

        Bitmap b = null;
        InputStream is = null;
        try {
            // An existing file wins over the prefixes, so a real file under "/assets/..." is read
            // from disk. A path matching none of the branches returns null. Unlike openStream, a
            // raw path gets no asset fallback here.
            if (FILE.isExist(filePath)) {
                is = new BufferedInputStream(new FileInputStream(filePath));
                b = decodeStreamSafe(is, options);
            } else if (filePath.startsWith(ASSET_PREFIX)) {
                is = APP.getResources().getAssets().open(filePath.substring(ASSET_PREFIX.length()));
                b = decodeStreamSafe(is, options);
            } else if (filePath.startsWith(RAW_RESOURCE_PREFIX)) {
                is = BitmapUtil.class.getResourceAsStream(filePath);
                b = decodeStreamSafe(is, options);
            }
        } catch (Exception e) {
        } finally {
            // Closes the stream even when decodeStreamSafe did not run because a branch threw
            // before it.
            FILE.close(is);
        }

        return b;
    }

    /**
     * 请注意此方法有耗时操作,最好在子线程中使用
     *
     * @param src
     * @return Bitmap
     */
    public static final Bitmap downloadBitmap(String src) {
        Bitmap map = null;
        InputStream is = null;
        try {
            // Blocks on network I/O. Malformed URLs, I/O errors and OutOfMemoryError return null,
            // but other runtime exceptions still propagate.
            URL url = new URL(src);
            is = url.openStream();
            map = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            FILE.close(is);
        }
        return map;
    }

    /**
     * 把一个Drawable转换成Bitmap对象
     *
     * @param drawable
     * @return Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Opaque drawables use RGB_565 to save memory; translucent or transparent ones need
        // ARGB_8888 to keep alpha.
        Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                : Config.RGB_565;
        // Uses the intrinsic size, so a drawable reporting -1 or 0 makes createBitmap throw
        // IllegalArgumentException. setBounds below also changes the caller's drawable bounds.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 将文件中的图片按指定的宽度和高度进行裁剪 返回bitmap是经过重绘制的，所以不宜经常调用此方法
     *
     * @param filepath
     * @param swidth   目标高度
     * @param sheight  目标宽度
     * @param mCrop    true 图片按宽高比进行适配焦点在中央（裁剪） false 不裁剪，仅按比例缩放
     * @return Bitmap
     */
    public static Bitmap decodeSampledFile(String filepath, int swidth,
                                           int sheight, boolean mCrop) {
        // don't try to decode if we have invalid inputs
        boolean canDecode = ((filepath != null && !filepath.equals("")
                && swidth > 0 && sheight > 0) ? true : false);
        // Returns null for an empty path or a non-positive size. In this method swidth is used as
        // the target height and sheight as the target width.
        if (!canDecode)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap defaultBitmap = null;
        try {
            options.inJustDecodeBounds = true;
            defaultBitmap = BitmapFactory.decodeFile(filepath, options);
            if (defaultBitmap != null)
                defaultBitmap.recycle();

            // Calculate inSampleSize
            double heightRatio = options.outHeight * 1.0 / swidth;
            // For example, a 1000x2000 image with swidth 400 and sheight 300 gives heightRatio 5
            // and widthRatio 3.33; with mCrop, 5 > 3.33 makes fitHeight true and the sample size
            // (int)3.33 = 3.
            double widthRatio = options.outWidth * 1.0 / sheight;
            // 裁剪时取较小比例，否则取较大比例
            boolean fitHeight = mCrop ? heightRatio > widthRatio : heightRatio < widthRatio;
            int textureratio = (int) (fitHeight ? widthRatio : heightRatio);// 资源图与声明绑定资源的宽高比例

            // Non-power-of-two sample sizes are rounded down by the decoder, so the decoded image
            // may be larger than this ratio suggests.
            options.inSampleSize = textureratio;
            if (options.inSampleSize <= 1) {
                options.inSampleSize = 1;
            }
            // 当texture太大内存溢出时，动态SampleSize,防止系统压力
            while (options.outHeight * options.outWidth
                    / (options.inSampleSize * options.inSampleSize) > MAX_DECODE_PIXELS) {
                // Grows the sample size until the decoded pixel count fits MAX_DECODE_PIXELS. In
                // the example, 2,000,000/9 is already below the cap.
                options.inSampleSize++;
            }

            int screenwidth;// sdcard图片的压缩后宽度
            int screenheight;// sdcard图片的压缩后高度
            // Keeps the aspect ratio while matching one target side. In the example, fitHeight
            // gives a width of 300 and a height of (int)(300*2000/1000) = 600; without mCrop the
            // other branch gives 200x400, which fits inside the target.
            if (fitHeight) {
                screenheight = (int) (sheight * 1.0 * options.outHeight / options.outWidth);
                screenwidth = sheight;
            } else {
                screenwidth = (int) (swidth * 1.0 * options.outWidth / options.outHeight);
                screenheight = swidth;
            }

            options.inJustDecodeBounds = false;
            defaultBitmap = BitmapFactory.decodeFile(filepath, options);
            if (defaultBitmap == null)
                return null;

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(defaultBitmap,
                    screenwidth, screenheight, true);
            if (scaledBitmap != null && scaledBitmap != defaultBitmap) {
                defaultBitmap.recycle();
                defaultBitmap = scaledBitmap;
            }

            // Crops the centre to sheight x swidth. In the example, x = (300-300)>>1 = 0 and y =
            // (600-400)>>1 = 100 give a 300x400 result.
            if (mCrop) {
                Bitmap cropBitmap = Bitmap.createBitmap(
                        defaultBitmap, // 原始图片
                        (defaultBitmap.getWidth() - sheight) >> 1,// 起始位置x坐标
                        ((defaultBitmap.getHeight() - swidth) >> 1), // 起始位置y坐标
                        sheight, // 宽
                        swidth);// 高
                // Each intermediate bitmap is recycled once a distinct replacement exists, so only
                // the final bitmap survives.
                if (cropBitmap != null && cropBitmap != defaultBitmap) {
                    defaultBitmap.recycle();
                    defaultBitmap = cropBitmap;
                }
            }

            return defaultBitmap;
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError, null is returned and nothing is retried.
            defaultBitmap = null;
        }
        return null;
    }

    public static Bitmap resizeBitmap(Bitmap bm, float width, float height) {
        int newWidth = (int) width;
        int newHeight = (int) height;
        Bitmap resized = null;
        try {
            // The float sizes are truncated to int and scaled without filtering; any Throwable,
            // such as a zero size, gives null.
            resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return resized;
    }

    public static Bitmap circleCrop(Bitmap bitmap) {
        // The output is a square of the shorter side. The source is drawn at the origin, so for a
        // non-square input the top-left square is kept, not the centre.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float r = size / 2f;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        try {
            Bitmap output = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawCircle(r, r, r, paint);
            // SRC_IN keeps source pixels only inside the white circle; the corners stay
            // transparent, and OutOfMemoryError returns null.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return output;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * 带边框的圆形图片
     *
     * @param source      原图
     * @param width       边框宽度
     * @param borderColor 边框颜色
     */
    public static Bitmap circleWithBorder(Bitmap source, int width, int borderColor) {
        // The output is the shorter side plus the border on both sides. For example, a 100x100
        // source with width 4 gives 108x108 and a filled circle of radius 54.
        int size = Math.min(source.getWidth(), source.getHeight()) + width * 2;
        float r = size / 2f;
        Bitmap output = Bitmap.createBitmap(size, size,
                Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        canvas.drawCircle(r, r, r, paint);

        // The source is drawn offset by the border width without clipping, so the ring shows only
        // where the source is transparent, as in the corners of circleCrop output.
        canvas.drawBitmap(source, width, width, null);
        return output;
    }

    /**
     * 捕获View 图像
     *
     * @param mView
     * @return
     */
    public static Bitmap captureMeasuredView(View mView) {
        if (mView == null) return null;
        Bitmap mBitmap = null;
        try {
            // An unmeasured view is measured and laid out here first. This replaces its layout
            // params with MATCH_PARENT by WRAP_CONTENT.
            if (mView.getMeasuredWidth() == 0 || mView.getMeasuredHeight() == 0) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                int displayWidth = PluginRely.getDisplayWidth();
                // 宽度固定为屏幕宽度
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
                // 高度不限，测量整个view
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                // The width is fixed to the display width and the height is left unspecified, so
                // the capture spans the view's full content height.
                mView.measure(widthMeasureSpec, heightMeasureSpec);
                mView.layout(0, 0, mView.getMeasuredWidth(),
                        mView.getMeasuredHeight());
            }
            mBitmap = Bitmap.createBitmap(mView.getMeasuredWidth(),
                    mView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mBitmap);
            try {
                Drawable bgDrawable = mView.getBackground();
                if (bgDrawable != null) bgDrawable.draw(c);
                mView.draw(c);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            System.gc();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * 捕获View 图像
     *
     * @param width 测量宽度
     * @return
     */
    public static Bitmap captureViewWithWidth(View mView, int width) {
        if (mView == null) return null;
        Bitmap mBitmap = null;
        try {
            // Same as captureMeasuredView, except the forced measure uses the given width instead
            // of the display width.
            if (mView.getMeasuredWidth() == 0 || mView.getMeasuredHeight() == 0) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                int displayWidth = width;
                // 宽度固定为指定宽度
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
                // 高度不限，测量整个view
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                mView.measure(widthMeasureSpec, heightMeasureSpec);
                mView.layout(0, 0, mView.getMeasuredWidth(),
                        mView.getMeasuredHeight());
            }
            mBitmap = Bitmap.createBitmap(mView.getMeasuredWidth(),
                    mView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mBitmap);
            try {
                Drawable bgDrawable = mView.getBackground();
                if (bgDrawable != null) bgDrawable.draw(c);
                mView.draw(c);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            System.gc();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        return mBitmap;
    }

    public static Bitmap scaleToHeight(Bitmap bmp, float heightInPixels) {
        // Derives one factor from the target height and applies it to both sides. For example, a
        // 200x100 bitmap scaled to 50 px uses 0.5 and becomes 100x50.
        float height = heightInPixels / bmp.getHeight();
        Bitmap resized = null;
        try {
            resized = Bitmap.createScaledBitmap(bmp, (int) ((float) bmp.getWidth() * height), (int) ((float) bmp.getHeight() * height), false);

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return resized;
    }

    /**
     * Used throughout this class as the single test for whether a bitmap can be drawn.
     */
    public static final boolean isRecycledOrNull(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return true;
        }
        return false;
    }

    public static Bitmap getDefaultCoverForType(int aType) {
        // Type 13 uses the cover_net resource directly from Resources, and every other type uses
        // cover_default_new through the cache. The cast assumes a BitmapDrawable, and a null
        // drawable falls through to return null.
        switch (aType) {
            case 13: {
                BitmapDrawable db = (BitmapDrawable) IreaderApplication.getInstance().getResources().getDrawable(R.drawable.cover_net);
                if (db != null) {
                    return db.getBitmap();
                }
            }
            break;
            default:
                return VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.cover_default_new);
        }
        return null;
    }


}
