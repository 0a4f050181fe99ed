/*
 * Draws a settings-style row on its own canvas, with no child views: an optional icon and title on
 * the left, and on the right an arrow, a red dot, a NEW badge, a right-aligned description and an
 * optional toggle track with a sliding knob. initAttrs takes sizes and colours from XML attributes
 * or from defaults. Setters change fields and invalidate, and onDraw then places every element
 * from the current padding and measured width. The paints for the dot, badge and switch are built
 * lazily on the first draw that needs them. A tap on the row is forwarded to
 * OnItemListener.onClick, and SwitchAnimation moves switchProgress between 0 and 1 to slide the
 * knob.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.ColorInt;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 条目组件：图标、标题、右侧文字、箭头、红点、NEW标记与开关
 */
public class ItemLineView extends View implements View.OnClickListener,OnThemeChangedListener {

    public String title;
    public String rightText;
    public OnItemListener onItemListener;
    public Drawable arrowDrawable;
    public Drawable newPointDrawable;
    public Drawable iconDrawable;
    public Paint titlePaint;
    public Paint rightTextPaint;
    public Paint redPointPaint;
    public Rect titleBounds;
    public Rect rightTextBounds;
    public Rect newTextBounds;
    /**
     * Radius in pixels, set to 3.5dp on the first draw that shows the dot.
     */
    public int redPointRadius;
    public Paint newPointPaint;
    /**
     * Height of the NEW badge background in pixels (10dp), set lazily by initNewPoint.
     */
    public int newPointSize;
    public int iconSize;
    public int arrowWidth;
    public int arrowHeight;
    public int descSize;
    public int descColor;
    /**
     * When true, onDraw paints a filled dot at the left edge of the arrow gap.
     */
    public boolean redPoint = false;
    /**
     * When true, onDraw paints the NEW badge and also reserves its width, so the description moves
     * left of the badge.
     */
    public boolean newRedPoint = false;
    public int textSize;
    public int textColor;
    public int switchWidth;
    public int switchHeight;
    public GradientDrawable switchDrawable;
    public Paint switchPaint;
    /**
     * Becomes true on the first setChecked call and nothing here resets it; the switch is drawn
     * only while it is true.
     */
    public boolean checkedSet = false;
    public boolean checked = false;
    /**
     * Knob position from 0 (off, left end) to 1 (on, right end). The drawable and track colour are
     * swapped only when it is exactly 0 or 1, and values in between keep whatever was last set.
     */
    public float switchProgress = 0;

    public ItemLineView(Context context) {
        super(context);
        initAttrs(context,null);
    }

    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    @TargetApi(21)
    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    /**
     * Built only once, on the first draw with newRedPoint set, so rows that never show the badge
     * never load its paint or drawable.
     */
    private void initNewPoint(){
        if(newPointPaint == null){
            newPointPaint = new Paint();
            newPointPaint.setAntiAlias(true);
            newPointPaint.setColor(getResources().getColor(R.color.white));
            newPointPaint.setTextSize(Util.spToPixel(getContext(), 6));
            newPointPaint.setTextAlign(Paint.Align.CENTER);
            newPointDrawable = getResources().getDrawable(com.vellelor.iReaderFree.R.drawable.bg_shape_red);
            newPointSize = Util.dipToPixel(getContext(), 10);
        }
    }

    /**
     * Builds the dot paint once, so its colour is the theme colour current at that first draw.
     */
    private void initRedPoint(){
        if(redPointPaint == null){
            redPointPaint = new Paint();
            redPointPaint.setAntiAlias(true);
            redPointPaint.setColor(ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.color_common_text_accent));
            redPointRadius = Util.dipToPixel(getContext(), 3.5f);
        }
    }

    /**
     * Creates the track paint once, then picks the knob drawable and track colour from
     * switchProgress. Exactly 0 gives the unswitched shape and a tertiary text colour. Exactly 1
     * gives the theme's switched shape with a 1.5dp stroke, and both stroke and track use the
     * theme red. Any value in between leaves switchDrawable and the colour as they were, so a
     * sliding knob keeps its previous look until it reaches an end.
     */
    private void initSwitch(){
        if(switchPaint == null){
            int width = Util.dipToPixel(getContext(), 1.5f);
            switchPaint = new Paint();
            switchPaint.setAntiAlias(true);
            switchPaint.setStrokeWidth(width);
        }
        if(switchProgress == 0){
            switchDrawable = (GradientDrawable) getResources().getDrawable(com.vellelor.iReaderFree.R.drawable.item_line_view_unswitched_shape);
            switchPaint.setColor(getResources().getColor(com.vellelor.iReaderFree.R.color.color_common_text_tertiary));
        }else if(switchProgress == 1){
            switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(com.vellelor.iReaderFree.R.drawable.item_line_view_switched_shape);
            int redColor = ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.theme_red_font_color);
            switchPaint.setColor(redColor);
            switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f),redColor);
        }
    }

    /**
     * Right-aligns the arrow inside the right padding and centres it vertically; for example, a
     * 100px tall row with a 20px arrow gets top 40 and bottom 60.
     */
    private void drawArrow(Canvas canvas){
        if(arrowDrawable != null) {
            arrowDrawable.setBounds(getMeasuredWidth() - getPaddingRight() - arrowWidth, (getHeight() - arrowHeight) / 2, getMeasuredWidth() - getPaddingRight(), (getHeight() + arrowHeight) / 2);
            arrowDrawable.draw(canvas);
        }
    }

    private void drawTitle(Canvas canvas){
        if(!TextUtils.isEmpty(title)) {
            // getTextBounds overwrites titleBounds with bounds relative to the text origin, so the
            // x used below is that small left offset plus padding, icon width and the icon gap.
            titlePaint.getTextBounds(title, 0, title.length(), titleBounds);
            titleBounds.left += getPaddingLeft() + getIconWidth()  + getIconSpace();
            int startY = UiUtil.getVerticalBaseLineY(this, titlePaint);
            canvas.drawText(title, titleBounds.left,startY, titlePaint);
        }
    }

    private void drawRightText(Canvas canvas){
        if(!TextUtils.isEmpty(rightText)){
            rightTextPaint.getTextBounds(rightText, 0, rightText.length(), rightTextBounds);
            rightTextBounds.left += getPaddingLeft() + getIconWidth() + getIconSpace() + getTitleSpacing();
            // Because rightTextPaint is right-aligned, startX is the right edge of the text. It is
            // the width minus right padding, minus the arrow and its 10dp gap, minus the badge and
            // its gap when the badge is shown. For example, width 720, padding 30, arrow 12 and
            // gap 20 with no badge put the right edge at 658.
            int startX = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowSpace() - getNewPointWidth() - getNewPointSpace();
            int startY = UiUtil.getVerticalBaseLineY(this, rightTextPaint);
            canvas.drawText(rightText, startX, startY, rightTextPaint);
        }
    }

    private void drawIcon(Canvas canvas){
        if(iconDrawable != null) {
            // The icon is a square, iconSize on a side, left-aligned inside the padding and
            // vertically centred.
            iconDrawable.setBounds(getPaddingLeft(), (getHeight() - iconSize) / 2, getPaddingLeft() + iconSize, (getHeight() + iconSize) / 2);
            iconDrawable.draw(canvas);
            titleBounds.left = getPaddingLeft() + iconSize + getIconSpace();
        }else{
            titleBounds.left = getPaddingLeft();
        }
    }

    private void drawNewPoint(Canvas canvas){
        if(newRedPoint){
            initNewPoint();
            // The badge width is measured with rightTextPaint, so it follows the description text
            // size, while the text itself is drawn with newPointPaint. This also fills
            // newTextBounds, which getNewPointWidth reads when drawRightText runs later in the
            // same onDraw.
            rightTextPaint.getTextBounds("NEW", 0, "NEW".length(), newTextBounds);
            int right = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowSpace();
            int left = right - newTextBounds.width();
            newPointDrawable.setBounds(left, (getHeight() - newPointSize) / 2, right, (getMeasuredHeight() + newPointSize) / 2);
            newPointDrawable.draw(canvas);
            int startY = UiUtil.getVerticalBaseLineY(this, newPointPaint);
            // newPointPaint is centre-aligned, so the badge's midpoint is used as the text x.
            int startX = (left + right) / 2;
            canvas.drawText("NEW", startX, startY, newPointPaint);
        }
    }

    private void drawRedPoint(Canvas canvas){
        if(redPoint){
            initRedPoint();
            // The centre sits at width minus right padding, arrow gap and arrow width, at half the
            // measured height.
            canvas.drawCircle(getMeasuredWidth() - getPaddingRight() - getArrowSpace() - getArrowWidth(), getMeasuredHeight() / 2, redPointRadius, redPointPaint);
        }
    }

    private void drawSwitch(Canvas canvas){
        // Drawn only after setChecked has been called at least once.
        if(checkedSet){
            try {
                initSwitch();
                int startX = getMeasuredWidth() - getPaddingRight() - switchWidth;
                // The track is a straight line switchWidth long along the vertical centre, ending
                // at the right padding.
                canvas.drawLine(startX,getMeasuredHeight() / 2,startX + switchWidth,getMeasuredHeight() / 2,switchPaint);
                // The knob is a square of switchHeight that travels across switchWidth -
                // switchHeight; with 76px and 40px at 2x density and progress 0.5, left is startX
                // + 18.
                int left = (int) (startX + (switchWidth - switchHeight) * switchProgress);
                switchDrawable.setBounds(left,(getMeasuredHeight() - switchHeight) / 2,left + switchHeight,(getMeasuredHeight() + switchHeight) / 2);
                switchDrawable.draw(canvas);
            }catch (Throwable e){
                LOG.E("ItemLineView","drawSwitchButton",e);
            }
        }
    }

    /**
     * The arrow sizes fall to 0 when no arrow is set, so text and markers shift right into the
     * freed space.
     */
    private int getArrowSpace(){
        return arrowDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getArrowWidth(){
        return arrowDrawable == null ? 0 : arrowWidth;
    }

    /**
     * The gap between title and description equals the icon gap, so it is 0 without an icon.
     */
    private int getTitleSpacing(){
        return getIconSpace();
    }

    private int getIconSpace(){
        return iconDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getIconWidth(){
        return iconDrawable == null ? 0 : iconSize;
    }

    private int getNewPointSpace (){
        return newRedPoint ? Util.dipToPixel(getContext(), 10) : 0;
    }

    /**
     * Reads newTextBounds as last filled by drawNewPoint; the order of calls in onDraw keeps it
     * current.
     */
    private int getNewPointWidth(){
        return newRedPoint ? newTextBounds.width() : 0;
    }

    /**
     * With attributes, values are read by index from the styleable array, falling back to the
     * primary and secondary text colours, 16sp and 12sp. Without attributes the same sizes are
     * used, but the description colour comes from a different resource. Title and description text
     * are read only from XML.
     */
    private void initAttrs(Context context, AttributeSet attrs){
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.Z);
            arrowDrawable = typedArray.getDrawable(5);
            iconDrawable = typedArray.getDrawable(4);
            textColor = typedArray.getColor(6, getResources().getColor(com.vellelor.iReaderFree.R.color.color_common_text_primary));
            descColor = typedArray.getColor(2,getResources().getColor(com.vellelor.iReaderFree.R.color.color_common_text_secondary));
            // getDimension returns pixels as a float; the value is truncated to int.
            textSize = (int) typedArray.getDimension(7, Util.spToPixel(getContext(), 16));
            descSize = (int) typedArray.getDimension(3, Util.spToPixel(getContext(), 12));
            title = typedArray.getString(0);
            rightText = typedArray.getString(1);
            // The TypedArray must be recycled once read.
            typedArray.recycle();
        }else{
            textColor = getResources().getColor(com.vellelor.iReaderFree.R.color.color_common_text_primary);
            descColor = getResources().getColor(com.vellelor.iReaderFree.R.color.theme_mefragment_item_text_desc_color);
            textSize = Util.spToPixel(getContext(), 16);
            descSize = Util.spToPixel(getContext(), 12);
        }
        // The paints are created after both branches so they use whichever sizes and colours were
        // chosen.
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(textSize);
        titlePaint.setColor(textColor);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        rightTextPaint = new Paint();
        rightTextPaint.setAntiAlias(true);
        rightTextPaint.setTextSize(descSize);
        rightTextPaint.setColor(descColor);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);
        iconSize = Util.dipToPixel(getContext(), 17);
        arrowHeight = Util.dipToPixel(getContext(), 10);
        arrowWidth = Util.dipToPixel(getContext(), 6);
        switchWidth = Util.dipToPixel(getContext(), 38);
        switchHeight = Util.dipToPixel(getContext(), 20);
        titleBounds = new Rect();
        rightTextBounds = new Rect();
        newTextBounds = new Rect();
        // Registering itself as click listener makes every row clickable and routes taps to
        // onItemListener.
        setOnClickListener(this);
    }

    /**
     * Hides both the red dot and the NEW badge in a single redraw.
     */
    public void hidFocus(){
        newRedPoint = false;
        redPoint = false;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if(onItemListener != null){
            onItemListener.onClick(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw order decides overlap, because later items paint over earlier ones. drawNewPoint
        // must also run before drawRightText, since getNewPointWidth reads the bounds it measures.
        super.onDraw(canvas);
        drawIcon(canvas);
        drawArrow(canvas);
        drawSwitch(canvas);
        drawTitle(canvas);
        drawRedPoint(canvas);
        drawNewPoint(canvas);
        drawRightText(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Recolours the switch track for the current end state and the title and description paints
     * from the theme, then redraws. Colours given earlier through setTextColor or setDescColor are
     * replaced by theme colours here.
     */
    @Override
    public void onThemeChanged(boolean dark) {
        int redColor = ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.theme_red_font_color);
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(com.vellelor.iReaderFree.R.drawable.item_line_view_switched_shape);
        drawable.setStroke(Util.dipToPixel(getContext(), 1.5f), redColor);
        // The paint and drawable exist only after a switch has been drawn, so rows without a
        // switch skip this.
        if(switchPaint != null && switchDrawable != null) {
            if (switchProgress == 0) {
                switchPaint.setColor(getResources().getColor(com.vellelor.iReaderFree.R.color.color_common_text_tertiary));
            } else if (switchProgress == 1) {
                switchPaint.setColor(redColor);
            }
        }
        rightTextPaint.setColor(ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.theme_mefragment_item_text_desc_color));
        titlePaint.setColor(ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.theme_mefragment_item_text_color));
        invalidate();
    }

    public void setArrowDrawable(Drawable arrowDrawable) {
        this.arrowDrawable = arrowDrawable;
        invalidate();
    }

    /**
     * Empties rightText so no description is drawn beside the switch, and sets checkedSet so
     * drawSwitch runs from now on. With the second flag true the knob slides through
     * SwitchAnimation; otherwise it jumps straight to 0 or 1.
     */
    public void setChecked(boolean checked,boolean ebook_auto_buy_set_anim) {
        rightText = "";
        checkedSet = true;
        this.checked = checked;
        if (ebook_auto_buy_set_anim) {
            startAnimation(new SwitchAnimation());
        } else {
            switchProgress = checked ? 1 : 0;
            invalidate();
        }
    }

    /**
     * Updates both the stored value and the paint, since drawing reads only the paint.
     */
    public void setDescColor(@ColorInt int descColor) {
        this.descColor = descColor;
        rightTextPaint.setColor(descColor);
        invalidate();
    }

    public void setDescSize(int descSize) {
        this.descSize = descSize;
        rightTextPaint.setTextSize(descSize);
        invalidate();
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
        invalidate();
    }

    public void setNewRedPointVisibility(boolean visibility){
        this.newRedPoint = visibility;
        invalidate();
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    public void setRedPoint(boolean redPoint) {
        this.redPoint = redPoint;
        invalidate();
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        invalidate();
    }

    public void setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        titlePaint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        titlePaint.setTextSize(textSize);
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public interface OnItemListener {
        /**
         * Called for every tap on the row from ItemLineView.onClick.
         */
        void onCheckedChanged(View itemLineView, boolean checked);
        void onClick(View itemLineView);
    }

    /**
     * Inner class that writes the enclosing view's switchProgress on each frame instead of
     * transforming the view itself.
     */
    public class SwitchAnimation extends Animation {

        public SwitchAnimation() {
            // Lasts 150ms; fill-after keeps the final frame's state once it ends.
            setDuration(150);
            setFillAfter(true);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Turning on runs progress from 0 up to 1, and turning off runs it from 1 down to 0,
            // based on checked as set before the animation started.
            if(checked){
                switchProgress = interpolatedTime;
            }else{
                switchProgress = 1 - interpolatedTime;
            }
            // initSwitch ensures the paint exists before the end-state branches below set the
            // drawable and colour.
            initSwitch();
            if (switchProgress == 0) {
                switchPaint.setColor(getResources().getColor(com.vellelor.iReaderFree.R.color.color_common_text_tertiary));
                switchDrawable = (GradientDrawable) getResources().getDrawable(com.vellelor.iReaderFree.R.drawable.item_line_view_unswitched_shape);
            } else if (switchProgress == 1) {
                switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(com.vellelor.iReaderFree.R.drawable.item_line_view_switched_shape);
                int redColor = ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.theme_red_font_color);
                switchPaint.setColor(redColor);
                switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), redColor);
            }
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}
