package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that stacks fragment pages on top of each other. CoverFragmentManager drives it through
 * these operations; FragmentViewContainer does the layout, dragging and animation.
 */
public abstract class FragmentContainer extends FrameLayout {

    public FragmentContainer(Context context) {
        super(context);
    }

    public FragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Closes the top page with its close animation. Returns false when there is no page above
     * the root page.
     */
    public abstract boolean finishTopFragment();

    /**
     * Removes every page between the root page and the top page, then closes the top page.
     */
    public abstract void resetToRoot();

    public abstract void setInterceptEnabled(boolean enabled);

    /**
     * Turns the swipe-right gesture that closes the top page on or off.
     */
    public abstract void setScrollRightEnabled(boolean enabled);

    /**
     * Duration in ms of the last page slide.
     */
    public abstract int getAnimationDuration();
}
