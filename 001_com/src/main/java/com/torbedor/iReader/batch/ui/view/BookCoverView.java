/*
 * Paints a book cover in layers: shadow background, placeholder bitmap, the loaded cover
 * cross-faded over it, a radial gradient, a rank badge, a tag or voice icon, and optional edge
 * shadows and bottom line. onMeasure derives height from width by fixed ratios, layoutCover turns
 * size and flags into every rectangle, and onDraw only paints them. The alpha field drives the
 * cross-fade: applyAlpha gives the placeholder paint 1 - alpha and the content paint alpha, and
 * FadeAnimation moves it from 0 to 1. Because requestLayout here does nothing, size-changing
 * setters call super.requestLayout.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.function.Predicate;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReaderFree.R;

public class BookCoverView extends CoverView {

    /**
     * Values for setMode: SIMPLE makes a non-wide cover square in onMeasure, and SIMPLE or VOICE
     * lets the voice icon replace the tag text.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SIMPLE = 1;
    public static final int MODE_VOICE = 2;
    private static final int ANIMATION_DURATION = 500;
    /**
     * These pixel sizes are computed once, at class load, from the app context rather than per
     * view.
     */
    private static int DIVIDER_WIDTH = Util.dipToPixel(PluginRely.getAppContext(), 1.3f);
    private static int BOTTOM_LINE_HEIGHT = Util.dipToPixel(PluginRely.getAppContext(), 0.2f);
    private static int TAG_PADDING_V = Util.dipToPixel(PluginRely.getAppContext(), 1);
    private static int TAG_PADDING_H = Util.dipToPixel(PluginRely.getAppContext(), 3);
    private static int TAG_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 4);
    private static int VOICE_ICON_SIZE = Util.dipToPixel(PluginRely.getAppContext(), 20);
    /**
     * Insets that keep the cover inside the shadow background; the right one applies only while
     * hasRightMargin is true.
     */
    private static int SHADOW_RIGHT = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_r);
    private static int SHADOW_LEFT_RIGHT = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);
    private static int SHADOW_TOP = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_top);
    private static int SHADOW_BOTTOM = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_bottom);
    private Paint gradientPaint; //阴影
    private Rect bounds;
    private RectF coverRect;
    private RectF imageRect;
    private Paint bottomLinePaint;

    private Resources resources;
    private RectF rightShadowRect; //右侧阴影区域
    private RectF leftShadowRect; //左侧阴影区域
    private Paint rightShadowPaint;
    private Bitmap contentBitmap;
    private Bitmap coverBitmap;
    private Bitmap leftShadowBitmap;
    private Paint coverPaint;
    private Paint contentPaint;
    private Drawable tagBackground;
    private Paint tagPaint;
    private Drawable rankIcon;
    private Rect rankRect;
    private Rect tagRect;
    /**
     * Cross-fade position: 0 shows only the placeholder, 1 only the content bitmap, and at exactly
     * 1 the placeholder is not drawn at all.
     */
    private float alpha; //fade动画
    float gradientRadius; //阴影的半径
    private boolean isCompact;
    private RectF bottomRect;
    private RadialGradient gradient;
    private RectF bottomLineRect;
    private boolean showRightEdge;
    private boolean showLeftShadow;
    private boolean showBottomLine;
    /**
     * Gates the placeholder image as well as the gradient.
     */
    private boolean showGradientDefault = true;
    private String tagText;

    private int mode = MODE_DEFAULT;
    /**
     * Only consulted when mode is VOICE or SIMPLE; true shows the voice icon instead of the tag
     * text.
     */
    private boolean voiceMode = true;
    private int tagTextX;
    private int tagTextY;
    private Drawable shadowBackground;
    int gradientStart;
    int gradientEnd;
    private boolean isWide = false;
    private Drawable voiceIcon;
    private int rankWidth;
    private int rankHeight;
    private int rankRightMargin;
    /**
     * Affects both the aspect ratio in onMeasure and the right shadow inset in layoutCover.
     */
    private boolean hasRightMargin = true;
    /**
     * Gradient centre, set by layoutCover as fractions of the cover width on both axes.
     */
    float gradientX;
    float gradientY;

    public BookCoverView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The shorter constructors chain here, so initViews runs once per view.
     */
    public BookCoverView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Only redraws; the icon's position needs no new layout.
     */
    public void setVoiceMode(boolean voiceMode) {
        this.voiceMode = voiceMode;
        invalidate();
    }

    /**
     * Loads paints, placeholder and shadow bitmaps, drawables and dimensions once; the rectangles
     * allocated here are refilled in place by layoutCover rather than reallocated.
     */
    private void initViews() {
        resources = getResources();
        contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagPaint.setTextSize(Util.dipToPixel(getContext(), 10));
        tagPaint.setColor(resources.getColor(R.color.item_book_tv_tag_operation_color));
        // The stroke color is transparent, so only the rounded fill shows behind the tag text.
        tagBackground = createRoundDrawable(0, resources.getColor(R.color.transparent), resources.getDimensionPixelSize(R.dimen.round_corner_radius_2), Color.parseColor("#CCE8554D"));
        // The cast requires these resources to be bitmap drawables.
        BitmapDrawable coverDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.cover_default);
        if (coverDrawable != null) {
            coverBitmap = coverDrawable.getBitmap();
        }
        BitmapDrawable shadowDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.book_left_shadow);
        if(shadowDrawable != null){
            leftShadowBitmap = shadowDrawable.getBitmap();
        }
        shadowBackground = getResources().getDrawable(R.drawable.base_shadow_bg);

        voiceIcon = getResources().getDrawable(R.drawable.cover_voice);

        bottomLinePaint.setColor(resources.getColor(R.color.color_book_bottom_line));
        rightShadowPaint.setColor(resources.getColor(R.color.color_book_bottom_shadow));
        bounds = new Rect();
        coverRect = new RectF();
        imageRect = new RectF();
        rightShadowRect = new RectF();
        leftShadowRect = new RectF();
        bottomRect = new RectF();
        bottomLineRect = new RectF();
        tagRect = new Rect();
        rankRect = new Rect();

        gradientStart = resources.getColor(R.color.item_book_cover_gradient_start_color);
        gradientEnd = resources.getColor(R.color.item_book_cover_gradient_end_color);
        rankWidth = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_width);
        rankHeight = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_height);
        rankRightMargin = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_right_margin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth, desiredHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        desiredWidth = widthSize;
        // Height follows the width unless the parent fixes it exactly, and SIMPLE mode always
        // recomputes it. For width 920 with a right margin the normal ratio gives 920*1240/920 =
        // 1240, compact gives 920*4/5 = 736 then 736*1240/920 = 992, and without the margin
        // 920*1240/860 = 1326 after integer division.
        if (heightMode != MeasureSpec.EXACTLY || mode == MODE_SIMPLE) {
            // The wide ratio wins over SIMPLE: a wide view in SIMPLE mode still gets
            // width*1240/970.
            if (isWide) {
                desiredHeight = widthSize * 1240 / 970;
            } else {
                if (isCompact) {
                    desiredHeight = widthSize * 4 / 5 * 1240 / (hasRightMargin ? 920 : 860);
                } else {
                    desiredHeight = widthSize * 1240 / (hasRightMargin ? 920 : 860);
                }

                if (mode == MODE_SIMPLE)
                    desiredHeight = widthSize;
            }
        } else {
            desiredHeight = heightSize;
        }
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Calls the superclass requestLayout because this class's own requestLayout does nothing.
     */
    public void setWide(boolean wide) {
        isWide = wide;
        super.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rectangles are recomputed on every layout from the final size.
        layoutCover(getWidth(), getHeight());
    }

    public void setHasRightMargin(boolean hasRightMargin) {
        this.hasRightMargin = hasRightMargin;
        super.requestLayout();
    }

    /**
     * Also called by setEdgesAndRedraw, because a flag change is not followed by a layout pass.
     */
    private void layoutCover(int width, int height) {
        bounds.set(0, 0, width, height);
        if(shadowBackground != null){
            // With a shadow background the cover is inset by the shadow sizes; without one it
            // fills the view.
            coverRect.set(bounds.left + SHADOW_LEFT_RIGHT, bounds.top
                            + SHADOW_TOP, bounds.right
                            - (hasRightMargin ? SHADOW_RIGHT : 0),
                    bounds.bottom - SHADOW_BOTTOM);
        }else{
            coverRect.set(bounds);
        }

        if (isCompact)
            ;

        // The right edge takes DIVIDER_WIDTH off the cover, and rightShadowRect below is the last
        // DIVIDER_WIDTH strip of that narrowed cover, so the shadow is painted over the cover
        // itself.
        if (showRightEdge) {
            coverRect.right -= DIVIDER_WIDTH;
        }

        if (isCompact)
            bottomRect.set(coverRect.left, coverRect.bottom * 16 / 19f, coverRect.right, coverRect.bottom);


        // The left shadow covers the leftmost tenth of the cover, e.g. 20 px of a 200 px cover.
        if(showLeftShadow)
            leftShadowRect.set(coverRect.left, coverRect.top,coverRect.left + coverRect.width()/10 , coverRect.bottom);

        if (showRightEdge) {
            rightShadowRect.set(coverRect.right - DIVIDER_WIDTH, coverRect.top, coverRect.right, coverRect.bottom);
        }

        if (showBottomLine) {
            bottomLineRect.set(coverRect.left, coverRect.bottom - BOTTOM_LINE_HEIGHT, coverRect.right, coverRect.bottom);
        }
        // The placeholder is centred at 15/23 of the cover width and 20/31 of its height: a 230 x
        // 310 cover gives a 150 x 200 image.
        int imageWidth = (int) (coverRect.width() * 15 / 23);
        int imageHeight = (int) (coverRect.height() * 20 / 31);
        imageRect.set((coverRect.centerX() - imageWidth / 2), coverRect.centerY() - imageHeight / 2, coverRect.centerX() + imageWidth / 2,
                coverRect.centerY() + imageHeight / 2);

        // 阴影渐变半径
        gradientX = (coverRect.width() * (3 / 10f));
        gradientY = (coverRect.width() * (11 / 40f));
        // For a 200 x 300 cover the centre is (60, 55), so the radius is sqrt(140^2 + 245^2),
        // about 282.
        gradientRadius = (float) Math.sqrt((coverRect.width() - (gradientX)) * (coverRect.width() - (gradientX)) + (coverRect.height() - (gradientY)) * (coverRect.height() - (gradientY)));
        // Clearing the shader makes drawGradient rebuild it for the new geometry on the next draw.
        gradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Call order is paint order: each layer draws over the earlier ones, so the content covers
        // the placeholder and the badges sit above the gradient.
        drawBackground(canvas);
        drawCoverImage(canvas);
        drawContentBitmap(canvas); //封面
        drawGradient(canvas); //有阴影
        drawRankIcon(canvas); //排行
        drawTag(canvas);  //小说tag
        drawOverlay(canvas);
        drawRightShadow(canvas); //右侧阴影
        drawBottomLine(canvas);
    }

    private void drawBackground(Canvas canvas) {
        if (shadowBackground != null) {
            shadowBackground.setBounds(bounds);
            shadowBackground.draw(canvas);
        }
    }

    /**
     * Replaces only the shadow drawable without calling the superclass; the cover insets that
     * depend on it change at the next layoutCover.
     */
    @Override
    public void setBackground(Drawable background) {
        shadowBackground = background;
        invalidate();
    }

    private void drawCoverImage(Canvas canvas) {
        // Once the fade reaches 1 the placeholder is skipped entirely, and it is never drawn while
        // the gradient is off.
        if (coverBitmap != null && alpha != 1.0f && showGradientDefault) {
            canvas.drawBitmap(coverBitmap, null, imageRect, coverPaint);
        }
    }

    private void drawContentBitmap(Canvas canvas) {
        if (contentBitmap != null) {
            canvas.drawBitmap(contentBitmap, null, coverRect, contentPaint);
            // The left shadow is painted only over a loaded content bitmap.
            drawLeftShadow(canvas);
        }
    }

    private void drawGradient(Canvas canvas) {
        // gradientRadius stays 0 until layoutCover first runs, so no gradient is drawn before
        // then; the shader is built once and reused until layoutCover clears it.
        if (showGradientDefault && gradientRadius > 0) {
            if (gradient == null) {
                gradient = new RadialGradient(gradientX, gradientY, gradientRadius, gradientStart, gradientEnd, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
            }
            canvas.drawRect(coverRect, gradientPaint);
        }
    }

    private void drawRankIcon(Canvas canvas) {
        if (rankIcon != null) {
            // The rank badge is pinned to the cover's top edge, rankRightMargin in from its right
            // edge.
            rankRect.set((int) (coverRect.right - rankRightMargin - rankWidth), (int) coverRect.top, (int) (coverRect.right - rankRightMargin), (int) (coverRect.top + rankHeight));
            rankIcon.setBounds(rankRect);
            rankIcon.draw(canvas);
        }
    }

    private void drawTag(Canvas canvas) {
        // Voice icon and tag text are exclusive; the icon wins whenever the mode allows it and
        // voiceMode is on, even if tag text is set.
        if ((mode == MODE_VOICE || mode == MODE_SIMPLE) && voiceMode) {
            voiceIcon.setBounds((int) (coverRect.left + TAG_MARGIN), (int) (coverRect.bottom - TAG_MARGIN - VOICE_ICON_SIZE), (int) (coverRect.left + TAG_MARGIN + VOICE_ICON_SIZE), (int) (coverRect.bottom - TAG_MARGIN));
            voiceIcon.draw(canvas);
        } else if (!TextUtils.isEmpty(tagText)) {
            // The tag box is the text height from ascent to descent plus vertical padding, by the
            // text width plus horizontal padding, anchored TAG_MARGIN from the cover's bottom-left
            // corner.
            int h = (int) (tagPaint.getFontMetrics().descent - tagPaint.getFontMetrics().ascent);
            int fixedTextSize = h + TAG_PADDING_V * 2;
            int fixedTextWidth = (int) (tagPaint.measureText(tagText)) + TAG_PADDING_H * 2;
            tagRect.set((int) (coverRect.left + TAG_MARGIN), (int) (coverRect.bottom - TAG_MARGIN - fixedTextSize), (int) (fixedTextWidth + (coverRect.left + TAG_MARGIN)), (int) (coverRect.bottom - TAG_MARGIN));
            // Baseline centring: with font top -12 and bottom 3, the baseline sits 4.5 px below
            // the box centre, then is truncated to int.
            tagTextY = (int) (tagRect.centerY() - (tagPaint.getFontMetrics().top + tagPaint.getFontMetrics().bottom) / 2);
            tagTextX = tagRect.centerX() - ((int) tagPaint.measureText(tagText)) / 2;
            tagBackground.setBounds(tagRect);
            tagBackground.draw(canvas);
            canvas.drawText(tagText, tagTextX, tagTextY, tagPaint);
        }
    }

    /**
     * Always keeps the gradient on; setEdgesAndRedraw controls it.
     */
    public void setEdges(boolean leftShadow, boolean rightEdge, boolean compact, boolean bottomLine) {
        setEdgesAndRedraw(leftShadow, rightEdge, compact, bottomLine, true);
    }

    public void setEdgesAndRedraw(boolean leftShadow, boolean rightEdge, boolean compact, boolean bottomLine, boolean showGradient) {
        this.showLeftShadow = leftShadow;
        this.showRightEdge = rightEdge;
        this.isCompact = compact;
        this.showBottomLine = bottomLine;
        this.showGradientDefault = showGradient;
        // Rectangles are recomputed here directly because requestLayout on this view does nothing.
        layoutCover(getWidth(), getHeight());
        invalidate();
    }

    /**
     * 书籍左侧阴影
     * @param canvas
     */
    private void drawLeftShadow(Canvas canvas) {
        if (showLeftShadow && leftShadowBitmap != null) {
            canvas.drawBitmap(leftShadowBitmap,null,leftShadowRect,null);
        }
    }

    /**
     * 右侧阴影
     * @param canvas
     */
    private void drawRightShadow(Canvas canvas) {
        if (showRightEdge) {
            canvas.drawRect(rightShadowRect, rightShadowPaint);
        }
    }

    private void drawBottomLine(Canvas canvas) {
        if (showBottomLine) {
            canvas.drawRect(bottomLineRect, bottomLinePaint);
        }
    }

    private void drawOverlay(Canvas canvas){
    }

    @Override
    public void setDefaultDrawable(BitmapDrawable bitmapDrawable) {
        // A null drawable clears the placeholder.
        if (bitmapDrawable != null)
            this.coverBitmap = bitmapDrawable.getBitmap();
        else
            this.coverBitmap = null;
        invalidate();
    }

    @Override
    public void setDefaultBitmap(Bitmap bitmap) {
        this.coverBitmap = bitmap;
        invalidate();
    }

    public void setCoverBitmapNoAnim(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean fadeAnim) {
        this.contentBitmap = bitmap;
        // With fadeAnim the content fades in over ANIMATION_DURATION ms; without it alpha jumps to
        // 1 and the placeholder disappears at once.
        if (fadeAnim)
            startFadeAnimation();
        else {
            applyAlpha(1.0f);
            invalidate();
        }
    }

    public void setTagText(boolean show, String text) {
        // The tag is kept only when show is true and the text is non-empty; otherwise it is
        // cleared.
        if (show && !TextUtils.isEmpty(text)) {
            tagText = text;
        } else {
            tagText = null;
        }
        invalidate();
    }

    public void setRankIcon(boolean show, int rank) {
        if (show) {
            Drawable iconRank = getRankDrawable(rank);
            rankIcon = iconRank;
        } else {
            rankIcon = null;
        }
        invalidate();
    }

    @Override
    public void clearCover() {
        // Returns to the placeholder state: content, badge and tag are cleared and alpha goes to
        // 0.
        contentBitmap = null;

        rankIcon = null;

        tagText = null;

        // Removes any attached fade first so it does not move alpha after the reset.
        clearAnimation();

        applyAlpha(0.0f);
    }

    private void applyAlpha(float value) {
        alpha = value;
        // The two paints are complementary: at 0.25 the placeholder gets (int)(255 * 0.75) = 191
        // and the content (int)(63.75) = 63.
        coverPaint.setAlpha((int) (255 * (1 - value)));
        contentPaint.setAlpha((int) (255 * value));
        invalidate();
    }

    public void cancelAnimation() {
        // FadeAnimation.cancel sets alpha to 1, so cancelling leaves the content fully shown.
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    public void startFadeAnimation() {
        // Any running fade is cancelled first, which sets alpha to 1; the new animation then
        // drives alpha from its first frame.
        cancelAnimation();
        fadeAnimation = new FadeAnimation();
        fadeAnimation.setDuration(ANIMATION_DURATION);
        fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(fadeAnimation);
    }

    private FadeAnimation fadeAnimation;
    /**
     * False by default, so detaching leaves a running fade in place.
     */
    boolean cancelOnDetach = false;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cancelOnDetach && fadeAnimation != null)
            fadeAnimation.cancel();
    }

    /**
     * Ignores every requestLayout call on this view; size changes must go through
     * super.requestLayout as setWide and setHasRightMargin do.
     */
    @Override
    public void requestLayout() {
    }

    public void setMode(int m) {
        mode = m;
        // forceLayout only marks this view; the new mode takes effect at the next layout pass
        // started elsewhere.
        forceLayout();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // SRC_ATOP tints only pixels that are already drawn, so transparent areas of the
            // bitmaps stay transparent.
            contentPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color), PorterDuff.Mode.SRC_ATOP));
            coverPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color), PorterDuff.Mode.SRC_ATOP));
        } else {
            contentPaint.setColorFilter(null);
            coverPaint.setColorFilter(null);
        }
        invalidate();
    }

    public Bitmap getContentBitmap() {
        return contentBitmap;
    }


    public Drawable createRoundDrawable(int strokeWidth, int strokeColor, float roundRadius, int fillColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(roundRadius);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        return gradientDrawable;
    }

    public Drawable getRankDrawable(int rank) {
        Drawable drawable;
        // Ranks 1 to 3 get their own icons; any other rank falls back to the rank-1 icon.
        switch (rank) {
            case 1:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
                break;
            case 2:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_2);
                break;
            case 3:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_3);
                break;
            default:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
                break;
        }
        return drawable;
    }

    protected class FadeAnimation extends Animation {

        protected FadeAnimation() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Registers its listener each time the animation is initialized for this view.
            setAnimationListener(new FadeAnimationListener(this));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Interpolated time maps straight to alpha, so the interpolator shapes the cross-fade.
            applyAlpha(interpolatedTime);
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancelling ends the fade at full content rather than leaving it partway.
            applyAlpha(1.0f);
        }
    }
}
