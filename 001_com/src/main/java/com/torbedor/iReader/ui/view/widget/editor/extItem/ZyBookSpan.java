/*
 * Draws an inserted book as a card across the editor width: a rounded background, a cover with a
 * shadow and outline, a title and author shortened to fit, and an optional right arrow. The
 * constructor works out every layout value once and may start an asynchronous cover load; when the
 * load succeeds, the callback is asked to redraw. drawInner runs after the base class has moved
 * the canvas to the span's origin and only paints from the stored values. setHasMore shortens the
 * text again because the arrow takes space from the text area.
 */
package com.torbedor.iReader.ui.view.widget.editor.extItem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorUiUtil;

import app.util.StringUtil;

public class ZyBookSpan extends ZyReplacementSpan {

    public static final int coverWidth = PluginRely.getDimen(R.dimen.dp_30);
    public static final int coverHeight = PluginRely.getDimen(R.dimen.dp_40);
    public static final int coverOffset = PluginRely.getDimen(R.dimen.dp_4);
    public static final int coverPaddingBottom = PluginRely.getDimen(R.dimen.dp_6);
    public static final int textLeftPadding = PluginRely.getDimen(R.dimen.dp_12);
    public static final int titleGap = PluginRely.getDimen(R.dimen.dp_8);
    public Paint coverPlaceholderPaint;
    public Paint bgPaint;
    public RectF bgRect;
    public NinePatchDrawable shadowDrawable;
    public Rect shadowRect;
    public RectF coverRect;
    public Bitmap coverBitmap;
    public Paint outlinePaint;
    public Paint titlePaint;
    public Paint authorPaint;
    public static final int paddingTop = PluginRely.getDimen(R.dimen.dp_10);
    public static final int lineSpacing = PluginRely.getDimen(R.dimen.dp_4);
    public static final int arrowSize = PluginRely.getDimen(R.dimen.dp_12);
    public static final int arrowMarginRight = PluginRely.getDimen(R.dimen.dp_12);

    public boolean hasMore = false;
    public Drawable arrowDrawable;
    public Drawable selectDrawable;
    public int spanHeight;
    public BookInsertInfo bookInfo;

    public ZyBookSpan(BookInsertInfo info) {
        bookInfo = info;
        coverRect = new RectF();
        shadowRect = new Rect();
        // The HEIGHT_EXTRA bands above and below lie outside the visible card, because the
        // background, selection and content rects are all inset by HEIGHT_EXTRA.
        spanHeight = paddingTop * 2 + coverHeight + HEIGHT_EXTRA * 2;

        if (bookInfo != null && !StringUtil.isEmpty(bookInfo.pic)) {
            final String iconPath = PluginRely.getDownloadFullIconPathHashCode(bookInfo.pic);
            // The cache is tried synchronously first, and the network load runs only when no
            // usable bitmap comes back.
            coverBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), iconPath, coverWidth, coverHeight);
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                VolleyLoader.getInstance().get(bookInfo.pic, iconPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.mBitmap;
                        // The cache-key check keeps a response for a different path from replacing
                        // this span's cover.
                        if (bitmap != null && !bitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(iconPath)) {
                            coverBitmap = response.mBitmap;
                            if (mCallback != null) {
                                // Null is passed instead of this span, so the receiver cannot tell
                                // which span asked for the redraw.
                                mCallback.invalidate(null);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                }, coverWidth, coverHeight);
            }
        }

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(PluginRely.getColor(R.color.editor_bg_book));

        coverPlaceholderPaint = new Paint();
        coverPlaceholderPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        coverPlaceholderPaint.setAntiAlias(true);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setColor(ThemeManager.getInstance().getColor(R.color.editor_book_outline));
        outlinePaint.setAntiAlias(true);

        titlePaint = new Paint();
        titlePaint.setColor(APP.getResources().getColor(R.color.common_text_secondary));
        titlePaint.setTextSize(Util.dipToPixel2(12));
        titlePaint.setAntiAlias(true);

        authorPaint = new Paint();
        authorPaint.setColor(APP.getResources().getColor(R.color.common_text_tertiary));
        authorPaint.setTextSize(Util.dipToPixel2(11));
        authorPaint.setAntiAlias(true);

        // These must be set before ellipsizeText runs, because its width limit depends on
        // textStartX. At this point hasMore is still false, so no space is held back for the
        // arrow.
        coverLeft = textLeftPadding;
        textStartX = coverLeft + coverWidth + titleGap;

        // appendAudioTag reads bookInfo, so it is called only when bookInfo is non-null.
        titleText = ellipsizeText(titlePaint, bookInfo == null ? "" : appendAudioTag(bookInfo.bookName), true);
        authorText = ellipsizeText(authorPaint, bookInfo != null ? bookInfo.author : "", false);
        titleMetrics = titlePaint.getFontMetrics();
        authorMetrics = authorPaint.getFontMetrics();
        titleHeight = measureTextBounds(titlePaint, titleText).height();
        authorHeight = measureTextBounds(authorPaint, authorText).height();

        selectDrawable = PluginRely.getDrawable(R.drawable.editor_book_select);
        // The selection frame covers only the card, leaving out the CLOSE_EXTRA strip on the right
        // and the HEIGHT_EXTRA bands.
        selectDrawable.setBounds(0, HEIGHT_EXTRA, getWidth() - CLOSE_EXTRA, getHeight() - HEIGHT_EXTRA);
        shadowDrawable = (NinePatchDrawable) PluginRely.getDrawable(R.drawable.bookcover_shadow_below40);
        // The shadow reaches coverOffset past the cover on each side and coverPaddingBottom below
        // it.
        shadowRect.set(coverLeft - coverOffset, paddingTop + HEIGHT_EXTRA, coverLeft + coverWidth + coverOffset, paddingTop + HEIGHT_EXTRA + coverHeight + coverPaddingBottom);
        shadowDrawable.setBounds(shadowRect);
        arrowDrawable = PluginRely.getDrawable(R.drawable.arrow_right_accent);
        // Centres the arrow vertically: a 12px arrow in a 100px span gets top 44 and bottom 56.
        arrowDrawable.setBounds(getWidth() - CLOSE_EXTRA - arrowMarginRight - arrowSize,
                (spanHeight - arrowSize) / 2,
                getWidth() - CLOSE_EXTRA - arrowMarginRight,
                (spanHeight + arrowSize) / 2);

    }

    public int coverLeft;
    public int textStartX;
    public String titleText;
    public String authorText;
    public Paint.FontMetrics titleMetrics;
    public Paint.FontMetrics authorMetrics;
    public int titleHeight;
    public int authorHeight;

    /**
     * Titles of voice and album books get a listening tag. The caller must make sure bookInfo is
     * non-null.
     */
    private String appendAudioTag(String title) {
        if (bookInfo.bookType == CONSTANT.BOOKTYPE_VOICE || bookInfo.bookType == CONSTANT.BOOKTYPE_ALBUM) {
            return title + " (听书)";
        }
        return title;
    }

    /**
     * The width of one CJK character serves as the unit for how many characters fit. Titles keep
     * their start and end around "...", while other text keeps its start and then grows one
     * character at a time while it still fits.
     */
    private String ellipsizeText(Paint paint, String text, boolean isTitle) {
        if (TextUtils.isEmpty(text)) return "";
        int textWidth = (int) paint.measureText(text);
        int extra = hasMore ? arrowSize + arrowMarginRight : 0;
        int wordWidth = (int) paint.measureText("阅");
        int maxTextWidth = getWidth() - textStartX - textLeftPadding - CLOSE_EXTRA - extra;
        if (textWidth > maxTextWidth) {
            // With maxTextWidth 300 and wordWidth 20, maxCount is 15, so a long title becomes its
            // first 7 characters, "...", and its last 7.
            int maxCount = maxTextWidth / wordWidth;
            String result = text;
            // Text that is wider than the limit but no longer than maxCount characters is returned
            // unchanged.
            if (text.length() > maxCount) {
                if (isTitle) {
                    String substring = text.substring(0, maxCount / 2) + "..." + text.substring(text.length() - (maxCount / 2), text.length());
                    float repairWidth = maxTextWidth - paint.measureText(substring);
                    // If more than two characters' width is left over and the text is long enough,
                    // one more character is kept at each end.
                    if (repairWidth > wordWidth * 2) {
                        if (text.length() > maxCount + 2) {
                            result = text.substring(0, maxCount / 2 + 1) + "..." + text.substring(text.length() - (maxCount / 2 + 1), text.length());
                            substring = result;
                        }
                    }
                    result = substring;
                } else {
                    result = text.substring(0, maxCount) + "...";
                    // Each step measures the next longer prefix with "..." and keeps it only if it
                    // still fits.
                    while (maxCount + 1 < text.length() && paint.measureText(text.substring(0, maxCount + 1) + "...") <= maxTextWidth) {
                        maxCount++;
                        result = text.substring(0, maxCount) + "...";
                    }
                }
            }
            text = result;
        }
        return text;
    }

    @Override
    public void drawInner(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        // Built once on first draw, so its width is the one getWidth and CLOSE_EXTRA gave at that
        // moment.
        if (bgRect == null) {
            bgRect = new RectF(0, HEIGHT_EXTRA, getWidth() - CLOSE_EXTRA, getHeight() - HEIGHT_EXTRA);
        }
        canvas.drawRoundRect(bgRect, COMMON_CORNER, COMMON_CORNER, bgPaint);

        int offsetTop = paddingTop + HEIGHT_EXTRA;
        shadowDrawable.draw(canvas);
        coverRect.set(coverLeft, offsetTop, coverLeft + coverWidth, offsetTop + coverHeight);
        // A missing or recycled bitmap shows a flat placeholder rectangle of the same size.
        if (coverBitmap == null || coverBitmap.isRecycled()) {
            canvas.drawRect(coverLeft, offsetTop, coverLeft + coverWidth, offsetTop + coverHeight, coverPlaceholderPaint);
        } else {
            canvas.drawBitmap(coverBitmap, null, coverRect, paint);
        }
        // The outline is drawn after the cover so it lies on top of the bitmap's edges.
        canvas.drawRect(coverRect, outlinePaint);

        if (bookInfo != null) {
            // Centres the title, spacing and author as one block: a height of 100 with title 16,
            // spacing 4 and author 14 gives textTop = (100 - 34) / 2 = 33.
            float textTop = (getHeight() - (titleHeight + lineSpacing + authorHeight)) / 2f;
            // The title baseline sits half the title's line height (bottom minus top) below
            // textTop.
            float startY = (titleMetrics.bottom - titleMetrics.top) / 2 + textTop;
            if (titleText != null) canvas.drawText(titleText, textStartX, startY, titlePaint);
            if (!TextUtils.isEmpty(authorText)) {
                // The author baseline moves down half the title line height, then lineSpacing,
                // then half the author line height; the term is subtracted because top minus
                // bottom is negative.
                canvas.drawText(authorText, textStartX, startY + (titleMetrics.bottom - titleMetrics.top) / 2 + lineSpacing
                        - (authorMetrics.top - authorMetrics.bottom) / 2, authorPaint);
            }
        }

        if (hasMore) {
            arrowDrawable.draw(canvas);
        }
    }

    @Override
    public int getHeight() {
        return spanHeight;
    }

    @Override
    public int getCloseMarginTop() {
        // Zero margins place the close icon flush with the span's top-right corner, inside the
        // CLOSE_EXTRA and HEIGHT_EXTRA bands.
        return 0;
    }

    @Override
    public int getCloseMarginRight() {
        return 0;
    }

    @Override
    public Drawable getSelectDrawable() {
        return selectDrawable;
    }

    @Override
    public int getWidth() {
        // Depends on the current display width, so layout built in the constructor reflects the
        // width at creation time.
        return ZyEditorUiUtil.getDisplayWidth() - (EDITTEXT_PADDING_HOR + MARGIN_BG_HOR) * 2;
    }

    public BookInsertInfo getSource() {
        return bookInfo;
    }

    @VersionCode(11200)
    @Override
    public boolean handleTouchEvent(int x, int y) {
        // A tap on the close icon is handled first. Any other tap inside the span selects it with
        // the animate flag set, but still returns false.
        boolean result = super.handleTouchEvent(x, y);
        if (!result && isTouchInSpanZone(x, y)) {
            // 选中自身
            setSelected(true, true);
        }
        return result;
    }

    @VersionCode(11200)
    public void setHasMore(boolean b) {
        hasMore = b;
        // Unlike the constructor, this path reads bookInfo without a null check, so bookInfo must
        // be set. Turning hasMore on reserves arrowSize + arrowMarginRight of text width.
        titleText = ellipsizeText(titlePaint, appendAudioTag(bookInfo.bookName), true);
        authorText = ellipsizeText(authorPaint, bookInfo.author, false);
    }

}
