/*
 * Base horizontal bar for plugin views that reads two styled attributes, a background resource and
 * a subject colour, and keeps the background id in sync whenever a background resource is set.
 * Only the two-argument constructor runs init, so a view built in code gets neither the attributes
 * nor the horizontal orientation and vertical centring.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;

public abstract class ABSPluginView extends LinearLayout {

    public ABSPluginView(Context context) {
        super(context);
    }

    public ABSPluginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 2.0, dp 10 gives 20.5
     * and returns 20, while 1.5 with 3 gives 5.
     */
    public int dpToPx(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ABSPluginView);
        if (a.hasValue(R.styleable.ABSPluginView_apvBackground)) {
            mBackgroundId = a.getResourceId(R.styleable.ABSPluginView_apvBackground, 0);
        }
        if (a.hasValue(R.styleable.ABSPluginView_apvSubjectColor)) {
            mSubjectColor = a.getColor(R.styleable.ABSPluginView_apvSubjectColor, 0);
        }
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        a.recycle();

        // Zero means no attribute was given, so the inherited background is kept.
        if (mBackgroundId != 0) {
            setBackgroundResource(mBackgroundId);
        }
    }

    /**
     * Records the id so mBackgroundId always matches the last resource background set.
     */
    @Override
    public void setBackgroundResource(int resid) {
        mBackgroundId = resid;
        super.setBackgroundResource(resid);
    }

    public int mBackgroundId;
    public int mValueColor;
    public int mSubjectColor;

    public void setSubjectColor(int color) {
        mSubjectColor = color;
    }

}
