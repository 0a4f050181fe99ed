/*
 * Builds a rounded black panel with a message line and a close icon side by side. Both children
 * are public fields, so the caller sets the message text and handles the close tap; the view
 * itself sets neither.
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
import com.torbedor.iReader.tools.Util;

/**
 * TTS下载语音包view
 */

public class TTSDownloadPluginView extends LinearLayout {
    /**
     * Left empty here; the caller fills it with the message to show.
     */
    public TextView messageView;
    public ImageView closeView;

    public TTSDownloadPluginView(Context context) {
        this(context, null);
    }

    public TTSDownloadPluginView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TTSDownloadPluginView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }


    private void initLayout(Context context) {
        // Black background with 8 dp corners, plus 22 dp side and 17 dp vertical padding.
        setBackground(Util.getShapeRoundBg(
                0, 0, Util.dipToPixel2(8),
                getResources().getColor(R.color.black)));
        setPadding(Util.dipToPixel2(22),
                Util.dipToPixel2(17),
                Util.dipToPixel2(22),
                Util.dipToPixel2(17));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        messageView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.item_book_tv_tag_operation_color));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(messageView, lp);

        closeView = new ImageView(context);
        closeView.setImageResource(com.vellelor.iReaderFree.R.drawable.icon_knowledge_float_close);
        LayoutParams closeLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The close icon is centred vertically against the message and sits 15 dp to its right.
        closeLp.gravity = Gravity.CENTER_VERTICAL;
        closeLp.leftMargin = Util.dipToPixel2(15);
        addView(closeView, closeLp);
    }
}
