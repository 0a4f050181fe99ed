/*
 * Computes layout metrics for emoticon pages from dp constants, the display size, the keyboard
 * height and each pack's edit_width and edit_height. The static pixel values are converted once,
 * when the class is loaded, so the app context must exist by then. Row and column counts both use
 * the same formula for n items with n−1 gaps, and the landscape variants halve most vertical
 * margins.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Paint;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

public class ZyEditorUiUtil {

    public static final int    ROW_COUNT_CHAR = 5;
    public static final int    SIZE_BUY_PROMPT = 12;
    public static final int    SIZE_EMOT_CHAR = 16;
    public static final int    SIZE_EMOT_NAME = 10;

    public static final int    marginBuyPrompt =  Util.dipToPixel2(APP.getAppContext(), 11);
    public static final int    marginEmotTop = Util.dipToPixel2(APP.getAppContext(), 11);
    public static final int    marginEmotBottom = Util.dipToPixel2(APP.getAppContext(), 11);
    public static final int    indicatorRadius = APP.getResources()
                    .getDimensionPixelSize(R.dimen.zyeditor_indicator_radius);
    public static final int    paddingIndicatorBottom = Util.dipToPixel2(APP.getAppContext(), 13);
    public static final int    HEIGHT_EMOT_CHAR = Util.dipToPixel2(APP.getAppContext(), 30);
    public static final int    PADDING_ROW_EMOT_CHAR = Util.dipToPixel2(APP.getAppContext(), 7);
    public static final int    PADDING_COL_EMOT_CHAR = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int    MARGIN_HOR_EMOT_CHAR = Util.dipToPixel2(APP.getAppContext(), 12);
    public static final int    MARGIN_HOR_EMOT_IMG = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int    KEYBOARDHEIGHT_INMULTIWINDOWMODE = Util.dipToPixel2(APP.getAppContext(), 150);

    /**
     * Type 0 packs use the fixed text-emoticon height. Other packs add the image height, the name
     * padding and the name text height, where the image height is edit_height / 3 in dp with
     * integer division (edit_height 150 gives 50 dp).
     */
    public static int getEmotHeight(EmotPackInfo emotPackInfo) {
        if (emotPackInfo.type == 0) {
            return HEIGHT_EMOT_CHAR;
        }
        return Util.dipToPixel2(APP.getAppContext(), emotPackInfo.edit_height / 3) +
                        APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_emot_name_padding) +
                        getTextHeight(SIZE_EMOT_NAME);
    }

    /**
     * Line height of text at the given dp size: font bottom minus top, truncated, plus 2 px.
     */
    public static int getTextHeight(int textDp) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(Util.dipToPixel2(APP.getAppContext(), textDp));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        return (int) (fontMetrics.bottom - fontMetrics.top) + 2;
    }

    public static boolean isSmallScreen() {
        return DeviceInfor.DisplayHeight() < 900;
    }

    /**
     * n items with n−1 gaps fit when n·emotW + (n−1)·interval ≤ avail, hence n = (avail +
     * interval) / (emotW + interval). Example: width 1080, margins 60 each, emotW 150, interval
     * 112 gives (960 + 112) / 262 = 4. A zero emotW returns 0 instead of dividing.
     */
    public static int getColCount(EmotPackInfo emotPackInfo, boolean isMultiWindow) {
        int width = getDisplayWidth();
        if (isMultiWindow) {
            width /= 2;
        }
        int emotW = Util.dipToPixel2(APP.getAppContext(), emotPackInfo.edit_width
                        / 3);
        int interval = (int) (emotW * 0.75);
        if (emotW > 0) {
            return (width - MARGIN_HOR_EMOT_IMG * 2 + interval) / (emotW + interval);
        }
        return 0;
    }

    public static int getDisplayWidth() {
        if (ZyEditorHelper.isLandscape()) {
            return DeviceInfor.DisplayHeight();
        }
        return DeviceInfor.DisplayWidth();
    }

    public static int getMarginBuyPrompt() {
        if (ZyEditorHelper.isLandscape()) {
            return marginBuyPrompt / 2;
        }
        return marginBuyPrompt;
    }

    /**
     * Portrait reserves the bottom margin, the indicator padding and a full dot diameter;
     * landscape halves the first two and reserves a single radius.
     */
    public static int getMarginEmotBottom() {
        if (ZyEditorHelper.isLandscape()) {
            return (marginEmotBottom + paddingIndicatorBottom) / 2 + indicatorRadius;
        }
        return marginEmotBottom + paddingIndicatorBottom + indicatorRadius * 2;
    }

    public static int getMarginEmotTop() {
        if (ZyEditorHelper.isLandscape()) {
            return marginEmotTop / 2;
        }
        return marginEmotTop;
    }

    public static int getPaddingIndicatorBottom() {
        if (ZyEditorHelper.isLandscape()) {
            return paddingIndicatorBottom / 2;
        }
        return paddingIndicatorBottom;
    }

    public static float getRateRowEmotImg() {
        if (ZyEditorHelper.isLandscape()) {
            return isSmallScreen() ? 0.15f : 0.3f;
        }
        return isSmallScreen() ? 0.2f : 0.4f;
    }

    /**
     * Usable height is the keyboard height, or a fixed 150 dp in multi-window, minus the pack bar,
     * the top area and the bottom margin. For packs that must be bought, the top area holds the
     * prompt text with a margin on each side. Rows then follow the n-with-gaps formula: height
     * 500, emotHeight 90, gap 36 gives 536 / 126 = 4.
     */
    public static int getRowCount(EmotPackInfo emotPackInfo, boolean isMultiWindow) {
        int marginY;
        if (ZyEditorHelper.isNeedBuy(emotPackInfo)) {
            marginY = getMarginBuyPrompt() * 2 + getTextHeight(SIZE_BUY_PROMPT);
        } else {
            marginY = getMarginEmotTop();
        }
        int keyboardHeight;
        if (isMultiWindow) {
            keyboardHeight = KEYBOARDHEIGHT_INMULTIWINDOWMODE;
        } else {
            keyboardHeight = ZyEditorHelper.getKeyboardHeight();
        }
        int packWidth = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_packbar_height);
        int height = keyboardHeight - packWidth - marginY - getMarginEmotBottom();
        int emotHeight = getEmotHeight(emotPackInfo);
        int paddingY;
        if (emotPackInfo.type == 0) {
            paddingY = PADDING_ROW_EMOT_CHAR;
        } else {
            paddingY = (int) (emotHeight * getRateRowEmotImg());
        }
        return (height + paddingY) / (emotHeight + paddingY);
    }

}
