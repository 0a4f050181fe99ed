/*
 * TextView that trims the gap line spacing leaves below its last line. After the normal measure,
 * measureBottomPadding estimates that trailing gap from the last line's layout metrics, and
 * onMeasure subtracts it from the measured height.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class LineTextView extends TextView {
    public LineTextView(Context context) {
        super(context);
    }

    public LineTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns 0 unless there is text, the last line's baseline-to-bottom gap is at least half the
     * font height, and spacing is not the default. With an image span on the last line, the gap
     * must reach a full font height and the trim is fontHeight*(multiplier-1)+extra; e.g. 40, 1.5
     * and 0 give 20px. Plain lines use 1.1 in place of 1, which can make the result zero or
     * negative, and then nothing is trimmed.
     */
    private int measureBottomPadding()
    {
        int bottomPadding = 0;
        int lineCount=getLineCount();
        if(lineCount>0) {
            Layout layout = getLayout();
            int bottom = layout.getLineBottom(getLineCount()-1);
            int baseLine = getLayout().getLineBaseline(getLineCount()-1);
            boolean haveImg = false;
            // Image spans are looked up only when the text is a SpannedString; other text types
            // count as having no image.
            if (getText() instanceof SpannedString) {
                int start = getLayout().getLineStart(getLineCount()-1);
                int end = getLayout().getLineEnd(getLineCount()-1);
                ImageSpan spans[] = ((SpannedString)getText()).getSpans(start,end,ImageSpan.class);
                if(spans!=null&&spans.length>0) {
                    haveImg=true;
                }
            }
            // Descent minus the negative ascent gives the height of one line of glyphs without
            // spacing.
            float fontHeight = getPaint().getFontMetrics().descent - getPaint().getFontMetrics().ascent;
            if (bottom - baseLine >= (int)(fontHeight / 2)) {
                if(getLineSpacingMultiplier()!=1.0f||getLineSpacingExtra()!=0f) {
                    if(haveImg) {
                        if (bottom - baseLine >= (int)(fontHeight)) {
                            bottomPadding = (int) (fontHeight * (getLineSpacingMultiplier() - 1) + getLineSpacingExtra());
                        }
                    }
                    else {
                        bottomPadding = (int) (fontHeight * (getLineSpacingMultiplier() - 1.1f) + getLineSpacingExtra());
                    }
                }
            }
        }
        return bottomPadding;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureBottomPadding reads the layout that super.onMeasure builds, so it has to run
        // after it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int bottomPadding = measureBottomPadding();
        if (bottomPadding > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight() - bottomPadding;
            setMeasuredDimension(width, height);
        }
    }
}
