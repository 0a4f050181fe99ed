package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReaderFree.R;

/**
 * Paging footer of a message list. States: 0 more pages exist, 1 a page is loading, 2 the last
 * page is shown, 3 the last load failed (tap to retry). A tap is reported with the state it was
 * made in.
 */
public class MessageFooterView extends LinearLayout {

    public static final int STATE_MORE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_MORE = 2;
    public static final int STATE_FAILED = 3;

    public interface OnFooterClickListener {
        void onFooterClick(MessageFooterView footer, int state);
    }

    public ProgressBar progressBar;
    public TextView textView;
    public int state = STATE_MORE;
    public OnFooterClickListener footerClickListener;

    public MessageFooterView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = Util.dipToPixel(context, 12);
        setPadding(0, padding, 0, padding);

        int size = Util.dipToPixel(context, 16);
        progressBar = new ProgressBar(context);
        LayoutParams barParams = new LayoutParams(size, size);
        barParams.rightMargin = Util.dipToPixel(context, 8);
        addView(progressBar, barParams);

        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerClickListener != null) {
                    footerClickListener.onFooterClick(MessageFooterView.this, state);
                }
            }
        });
    }

    public void setOnFooterClickListener(OnFooterClickListener listener) {
        this.footerClickListener = listener;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_LOADING:
                progressBar.setVisibility(View.VISIBLE);
                textView.setText(R.string.tip_loading);
                break;
            case STATE_NO_MORE:
                progressBar.setVisibility(View.GONE);
                textView.setText(R.string.tip_no_more);
                break;
            case STATE_FAILED:
                progressBar.setVisibility(View.GONE);
                textView.setText(R.string.editor_zyimgspan_error_retry);
                break;
            default:
                // More pages wait for the list to reach its end (or for a tap).
                progressBar.setVisibility(View.GONE);
                textView.setText(R.string.tip_loading);
                break;
        }
    }
}
