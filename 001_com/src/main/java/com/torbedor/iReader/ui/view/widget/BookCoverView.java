/*
 * Draws a book cover view at a fixed size with an optional drop shadow, stereo overlay, text tag,
 * book-type icon, selection checkbox and night-mode mask. Sizing comes first: setStyle,
 * setCoverWidth or setCoverWHEqual compute mWidth, mHeight and the cover, inner and shadow rects.
 * onMeasure reports those sizes, and the draw steps and loader requests use them, so a cover
 * loaded before sizing asks for a zero-sized image and lays out no tag text. setCover turns its
 * input into a cache key held in coverPath and tries a local or memory-cached bitmap first. On a
 * miss it fetches over the network; the callback keeps the image only while the key still matches,
 * then fades it in through coverPaint's alpha. onDraw paints the layers in a fixed order with
 * subclass hooks between them, and refresh() lets setters run off the main thread.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import local.shelf.LocalBookImporter;

import app.bookshelf2.BookUtils;

import app.util.BitmapUtil;

import app.reader.ReadCoverHelper;

/**
 * 书籍封面控件：
 * 支持网络加载、默认封面自绘、淡入动画、标签与选择框绘制等。
 */
public class BookCoverView extends View {

    /**
     * 大尺寸封面，宽度180dp，比例3:4，有阴影
     */
    @Deprecated
    public static final int STYLE_BIG = 1;
    /**
     * 普通尺寸封面，宽度92dp，比例3:4，有阴影
     */
    @Deprecated
    public static final int STYLE_NORMAL = 2;
    /**
     * 普通尺寸封面，宽度92dp，比例3:4，阴影0dp
     */
    @Deprecated
    public static final int STYLE_NORMAL_WITHOUT_SHADOW = 3;

    /**
     * 小尺寸封面，宽度60dp，比例3:4，有阴影
     */
    @Deprecated
    public static final int STYLE_SMALL = 4;

    /**
     * 小尺寸封面，宽度60dp，比例3:4，阴影0dp
     */
    @Deprecated
    public static final int STYLE_SMALL_WITHOUT_SHADOW = 5;

    /**
     * 最小尺寸封面，宽度30dp，比例3:4，阴影0
     */
    @Deprecated
    public static final int STYLE_MIN = 6;

    /**
     * 封面宽度固定为30dp，阴影0
     */
    public static final int STYLE_PX30 = 11;
    /**
     * 封面宽度固定为60dp，有阴影
     */
    public static final int STYLE_PX60 = 12;
    /**
     * 封面宽度固定为60dp，阴影0dp
     */
    public static final int STYLE_PX60_WITHOUT_SHADOW = 13;

    /**
     * 封面宽度固定为80dp，有阴影
     */
    public static final int STYLE_PX80 = 14;
    /**
     * 封面宽度固定为80dp，阴影0dp
     */
    public static final int STYLE_PX80_WITHOUT_SHADOW = 15;
    /**
     * 封面宽度固定为92dp，有阴影
     */
    public static final int STYLE_PX92 = 16;
    /**
     * 封面宽度固定为92dp，阴影0dp
     */
    public static final int STYLE_PX92_WITHOUT_SHADOW = 17;

    /**
     * 无标签
     */
    @VersionCode(10500)
    public static final int TAG_TYPE_NONE = 0;
    /**
     * 更新标签
     */
    @VersionCode(10500)
    public static final int TAG_TYPE_UPDATE = 1;
    /**
     * 已读完标签
     */
    @VersionCode(10800)
    public static final int TAG_TYPE_READ = 2;
    /**
     * 通用已读标签
     */
    @VersionCode(10900)
    public static final int TAG_TYPE_COMMON_READ = 3;

    /**
     * 书籍榜单标签
     */
    @VersionCode(11400)
    public static final int TAG_TYPE_BOOK_RANGE = 4;

    /**
     * 最新标签
     */
    public static final int TAG_TYPE_BOOK_LATEST = 5;

    /**
     * Runs from 0 to 1 over 400 ms and sets coverPaint's alpha on each frame, so it affects only
     * the loaded cover bitmap, which is the one thing drawn with coverPaint.
     */
    public ValueAnimator fadeAnimator;
    //整体尺寸
    public int mWidth;
    /**
     * Full measured height including the bottom shadow; onMeasure returns mWidth x mHeight
     * whatever the parent's measure spec says.
     */
    public int mHeight;
    /**
     * Shadow margin on each of the left and right sides; mWidth is the cover width plus twice
     * this.
     */
    public int mShadowWidth;
    /**
     * Both sizing methods set this to 0, so the cover always starts at the top of the view.
     */
    public int mShadowHeightTop;
    public int mShadowHeightBottom;
    /**
     * Tag icon size and offsets from the cover's bottom-left corner, chosen by updateTag from the
     * cover width.
     */
    public int mTagWidth;
    public int mTagHeight;
    public int mTagMarginLeft;
    public int mTagMarginBottom;
    //绘制区域
    //书籍封面rect，描边将会占用该rect的边沿，在绘制自定义封面时需要注意
    public Rect mRectCover;
    //标签图标rect
    public Rect mRectTag;
    //阴影区域rect
    public Rect mRectShadow;
    //封面宽度
    public static final int SIZE_PX30 = (int) Util.dipToPixel4(30.0f);
    /**
     * Computed once when the class loads and truncated to whole pixels.
     */
    public static final int SIZE_PX60 = (int) Util.dipToPixel4(60.0f);
    public static final int SIZE_PX80 = (int) Util.dipToPixel4(80.0f);
    public static final int SIZE_PX92 = (int) Util.dipToPixel4(92.0f);


    /**
     * 默认封面描边与背景边沿之间的间距
     */
    public int coverEdge;
    //选择框图标
    public Bitmap unselectedBitmap;
    /**
     * Loaded lazily by updateSelectStatus the first time selection mode is entered, and again if
     * recycled.
     */
    public Bitmap selectedBitmap;
    //绘制控件
    public Paint pressedMaskPaint;
    /**
     * Parsed as an ARGB string with alpha 0x80 (128 of 255) over black; drawMask paints it over
     * the cover at most once per frame.
     */
    public Paint maskPaint;
    /**
     * Its alpha is driven by fadeAnimator and reset to 255 by loadCover, so a cached cover never
     * shows at a half-finished fade.
     */
    public Paint coverPaint;
    /**
     * Stroke width is twice coverEdge; drawCoverEdge centres it on a rect inset by coverEdge, so
     * the stroke runs from the cover's outer edge 2 px inward.
     */
    public Paint borderPaint;
    /**
     * Fills the placeholder when there is no cover bitmap, and the background of a generated
     * default cover.
     */
    public Paint backgroundPaint;
    //阴影
    public NinePatchDrawable shadowDrawable;
    //封面内部的浅色描边
    public Rect innerRect;
    /**
     * Outlines innerRect in the placeholder and the inner frame of a generated default cover.
     */
    public Paint thinBorderPaint;
    /**
     * Non-null only after updateStereo has picked a nine-patch for the current cover width;
     * clearStereo drops it.
     */
    public NinePatchDrawable stereoDrawable;
    /**
     * Filled over the cover rect as the last draw step while the reader's night mode is on.
     */
    public Paint nightMaskPaint;

    /**
     * -1 means the stereo overlay is off; otherwise it holds the cover width the current
     * stereoDrawable was chosen for, so a resize can pick a new one.
     */
    public int stereoWidth;

    /**
     * 封面标签图标
     */
    public Bitmap tagBitmap;
    /**
     * Picks the self variant rather than the voice variant of the tag icon in updateTag.
     */
    public boolean tagSelf;

    //是否处于选择模式
    public boolean selected;
    //图标状态，已选/未选
    public boolean checked;
    //是否已经绘制过遮罩层
    public boolean maskDrawn;
    //网络书籍封面相关
    public Bitmap coverBitmap;
    //默认封面
    public Bitmap defaultCover;
    //是否显示标签
    public boolean tagVisible = true;
    //是否开始封面载入动画，默认开启
    public boolean animEnabled = true;
    /**
     * Holds the cache key of the cover shown or being loaded, not necessarily the URL. It is
     * compared to skip reloading the same cover and to drop late network responses.
     */
    public String coverPath;
    /**
     * One listener only; it gets a null container when a cover is found without a network fetch,
     * or when it is cleared through setCover(int, String).
     */
    public ImageListener imageListener;
    /**
     * Empty or null means no text tag; both layoutTagText and drawTagText skip then.
     */
    public String tagText;
    public Paint tagTextPaint;
    /**
     * Baseline origin for the tag text, computed by layoutTagText.
     */
    public Point tagTextPosition;
    /**
     * Rounded background behind the tag text at the cover's top-right corner; setRTTag creates it
     * lazily and sets its colour.
     */
    public GradientDrawable tagDrawable;

    /**
     * Each constructor runs init(), which builds paints and rects but sets no size, so the view
     * measures 0x0 until a sizing method is called.
     */
    public BookCoverView(Context context) {
        super(context);
        init();
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns the cache key chosen by loadCover, which may differ from the path the caller passed
     * in.
     */
    public String getCoverPath() {
        return coverPath;
    }

    public void init() {
        mRectCover = new Rect();
        mRectTag = new Rect();
        mRectShadow = new Rect();
        pressedMaskPaint = new Paint();
        pressedMaskPaint.setColor(APP.getResources().getColor(R.color.common_pressed_mask));

        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#80000000"));

        coverPaint = new Paint();
        coverPaint.setFilterBitmap(true);
        coverPaint.setAntiAlias(true);

        // In raw pixels, not dp.
        coverEdge = 1;
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(coverEdge * 2);
        borderPaint.setColor(APP.getResources().getColor(R.color.common_pressed_mask));
        borderPaint.setStyle(Paint.Style.STROKE);

        innerRect = new Rect();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(APP.getResources().getColor(R.color.common_bg));

        thinBorderPaint = new Paint();
        thinBorderPaint.setAntiAlias(true);
        thinBorderPaint.setStrokeWidth(Util.dipToPixel(0.5f));
        thinBorderPaint.setColor(APP.getResources().getColor(R.color.common_pressed_mask));
        thinBorderPaint.setStyle(Paint.Style.STROKE);

        nightMaskPaint = new Paint();
        nightMaskPaint.setColor(APP.getResources().getColor(R.color.common_img_mask_night));

        // Created once and reused for every load; loadCover cancels it before switching covers.
        fadeAnimator = ValueAnimator.ofFloat(0, 1);
        fadeAnimator.setDuration(400);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //网络图片加载进度，根据动画进度，更新图片渐入进度
                int alpha = (int) (255 * (float) animation.getAnimatedFraction());
                coverPaint.setAlpha(alpha);
                refresh();
            }
        });

        selected = false;
        // Stereo starts off; only setShowStereoBg(true) turns it on.
        stereoWidth = -1;
        animEnabled = true;
    }


    public void setCoverWidth(int coverWidth) {
        // Shadow is on by default.
        setCoverWidth(coverWidth, true);
    }

    public void setCover(int bookType, int coverType) {
        // Passes an empty path, so loadCover builds both the URL and the cache key from the two
        // type values.
        setCover(bookType, coverType, "");
    }

    /**
     * 设置封面
     *
     * @param bookType  书籍类型
     * @param coverType 封面类型，-1则封面设置无效
     * @param coverPath 封面真实地址
     */
    @VersionCode(11500)
    public void setCover(int bookType, int coverType, String coverPath) {
        // A negative coverType clears the shown bitmap and coverPath, so the same cover set again
        // loads anew.
        if (coverType >= 0) {
            // Clearing happens only in the else branch, and it does not notify imageListener,
            // unlike the empty-path case of setCover(int, String).
            loadCover(bookType, coverType, coverPath);
        } else {
            this.coverBitmap = null;
            this.coverPath = null;
            refresh();
        }
    }

    public void setCover(int bookType, String coverPath) {
        if (!TextUtils.isEmpty(coverPath)) {
            // coverType -1 is passed through, so whether the path is treated as local is decided
            // by ReadCoverHelper.isZeroType(-1).
            loadCover(bookType, -1, coverPath);
        } else {
            coverBitmap = null;
            this.coverPath = null;
            if (imageListener != null) {
                // Listeners must accept a null container here.
                imageListener.onResponse(null, true);
            }
            refresh();
        }
    }

    /**
     * 封面宽度，不含阴影
     */
    public int getCoverWidth() {
        // The width includes the border stroke drawn inside it.
        return mRectCover.width();
    }

    public int getCoverHeight() {
        return mRectCover.height();
    }

    public int getShadowHor() {
        // Shadow width on one side only.
        return mShadowWidth;
    }

    public int getShadowHeightTop() {
        return mShadowHeightTop;
    }

    public int getShadowHeightBottom() {
        return mShadowHeightBottom;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // maskDrawn is reset each frame so drawMask paints at most once per frame, even when both
        // a subclass and the checked checkbox ask for it. The layers that follow are drawn in
        // order from the bottom up, so the night mask covers tags, checkbox and custom drawing
        // inside the cover rect, but not the shadow.
        maskDrawn = false;
        drawShadow(canvas);
        drawCover(canvas);
        drawCoverEdge(canvas);
        drawStereo(canvas);
        drawCustomUnderMask(canvas);
        drawTag(canvas);
        drawTagText(canvas);
        drawCustom(canvas);
        drawSelectIcon(canvas);
        drawCustomForeground(canvas);
        drawNightMask(canvas);
    }

    /**
     * Hook that runs after the stereo overlay and before both tags; empty here.
     */
    @VersionCode(10700)
    public void drawCustomUnderMask(Canvas canvas) {

    }

    /**
     * Hook that runs after the tags and before the selection checkbox; empty here.
     */
    public void drawCustom(Canvas canvas) {

    }

    private void drawCustomForeground(Canvas canvas) {

    }

    public Bitmap getBitmapCover() {
        // When no cover bitmap is usable, it falls back to a lazily built default cover, which is
        // null while the cover rect is still 0 wide or high.
        if (BitmapUtil.isRecycledOrNull(coverBitmap)) {
            ensureDefaultCover();
            return defaultCover;
        } else {
            return coverBitmap;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from the sizing methods; the parent's constraints are not applied.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * 绘制封面，无封面时绘制占位
     */
    private void drawCover(Canvas canvas) {
        // A subclass that returns true skips both the bitmap and the placeholder, but the border
        // and every later layer are still drawn.
        if (drawCustomCover(canvas)) return;
        if (!BitmapUtil.isRecycledOrNull(coverBitmap)) {
            // A null source rect scales the whole bitmap into mRectCover without keeping its
            // aspect ratio.
            canvas.drawBitmap(coverBitmap, null, mRectCover, coverPaint);
        } else {
            drawPlaceholder(canvas);
        }
    }

    private void drawCoverEdge(Canvas canvas) {
        // Drawn over whatever cover was painted, including a loaded bitmap.
        canvas.drawRect(mRectCover.left + coverEdge, mRectCover.top + coverEdge, mRectCover.right - coverEdge, mRectCover.bottom - coverEdge, borderPaint);
    }

    /**
     * 自定义封面绘制，由子类实现
     *
     * @return 是否已经完成自定义绘制，为true时忽略默认封面绘制
     */
    @VersionCode(10700)
    public boolean drawCustomCover(Canvas canvas) {
        return false;
    }

    /**
     * 无封面图片时绘制占位背景与内描边
     */
    private void drawPlaceholder(Canvas canvas) {
        // Paints straight onto the canvas; the defaultCover bitmap is not used here.
        canvas.drawRect(mRectCover, backgroundPaint);
        canvas.drawRect(innerRect, thinBorderPaint);
    }

    private void drawNightMask(Canvas canvas) {
        // Read from the config on every draw, so a mode switch shows on the next redraw without
        // any call to this view.
        boolean isNightTheme = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        if (isNightTheme) {
            canvas.drawRect(mRectCover, nightMaskPaint);
        }
    }

    /**
     * 标签
     */
    @VersionCode(10500)
    private void drawTagText(Canvas canvas) {
        // Needs setRTTag to have created the drawable and paint, and layoutTagText to have set the
        // position.
        if (TextUtils.isEmpty(tagText) || tagDrawable == null || tagTextPosition == null || tagTextPaint == null)
            return;
        tagDrawable.draw(canvas);
        canvas.drawText(tagText, tagTextPosition.x, tagTextPosition.y, tagTextPaint);
    }

    @VersionCode(10500)
    private void layoutTagText() {
        //无标签内容
        if (TextUtils.isEmpty(tagText) || tagDrawable == null || tagTextPaint == null || mRectCover.width() == 0)
            return;
        int tagWidth;
        float radius;
        int tagHeight;
        if (mRectCover.width() < Util.dipToPixel(105)) {
            //small
            //height : 20dp
            tagHeight = CONSTANT.DP_20;
            //radius : 4dp
            radius = CONSTANT.DP_4;
            tagTextPaint.setTextSize(Util.dipToPixel(10));
            tagWidth = (int) (Util.dipToPixel(6) * 2 + tagTextPaint.measureText(tagText));
        } else if (mRectCover.width() < Util.dipToPixel(224)) {
            //mid
            //height : 24dp
            tagHeight = CONSTANT.DP_24;
            //radius : 5dp
            radius = Util.dipToPixel(5);
            tagTextPaint.setTextSize(Util.dipToPixel(12));
            tagWidth = (int) (Util.dipToPixel(8) * 2 + tagTextPaint.measureText(tagText));
        } else {
            //large
            //height : 32dp
            tagHeight = Util.dipToPixel(32);
            //radius : 6.7dp
            radius = Util.dipToPixel(6.7f);
            tagTextPaint.setTextSize(Util.dipToPixel(14));
            tagWidth = (int) (Util.dipToPixel(12) * 2 + tagTextPaint.measureText(tagText));
        }
        // Right-aligned to the cover's top-right corner and growing to the left with the text
        // length.
        tagDrawable.setBounds(mRectCover.right - tagWidth, mRectCover.top, mRectCover.right, mRectCover.top + tagHeight);
        // GradientDrawable takes corner pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the bottom-left corner is rounded.
        tagDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, radius, radius});
        if (tagTextPosition == null) {
            tagTextPosition = new Point();
        }
        // drawText treats x as the left edge, so half the text width is taken off the centre.
        tagTextPosition.x = tagDrawable.getBounds().centerX() - (int) (tagTextPaint.measureText(tagText) / 2.0f);
        Paint.FontMetricsInt fm = tagTextPaint.getFontMetricsInt();
        // Centres the text vertically by placing the baseline at (top + bottom - ascent - descent)
        // / 2. Example: bounds 0 to 20 with ascent -10 and descent 3 give (20 + 10 - 3) / 2 = 13.
        tagTextPosition.y = (tagDrawable.getBounds().bottom + tagDrawable.getBounds().top - fm.descent - fm.ascent) / 2;
    }

    @VersionCode(10600)
    private void drawSelectIcon(Canvas canvas) {
        // In selection mode a checked cover is darkened before the checked icon is drawn; an
        // unchecked one gets only the empty icon. selectRect was fixed when selection mode was
        // entered, so it does not follow a later resize.
        if (selected) {
            if (checked && !BitmapUtil.isRecycledOrNull(selectedBitmap)) {
                drawMask(canvas);
                canvas.drawBitmap(selectedBitmap, null, selectRect, null);
            } else if (!checked && !BitmapUtil.isRecycledOrNull(unselectedBitmap)) {
                canvas.drawBitmap(unselectedBitmap, null, selectRect, null);
            }
        }
    }

    @VersionCode(10700)
    public void drawMask(Canvas canvas) {
        // Keeps the mask from being painted twice in one frame, which would darken the cover
        // further.
        if (maskDrawn) {
            return;
        }
        maskDrawn = true;
        canvas.drawRect(mRectCover, maskPaint);
    }

    private void drawShadow(Canvas canvas) {
        // Its bounds span the whole view, set when the view is sized.
        if (shadowDrawable != null) {
            shadowDrawable.draw(canvas);
        }
    }

    private void drawStereo(Canvas canvas) {
        if (stereoDrawable != null) {
            stereoDrawable.draw(canvas);
        }
    }

    private void drawTag(Canvas canvas) {
        // The tag bitmap hides when tagVisible is false, but the text tag is not affected.
        if (!BitmapUtil.isRecycledOrNull(tagBitmap) && tagVisible) {
            //书籍类型标签，位于封面左下方
            int centerY = getHeight() - mShadowHeightBottom - mTagMarginBottom;
            //标签绘制rect
            mRectTag.set(mShadowWidth + mTagMarginLeft, centerY - mTagHeight, mShadowWidth + mTagMarginLeft + mTagWidth, centerY);
            canvas.drawBitmap(tagBitmap, null, mRectTag, null);
        }
    }


    //内描边相对封面边沿的缩进
    @VersionCode(11200)
    private int computeEdgeInset(int size) {
        // 8% of the size, truncated; for example a width of 90 gives 7.
        return (int) (size * 0.08);
    }

    @VersionCode(11200)
    public Bitmap getDefaultCover(int w, int h) {
        // Builds a new RGB_565 bitmap, which has no alpha, on each call; it returns null for zero
        // or negative sizes. The inset is taken from the width alone and applied to all four
        // sides.
        if (w > 0 && h > 0) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(0, 0, w, h, backgroundPaint);
            canvas.drawRect(coverEdge, coverEdge, w - coverEdge, h - coverEdge, borderPaint);
            int inset = computeEdgeInset(w);
            canvas.drawRect(inset, inset, w - inset, h - inset, thinBorderPaint);
            return bitmap;

        }
        return null;
    }

    private void ensureDefaultCover() {
        // Kept until a sizing method clears defaultCover or the bitmap is recycled.
        if (BitmapUtil.isRecycledOrNull(defaultCover)) {
            defaultCover = getDefaultCover(mRectCover.width(), mRectCover.height());
        }
    }


    /**
     * 主线程直接重绘，其他线程投递重绘
     */
    @VersionCode(10900)
    private void refresh() {
        // invalidate() may only be called on the main thread; postInvalidate() queues the redraw
        // from any thread.
        if (isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @VersionCode(10200)
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @VersionCode(10800)
    public boolean hasCover() {
        // True only for a loaded bitmap; the generated default cover does not count.
        return !BitmapUtil.isRecycledOrNull(coverBitmap);
    }

    /**
     * 加载远端封面
     */
    private void loadRemoteCover(String url) {
        // The current coverPath goes along as the cache key, with the cover's pixel size as the
        // requested size. Errors reach imageListener without any key check.
        VolleyLoader.getInstance().get(this, url, coverPath, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (imageListener != null) {
                    imageListener.onErrorResponse(error);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                //无有效图片
                if (BitmapUtil.isRecycledOrNull(response.mBitmap)) {
                    return;
                }
                // The image is accepted only if its key still matches coverPath, which drops
                // answers for covers replaced in the meantime, and only while no cover bitmap is
                // shown, so a second delivery for the same key is ignored.
                if (response.mCacheKey != null
                        && response.mCacheKey.equals(coverPath)
                        && !BitmapUtil.isRecycledOrNull(response.mBitmap)
                        && BitmapUtil.isRecycledOrNull(coverBitmap)) {
                    coverBitmap = response.mBitmap;
                    if (animEnabled) {
                        // The first animation frame sets alpha to 0, so the new image rises from
                        // transparent to opaque.
                        fadeAnimator.start();
                    }
                    if (imageListener != null) {
                        imageListener.onResponse(response, isImmediate);
                    }
                    refresh();
                }
            }
        }, mRectCover.width(), mRectCover.height(), 10);
    }

    /**
     * 更新封面类型
     *
     * @param coverType 封面类型，用于加载默认封面装饰
     */
    private void loadCover(int bookType, int coverType, String path) {
        // Whether the cover is local is decided from coverType alone.
        boolean isLocalBook = ReadCoverHelper.isZeroType(coverType);
        String cacheKey;
        // The key is chosen three ways. With no path, the URL and the key are both built from the
        // type pair. A local cover uses its path as the key. A remote path is hashed into a key.
        if (TextUtils.isEmpty(path)) {
            //封面地址为空，生成封面缓存地址code
            path = BookUtils.buildCoverUrl(bookType, coverType);
            cacheKey = PATH.getCoverPathName(bookType, coverType);
        } else if (isLocalBook) {
            //编码根据本地缓存规则生成
            cacheKey = path;
        } else {
            //封面地址生成缓存地址code
            cacheKey = PluginRely.getDownloadFullIconPathHashCode(path);
        }
        //相同的封面，避免读取
        if (cacheKey.equals(coverPath)) return;
        // Set before loading, so the async callback in loadRemoteCover can tell whether its answer
        // is still wanted.
        this.coverPath = cacheKey;

        //书籍类型26、27显示tag
        if (bookType == CONSTANT.BOOKTYPE_VOICE || bookType == CONSTANT.BOOKTYPE_ALBUM) {
            // Voice and album books get a tag icon; updateTag(false) loads one only if none is
            // present.
            updateTag(false);
        } else {
            //默认隐藏tag
            tagBitmap = null;
        }

        // Stops a running fade from an earlier cover and makes a cached image draw fully opaque.
        fadeAnimator.cancel();
        coverPaint.setAlpha(255);
        //更新coverBitmap
        if (isLocalBook) {
            // Keys of at most one character are mapped to a bundled resource through
            // LocalBookImporter, and longer keys are loaded as paths.
            if (coverPath.length() > 1) {
                coverBitmap = VolleyLoader.getInstance().get(getContext(), coverPath);
            } else {
                coverBitmap = VolleyLoader.getInstance().get(getContext(), LocalBookImporter.getCoverResourceFromString(coverPath));
            }
        } else {
            // Looks only in the memory cache, at the cover's current pixel size.
            coverBitmap = VolleyLoader.getInstance().getCachedBitmap(coverPath, mRectCover.width(), mRectCover.height());
        }
        if (BitmapUtil.isRecycledOrNull(coverBitmap)) {
            // On a miss the fetch uses the URL or path, not the key. coverBitmap stays null
            // meanwhile, so the placeholder shows and the callback's empty-cover check passes.
            loadRemoteCover(path);
        } else {
            if (imageListener != null) {
                // A cache hit reports a null container with isImmediate set to true.
                imageListener.onResponse(null, true);
            }
            refresh();
        }
    }

    /**
     * @param enabled 封面从网络载入后是否淡入显示，默认为true
     */
    @VersionCode(10800)
    public void setAnimEnabled(boolean enabled) {
        // Applies only to network loads that finish after this call.
        this.animEnabled = enabled;
    }


    @VersionCode(11500)
    public void addImageListener(ImageListener imageListener) {
        // Only one listener is kept; a second call replaces the first.
        this.imageListener = imageListener;
    }

    /**
     * 封面等比绘制
     *
     * @param coverWidth 封面宽度
     * @param hasShadow  封面在图标的基础上绘制阴影区域
     */
    public void setCoverWidth(int coverWidth, boolean hasShadow) {
        if (coverWidth < 0) {
            // A negative width is treated as 0, which leaves a 0-wide cover and no generated
            // default cover.
            coverWidth = 0;
        }
        if (hasShadow) {
            // Seven shadow tiers by cover width, each pairing a side shadow, a bottom shadow and a
            // nine-patch. Example: a cover 92dp wide is under 104dp, so it takes the XLARGE pair
            // of 10dp on each side and 16.67dp below.
            if (coverWidth < Util.dipToPixel(40)) {
                mShadowWidth = SHADOW_WIDTH_SMALL;
                mShadowHeightBottom = SHADOW_HEIGHT_SMALL;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below40);
            } else if (coverWidth < Util.dipToPixel(64)) {
                mShadowWidth = SHADOW_WIDTH_MEDIUM;
                mShadowHeightBottom = SHADOW_HEIGHT_MEDIUM;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below64);
            } else if (coverWidth < Util.dipToPixel(80)) {
                mShadowWidth = SHADOW_WIDTH_LARGE;
                mShadowHeightBottom = SHADOW_HEIGHT_LARGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below80);
            } else if (coverWidth < Util.dipToPixel(104)) {
                mShadowWidth = SHADOW_WIDTH_XLARGE;
                mShadowHeightBottom = SHADOW_HEIGHT_XLARGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below104);
            } else if (coverWidth < Util.dipToPixel(128)) {
                mShadowWidth = SHADOW_WIDTH_XXLARGE;
                mShadowHeightBottom = SHADOW_HEIGHT_XXLARGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below128);
            } else if (coverWidth < Util.dipToPixel(160)) {
                mShadowWidth = SHADOW_WIDTH_HUGE;
                mShadowHeightBottom = SHADOW_HEIGHT_HUGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below160);
            } else {
                mShadowWidth = SHADOW_WIDTH_OTHER;
                mShadowHeightBottom = SHADOW_HEIGHT_OTHER;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_below_other);
            }
        } else {
            mShadowWidth = 0;
            mShadowHeightBottom = 0;
            shadowDrawable = null;
        }

        mShadowHeightTop = 0;
        mWidth = coverWidth + mShadowWidth * 2;
        // Keeps a 3:4 ratio with integer division. Example: a width of 90 px, a side shadow of 10
        // and a bottom shadow of 16 give mWidth 110 and mHeight 120 + 16 = 136.
        mHeight = coverWidth * 4 / 3 + mShadowHeightTop + mShadowHeightBottom;
        //设置阴影边界
        if (shadowDrawable != null) {
            shadowDrawable.setBounds(0, 0, mWidth, mHeight);
        }
        // Continuing the example, the cover rect becomes (10, 0, 100, 120).
        mRectCover.set(mShadowWidth, mShadowHeightTop, mWidth - mShadowWidth, mHeight - mShadowHeightBottom);

        int inset = computeEdgeInset(mRectCover.width());
        // With an inset of 7 from the 90 px width, innerRect becomes (17, 7, 93, 113).
        innerRect.set(mRectCover.left + inset, mRectCover.top + inset, mRectCover.right - inset, mRectCover.bottom - inset);
        // Dropped so the next getBitmapCover builds one at the new size.
        defaultCover = null;

        // The text tag is re-laid for the new width. updateTag(true) resizes only an icon already
        // present, and updateStereo(false) acts only while stereo is on.
        layoutTagText();
        updateTag(true);
        updateStereo(false);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The press state change only asks for a redraw.
        refresh();
    }


    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap is shown as is: coverPath is not changed, no fade runs, and it draws with
        // coverPaint's current alpha.
        this.coverBitmap = bitmap;
        refresh();
    }

    /**
     * 立体感背景的封面展示
     */
    public void setShowStereoBg(boolean stereo) {
        // true builds the overlay for the current width even if stereo was off; neither branch
        // asks for a redraw.
        if (stereo) {
            updateStereo(true);
        } else {
            clearStereo();
        }
    }

    @VersionCode(10700)
    public void clearStereo() {
        // Setting -1 also stops later sizing calls from rebuilding the overlay.
        stereoWidth = -1;
        stereoDrawable = null;
    }

    @VersionCode(10700)
    public void clearTag() {
        // Asks for no redraw; the icon disappears on the next draw.
        tagBitmap = null;
    }

    @VersionCode(10700)
    public int getCoverEdgeWidth() {
        // The full border stroke width in pixels, twice coverEdge.
        return coverEdge * 2;
    }


    public void setStyle(int style) {
        boolean hasShadow;
        int width;
        // Each style maps to a width and a shadow flag, and an unknown style falls back to 92dp
        // with a shadow. STYLE_BIG is the only one whose width is converted from dp on each call.
        switch (style) {
            case STYLE_BIG:
                hasShadow = true;
                width = (int) Util.dipToPixel4(180.0f);
                break;
            case STYLE_NORMAL:
                hasShadow = true;
                width = SIZE_PX92;
                break;
            case STYLE_NORMAL_WITHOUT_SHADOW:
            case STYLE_PX92_WITHOUT_SHADOW:
                hasShadow = false;
                width = SIZE_PX92;

                break;
            case STYLE_SMALL:
            case STYLE_PX60:
                hasShadow = true;
                width = SIZE_PX60;
                break;
            case STYLE_SMALL_WITHOUT_SHADOW:
            case STYLE_PX60_WITHOUT_SHADOW:
                hasShadow = false;
                width = SIZE_PX60;
                break;

            case STYLE_MIN:
            case STYLE_PX30:
                hasShadow = false;
                width = SIZE_PX30;
                break;
            case STYLE_PX80:
                hasShadow = true;
                width = SIZE_PX80;
                break;
            case STYLE_PX80_WITHOUT_SHADOW:
                hasShadow = false;
                width = SIZE_PX80;
                break;
            default:
                width = SIZE_PX92;
                hasShadow = true;
        }

        setCoverWidth(width, hasShadow);

    }

    /**
     * 宽高相等,用于听书中专辑等相关封面
     */
    @VersionCode(10800)
    public void setCoverWHEqual(int coverWidth, boolean hasShadow) {

        // Square variant of setCoverWidth: height equals width, and there are six shadow tiers,
        // the last starting at 128dp. Unlike setCoverWidth, it re-lays neither the text tag nor
        // the stereo overlay.
        if (coverWidth < 0) {
            coverWidth = 0;
        }
        if (hasShadow) {
            if (coverWidth < Util.dipToPixel(40)) {
                mShadowWidth = SHADOW_WIDTH_SMALL;
                mShadowHeightBottom = SHADOW_HEIGHT_SMALL;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_equal40);
            } else if (coverWidth < Util.dipToPixel(64)) {
                mShadowWidth = SHADOW_WIDTH_MEDIUM;
                mShadowHeightBottom = SHADOW_HEIGHT_MEDIUM;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_equal64);
            } else if (coverWidth < Util.dipToPixel(80)) {
                mShadowWidth = SHADOW_WIDTH_LARGE;
                mShadowHeightBottom = SHADOW_HEIGHT_LARGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_equal80);
            } else if (coverWidth < Util.dipToPixel(104)) {
                mShadowWidth = SHADOW_WIDTH_XLARGE;
                mShadowHeightBottom = SHADOW_HEIGHT_XLARGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_equal104);
            } else if (coverWidth < Util.dipToPixel(128)) {
                mShadowWidth = SHADOW_WIDTH_XXLARGE;
                mShadowHeightBottom = SHADOW_HEIGHT_XXLARGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_equal128);
            } else {
                mShadowWidth = SHADOW_WIDTH_HUGE;
                mShadowHeightBottom = SHADOW_HEIGHT_HUGE;
                shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_shadow_equal160);
            }
        } else {
            mShadowWidth = 0;
            mShadowHeightBottom = 0;
            shadowDrawable = null;
        }

        mShadowHeightTop = 0;
        mWidth = coverWidth + mShadowWidth * 2;
        // Example: a width of 90 px with a bottom shadow of 16 gives a height of 106.
        mHeight = coverWidth + mShadowHeightTop + mShadowHeightBottom;
        //设置阴影边界
        if (shadowDrawable != null) {
            shadowDrawable.setBounds(0, 0, mWidth, mHeight);
        }
        mRectCover.set(mShadowWidth, mShadowHeightTop, mWidth - mShadowWidth, mHeight - mShadowHeightBottom);

        int inset = computeEdgeInset(mRectCover.width());
        innerRect.set(mRectCover.left + inset, mRectCover.top + inset, mRectCover.right - inset, mRectCover.bottom - inset);
        defaultCover = null;

        updateTag(true);
    }

    @VersionCode(10600)
    public void setTagSelf(boolean tagSelf) {
        // The current icon is kept only when tagSelf was already true and stays true. Any other
        // call drops it; switching to true then loads the self variant, and switching to false
        // leaves no icon until something else calls updateTag.
        if (!tagSelf || !this.tagSelf) {
            tagBitmap = null;
        }
        this.tagSelf = tagSelf;
        if (tagSelf) {
            updateTag(false);
        }
        refresh();
    }

    @VersionCode(10500)
    public void setRTTag(int rtFlag) {
        // The paint and drawable are created on the first flag other than none, so the switch
        // below can colour them.
        if (rtFlag != TAG_TYPE_NONE) {
            if (tagTextPaint == null) {
                tagTextPaint = new Paint();
                tagTextPaint.setAntiAlias(true);
            }
            if (tagDrawable == null) {
                tagDrawable = new GradientDrawable();
            }
        }
        String text;
        // Each known flag sets the text and colours; none or an unknown value gives empty text,
        // which hides the text tag.
        switch (rtFlag) {
            case TAG_TYPE_UPDATE:
                text = APP.getString(R.string.tag_desc_update);
                tagTextPaint.setColor(APP.getResources().getColor(R.color.common_text_white));
                tagDrawable.setColor(APP.getResources().getColor(R.color.common_warning));
                break;
            case TAG_TYPE_READ:
                text = APP.getString(R.string.tag_desc_read);
                tagTextPaint.setColor(APP.getResources().getColor(R.color.common_text_white));
                tagDrawable.setColor(APP.getResources().getColor(R.color.color_729e59));
                break;
            case TAG_TYPE_COMMON_READ:
                text = APP.getString(R.string.tag_desc_common_read);
                tagTextPaint.setColor(APP.getResources().getColor(R.color.common_text_white));
                tagDrawable.setColor(APP.getResources().getColor(R.color.color_ffe2b876));
                break;

            case TAG_TYPE_BOOK_RANGE:
                text = APP.getString(R.string.tag_desc_book_range);
                tagTextPaint.setColor(APP.getResources().getColor(R.color.common_text_white));
                tagDrawable.setColor(APP.getResources().getColor(R.color.color_2979FF));
                break;
            case TAG_TYPE_BOOK_LATEST:
                text = APP.getString(R.string.latest);
                tagTextPaint.setColor(APP.getResources().getColor(R.color.common_text_white));
                tagDrawable.setColor(APP.getResources().getColor(R.color.color_2979FF));
                break;
            default:
                text = "";
                break;
        }
        // Colours are set above even when the text is unchanged, but in that case no redraw is
        // requested.
        if (text.equals(this.tagText)) {
            return;
        }
        this.tagText = text;
        // Needs the view to be sized already; with a 0-wide cover the layout is skipped until the
        // next setCoverWidth.
        layoutTagText();
        refresh();
    }

    /**
     * 是否显示封面标签
     */
    @VersionCode(10800)
    public void setTagShow(boolean show) {
        this.tagVisible = show;
        refresh();
    }

    /**
     * 更新选择状态
     *
     * @param selected 是否处于选择模式
     * @param checked  是否已选中
     */
    @VersionCode(10600)
    public void updateSelectStatus(boolean selected, boolean checked) {
        // Repeating the current state does nothing, so callers can call this on every bind.
        if (selected == this.selected && checked == this.checked) {
            return;
        }
        this.selected = selected;
        this.checked = checked;
        if (selected) {
            if (BitmapUtil.isRecycledOrNull(unselectedBitmap)) {
                unselectedBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_edit_unselected);
            }
            if (BitmapUtil.isRecycledOrNull(selectedBitmap)) {
                selectedBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_edit_selected);
            }
            //选择框图标位于封面左上角
            int iconSize = CONSTANT.DP_20;
            int margin = CONSTANT.DP_6;
            // A 20dp square placed 6dp in from the cover's top-left corner, fixed at the cover
            // position of this moment.
            selectRect = new Rect(mRectCover.left + margin, mRectCover.top + margin,
                    mRectCover.left + margin + iconSize, mRectCover.top + margin + iconSize);
        }
        refresh();
    }


    /**
     * 更新封面标签图标
     */
    @VersionCode(10600)
    private void updateTag(boolean force) {
        // force = true only re-sizes an icon that already exists, used after a resize; force =
        // false only loads an icon when none exists.
        if (force && BitmapUtil.isRecycledOrNull(tagBitmap)) {
            return;
        } else if (!force && !BitmapUtil.isRecycledOrNull(tagBitmap)) {
            return;
        }
        int resId;
        // Three tiers by cover width: under 72dp gives a 20dp icon with a 2dp margin, under 140dp
        // a 24dp icon with 4dp, and larger covers a 32dp icon with 8dp.
        if (mRectCover.width() < Util.dipToPixel(72)) {
            mTagMarginBottom = mTagMarginLeft = CONSTANT.DP_2;
            mTagWidth = mTagHeight = Util.dipToPixel(20);
            //小尺寸标签
            resId = tagSelf ? R.drawable.bookcover_tag_self_s : R.drawable.bookcover_tag_voice_s;
        } else if (mRectCover.width() < Util.dipToPixel(140)) {
            mTagMarginBottom = mTagMarginLeft = CONSTANT.DP_4;
            mTagWidth = mTagHeight = Util.dipToPixel(24);
            //中尺寸标签
            resId = tagSelf ? R.drawable.bookcover_tag_self_m : R.drawable.bookcover_tag_voice_m;
        } else {
            mTagMarginBottom = mTagMarginLeft = CONSTANT.DP_8;
            mTagWidth = mTagHeight = Util.dipToPixel(32);
            //大尺寸标签
            resId = tagSelf ? R.drawable.bookcover_tag_self_l : R.drawable.bookcover_tag_voice_l;
        }
        // Loaded through the application context rather than the view's context.
        tagBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), resId);
    }


    /**
     * 更新立体背景绘制，注意：
     * 标签会受到该背景影响，须重新绘制标签区域
     */
    @VersionCode(10700)
    private void updateStereo(boolean force) {
        // Unless forced, nothing is built while stereo is off.
        if (!force && stereoWidth < 0) {
            return;
        }
        // A new drawable is picked only when the cover width has changed since the last pick.
        if (stereoDrawable != null && stereoWidth == mRectCover.width()) {
            //图片已存在，并且尺寸不变
            return;
        }
        stereoWidth = mRectCover.width();
        if (stereoWidth < Util.dipToPixel(64)) {
            stereoDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_stereo_below64);
        } else if (stereoWidth < Util.dipToPixel(80)) {
            stereoDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_stereo_below80);
        } else if (stereoWidth < Util.dipToPixel(104)) {
            stereoDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_stereo_below104);
        } else if (stereoWidth < Util.dipToPixel(128)) {
            stereoDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_stereo_below128);
        } else if (stereoWidth < Util.dipToPixel(160)) {
            stereoDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_stereo_below160);
        } else {
            stereoDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bookcover_stereo_below_other);
        }
        // Bounds match the cover rect; the overlay is drawn after the border and before the tags.
        stereoDrawable.setBounds(mRectCover);
    }


    //选择框图标绘制区域
    public Rect selectRect;

    //阴影尺寸
    public static final int SHADOW_WIDTH_SMALL = Util.dipToPixel(4.0f);
    /**
     * Side and bottom shadow sizes for each cover-width tier used by the two sizing methods.
     */
    public static final int SHADOW_HEIGHT_SMALL = Util.dipToPixel(6.0f);
    public static final int SHADOW_WIDTH_MEDIUM = (int) Util.dipToPixel4(6.0f);
    public static final int SHADOW_HEIGHT_MEDIUM = (int) Util.dipToPixel4(10.0f);
    public static final int SHADOW_WIDTH_LARGE = (int) Util.dipToPixel4(8.0f);
    public static final int SHADOW_HEIGHT_LARGE = (int) Util.dipToPixel4(13.33f);
    public static final int SHADOW_WIDTH_XLARGE = (int) Util.dipToPixel4(10.0f);
    public static final int SHADOW_HEIGHT_XLARGE = (int) Util.dipToPixel4(16.67f);
    public static final int SHADOW_WIDTH_XXLARGE = (int) Util.dipToPixel4(13.0f);
    public static final int SHADOW_HEIGHT_XXLARGE = (int) Util.dipToPixel4(21.67f);
    public static final int SHADOW_WIDTH_HUGE = (int) Util.dipToPixel4(16.0f);
    public static final int SHADOW_HEIGHT_HUGE = (int) Util.dipToPixel4(26.67f);
    public static final int SHADOW_WIDTH_OTHER = (int) Util.dipToPixel4(20.0f);
    public static final int SHADOW_HEIGHT_OTHER = (int) Util.dipToPixel4(33.33f);

    @VersionCode(10700)
    public Paint getPaintCover() {
        // The returned paint is the one the cover is drawn with; changing it changes every later
        // cover draw, and a running fade overwrites its alpha.
        return coverPaint;
    }

}
