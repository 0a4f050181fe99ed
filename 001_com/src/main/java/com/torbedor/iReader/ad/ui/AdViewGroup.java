/*
 * Sizes a RelativeLayout to the full height it is given and, when that space is proportionally
 * taller than the aspectRatio height-to-width limit, widens itself until height divided by width
 * equals that limit. onLayout then stretches each visible child over the whole measured area,
 * shifted left by half of any width beyond the parent's.
 */
package com.torbedor.iReader.ad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdViewGroup extends RelativeLayout {
    public final float aspectRatio = 1.3541666f;

    public AdViewGroup(Context context) {
        super(context);
    }

    public AdViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centre the children horizontally when this view is wider than its parent
        int offset = 0;
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            if (getMeasuredWidth() > parent.getWidth()) {
                // Example: with 945 measured and a 720-wide parent, offset is 112 and children
                // span -112 to 833.
                offset = (getMeasuredWidth() - parent.getWidth()) / 2;
            }
        }
        final int count = getChildCount();
        for(int i = 0; i < count; i++) {
            final View child  = getChildAt(i);
            if(child.getVisibility() != GONE) {
                child.layout(-offset, 0, getMeasuredWidth() - offset, getMeasuredHeight());
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero size, as an UNSPECIFIED spec may give, skips the widening; both sizes are then
        // forced to EXACTLY whatever mode came in.
        if(width > 0 && height > 0) {
            if((float)height / (float)width > aspectRatio) {
                // Example: 720 by 1280 gives 1280/720 ≈ 1.78, above the limit, so width becomes
                // (int)(1280 / 1.3541666) = 945.
                width = (int)((float)height / aspectRatio);
            }
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
