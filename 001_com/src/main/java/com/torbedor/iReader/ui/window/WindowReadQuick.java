/*
 * Shows a bottom panel, inflated from a layout, holding a search icon and an underlined
 * restore-position text that share one click listener. The search icon alone is tagged "search",
 * so the listener can tell the two apart. setSearchRectListener must be called before build,
 * because build attaches whatever listener is stored at that moment. contains narrows the base hit
 * test to the search icon's horizontal span.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

public class WindowReadQuick extends WindowBase {

    public View.OnClickListener mClickListener;
    public ImageView searchQuickView;
    public TextView restorePositionView;

    public WindowReadQuick(Context context) {
        super(context);
    }

    public WindowReadQuick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadQuick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int which) {
        setButtomBackground(R.drawable.transparent);
        super.build(which);
        enableAnimation();
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_quick, null);
        searchQuickView = root.findViewById(R.id.search_quick);
        restorePositionView = root.findViewById(R.id.restore_position);
        // Only the search icon carries this tag; the restore view's tag stays unset.
        searchQuickView.setTag("search");
        searchQuickView.setOnClickListener(mClickListener);
        restorePositionView.setOnClickListener(mClickListener);
        String text = getResources().getString(R.string.click_launch);
        SpannableString spanText = new SpannableString(text);
        // Underlines the whole string, from index 0 to its length.
        spanText.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        restorePositionView.setText(spanText);
        addButtom(root);
    }

    @Override
    public boolean contains(float x, float y) {
        // A point counts only if the base window contains it and x lies strictly between the
        // search icon's left and right. For example, with left 100 and right 160, x=100 is
        // rejected and x=130 is accepted.
        boolean contains = super.contains(x, y);
        if (contains) {
            return (x > searchQuickView.getLeft() && x < searchQuickView.getRight());
        }
        return contains;
    }

    /** 设置点击监听 */
    public void setSearchRectListener(View.OnClickListener listener) {
        // Has an effect only when called before build, since build reads this field to attach the
        // listeners.
        mClickListener = listener;
    }
}
