/*
 * Draws the reading page's top and bottom information bars onto a canvas: the chapter title above,
 * and below it the reading position, an optional battery gauge with clock, and a centered
 * note-count badge. drawToCanvas is the entry point. On each call it reads the reading config,
 * optionally converts the names with core.convertStrFanJian, and clears each enabled bar strip. It
 * then passes text to the inner StringInfoDrawable, which fits and ellipsizes it, and battery
 * state to the inner BatteryDrawable. Both inner classes are non-static and share the outer
 * mTextPaint and its cached metrics mTextH and mTextFixH. Text and battery colours come from
 * setPaintParam, while the badge colours are reset on every draw from mColorLightPercent.
 */
package com.torbedor.iReader.JNI.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.graphics.IJNIPaintInfoBar;
import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;

import app.util.InfoBarMetrics;

public class JNIPaintInfobar implements IJNIPaintInfoBar {
    /**
     * 角标最大可显示的数字数目
     */
    public static final int MAX_IDEA_COUNT = 99;
    
    /**
     * One dp in pixels; subtracted from the badge height so the badge stays just inside the bar.
     */
    public static final int UNIT = Util.dipToPixel(APP.getAppContext(), 1);
    
    /**
     * Corner radius of the note-count badge's rounded rectangle.
     */
    public static final int NOTE_RADIUS = Util.dipToPixel(APP.getAppContext(), 4);

    /**
     * Fixed badge width; the badge is centered between info.mLeft and info.mRight.
     */
    public static final int BOTTOM_IDEA_MAX_WIDTH = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);

    /**
     * Horizontal gap between the battery and the clock text.
     */
    public static final int BATTARY_TIME_MARGIN = Util.dipToPixel(4);

    /**
     * @Description:测量剩余的字符串宽度
     */
    public class StringInfoDrawable {// 测量剩余的字符串宽度

        public Paint.FontMetricsInt metricsInt = new Paint.FontMetricsInt();
        public Rect mRect = new Rect();

        /**
         * Draws one line anchored at offsetLeft as interpreted by align, and places it vertically
         * inside height: alignV LEFT means the top, CENTER means centered, RIGHT means the bottom
         * of the band. Text wider than baseWidth is cut and given a "..." suffix; null draws
         * nothing.
         */
        public void drawInfo(Canvas canvas, Paint paint, int offsetLeft, int baseWidth, int height, String info, Paint.Align align, Paint.Align alignV) {
            if (info == null) {
                return;
            }
            float startX = offsetLeft;
            paint.setTextAlign(align);
            paint.getTextBounds(info, 0, info.length(), mRect);
            paint.getFontMetricsInt(metricsInt);
            // Ascent is negative, so descent minus ascent is the positive full line height.
            float fontHeight = metricsInt.descent - metricsInt.ascent;
            float fontFix = metricsInt.descent;

            // 垂直方向居中
            float offsetTop = 0;
            if (alignV != Paint.Align.LEFT) {
                if (alignV == Paint.Align.CENTER) {
                    offsetTop = (height - fontHeight) / 2;
                } else if (alignV == Paint.Align.RIGHT) {
                    offsetTop = height - fontHeight;
                }
            }
            // Turns the top of the line box into a baseline: offsetTop + (descent - ascent) -
            // descent equals offsetTop minus ascent.
            float startY = offsetTop + fontHeight - fontFix;

            int len = info.length();
            float[] widths = new float[len];
            paint.getTextWidths(info, widths);
            // Sums per-character widths until the running sum reaches baseWidth, then steps back
            // one, so substring drops both the crossing character and the one before it. Example:
            // widths of 10 and baseWidth 25 break at letter 2, step back to 1, and draw the first
            // character plus "...". If the first character alone reaches baseWidth, letter becomes
            // -1 and only "..." is drawn.
            if (mRect.width() > baseWidth) {
                int maxWidth = 0;
                int letter = 0;
                for (letter = 0; letter < len; letter++) {
                    // The int cast truncates the running sum at each step, so it can lag the true
                    // measured width.
                    maxWidth = (int) (maxWidth + widths[letter]);
                    if (maxWidth >= baseWidth) {
                        break;
                    }
                }
                letter--;

                if (letter >= 0) {
                    info = info.substring(0, letter);
                    info += "...";
                } else {
                    info = "...";
                }
            }
            canvas.drawText(info, startX, startY, paint);
        }
    }

    /**
     * @Description:电池样式为矢量绘制
     *
     */
    public class BatteryDrawable {
        /**
         * Values for mBatteryShowType; any value other than SHOWTYPE_NUMBER draws the icon.
         */
        public static final int SHOWTYPE_ICON = 1;// 显示图标
        public static final int SHOWTYPE_NUMBER = 2;// 显示数字

        public int mBatteryShellWidth;
        public int mBatteryShellHeight;
        public int mBatteryShellRadius;
        public int mBatteryShellStrokeWidth;
        public int mBatterySpaceBetweenShellPer;
        public int mBatterySpaceBetweenShellHead;
        public int mBatteryHeadWidth;
        public int mBatteryHeadHeight;

        /**
         * Left edge of the shell from the last icon draw; it keeps its previous value when align
         * is CENTER.
         */
        public int mBatteryLeft;

        public int mBatteryShowType;// 显示样式

        public Rect mRect = new Rect();
        public RectF mRectF = new RectF();

        public BatteryDrawable() {
            calcBatteryInfo(APP.getAppContext());
        }

        /**
         * Fixes the icon geometry once: shell width is DP_20 minus DP_1, and the head height is
         * always DP_2 more than the head width.
         */
        private void calcBatteryInfo(Context context) {
            mBatteryShellWidth = CONSTANT.DP_20 - CONSTANT.DP_1;
            mBatteryShellHeight = CONSTANT.DP_11;
            mBatteryShellRadius = CONSTANT.DP_2;
            mBatteryShellStrokeWidth = CONSTANT.DP_1;
            mBatterySpaceBetweenShellPer = CONSTANT.DP_2;

            mBatterySpaceBetweenShellHead = PluginRely.getDimen(R.dimen.common_divider_height);
            mBatteryHeadWidth = PluginRely.getDimen(R.dimen.dp_1_33);
            mBatteryHeadHeight = mBatteryHeadWidth + CONSTANT.DP_2;
        }

        /**
         * In SHOWTYPE_NUMBER mode this draws " | NN%" with the outer mTextPaint, so the passed
         * paint only has its alignment set. Otherwise it draws the vector icon with paint, inside
         * a save/restore so the vertical translate does not reach later drawing.
         */
        @SuppressLint("DefaultLocale")
        public void drawBattery(Canvas canvas, Paint paint, int offsetLeft, int height, float percent, Paint.Align align, Paint.Align alignV) {

            paint.setTextAlign(Paint.Align.LEFT);
            if (mBatteryShowType == SHOWTYPE_NUMBER) {// 电池显示文字处理

                mTextPaint.setTextAlign(align);

                float startY = 0;

                if (alignV == Paint.Align.LEFT) {
                    // Top placement puts the baseline one line height minus the descent below the
                    // band's top.
                    startY = mTextH - mTextFixH;
                } else if (align == Paint.Align.CENTER) {
                    startY = (mTextH + (height - mTextH) / 2) - mTextFixH;
                } else {
                    startY = (mTextH + (height - mTextH)) - mTextFixH;
                }
                // The int cast truncates, so a level of 0.999 shows 99%.
                canvas.drawText(String.format(" | %d%%", (int) (percent * 100)), offsetLeft, startY, mTextPaint);
            } else {// 电池显示图标处理

                canvas.save();
                // For top alignment the shell is centered on the text line height when that is
                // taller; the other modes clamp the offset at zero when the band is shorter than
                // the shell.
                if (alignV == Paint.Align.LEFT) {// 垂直方向居中
                    if (mTextH > mBatteryShellHeight) {
                        canvas.translate(0, (mTextH - mBatteryShellHeight) / 2f);
                    }
                } else if (alignV == Paint.Align.CENTER) {
                    int marginT = (height - mBatteryShellHeight) / 2 < 0 ? 0 : (height - mBatteryShellHeight) / 2;
                    canvas.translate(0, marginT);
                } else {
                    int marginT = height - mBatteryShellHeight < 0 ? 0 : height - mBatteryShellHeight;
                    canvas.translate(0, marginT);
                }

                // 电池外壳描边
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mBatteryShellStrokeWidth);

                // RIGHT treats offsetLeft as the right edge of the whole icon, head included,
                // using getBatteryWidth.
                if (align == Paint.Align.LEFT) {
                    mBatteryLeft = offsetLeft;
                } else if (align == Paint.Align.RIGHT) {
                    mBatteryLeft = offsetLeft - getBatteryWidth();
                }

                int left = mBatteryLeft;
                int top = 0;
                int right = left + mBatteryShellWidth;
                int bottom = top + mBatteryShellHeight;

                // Insets the stroke rectangle by half the stroke width so the outline's outer edge
                // lands on the shell bounds.
                float cutWidth = mBatteryShellStrokeWidth / 2f;

                mRectF.set(left + cutWidth, top + cutWidth, right - cutWidth, bottom - cutWidth);
                canvas.drawRoundRect(mRectF, mBatteryShellRadius, mBatteryShellRadius, paint);

                // The interior is the shell width minus the padding on both sides, and the empty
                // part is taken off the right. Example: a 57 px shell with 6 px padding gives 45
                // px; at percent 0.5 emptyWidth is 22, so the fill ends 28 px left of the shell's
                // right edge.
                int emptyWidth = (int) ((1.0f - percent) * (mBatteryShellWidth - mBatterySpaceBetweenShellPer * 2));
                int fullRight = (right - mBatterySpaceBetweenShellPer) - emptyWidth;
                paint.setStyle(Paint.Style.FILL);
                mRect.set(left + mBatterySpaceBetweenShellPer, top + mBatterySpaceBetweenShellPer, fullRight, bottom - mBatterySpaceBetweenShellPer);
                canvas.drawRect(mRect, paint);

                // 电池头部处理
                right = mBatteryLeft + mBatteryShellWidth + mBatterySpaceBetweenShellHead;
                // The head is a bump of radius mBatteryHeadWidth whose wedge centers sit
                // mBatterySpaceBetweenShellHead past the shell's right edge; this square spans one
                // radius on each side of that x.
                left = right - mBatteryHeadWidth;
                right = left + mBatteryHeadWidth * 2;
                top = (mBatteryShellHeight - mBatteryHeadHeight) / 2 < 0 ? 0 : (mBatteryShellHeight - mBatteryHeadHeight) / 2;
                bottom = top + mBatteryHeadWidth * 2;
                mRectF.set(left, top, right, bottom);
                // Sweeping 90 degrees from -90 with useCenter draws the top-right quarter wedge.
                canvas.drawArc(mRectF, -90, 90, true, paint);

                // When the head is taller than two radii, a rectangle joins the two wedges and the
                // lower wedge moves down by that gap.
                int tempHeight = mBatteryHeadHeight - mBatteryHeadWidth * 2;
                if (tempHeight > 0) {
                    mRect.set(left + mBatteryHeadWidth, top + mBatteryHeadWidth, right, top + mBatteryHeadWidth + tempHeight);
                    canvas.drawRect(mRect, paint);
                    top += tempHeight;
                }
                mRectF.set(left, top, right, top + mBatteryHeadWidth * 2);
                // 0 to 90 degrees is the bottom-right quarter, closing the head.
                canvas.drawArc(mRectF, 0, 90, true, paint);
                canvas.restore();
            }
        }

        /**
         * Width used for layout. Number mode measures the widest label " | 100%", so the clock
         * position does not change with the level; icon mode adds shell, head and gap.
         */
        public int getBatteryWidth() {
            int width = 0;
            if (mBatteryShowType == SHOWTYPE_NUMBER) {
                width = (int) mTextPaint.measureText(" | 100%");
            } else {
                width = mBatteryShellWidth + mBatteryHeadWidth + mBatterySpaceBetweenShellHead;
            }
            return width;
        }

        public void setBatteryShowType(int showType) {
            mBatteryShowType = showType;
        }
    }

    /**
     * Reused on every draw by getTimeStringNow.
     */
    public Time mTime = new Time();
    public BatteryDrawable mBatteryDrawable = new BatteryDrawable();
    public StringInfoDrawable mStringInfoDrawable = new StringInfoDrawable();
    /**
     * Reused holder for bottom-bar font metrics.
     */
    public Paint.FontMetricsInt mMeasureSizeContainer = new Paint.FontMetricsInt();

    /**
     * Zero selects a dark badge with light text; any other value selects the reverse.
     */
    public static float mColorLightPercent = 0.0f;
    /**
     * Two decimal places for the read percentage.
     */
    public DecimalFormat mFormater = new DecimalFormat("0.00");

    public String mChapName;
    public String mBookName;

    /**
     * True shows index/count in the bottom bar, false a percentage; refreshed from config on every
     * draw.
     */
    public boolean mShowPositionByPage;

    public Paint mTextPaint;
    public Paint mBatteryPaint;
    public Paint mIdeaTextPaint, mIdeaBgPaint;

    public Paint mClearPaint = new Paint();
    /**
     * Line height and descent of mTextPaint, cached once in the constructor and used by the
     * battery drawing.
     */
    public float mTextH;
    public float mTextFixH;

    public Rect mTempRect;

    public JNIPaintInfobar() {
        //角标
        mIdeaTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaTextPaint.setTextSize(Util.dipToPixel(APP.getAppContext(), 8));
        mIdeaBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaBgPaint.setTextSize(Util.dipToPixel(APP.getAppContext(), 8));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Info text size is a physical 0.088 inch, converted by Util.inToPixel.
        mTextPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.088f));
        mBatteryPaint = new Paint();
        mBatteryPaint.setAntiAlias(true);
        Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
        mTextFixH = fm.descent;
        mTextH = fm.descent - fm.ascent;

        mTempRect = new Rect();

    }

    /**
     * Scales only the alpha channel. Example: Color.BLACK at 0.2 gives alpha (int)(255*0.2) = 51
     * with RGB unchanged.
     */
    private int getPercentColor(int color, float percent) {
        int alpha = (int) (Color.alpha(color) * percent);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Formats the current local time as 24-hour HH:MM.
     */
    private String getTimeStringNow() {
        mTime.setToNow();
        return mTime.format("%H:%M");
    }

    @Override
    public void drawToCanvas(JNIInformation information, Canvas canvas, JNIInformationbarArea info, boolean needClear) {
        int offsetY = 0;

        mShowPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        mBatteryDrawable.setBatteryShowType(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber ? BatteryDrawable.SHOWTYPE_NUMBER : BatteryDrawable.SHOWTYPE_ICON);

        // 繁简转换
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            mChapName = core.convertStrFanJian(information.mChapName, 1);
            mBookName = core.convertStrFanJian(information.mBookName, 1);
        } else {
            mChapName = information.mChapName;
            mBookName = information.mBookName;
        }

        int pageColor = information.mPageColor;
        // The arithmetic shift sign-extends, but shifting back left by 24 drops those bits, so
        // color has the same ARGB as pageColor.
        int alpha = pageColor >> 24;
        int color = (alpha << 24) | (pageColor & 0x00FFFFFF);

        // Page index -3 draws nothing; this check and the null-canvas check run after the
        // config-derived fields are already updated.
        if (information.mPageIndex == -3)
        {
            return;
        }

        if (canvas == null) {
            return;
        }

        // 上信息栏
        if ((info.mShowBarFlag & (1 << FLAG_SHOW_INFOBAR.FLAG_SHOW_INFOBAR_TOP.ordinal())) > 0) {
            // This block runs when bit 0 (the TOP ordinal) of mShowBarFlag is set; drawing is
            // translated down to info.mTop.
            offsetY = info.mTop;
            // Clearing first sets the strip to transparent with PorterDuff CLEAR, then fills it
            // with the page colour unless that is zero, so the previous text is erased.
            if (needClear) {
                mTempRect.set(info.mLeft, info.mTop, info.mRight, info.mTop + info.mBarHeightT);
                mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(mTempRect, mTextPaint);
                mTextPaint.setXfermode(null);
                if (color != 0) {
                    mClearPaint.setColor(color);
                    canvas.drawRect(mTempRect, mClearPaint);
                }
            }
            String str = mChapName;

            canvas.save();
            canvas.translate(0, offsetY);
            int left = info.mLeft;
            // Default title width is two fifths of the bar.
            int titleWidth = (2 * info.mWidth) / 5;

            // With a cutout, the title starts no further left than cutoutInset.
            if (InfoBarMetrics.hasCutout) {
                left = Math.max(InfoBarMetrics.cutoutInset, info.mLeft);
            }
            boolean leftAlign = false;
            // With a cutout, a hidden system bar, and either portrait or a multi-window pane that
            // is not the bottom one, the title is limited to half the width left after the cutout,
            // minus left.
            if (InfoBarMetrics.hasCutout && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && (APP.isScreenPortrait || APP.isInMultiWindowMode && !APP.isInMultiWindowBottom)) {
                leftAlign = true;
            }
            if (leftAlign) {
                titleWidth = (info.mWidth - InfoBarMetrics.getCutoutWidth()) / 2 - left;
            }

            // A right-placed title is anchored at info.mRight and uses the plain two-fifths width,
            // ignoring the cutout adjustments above; both paths bottom-align the text in the bar.
            if (InfoBarMetrics.titleOnRight) {
                mStringInfoDrawable.drawInfo(canvas, mTextPaint, info.mRight, (2 * info.mWidth) / 5, info.mBarHeightT, str, Paint.Align.RIGHT, Paint.Align.RIGHT);
            } else {

                mStringInfoDrawable.drawInfo(canvas, mTextPaint, left, titleWidth, info.mBarHeightT, str, Paint.Align.LEFT, Paint.Align.RIGHT);
            }

            canvas.restore();
        }

        // 底信息栏
        if ((info.mShowBarFlag & (1 << FLAG_SHOW_INFOBAR.FLAG_SHOW_INFOBAR_BOTTOM.ordinal())) > 0) {
            // Bit 1 (the BOTTOM ordinal) enables this bar, which is translated down to
            // info.mBottom.
            offsetY = info.mBottom;
            if (needClear) {
                mTempRect.set(info.mLeft, info.mBottom, info.mRight, info.mBottom + info.mBarHeightB);
                mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(mTempRect, mTextPaint);
                mTextPaint.setXfermode(null);
                if (color != 0) {
                    mClearPaint.setColor(color);
                    canvas.drawRect(mTempRect, mClearPaint);
                }
            }
            canvas.save();
            canvas.translate(0, offsetY);

            String str = null;
            if (mShowPositionByPage) {
                // Index -1 shows the paging string and -2 shows nothing.
                if (information.mPageIndex == -1) {
                    str = APP.getString(R.string.paging);
                } else if (information.mPageIndex == -2) {
                    str = "";
                } else {
                    str = information.mPageIndex + "/" + information.mPageCount;
                }
            } else {
                // Truncates to hundredths of a percent. Example: 0.123456 becomes 1234, then
                // 12.34, drawn as "12.34%"; 0.99999 shows 99.99%, never 100.00%.
                double percent = Math.floor(information.mReadPercent * 10000f);
                str = mFormater.format(percent / 100.00D) + "%";
            }
            mTextPaint.getFontMetricsInt(mMeasureSizeContainer);
            Paint.FontMetricsInt metricsInt = mMeasureSizeContainer;
            // Text line height, used below to center the badge within it.
            int height = (metricsInt.descent - metricsInt.ascent);

            int rightOffset = 0;

            if (InfoBarMetrics.hasCutout) {
                // With a cutout and a non-negative inset, the position text ends cutoutInset
                // before info.mRight.
                rightOffset = Math.min(info.mRight - InfoBarMetrics.cutoutInset, info.mRight);
            } else {
                rightOffset = info.mRight;
            }

            // Right-aligned and top-aligned, at most a quarter of the bar width.
            mStringInfoDrawable.drawInfo(canvas, mTextPaint, rightOffset, info.mWidth / 4, info.mBarHeightB, str, Paint.Align.RIGHT, Paint.Align.LEFT);

            // 是否显示时间和电量
            if (ConfigMgr.getInstance().getReadConfig().mEnableShowTimeBattery) {
                int left = info.mLeft;

                if (InfoBarMetrics.hasCutout) {
                    left = Math.max(InfoBarMetrics.cutoutInset, info.mLeft);
                }

                // The battery starts at left, and the clock follows after the battery's layout
                // width plus BATTARY_TIME_MARGIN.
                mBatteryDrawable.drawBattery(canvas, mBatteryPaint, left, info.mBarHeightB, information.mPowerPercent, Paint.Align.LEFT, Paint.Align.LEFT);
                left += (mBatteryDrawable.getBatteryWidth() + BATTARY_TIME_MARGIN);
                mStringInfoDrawable.drawInfo(canvas, mTextPaint, left, info.mWidth / 4, info.mBarHeightB, getTimeStringNow(), Paint.Align.LEFT, Paint.Align.LEFT);
            }

            int ideaCount = 0;
            // 角标在底部显示的个数显示
            try {
                // A null count means zero, and any text that fails to parse also falls back to
                // zero, so no badge is drawn.
                ideaCount = Integer.parseInt(information.mIdeaCount == null ? "0" : information.mIdeaCount);
            } catch (Exception ex) {
                ideaCount = 0;
            }
            if (ideaCount > 0) {
                // Centers the fixed-width badge between the bar's left and right edges.
                float left = (info.mLeft + info.mRight - BOTTOM_IDEA_MAX_WIDTH) / 2;
                float right = left + BOTTOM_IDEA_MAX_WIDTH;

                // These colours override the badge background colour set in setPaintParam.
                mIdeaBgPaint.setColor(mColorLightPercent == 0 ? getPercentColor(Color.BLACK, 0.2f) : getPercentColor(Color.WHITE, 0.2f));
                mIdeaTextPaint.setColor(mColorLightPercent == 0 ? getPercentColor(Color.WHITE, 0.6f) : getPercentColor(Color.BLACK, 0.4f));
                Paint.FontMetricsInt metrics = mIdeaBgPaint.getFontMetricsInt();
                float fontHeight = metrics.bottom - metrics.top;

                // Badge height is 1.32 font heights, capped at the bar height, minus one dp.
                float bottom = Math.min(info.mBarHeightB, fontHeight * 1.32f) - UNIT;
                canvas.save();
                canvas.translate(0, height > bottom ? (height - bottom) / 2 : 0);//文字高度大于角标高度时，角标在文字高度内垂直居中
                canvas.drawRoundRect(new RectF(left, 0, right, bottom), NOTE_RADIUS, NOTE_RADIUS, mIdeaBgPaint);
                String ideaCountStr = ideaCount > MAX_IDEA_COUNT ? "99+" : String.valueOf(ideaCount);
                // The count is inserted into the txt_bottom_idea_count format and centered both
                // ways inside the badge.
                mStringInfoDrawable.drawInfo(canvas, mIdeaTextPaint, (info.mLeft + info.mRight) / 2, BOTTOM_IDEA_MAX_WIDTH, (int) (bottom), String.format(APP.getString(R.string.txt_bottom_idea_count), ideaCountStr), Paint.Align.CENTER, Paint.Align.CENTER);
                canvas.restore();
            }

            canvas.restore();
        }
    }

    @Override
    public void setPaintParam(int color, float colorLightPercent) {
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        // Night mode keeps the colour's RGB; otherwise RGB becomes black. Alpha is 30% of the
        // input alpha. Example: 0xFFFFFFFF gives alpha (int)(255*0.3) = 76, so 0x4CFFFFFF at night
        // and 0x4C000000 by day.
        int argb = isNight ? (color & 0x00ffFFFF) : (color & 0x00000000);
        int percentColor = ((int) ((0xff & (color >> 24)) * 0.3f) << 24) | argb;
        mTextPaint.setColor(percentColor);
        mBatteryPaint.setColor(percentColor);
        mIdeaBgPaint.setColor(percentColor);
    }

    /**
     * The ordinals are the bit positions tested in info.mShowBarFlag: TOP is bit 0 and BOTTOM is
     * bit 1, so reordering the constants changes which bits are read.
     */
    public enum FLAG_SHOW_INFOBAR {
        FLAG_SHOW_INFOBAR_TOP,
        FLAG_SHOW_INFOBAR_BOTTOM
    }
}
