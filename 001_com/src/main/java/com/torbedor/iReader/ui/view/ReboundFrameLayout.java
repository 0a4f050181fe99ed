/*
 * Lets its first child be pulled past the child's own scroll limits and springs it back on
 * release. onInterceptTouchEvent claims a move once three checks hold: it passes the touch slop,
 * the gesture detector reports a mostly vertical scroll, and the child is at the matching edge.
 * onTouchEvent then hands moves to handleTouch, which shifts the child's translationY by a third
 * of the finger's motion. On up or cancel, animateBack animates translationY to 0 over 200 ms. The
 * dragging flag and lastY are shared by both touch paths, and any DragListener gets each
 * translation step plus a release call.
 */
package com.torbedor.iReader.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ReboundFrameLayout extends FrameLayout {

    public static final String TAG = "ReboundFrameLayout";

    public interface DragListener {

        /**
         * Receives the change in translationY for one step, not the running total: a third of the
         * finger's move while dragging, and a per-frame difference while animating back.
         */
        void onInnerViewTranslationYChanged(float dy);

        void onReleaseDrag();

    }

    public View child;
    public DragListener listener;
    public int touchSlop;
    /**
     * Set by a move that passes the slop in either touch path and cleared on ACTION_DOWN; once it
     * is set, handleTouch no longer subtracts the slop.
     */
    public boolean dragging;

    public GestureDetector gestureDetector;

    /**
     * Y that the next move is measured from; handleTouch advances it only when it actually moves
     * the child, so small moves add up until they pass the slop.
     */
    public float lastY;

    public ReboundFrameLayout(Context context) {
        super(context);
        initGesture();
    }

    public ReboundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    public ReboundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGesture();
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Counts a move as vertical only when it is more vertical than horizontal; a
                // diagonal with equal distances does not count.
                return Math.abs(distanceX) < Math.abs(distanceY);
            }
        });

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        findInnerView();
    }

    @Override
    public void addView(View child) {
        super.addView(child);

        findInnerView();
    }

    /**
     * Only the child at index 0 is tracked, so adding more children later keeps pointing at that
     * first one.
     */
    private void findInnerView() {
        if (getChildCount() > 0) {
            child = getChildAt(0);
        }
    }

    private boolean hasInnerView() {
        return child != null;
    }

    /**
     * True when the child cannot scroll any further in the drag's direction. A positive (downward)
     * delta needs the child unable to scroll up, a negative delta needs it unable to scroll down,
     * and zero always gives false.
     */
    private boolean canScrollInDirection(int direction) {
        if (child == null) {
            return false;
        }
        return (direction > 0 && !child.canScrollVertically(-1))
                || (direction < 0 && !child.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        int yDiff = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                lastY = y;
                break;
            default:
                yDiff = (int) (y - lastY);
                // Moves within the slop are not claimed and leave lastY alone, so the distance is
                // still measured from the down point.
                if (Math.abs(yDiff) < touchSlop) {
                    return super.onInterceptTouchEvent(ev);
                }
                dragging = true;
                lastY = y;
                break;
        }

        // Intercepts only when both checks hold. On ACTION_DOWN yDiff stays 0, so the edge check
        // fails and the down itself is never claimed.
        return (gestureDetector.onTouchEvent(ev) && canScrollInDirection(yDiff)) || super.onInterceptTouchEvent
                (ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a child, handleTouch is skipped and the frame layout's default handling applies.
        return hasInnerView() && handleTouch(ev) || super.onTouchEvent(ev);
    }

    public boolean handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // Example with a slop of 8: the first 20 px move past lastY sets dragging and is
                // cut to 12, so the child moves 4 px instead of jumping by the slop.
                int deltaY = (int) (y - lastY);
                if (Math.abs(deltaY) > touchSlop && !dragging) {
                    dragging = true;
                    if (deltaY > 0) {
                        deltaY -= touchSlop;
                    } else {
                        deltaY += touchSlop;
                    }
                }
                // When the child is not at the edge for this direction, the move is not consumed
                // and lastY stays put.
                if (dragging && canScrollInDirection(deltaY)) {
                    lastY = y;

                    float transY = child.getTranslationY();
                    child.setTranslationY(transY + deltaY / 3.0F);
                    if (listener != null) {
                        listener.onInnerViewTranslationYChanged(deltaY / 3.0F);
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Every ACTION_UP or ACTION_CANCEL tries to return the child. It returns true only when an
                // animation was started.
                return animateBack();
        }

        return false;
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public boolean animateBack() {
        if (child != null && child.getTranslationY() != 0) {
            // Starts from the current offset, so the spring-back covers whatever distance the drag
            // reached. With no offset nothing animates and the up event is not consumed.
            ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationY", child.getTranslationY(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Reports the gap between this frame's animated value and the translation read
                    // from the child in the callback. This keeps the listener on step values like
                    // those sent while dragging.
                    if (getListener(ReboundFrameLayout.this) != null)
                        getListener(ReboundFrameLayout.this).onInnerViewTranslationYChanged(
                                (Float) animation.getAnimatedValue()
                                        - getInnerView(ReboundFrameLayout.this).getTranslationY());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // onReleaseDrag fires once, when the animation starts rather than when the
                    // child has settled, and only if there was an offset to undo.
                    if (getListener(ReboundFrameLayout.this) != null)
                        getListener(ReboundFrameLayout.this).onReleaseDrag();
                }
            });
            animator.setDuration(200);
            animator.start();

            return true;
        }

        return false;
    }

    /**
     * Static accessors that the animator callbacks use to reach this layout's listener and child.
     */
    public static DragListener getListener(ReboundFrameLayout layout) {
        return layout.listener;
    }

    public static View getInnerView(ReboundFrameLayout layout) {
        return layout.child;
    }

}
