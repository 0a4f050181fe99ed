/*
 * Adds an elastic pull to a ScrollView. When the content sits at its top or bottom, or exactly
 * fills the view, vertical moves shift the first child's layout bounds by a third of the finger's
 * motion. originalRect records the child's bounds when the first shift happens, and a non-empty
 * originalRect is what marks the view as offset. On up or cancel, resetPosition returns the child
 * to those bounds with a 200 ms translate animation and clears the record. The ScrollView's own
 * handling still runs for every event.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView {

    public static final String TAG = "ReboundScrollView";

    public View innerView;

    public GestureDetector gestureDetector;
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    };

    /**
     * Empty means the child is in its normal place; handleTouch fills it before the first shift
     * and resetPosition empties it.
     */
    public Rect originalRect = new Rect();

    public float lastY;

    public ReboundScrollView(Context context) {
        super(context);
        initGesture();
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    public ReboundScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGesture();
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    private boolean isAtEdge(int deltaY) {
        // Scrollable distance is the content height minus the height inside the padding. With 1200
        // px of content in an 800 px view with no padding, range is 400, so the bottom edge is
        // scrollY 400.
        int range = innerView.getMeasuredHeight() - (getHeight() - getPaddingTop() - getPaddingBottom());
        int scrollY = getScrollY();

        // The top edge counts only for a downward finger move and the bottom edge only for an
        // upward one; any other scroll position never counts.
        return (scrollY == 0 && deltaY > 0) || (scrollY == range && deltaY < 0);
    }

    private int getScrollRange() {
        // Zero with no child, and never negative when the child is shorter than the viewport.
        return getChildCount() > 0 ? Math.max(0,
                getChildAt(0).getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop())) : 0;
    }

    private boolean canOverScroll() {
        // OVER_SCROLL_NEVER, or IF_CONTENT_SCROLLS with nothing to scroll, turns the elastic pull
        // off.
        return getOverScrollMode() == View.OVER_SCROLL_ALWAYS
                || (getOverScrollMode() == View.OVER_SCROLL_IF_CONTENT_SCROLLS && getScrollRange() > 0);
    }

    private boolean isContentFitting() {
        return innerView.getMeasuredHeight() == getHeight();
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() > 0) {
            innerView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }

        // The custom check claims a vertical scroll only when the content's height equals the
        // view's height; otherwise the ScrollView decides.
        return (gestureDetector.onTouchEvent(event) && innerView.getMeasuredHeight() == getHeight())
                || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (innerView != null && canOverScroll()) {
            // The elastic step runs before the ScrollView's own handling, not instead of it, and
            // its result does not change the return value.
            handleTouch(event);
        }

        return super.onTouchEvent(event);
    }

    public void handleTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                int deltaY = (int) (y - lastY);

                // A zero delta is skipped. Moves of 1 or 2 px still pass the check but shift
                // nothing after integer division by 3.
                if (Math.abs(deltaY) != 0 && (isAtEdge(deltaY) || isContentFitting())) {
                    // Bounds are saved only once per pull, so later steps keep the first,
                    // unshifted rectangle.
                    if (originalRect.isEmpty()) {
                        originalRect.set(innerView.getLeft(), innerView.getTop(),
                                innerView.getRight(), innerView.getBottom());
                    }

                    innerView.layout(innerView.getLeft(), innerView.getTop() + deltaY / 3,
                            innerView.getRight(), innerView.getBottom() + deltaY / 3);
                }
                // lastY advances on every move, shifted or not, so each step measures only the
                // newest motion.
                lastY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isOffset())
                    resetPosition();
                break;
        }
    }


    public boolean isOffset() {
        return !originalRect.isEmpty();
    }


    public void resetPosition() {
        // The animation runs from the child's shifted top to the saved top, and the layout is
        // restored right after the animation is started.
        TranslateAnimation animation = new TranslateAnimation(0, 0, innerView.getTop(),
                originalRect.top);
        animation.setDuration(200);
        innerView.startAnimation(animation);

        innerView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect
                .bottom);
        // Clearing the record lets the next pull save fresh bounds and makes isOffset false.
        originalRect.setEmpty();
    }

}
