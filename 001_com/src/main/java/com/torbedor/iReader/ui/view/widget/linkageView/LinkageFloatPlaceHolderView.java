/*
 * A plain View with no drawing of its own that reports position changes and window detachment
 * through two optional listeners. Each setter stores one listener and replaces any earlier one.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class LinkageFloatPlaceHolderView extends View {
    /**
     * Stays null until set, and each callback is skipped while its listener is null.
     */
    public OnOffsetTopAndBottomListener offsetTopAndBottomListener;
    public OnDetachedFromWindowListener detachedFromWindowListener;

    public LinkageFloatPlaceHolderView(Context context) {
        super(context);
    }

    public LinkageFloatPlaceHolderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkageFloatPlaceHolderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        if (offsetTopAndBottomListener != null) {
            // Passes getTop() after the move, which is the new top rather than the offset: a top
            // of 100 offset by -30 reports 70.
            offsetTopAndBottomListener.onOffsetTopAndBottom(getTop());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (detachedFromWindowListener != null) {
            // Runs after super, so the view is already detached when the listener is called.
            detachedFromWindowListener.onDetached();
        }
    }

    public void setOnDetachedFromWindowListener(OnDetachedFromWindowListener detachedFromWindowListener) {
        this.detachedFromWindowListener = detachedFromWindowListener;
    }

    public void setOnOffsetTopAndBottomListener(OnOffsetTopAndBottomListener offsetTopAndBottomListener) {
        this.offsetTopAndBottomListener = offsetTopAndBottomListener;
    }

    public interface OnOffsetTopAndBottomListener {
        /**
         * Receives the view's new top in pixels, despite the parameter name.
         */
        void onOffsetTopAndBottom(int offset);
    }

    public interface OnDetachedFromWindowListener {
        void onDetached();
    }
}
