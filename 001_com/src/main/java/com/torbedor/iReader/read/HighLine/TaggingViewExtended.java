package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Text of a longer annotation that may hold links. It is first laid out off screen (startMeasure)
 * and reports the size the text needs, at most textWidth wide, so the popup can be sized and placed;
 * a tap on a link reports its address instead of opening it. The margins the popup keeps around the
 * text (leftMargin, topMargin) are the popup's own padding and take no room in this view.
 */
public class TaggingViewExtended extends TextView {

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }

    public interface OnMeasureListener {
        void onMeasured(int width, int height);
    }

    public static final int TEXT_SIZE_DP = 15;

    public int textWidth;
    public boolean measuring;
    public OnLinkClickListener linkClickListener;
    public OnMeasureListener measureListener;

    public TaggingViewExtended(Context context, String text, int textWidth, int leftMargin, int topMargin) {
        super(context);
        this.textWidth = textWidth;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DP);
        setLineSpacing(0, 1.2f);
        setMaxWidth(textWidth);
        setText(toLinks(Html.fromHtml(text == null ? "" : text)));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Every link of the text is replaced by one that reports its address to the listener.
     */
    private CharSequence toLinks(Spanned spanned) {
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        URLSpan[] urls = builder.getSpans(0, builder.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (linkClickListener != null) {
                        linkClickListener.onLinkClick(span.getURL());
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.linkClickListener = listener;
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        this.measureListener = listener;
    }

    /**
     * The next layout reports the size once.
     */
    public void startMeasure() {
        measuring = true;
        requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!measuring || measureListener == null) {
            return;
        }
        measuring = false;
        Layout layout = getLayout();
        int width = getWidth();
        if (layout != null) {
            float widest = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                widest = Math.max(widest, layout.getLineWidth(i));
            }
            width = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        }
        final int measuredWidth = width;
        final int measuredHeight = getHeight();
        // Reported after this layout pass, since the listener moves the view to another parent.
        post(new Runnable() {
            @Override
            public void run() {
                measureListener.onMeasured(measuredWidth, measuredHeight);
            }
        });
    }
}
