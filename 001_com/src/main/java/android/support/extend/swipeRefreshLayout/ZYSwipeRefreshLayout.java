package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The app's pull-to-refresh layout, on androidx SwipeRefreshLayout. A list can decide whether
 * it is scrolled to its top through OnChildScrollUpCallback. Nested in a LinkageView, a pull
 * starts only from the nested scrolling of the inner list, so the outer list scrolls first.
 */
public class ZYSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * The indicator style chosen at start-up, one of the RefreshViewFactory.REFRESH_STYLE_*
     * constants. The androidx spinner draws the material style.
     */
    public static int sRefreshStyle = RefreshViewFactory.REFRESH_STYLE_MATERIAL;

    public OnChildScrollUpCallback mChildScrollUpCallback;
    public boolean mIsNestedWithLinkageView = false;

    /**
     * Decides whether the content can still scroll up, which blocks a pull.
     */
    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(ZYSwipeRefreshLayout parent, View child);
    }

    public ZYSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ZYSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setRefreshStyle(int style) {
        sRefreshStyle = style;
    }

    public static int getRefreshStyle() {
        return sRefreshStyle;
    }

    public void setOnChildScrollUpCallback(OnChildScrollUpCallback callback) {
        mChildScrollUpCallback = callback;
    }

    public void setIsNestedWithLinkageView(boolean nested) {
        mIsNestedWithLinkageView = nested;
    }

    /**
     * The content this layout refreshes: the first child after the spinner, which the base class
     * adds as child 0.
     */
    public View getTargetView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mChildScrollUpCallback != null) {
            return mChildScrollUpCallback.canChildScrollUp(this, getTargetView());
        }
        return super.canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsNestedWithLinkageView) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
