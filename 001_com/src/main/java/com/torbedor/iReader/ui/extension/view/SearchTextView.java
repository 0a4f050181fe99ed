package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * One line of the in-book search results: the text around a match, with every occurrence of the
 * searched words drawn in the accent colour.
 */
public class SearchTextView extends AppCompatTextView {

    public SearchTextView(Context context) {
        super(context);
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows text with each word of keywords (split at white space) marked wherever it occurs,
     * ignoring case. A null text shows nothing; empty keywords leave the text plain.
     */
    public void setSearchKeyWords(String text, String keywords) {
        if (text == null) {
            text = "";
        }
        SpannableString spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(keywords)) {
            int accentColor = APP.getResources().getColor(R.color.common_accent);
            String lowerText = text.toLowerCase();
            for (String word : keywords.trim().split("\\s+")) {
                if (word.length() == 0) {
                    continue;
                }
                String lowerWord = word.toLowerCase();
                int start = lowerText.indexOf(lowerWord);
                while (start >= 0) {
                    int end = start + lowerWord.length();
                    spannable.setSpan(new ForegroundColorSpan(accentColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = lowerText.indexOf(lowerWord, end);
                }
            }
        }
        setText(spannable);
    }
}
