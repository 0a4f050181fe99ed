package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A refresh layout whose content is made of several views (for example a page and its error
 * view). A pull starts only when every visible one of the swipeable children is at its top.
 */
public class MultiSwipeRefreshLayout extends ZYSwipeRefreshLayout {

    public View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... views) {
        mSwipeableChildren = views;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
            for (View view : mSwipeableChildren) {
                if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                    return true;
                }
            }
            return false;
        }
        return super.canChildScrollUp();
    }
}
