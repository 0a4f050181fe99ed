/*
 * Limits text to two lines. When it would overflow, it rebuilds the text as a first-line prefix
 * plus "..." on line one and the longest suffix that fits on line two. The rebuilt text is set
 * from onLayout, which triggers another layout pass. Once the result fits in two lines without
 * ellipsis, the early-return check ends that pass.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TextViewTwoLinesTruncateMiddle extends TextView {
    public String ellipsis;

    public TextViewTwoLinesTruncateMiddle(Context context) {
        super(context);
        initView();
    }

    public TextViewTwoLinesTruncateMiddle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TextViewTwoLinesTruncateMiddle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        ellipsis = "...";
        // The initial end ellipsis only lets onLayout detect overflow; the middle truncation below
        // replaces it.
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Skips texts that lay out in a single line, since they need no truncation.
        if (getLineCount() != 2) {
            return;
        }

        String originText = getText().toString();
        if (getLayout().getEllipsisStart(1) <= 0 && getLayout().getLineEnd(1) >= originText.length()) {
            // 本身不需要 TruncateMiddle
            return;
        }

        // 省略号后的文本
        String endText = "";
        // 包含省略号的文本
        String headText = "";
        // Both loops measure against this content width, excluding horizontal padding.
        int tv_w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // 获得第一行最后一个字符索引
        int eIndex = getLayout().getLineEnd(0);

        // 截取第一行字符串加省略号，直到宽度小于view的宽度
        for (int i = eIndex; i > 0; i--) {
            headText = originText.substring(0, i) + ellipsis;
            float w = getPaint().measureText(headText);
            if (w < tv_w) {
                break;
            }
        }
        // Grows the suffix one char at a time from the end; at the first suffix wider than the
        // line it steps back one char. If the last char alone is too wide, that single char is
        // kept.
        for (int i = originText.length() - 1; i >= 0; i--) {
            endText = originText.substring(i);
            float w = getPaint().measureText(endText);
            if (w > tv_w) {
                // 再多一个字符就超过了，所以需要前一个索引
                if (i < originText.length() - 1) {
                    endText = originText.substring(i + 1);
                }
                break;
            }
        }

        // Plain strings are joined directly; other CharSequences are cut with subSequence so spans
        // within the kept ranges survive.
        if (getText() instanceof String) {
            setText(headText + "\n" + endText);
        } else {
            CharSequence headSequence = getText();
            // headText minus the ellipsis length equals the prefix index chosen by the first loop.
            headSequence = headSequence.subSequence(0, headText.length() - ellipsis.length());
            CharSequence endSequence = getText();
            endSequence = endSequence.subSequence(originText.length() - endText.length(), originText.length());
            SpannableStringBuilder text = new SpannableStringBuilder(headSequence);
            text.append(ellipsis).append("\n").append(endSequence);
            setText(text);
        }
    }
}
