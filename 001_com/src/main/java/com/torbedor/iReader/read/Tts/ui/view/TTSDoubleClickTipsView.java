/*
 * Builds a rounded tip bubble laid out horizontally: a column of two small text lines about
 * double-tap and progress, followed by a close area. initLayout creates the children and then
 * calls updateTheme, which sets the text colors and picks the background from the reading
 * night-mode flag in ConfigMgr. Callers call updateTheme again after a mode change and attach a
 * click handler to closeContainer.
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
 * 听书双击tips弹窗布局
 */

public class TTSDoubleClickTipsView extends LinearLayout {

    private TextView firstTipView;
    private TextView secondTipView;

    /**
     * Public so the caller can attach the close click handler; it wraps the close icon.
     */
    public LinearLayout closeContainer;

    public TTSDoubleClickTipsView(Context context) {
        this(context, null);
    }

    public TTSDoubleClickTipsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TTSDoubleClickTipsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context){
        setGravity(Gravity.CENTER);
        setPadding(Util.dipToPixel2(12),Util.dipToPixel2(8),Util.dipToPixel2(12),Util.dipToPixel2(8));

        LinearLayout firstLayout = new LinearLayout(getContext());
        firstLayout.setOrientation(LinearLayout.VERTICAL);
        firstTipView = new TextView(context);
        firstTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        // One LayoutParams object is shared by both tip lines, which therefore stack with
        // identical wrap-content sizing.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        firstTipView.setText(getResources().getString(R.string.tts_double_click));
        firstLayout.addView(firstTipView,lp);
        secondTipView = new TextView(context);
        secondTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        secondTipView.setText(getResources().getString(R.string.tts_change_progress));
        firstLayout.addView(secondTipView,lp);
        addView(firstLayout);

        closeContainer = new LinearLayout(context);
        closeContainer.setGravity(Gravity.CENTER);
        // The close area is 20 dp wide and as tall as the row, sitting 3 dp after the text column.
        LinearLayout.LayoutParams closeLp = new LayoutParams(Util.dipToPixel2(20),LayoutParams.MATCH_PARENT);
        closeLp.leftMargin = Util.dipToPixel2(3);
        closeLp.gravity = Gravity.CENTER;
        ImageView closeImg = new ImageView(context);
        LayoutParams closeImgLp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        closeImg.setImageResource(R.drawable.ic_tts_doubleclick_tip_close);
        // The icon is tinted with the same color as the tip text.
        closeImg.setColorFilter(getResources().getColor(R.color.color_CCFFFFFF));
        closeContainer.addView(closeImg,closeImgLp);

        addView(closeContainer,closeLp);

        // Runs last because updateTheme returns early until both text views exist.
        updateTheme();
    }

    public void updateTheme(){
        if(firstTipView == null || secondTipView == null){
            return;
        }
        firstTipView.setTextColor(getResources().getColor(R.color.color_CCFFFFFF));
        secondTipView.setTextColor(getResources().getColor(R.color.color_CCFFFFFF));
        // The 5 dp rounded background is chosen by night mode; the text color stays the same in
        // both modes.
        setBackground(Util.getShapeRoundBg(0,0,Util.dipToPixel2(5), getResources().getColor(ConfigMgr.getInstance().getGeneralConfig().mReadNightMode?R.color.common_text_secondary:R.color.color_E6232323))); //圆角5
    }


}
