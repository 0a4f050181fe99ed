/*
 * Builds a pill-shaped tip with a short return-to-listening message followed by an arrow icon.
 * initLayout adds both children and then calls updateTheme. updateTheme picks the text and
 * background colors from the reading night-mode flag in ConfigMgr and can be called again after a
 * mode change.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * 听书返回tts弹窗
 */

public class TTSReturnToTTSView extends LinearLayout {
    public TTSReturnToTTSView(Context context) {
        this(context, null);
    }

    public TTSReturnToTTSView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TTSReturnToTTSView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    /**
     * Held so that updateTheme can recolor it later; it stays null until initLayout runs.
     */
    private TextView tipsText;

    private void initLayout(Context context) {
        setPadding(Util.dipToPixel2(10), 0, Util.dipToPixel2(10), 0);
        setGravity(Gravity.CENTER);
        tipsText = new TextView(context);
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tipsText.setText(getResources().getString(R.string.str_tts_return_tips));
        addView(tipsText, textLp);

        ImageView iconImage = new ImageView(context);
        iconImage.setImageResource(R.drawable.ic_return_tts);
        // The icon is 12 dp wide, as tall as the row, and sits 3 dp after the text.
        LayoutParams icLp = new LayoutParams(Util.dipToPixel2(12), LayoutParams.MATCH_PARENT);
        icLp.leftMargin = Util.dipToPixel2(3);
        icLp.gravity = Gravity.CENTER;
        addView(iconImage, icLp);

        updateTheme();
    }

    /**
     * The 18 dp corner radius gives the pill shape. Night mode picks dark text on a dark
     * background; otherwise white text is used on a grey background.
     */
    public void updateTheme() {
        if (tipsText == null) {
            return;
        }
        tipsText.setTextColor(getResources().getColor(isNightMode() ? R.color.color_dark_text_tertiary : com.vellelor.iReaderFree.R.color.white));
        setBackground(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(18), getResources().getColor(isNightMode() ? R.color.color_E6262626 :R.color.color_FF8A8987)));
    }

    /**
     * Reads the global reading night-mode flag on each call, so each updateTheme uses the current
     * setting.
     */
    private boolean isNightMode() {
        return ConfigMgr.getInstance().getGeneralConfig().mReadNightMode;
    }
}
