/*
 * Base for editor block spans that replace text with a custom-drawn card. getSize reports a fixed
 * line width and forces the line metrics around the subclass height. draw aligns the card to the
 * bottom of the line, records its rect in mLocationInEditText, hands content drawing to drawInner,
 * and adds the selection drawable and close icon while selected. Touch tests use that recorded
 * rect, so they only give meaningful answers after a draw. Selection changes, redraw requests and
 * close taps are reported through Callback.
 */
package com.torbedor.iReader.ui.view.widget.editor.extItem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorUiUtil;

public abstract class ZyReplacementSpan extends ReplacementSpan {
    public Callback mCallback;
    public Bitmap closeBitmap;

    @VersionCode(11200)
    public Rect getContentLocationInParent() {
        // Trims the CLOSE_EXTRA strip on the right and the HEIGHT_EXTRA bands top and bottom,
        // leaving the card's visible area.
        Rect rect = new Rect(mLocationInEditText);
        rect.right -= CLOSE_EXTRA;
        rect.top += HEIGHT_EXTRA;
        rect.bottom -= HEIGHT_EXTRA;
        return rect;
    }

    public interface Callback {
        void invalidate(ZyReplacementSpan span);

        @VersionCode(11200)
        void onSelectStatusChanged(ZyReplacementSpan span, boolean selected, boolean lastSelect, boolean animate);

        @VersionCode(11200)
        void onImgReady();

        void clickClose(ZyReplacementSpan span);

    }

    public static final int MARGIN_BG_HOR = 0;
    public int marginLeft;
    public static final int marginBgVer = 0;
    public static final int descentOffset = Util.dipToPixel2(9);
    public static final int EDITTEXT_PADDING_HOR = Util.dipToPixel2(20);
    public static final int MARGIN_CLOSE = -Util.dipToPixel2(10);
    public static final int COMMON_CORNER = PluginRely.getDimen(R.dimen.dp_4);//圆角大小
    public static final int HEIGHT_EXTRA = PluginRely.getDimen(R.dimen.dp_10);
    /**
     * This is a mutable static that setHorizontalExtra changes for every span, but layout that
     * subclasses already computed from it keeps the old value.
     */
    public static int CLOSE_EXTRA = PluginRely.getDimen(R.dimen.dp_10);

    /**
     * Returned by getSize as the width the layout reserves: the display width minus both editor
     * paddings, minus one more pixel.
     */
    public int mTotalWidth = ZyEditorUiUtil.getDisplayWidth() - EDITTEXT_PADDING_HOR * 2 - 1;
    public Paint.FontMetricsInt fontMetrics;

    public ZyReplacementSpan() {
        initMarginHor();
        mLocationInEditText = new Rect();
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(PluginRely.getDimen(R.dimen.dp_1));
        borderPaint.setColor(APP.getResources().getColor(R.color.common_accent_primary));
        closeBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.zyeditor_span_close);
    }

    public void initMarginHor() {
        marginLeft = MARGIN_BG_HOR;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getCloseMarginTop();

    public abstract int getCloseMarginRight();

    public abstract Drawable getSelectDrawable();

    public Rect mLocationInEditText;

    @Override
    public void draw(@NonNull Canvas canvas,
                     CharSequence text,
                     @IntRange(from = 0) int start,
                     @IntRange(from = 0) int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     @NonNull Paint paint) {

        // Usually already filled by getSize; reading it from the paint here covers a draw that
        // comes without an earlier measure.
        if (fontMetrics == null) {
            fontMetrics = paint.getFontMetricsInt();
        }
        // 居底
        int transY = y + fontMetrics.descent - getHeight();
        if (transY < top) {
            transY = top;
        }
        transY += marginBgVer;

        canvas.save();
        canvas.translate(x + marginLeft, transY);

        // The recorded rect uses the same coordinates as x and y, and the touch methods compare
        // against it.
        mLocationInEditText.left = (int) (x + marginLeft);
        mLocationInEditText.top = transY;
        mLocationInEditText.right = mLocationInEditText.left + getWidth();
        mLocationInEditText.bottom = mLocationInEditText.top + getHeight();

        drawInner(canvas, text, start, end, x, top, y, bottom, paint);

        // The selection frame and close icon are painted after drawInner so they appear above the
        // content.
        if (selected) {
            if (getSelectDrawable() != null)
                getSelectDrawable().draw(canvas);
            if (closeBitmap != null && !closeBitmap.isRecycled()) {
                // The close icon's right edge sits getCloseMarginRight pixels in from the span's
                // right edge.
                canvas.drawBitmap(closeBitmap,
                        getWidth() - getCloseMarginRight() - closeBitmap.getWidth(),
                        getCloseMarginTop(),
                        paint);
            }
        }

        canvas.restore();
    }

    public abstract void drawInner(@NonNull Canvas canvas,
                                   CharSequence text,
                                   @IntRange(from = 0) int start,
                                   @IntRange(from = 0) int end,
                                   float x,
                                   int top,
                                   int y,
                                   int bottom,
                                   @NonNull Paint paint);

    public Paint borderPaint;

    public boolean selected = false;

    @VersionCode(11200)
    public Rect getLocationInParent() {
        return mLocationInEditText;
    }

    @Override
    public int getSize(@NonNull Paint paint,
                       CharSequence text,
                       @IntRange(from = 0) int start,
                       @IntRange(from = 0) int end,
                       @Nullable Paint.FontMetricsInt fm) {
        fontMetrics = paint.getFontMetricsInt();

        if (fm != null) {
            // Splits the height around the baseline, with descentOffset taken off the descent. A
            // height of 100 with a descentOffset of 27px gives ascent -50 and descent 23.
            int ascent = getHeight() / 2 + marginBgVer;
            int descent = getHeight() / 2 + marginBgVer - descentOffset;
            fm.ascent = -ascent;
            fm.top = -ascent;
            fm.bottom = descent;
            fm.descent = descent;
        }
        // Reports mTotalWidth rather than getWidth, so the reserved width does not depend on the
        // subclass.
        return mTotalWidth;
    }

    private boolean isTouchOnClose(int x, int y) {
        // The hit box extends from the right edge by the bitmap width plus twice the right margin,
        // and down from the top by the bitmap height plus twice the top margin. The strict
        // comparisons leave the border pixels out.
        return closeBitmap != null
                && x > mLocationInEditText.right - getCloseMarginRight() * 2 - closeBitmap.getWidth()
                && x < mLocationInEditText.right
                && y > mLocationInEditText.top
                && y < mLocationInEditText.top + getCloseMarginTop() * 2 + closeBitmap.getHeight();
    }

    /**
     * 处理点击事件
     */
    public boolean handleTouchEvent(int x, int y) {
        if (mCallback != null && isTouchOnClose(x, y)) {
            mCallback.clickClose(this);
            return true;
        }
        return false;
    }

    /**
     * 拦截事件
     */
    public boolean interceptTouchEvent(int x, int y) {
        return isTouchInSpanZone(x, y);
    }

    public boolean isTouchInSpanZone(int x, int y) {
        return mLocationInEditText.contains(x, y);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void setSelected(boolean selected) {
        setSelected(selected, false);
    }

    public void setSelected(boolean selected, boolean detailInfo) {
        // The callback hears every call, even when the state does not change, with the previous
        // state passed as lastSelect. A redraw is requested only when the state actually changes.
        if (mCallback != null)
            mCallback.onSelectStatusChanged(this, selected, this.selected, detailInfo);
        if (this.selected != selected) {
            this.selected = selected;
            if (mCallback != null)
                mCallback.invalidate(this);
        }
    }

    @VersionCode(11200)
    public static void setHorizontalExtra(int extra) {
        ZyReplacementSpan.CLOSE_EXTRA = extra;
    }

    public Rect measureTextBounds(@NonNull Paint paint, @NonNull String text) {
        Rect rect = new Rect();
        // An empty string gives an empty rect, so its measured height is zero.
        if (TextUtils.isEmpty(text)) return rect;
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }
}
