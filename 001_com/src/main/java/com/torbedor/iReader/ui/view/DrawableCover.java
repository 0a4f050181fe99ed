/*
 * Book-cover drawable that shows a placeholder bitmap, with the book name wrapped on it and a
 * badge chosen by book type, until a real cover bitmap is supplied, then fades the cover in. The
 * fade is a CoverAnimation started on a host View through setCoverAnim. Each animation step stores
 * its progress in animProgress and invalidates the drawable, and draw sets the cover alpha from
 * that value. detachFromWindow and resetAnim end or restart this cycle, and setCover installs a
 * cover without a fade. In forceTitle mode the name is also drawn above the cover.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

import app.util.BitmapUtil;

public class DrawableCover extends BitmapDrawable {
    public Context context;
    public String mName;
    /** 默认占位图片 **/
    public Bitmap defaultBitmap;
    /**请求完成的图片bitmap**/
    public BitmapDrawable coverDrawable;
    public int mBookType;

    /** 封面颜色滤镜**/
    public ColorFilter colorFilter;
    /**
     * Fade progress from 0 to 1; the placeholder keeps being drawn under the cover until it
     * reaches 1.
     */
    public float animProgress;
    public boolean isAnimating = false;
    /**
     * Set only by the constructor that takes a text color; the title is then drawn on top of
     * everything instead of on the placeholder layer.
     */
    public boolean forceTitle;
    public String mCoverPath;
    /**
     * Explicit bounds size; 0 means the placeholder bitmap's size is used.
     */
    public int width;
    public int height;
    public Bitmap badgeBitmap;
    public Paint paint;
    public CoverAnimation coverAnimation;
    public Rect bounds;
    public Rect badgeSrcRect;
    public Rect badgeDstRect;
    /**
     * Bitmap last passed to setCoverAnim; getCoverBitmap returns it.
     */
    public Bitmap pendingCover;

    public int textSize;

    public int centerX;
    public int textTop;
    public TextPaint textPaint;
    public int paddingX;
    public int maxTextWidth;
    /**
     * Serves as a timer: it does not transform the host view, it only copies the interpolated time
     * into animProgress and redraws this drawable.
     */
    public class CoverAnimation extends Animation {



       public CoverAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            animProgress = interpolatedTime;
            invalidateSelf();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public DrawableCover(Context context, String name,Bitmap defaultBitmap, Bitmap coverBitmap, int book_type) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        mBookType = book_type;
        this.mName = name;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        initLayout(-1);
    }

    public DrawableCover(Context context, String name, Bitmap defaultBitmap, Bitmap coverBitmap) {
        this.context = context;
        this.defaultBitmap = defaultBitmap;
        this.mName = name;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        initLayout(-1);
    }


    public DrawableCover(Context context, String name, Bitmap defaultBitmap, Bitmap coverBitmap, int book_type, int textColor) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        mBookType = book_type;
        this.mName = name;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        forceTitle = true;
        initLayout(textColor);
    }

    public DrawableCover(Context context, String name, Bitmap defaultBitmap, Bitmap coverBitmap, int book_type, int w, int h) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        mBookType = book_type;
        this.width = w;
        this.height = h;
        this.mName = name;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        initLayout(-1);

    }

    private void initLayout(int textColor) {
        paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Without an explicit size, defaultBitmap must be non-null here. These bounds drive the
        // title layout and badge position; the bitmaps themselves are drawn into getBounds.
        bounds = new Rect(0, 0, width == 0 ? defaultBitmap.getWidth() : width, height == 0 ? defaultBitmap.getHeight() : height);
        centerX = bounds.right >> 1;
        if (!BitmapUtil.isRecycledOrNull(badgeBitmap = BitmapUtil.getDefaultCover(mBookType))) {
            badgeSrcRect = new Rect(0, 0, badgeBitmap.getWidth(), badgeBitmap.getHeight());
            int left = centerX - (badgeSrcRect.right >> 1);
            // The badge is centred horizontally with its bottom 10 dp above the bottom: bounds 300
            // x 400, a 60 x 20 badge and 10 dp = 30 px give left 120, top 350.
            int top = bounds.bottom - badgeSrcRect.bottom - Util.dipToPixel(context, 10);
            badgeDstRect = new Rect(left, top, left + badgeSrcRect.right, top + badgeSrcRect.bottom);
        }

        initTextPaint(textColor);
        coverAnimation = new CoverAnimation();
        // A cover given at construction is shown fully at once, with no fade.
        if (coverDrawable != null) {
            animProgress = 1;
        }
    }

    /**
     * Cancels a running fade and jumps to the fully shown cover, so nothing stays half faded.
     */
    public void detachFromWindow() {
        if (isAnimating) {
            coverAnimation.cancel();
            isAnimating = false;
            animProgress = 1;
            invalidateSelf();
        }
    }

    private void initTextPaint(int textColor) {
        textSize = Util.dipToPixel2(IreaderApplication.getInstance(), 18);
        paddingX = Util.dipToPixel2(context, 10);
        textTop = Util.dipToPixel2(context, 35);
        // Text may use the width minus 10 dp of padding on each side; each line is centred on
        // centerX.
        maxTextWidth = bounds.right - (paddingX << 1);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Only 0 selects the built-in color; any other value, including the -1 passed by
        // constructors without a color, is used as given.
        if (textColor == 0) {
            textPaint.setColor(0xFF743E23);
        } else {
            textPaint.setColor(textColor);
        }
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The placeholder shows while there is no usable cover or the fade is unfinished, so the
        // cover fades in over it.
        if (coverDrawable == null || BitmapUtil.isRecycledOrNull(coverDrawable.getBitmap()) || animProgress < 1) {
            canvas.drawBitmap(defaultBitmap, null, getBounds(), paint);
        }
        if (!forceTitle && (coverDrawable == null || BitmapUtil.isRecycledOrNull(coverDrawable.getBitmap()) || animProgress < 1)) {
            drawTitle(canvas);
            if (!BitmapUtil.isRecycledOrNull(badgeBitmap)) {
                canvas.drawBitmap(badgeBitmap, badgeSrcRect, badgeDstRect, null);
            }
        }
        if (coverDrawable != null && !BitmapUtil.isRecycledOrNull(coverDrawable.getBitmap())) {
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());
            // Once more than the animation duration has passed since its start time, the cover is
            // drawn opaque. Before that its alpha follows animProgress; for example, 0.4 gives
            // 102.
            if (AnimationUtils.currentAnimationTimeMillis() - coverAnimation.getStartTime() > coverAnimation.getDuration()) {
                coverDrawable.setAlpha(255);
            } else {
                coverDrawable.setAlpha((int) (animProgress * 255f));
            }
            coverDrawable.draw(canvas);
        }
        if (forceTitle) {
            drawTitle(canvas);
        }

    }


    /**
     * Wraps the name by summing glyph widths into lines no wider than maxTextWidth, starting at
     * baseline textTop and stopping before endY, which leaves textTop plus one line of room at the
     * bottom. A finished line is drawn at its own baseline, which is startY - fontHeight after
     * startY has advanced. With width 240 and 30 px glyphs, 8 characters fit and the 9th brings
     * the total to 270; for Chinese text, characters 0 to 7 are drawn and the next line starts at
     * index 8 with width 30.
     */
    private void drawTitle(Canvas canvas) {
        if (coverDrawable != null && animProgress == 1 && !forceTitle) {
            return;
        }
        if (TextUtils.isEmpty(mName)) {
            return;
        }
        StringBuilder builder = new StringBuilder(mName);
        int textLen = builder.length();
        float[] widths = new float[textLen];
        textPaint.getTextWidths(mName, widths);
        float textWidth = 0;
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int fontHeight = fm.bottom - fm.top;
        int startY = textTop;
        int endY = bounds.bottom - startY - fontHeight;
        int startIndex = 0;
        int lastLineBreakIndex = -1;
        int i = 0;
        for (i = 0; i < textLen; i++) {
            if (startY >= endY) {
                break;
            }
            char c = builder.charAt(i);
            textWidth = textWidth + widths[i];
            if (textWidth > maxTextWidth) {
                startY = startY + fontHeight;
                // If the new line would pass endY, the character that overflowed and the one after
                // it become dots (a dot is appended at the end of the text), the line so far plus
                // the dots is drawn, and the loop then stops.
                if (startY > endY) {
                    lastLineBreakIndex = i + 1;
                    builder.setCharAt(i, '.');
                    if (textLen < lastLineBreakIndex + 1) {
                        builder.append('.');
                    } else {
                        builder.setCharAt(lastLineBreakIndex, '.');
                    }
                    canvas.drawText(builder, startIndex, lastLineBreakIndex + 1, centerX, startY - fontHeight,
                            textPaint);
                    startIndex = lastLineBreakIndex;
                } else {
                    // Inside a word after an earlier space: the line is cut just after that space
                    // and the word restarts on the next line, with i moved back so the width count
                    // begins there.
                    if (c != ' ' && lastLineBreakIndex >= 0) {// 英文单词切断
                        if (lastLineBreakIndex <= startIndex) {
                            i = startIndex;
                            c = builder.charAt(i);
                        } else {
                            canvas.drawText(builder, startIndex, lastLineBreakIndex, centerX, startY - fontHeight,
                                    textPaint);
                            startIndex = lastLineBreakIndex;
                            i = startIndex;
                        }
                    } else {// 中文字符截断，或者空格截断
                        canvas.drawText(builder, startIndex, i, centerX, startY - fontHeight, textPaint);
                        startIndex = i;
                    }
                }
                // The new line's width starts with the character at i, and any pending word break
                // is dropped.
                textWidth = widths[i];
                lastLineBreakIndex = -1;
            }
            // A space marks the position after it as a place to cut; a character above 255 clears
            // that mark, so such text is cut wherever it overflows.
            if (c == ' ') {// 单词切断
                lastLineBreakIndex = i + 1;
            } else if (c > 255) {// 汉字
                lastLineBreakIndex = -1;
            }
        }
        // Draws the remaining text that never overflowed, at the current baseline, provided it is
        // still above endY.
        if (startIndex < i && startY < endY) {
            canvas.drawText(builder, startIndex, i, centerX, startY, textPaint);
        }
    }

    /**
     * Reports the placeholder size (0 without a placeholder), regardless of the width and height
     * constructor arguments.
     */
    @Override
    public int getIntrinsicHeight() {
        return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {

        return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
    }

    /**
     * Alpha set from outside is ignored; the only alpha change is the cover fade in draw.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Stored so draw can apply it to the cover, and set on the paint used for the placeholder.
        this.colorFilter = cf;
        paint.setColorFilter(cf);
    }

    /**
     * The bounds, badge position and text layout computed at construction keep the old size.
     */
    public void resetDefaultBitmap(Bitmap bitmap) {
        defaultBitmap =bitmap;
    }

    /**
     * Clears the host view's animation and the cover, so the placeholder and title show again
     * until a new cover arrives.
     */
    public void resetAnim(View v) {
        isAnimating = false;
        v.clearAnimation();
        animProgress = 0;
        coverDrawable = null;
        invalidateSelf();
    }
    
    public void setCoverAnim(Bitmap bitmap, View v) {
        // Passing the same bitmap again is ignored, so repeated calls do not restart the fade.
        if (coverDrawable != null && coverDrawable.getBitmap() == bitmap){
            return;
        }
        if (!BitmapUtil.isRecycledOrNull(bitmap)) {
            isAnimating = true;
            coverDrawable = new BitmapDrawable(bitmap);
            pendingCover = bitmap;
            v.startAnimation(coverAnimation);
            invalidateSelf();
        } else {
            // A null or recycled bitmap removes the cover without redrawing.
            coverDrawable = null;
        }
    }
    
    public void setCover(Bitmap bitmap) {
        if (!BitmapUtil.isRecycledOrNull(bitmap)) {
            // animProgress is forced to 1 only when no fade is running; a fade already running
            // continues with the new bitmap.
            if (!isAnimating) {
                isAnimating = false;
                animProgress = 1;
            }
            coverDrawable = new BitmapDrawable(bitmap);
            invalidateSelf();
        } else {
            coverDrawable = null;
        }
    }
    public Bitmap getBackground(){
        return defaultBitmap;
    }
    public Bitmap getCoverBitmap(){
        return pendingCover;
    }
    public BitmapDrawable getCoverDrawable(){
        return coverDrawable;
    }
}
