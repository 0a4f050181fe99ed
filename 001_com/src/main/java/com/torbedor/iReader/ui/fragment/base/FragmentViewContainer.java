/*
 * Stacks one child view per fragment and lets the user swipe the top view to the right to dismiss
 * it. dispatchTouchEvent either passes events to the top child or, once onInterceptTouchEvent
 * claims the gesture, lets onTouchEvent drag that child. On release, fling picks a target and
 * OffsetAnimator slides the child back to 0 or fully off to the right. When a slide ends away from
 * 0, or an exit Animation ends, removeViewInLayout detaches the top view, notifies the state
 * listener, loads the fragment views beneath and focuses the new top. Offsets are the child's X in
 * translation mode and its negated scrollX in scroll mode; supportsChildTranslation picks the mode
 * on every call, and every read or write of an offset branches on it.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

import anim.PageAnimator;

public class FragmentViewContainer extends FragmentContainer {

    /**
     * Compared with Build.VERSION.SDK_INT in drawShadow; below this level no shadow is drawn.
     */
    public static final int ICE_CREAM_SANDWICH_SDK = 14; //安卓4.0sdk的版本号是14
    public final static int STATE_IDLE = 0;
    public final static int STATE_SETTLING = 1;
    public final static int GRADIENT_THRESHOLD = 4;

    /**
     * 动画时长的默认值，单位毫秒
     */
    public final static int DEFAULT_DURATION = 400;
    /**
     * 滑动页面动画的最大时长，单位毫秒
     */
    public final static int MAX_DURATION = 400;

    public Field cachedField;
    public View cachedView;
    public int cachedWidth;
    public int cachedHeight;
    public boolean layoutLocked = false;

    /**
     * Holds STATE_IDLE or STATE_SETTLING; a nonidle value makes onInterceptTouchEvent claim the
     * gesture and enables onTouchEvent's hand-over branch, and resetVelocityTracker returns it to
     * idle on release.
     */
    public int dragState; //触屏拖动状态
    /**
     * Set when a move past the slop has an absolute gradient under 2 while not settling; it blocks
     * interception for the rest of the gesture and is cleared only on ACTION_DOWN.
     */
    public boolean scrollLocked = false;
    /**
     * Once true, later moves keep being handed to a new top child without rechecking the gradient;
     * cleared on ACTION_DOWN.
     */
    public boolean horizontalDragStarted = false;
    public boolean layoutPending = false;
    /**
     * When set, onTouchEvent sends one synthetic ACTION_DOWN to the top child before forwarding
     * the first move to it.
     */
    public boolean pendingTouchDown = false;
    /**
     * Measured width from onMeasure; the upper bound for dragging and the off-screen target of
     * fling and snapToPage.
     */
    public int pageWidth;
    /**
     * X of the previous handled event; move steps are measured against it, so it is reset whenever
     * a drag is claimed to avoid a jump.
     */
    public float lastTouchX;
    public OffsetAnimator animator;
    public float maxFlingVelocity;
    public float minFlingVelocity;
    public Point downPoint;
    public Point movePoint;
    public VelocityTracker velocityTracker;
    public int touchSlopDistance;
    /**
     * hashCode of the top child, recorded when a drag or settle starts; onTouchEvent compares it
     * with the current top child to detect that the stack changed mid-gesture.
     */
    public int touchedChildHash = -1;
    /**
     * Supplies fragment data and receives destroy and animating callbacks; the touch paths fall
     * back to the superclass when it is null.
     */
    public OnCoverFragmentSateChange stateListener;

    //动画起始位置
    public int animationStartX = 0;
    //动画结束位置
    public int animationEndX = 0;
    /**
     * When false, drawChild skips children below the top one if the top fragment is full screen
     * and not animating.
     */
    public boolean drawAllChildren = true;
    public boolean scrollRightEnabled = true;
    public boolean interceptEnabled = true;
    public boolean touchEnabled = true;
    /**
     * Set false only by resetStack; until a slide ends or is cancelled, a zero-distance
     * animateScroll runs, or a view is removed, touch handling falls to the superclass.
     */
    public boolean isIdle = true;

    /**
     * 阴影透明度基数
     */
    public static int SHADOW_ALPHA_BASE = 400;
    /**
     * With no children it is collapsed to an empty rect; with one child it follows that child's
     * offset.
     */
    public View placeholderView;
    /**
     * Gates drawShadow; snapToPage clears it below API 19, and the end or cancel of a slide and
     * any removal set it back.
     */
    public boolean clipEnabled = true;
    /**
     * Duration in ms of the last slide started by animateScroll.
     */
    public int animationDuration;

    public FragmentViewContainer(Context context) {
        super(context);
        initialize(context);
    }

    public FragmentViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public FragmentViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setPlaceholderView(View view) {
        this.placeholderView = view;
    }

    public void setStateListener(OnCoverFragmentSateChange listener) {
        this.stateListener = listener;
    }

    /**
     * Carries resetStack's switch-mode argument into its delayed retry.
     */
    public boolean pendingLayoutFlag = false;

    public void cancelAnimation() {
        if (animator != null && !animator.isFinished()) {
            animator.cancel();
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // onMeasure skips children whose size is unchanged and that have not requested layout, so
        // forcing layout makes each new child get measured on the next pass; every addView
        // overload below does the same.
        child.forceLayout();
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        child.forceLayout();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        child.forceLayout();
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        child.forceLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.forceLayout();
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // With preventRequestLayout true the child's layout state is left alone; loadFragmentViews
        // and resetStack take this path for views that are not already requesting layout.
        if (!preventRequestLayout) {
            child.forceLayout();
        }
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    /**
     * 移除栈中间的Fragment，回到栈底
     */
    @Override
    public void resetToRoot() {
        // Switch mode is off, so after the stack is trimmed the top view slides off through
        // snapToPage instead of being removed at once.
        resetStack(false);
    }

    @Override
    public void setInterceptEnabled(boolean enabled) {
        this.interceptEnabled = enabled;
    }

    @Override
    public int getAnimationDuration() {
        return animationDuration;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (getChildCount() <= 0) {
            if (placeholderView != null) {
                placeholderView.layout(0, 0, 0, 0);
            }
            super.dispatchDraw(canvas);
            return;
        }

        // In translation mode the animator advances before the children are drawn, so this frame
        // shows them at the new X; in scroll mode it advances after drawing instead.
        if (supportsChildTranslation()) {
            animator.computeFrame(this);
        }

        // The front view's offset is its X in translation mode and its negated scrollX in scroll
        // mode; both are positive when it has moved right.
        View frontView = getChildAt(getChildCount() - 1);
        float transX;
        float transY;
        if (supportsChildTranslation()) {
            transX = frontView.getX();
            transY = frontView.getTop();
        } else {
            transX = -frontView.getScrollX();
            transY = -frontView.getScrollY();
        }

        // drawAllChildren is recomputed only with two or more children: it turns false when the
        // front view rests at the origin and no exit Animation is pending.
        if (getChildCount() > 1) {
            if (transX == 0 && transY == 0 && canRemoveView) {
                drawAllChildren = false;
            } else {
                drawAllChildren = true;
            }
        }

        super.dispatchDraw(canvas);
        //兼容低版本，使用滑动的方法来移动child
        if (!supportsChildTranslation()) {
            animator.computeFrame(this);
        }

        // The shadow is painted after the children, over the strip of lower views exposed to the
        // left of the front view.
        drawShadow(canvas);

        // With a single child left, the placeholder follows that child's horizontal offset plus
        // statusBarOffset and keeps its own width and bottom.
        if (getChildCount() == 1 && placeholderView != null) {
            placeholderView.layout(Math.round(statusBarOffset + transX), 0, Math.round(statusBarOffset + transX + placeholderView.getWidth()), placeholderView.getBottom());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While set, every event is reported as handled and reaches no child.
        if (disallowTouch) {
            return true;
        }

        int childCount = getChildCount();
        int action = ev.getAction();

        // The top child at ACTION_DOWN owns the gesture; later events check that it is still on
        // top.
        if (action == MotionEvent.ACTION_DOWN) {
            childTouchActive = false;
            touchedChild = childCount > 0 ? getChildAt(childCount - 1) : null;
        } else {
            //避免其他事件分发到不受控的view
            if (childCount > 0 && touchedChild != null && touchedChild != getChildAt(childCount - 1)) {
                // A cancel copy of the event tells the old top child that its gesture ended, and
                // the event goes no further.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                touchedChild.dispatchTouchEvent(cancel);
                return true;
            }
        }

        if (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_MOVE) {
            // DOWN and MOVE are offered to onInterceptTouchEvent first; once it claims the
            // gesture, every later event goes to onTouchEvent.
            if (onInterceptTouchEvent(ev)) {
                if (!childTouchActive && childCount != 0) {
                    // On the first interception during a MOVE, the top child, which has been
                    // receiving this gesture, gets a cancel shifted into its own coordinates.
                    if (action == MotionEvent.ACTION_MOVE && childCount != 0) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        cancel.offsetLocation(-getChildAt(childCount - 1).getLeft(), -getChildAt(childCount - 1).getTop());
                        getChildAt(childCount - 1).dispatchTouchEvent(cancel);
                    }
                }

                childTouchActive = true;
                return onTouchEvent(ev);
            } else {
                childTouchActive = false;
            }
        } else if (childTouchActive) {
            // After the container has claimed the gesture, UP, CANCEL and other actions skip the
            // child.
            return onTouchEvent(ev);
        }

        if (childCount == 0) {
            return false;
        } else {
            boolean handled = false;
            try {
                // The event is translated into the top child's coordinates; any exception thrown
                // by the child is swallowed and treated as not handled.
                ev.offsetLocation(-getChildAt(childCount - 1).getLeft(), -getChildAt(childCount - 1).getTop());
                handled = getChildAt(childCount - 1).dispatchTouchEvent(ev);
            } catch (Exception e) {

            }

            // If the child declines, childTouchActive routes the rest of the gesture to
            // onTouchEvent; either way the event is reported as handled while children exist.
            if (!handled) {
                childTouchActive = true;
                return true;
            }
            return true;
        }
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int count = -1;
        int index = indexOfChild(child);
        // Only views below the top one are culled or clipped; the top view is always drawn in
        // full.
        if (index < getChildCount() - 1) {
            //被栈顶View遮挡的部分不绘制
            if (!drawAllChildren) {
                // Lower views are skipped outright when the top fragment is full screen and its
                // view has no unfinished Animation.
                if (stateListener.isContainTopFragment() && stateListener.getTopFragment() != null
                        && stateListener.getTopFragment().isFullScreen() &&
                        (stateListener.getTopFragment().getView().getAnimation() == null || stateListener.getTopFragment().getView().getAnimation().hasEnded())) {
                    return true;
                }
            }

            float width;
            // A lower view is clipped to the strip left of the top view's offset; for example,
            // with the top view at X 300 only columns 0 to 300 are drawn. No clip is applied at
            // offset 0.
            if (stateListener.isContainTopFragment()) {
                if (supportsChildTranslation()) {
                    width = getChildAt(getChildCount() - 1).getX();
                } else {
                    width = -getChildAt(getChildCount() - 1).getScrollX();
                }

                if (width != 0) {
                    count = canvas.save();
                    canvas.clipRect(0, 0, width, getHeight());
                }
            }
        }

        boolean r = super.drawChild(canvas, child, drawingTime);

        if (count != -1) {
            canvas.restoreToCount(count);
        }

        return r;
    }

    public boolean canRemoveView = true;

    @Override
    public boolean finishTopFragment() {
        // Acts only with two or more children, no slide running, no exit Animation pending and
        // scrolling right enabled.
        if (getChildCount() > 1) {
            if (isAnimatorFinished() && canRemoveView) {
                if (scrollRightEnabled) {
                    // A nonzero animation resource from the top fragment is played on its view;
                    // otherwise the view slides off with snapToPage and is removed when the slide
                    // ends.
                    int resId = stateListener.getTopFragment().onCreateAnimation(false);
                    if (resId != 0) {
                        // Blocks further finish requests and keeps lower views drawn until
                        // RemoveViewTask removes the view and sets this back.
                        canRemoveView = false;
                        final View child = getChildAt(getChildCount() - 1);
                        Animation animation = AnimationUtils.loadAnimation(getContext(), resId);
                        //保持动画结束状态，在onAnimationEnd里移除该View
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new AnimationEndListener(this, child));
                        child.startAnimation(animation);
                    } else {
                        snapToPage();
                    }
                }
            }
            // Returns true whenever more than one child exists, even if nothing was started; false
            // is returned only for a single view or an empty stack.
            return true;
        }
        return false;
    }

    @Override
    public void setScrollRightEnabled(boolean enabled) {
        this.scrollRightEnabled = enabled;
    }

    public void loadFragmentViews() {
        // Fills in fragment views from child index 1. For example, with 2 children and 4
        // fragments, start is 1 and fragment indices 1 and 2 are inserted, each at child index 1,
        // so later ones end up lower; index 3 ends the loop unless isContainerNull is true.
        int count = stateListener.getFragmentCount();
        int start = Math.max(getChildCount() - 1, 1);
        for (int i = start; i < count; i++) {
            View child = stateListener.getFragmentView(i);
            //容器不为空时不加载最后一个Fragment的View
            if (i != count - 1 || stateListener.isContainerNull()) {
                BaseFragment fragment = stateListener.getFragmentByLastIndex(i);
                drawAllChildren = true;
                if (child != null) {
                    if (child.getParent() == null) {
                        // A view still requesting layout is added normally so that a layout pass
                        // follows; otherwise it is inserted without requesting one.
                        if (child.isLayoutRequested()) {
                            addView(child, 1);
                        } else {
                            addViewInLayout(child, 1, child.getLayoutParams(), true);
                        }
                    }

                    // Loading stops after the first full-screen fragment's view has been placed.
                    if (fragment != null && fragment.isFullScreen()) {
                        break;
                    }
                } else {
                    // A missing fragment view ends loading without the invalidate below.
                    return;
                }
            } else {
                break;
            }
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A top fragment that disables right scrolling gets no interception; the superclass
        // decides.
        if (stateListener != null && stateListener.getTopFragment() != null) {
            if (!stateListener.getTopFragment().enableScrollRight()) {
                return super.onInterceptTouchEvent(ev);
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollLocked = false;
            horizontalDragStarted = false;
        }

        float x = ev.getX();
        float y = ev.getY();
        // ACTION_DOWN records the anchor point; if a slide is still running, the touch catches it:
        // the top child is remembered and the state becomes SETTLING, so the gesture is claimed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = x;
            downPoint.x = (int) x;
            downPoint.y = (int) y;
            if (animator.isFinished()) {
                dragState = STATE_IDLE;
            } else {
                View child = getChildAt(getChildCount() - 1);
                if (child != null) {
                    touchedChildHash = child.hashCode();
                }

                pendingTouchDown = true;
                dragState = STATE_SETTLING;
            }
        }

        // Interception is refused while isIdle is false, when there is no listener, or when there
        // are no children.
        if (!isIdle || stateListener == null || getChildCount() == 0) {
            if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                // Any non-MOVE event reaching these checks turns the app-wide right-scroll flag
                // back on, so disabling it lasts only until such an event arrives.
                APP.setEnableScrollToRight(true);
            }
            return super.onInterceptTouchEvent(ev);
        }

        if (!APP.getEnableScrollToRigh() || !scrollRightEnabled || !interceptEnabled) {
            if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }
            return super.onInterceptTouchEvent(ev);
        }
        int action = ev.getAction();
        // Horizontal step since lastTouchX; a positive value means rightward.
        float pointX = x - lastTouchX;
        View child = getChildAt(getChildCount() - 1);
        if (child == null) {
            return true;
        }
        float frontViewTransX;
        if (supportsChildTranslation()) {
            frontViewTransX = child.getX();
        } else {
            frontViewTransX = -child.getScrollX();
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // While a drag is already claimed, a move that leaves the front view at or right of 0
            // is intercepted immediately.
            if (dragState != STATE_IDLE && frontViewTransX + pointX >= 0) {
                return true;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                dragState = STATE_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) x;
                movePoint.y = (int) y;
                // Util.calculateA2B and Util.calculateGradient compare the move point with the
                // down point; the slop check and the gradient thresholds of 4 and 2 below act on
                // their results.
                int distance = Util.calculateA2B(downPoint, movePoint);
                float gradient = Util.calculateGradient(downPoint, movePoint);

                // Nothing is decided until the pointer has moved at least touchSlopDistance from
                // the down point while scrolling is unlocked.
                if (!scrollLocked && distance >= touchSlopDistance) {
                    if (Math.abs(gradient) > 4) {
                        // lastTouchX is reset to the current X so that the first drag step does
                        // not jump by the distance already covered within the slop.
                        lastTouchX = x;
                        if (getChildAt(getChildCount() - 1) != null) {
                            touchedChildHash = getChildAt(getChildCount() - 1).hashCode();
                        }
                        pendingTouchDown = true;
                        // The claim is kept only if the front view would stay right of 0; a move
                        // that would put it at or past 0 resets the state to idle.
                        if (frontViewTransX + pointX <= 0) {
                            dragState = STATE_IDLE;
                        } else {
                            dragState = STATE_SETTLING;
                        }
                    } else if (dragState != STATE_SETTLING) {
                        // Gradients under 2 lock out interception for the rest of the gesture;
                        // values between 2 and 4 leave the state unchanged, so later moves can
                        // still decide.
                        if (Math.abs(gradient) < 2) {
                            scrollLocked = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragState = STATE_IDLE;
                break;
        }
        // The gesture is taken from the child only while a drag is claimed and scrolling is not
        // locked.
        return dragState != STATE_IDLE && !scrollLocked;
    }

    public int statusBarOffset = 0;

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            // The left margin of the decor view's first child becomes statusBarOffset for placing
            // the placeholder; if the context is not an Activity or any step fails, the previous
            // value stays.
            FrameLayout.LayoutParams lpn = (FrameLayout.LayoutParams) ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).getChildAt(0).getLayoutParams();
            statusBarOffset = lpn.leftMargin;
        } catch (Throwable e) {

        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // changed compares the new size with the current one; when it is false, children that have
        // not requested layout keep their last measurement.
        final boolean changed = width != getWidth() || height != getHeight();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Child 0 is measured against the parent's specs with its margins; it must come first
            // because every other child copies its size.
            if (i == 0) {
                if (!changed && !child.isLayoutRequested()) {
                    continue;
                }

                if (child.getVisibility() != GONE) {
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                }
            } else {
                if (!changed && !child.isLayoutRequested()) {
                    continue;
                }

                if (child.getVisibility() != GONE) {
                    // Upper children are forced to exactly child 0's measured size, for example
                    // 1080 by 1920, whatever their own layout params say.
                    final int childMeasureWidth = View.MeasureSpec.makeMeasureSpec(getChildAt(0).getMeasuredWidth(), View.MeasureSpec.EXACTLY);
                    final int childMeasureHeight = View.MeasureSpec.makeMeasureSpec(getChildAt(0).getMeasuredHeight(), View.MeasureSpec.EXACTLY);
                    child.measure(childMeasureWidth, childMeasureHeight);
                }
            }
        }

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        // pageWidth follows the measured width; dragging and slides off screen use it as their far
        // edge.
        pageWidth = getMeasuredWidth();
    }

    /**
     * Set once the container claims a gesture or the child declines an event; while it is set,
     * events other than DOWN and MOVE go straight to onTouchEvent. Cleared on each ACTION_DOWN.
     */
    public boolean childTouchActive = false;
    /**
     * Top child at ACTION_DOWN; later events are refused if it is no longer on top.
     */
    public View touchedChild = null;
    /**
     * When true, dispatchTouchEvent consumes every event without handling it.
     */
    public boolean disallowTouch = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touching the front view itself while a slide runs stops the slide, so the finger
            // picks up the page where it is.
            if (animator != null && !animator.isFinished() && isEdgeSwipe(x, y)) {
                cancelAnimation();
            }
            lastTouchX = x;
            // The tracker is created here only if none exists; fling releases it through
            // resetVelocityTracker.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
            }
        }

        if (!isIdle || stateListener == null || getChildCount() == 0) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }
            return super.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scrollLocked = false;
            horizontalDragStarted = false;
        }

        if (!APP.getEnableScrollToRigh() || !scrollRightEnabled || !interceptEnabled) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!animator.isFinished() && isEdgeSwipe(x, y)) {
                    cancelAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                movePoint.x = (int) event.getX();
                movePoint.y = (int) event.getY();
                View child = getChildAt(getChildCount() - 1);

                // While a slide runs, moves in the exposed strip left of the front view are
                // swallowed.
                if (!animator.isFinished() && !isEdgeSwipe(x, y)) {
                    return true;
                }

                if (dragState != STATE_IDLE) {
                    // The top child differs from the one recorded when the drag started, so the
                    // stack changed during the gesture, and the gesture may be handed to the new
                    // top child.
                    if (child.hashCode() != touchedChildHash) {
                        int distance = Util.calculateA2B(downPoint, movePoint);
                        float gradient = Util.calculateGradient(downPoint, movePoint);
                        if (distance < touchSlopDistance) {
                            return true;
                        }
                        // The hand-over needs the new top child at offset 0 and either a gradient
                        // under 2 or a hand-over already started in this gesture.
                        if ((horizontalDragStarted || Math.abs(gradient) < 2) &&
                                ((supportsChildTranslation() && child.getX() == 0) || (!supportsChildTranslation() && child.getScrollX() == 0))) {
                            horizontalDragStarted = true;
                            lastTouchX = x;
                            if (pendingTouchDown) {
                                pendingTouchDown = false;
                                MotionEvent down = MotionEvent.obtain(event);
                                // The first forwarded move is preceded by one synthetic
                                // ACTION_DOWN shifted right by twice touchSlopDistance; clearing
                                // pendingTouchDown first keeps it to one per claim.
                                down.setLocation(down.getX() + touchSlopDistance * 2, down.getY());
                                down.setAction(MotionEvent.ACTION_DOWN);
                                child.dispatchTouchEvent(down);
                                down.recycle();
                            }
                            return child.dispatchTouchEvent(event);
                        }
                    } else {
                        // The same child as recorded, so no synthetic down is needed.
                        pendingTouchDown = false;
                    }
                }

                // Movement is applied in steps: each move shifts the top child by the distance
                // since the previous event.
                float xMove = x - lastTouchX;
                lastTouchX = x;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);
                //限制从x为负数处开始整体移动，避免错误
                float transX;
                if (supportsChildTranslation()) {
                    transX = child.getX();
                } else {
                    transX = -child.getScrollX();
                }
                float targetX = transX + xMove;
                // A step is applied only if the view starts at or right of 0 and would end within
                // 0..pageWidth; otherwise it is dropped, not clamped. For example, with pageWidth
                // 1080, offset 1070 and a 20 px step, the target 1090 is out of range and the view
                // stays put.
                if (transX >= 0 && targetX <= pageWidth && targetX >= 0 && xMove != 0) {
                    if (stateListener != null) {
                        stateListener.setAnimating(true);
                    }

                    if (supportsChildTranslation()) {
                        child.setX(child.getX() + xMove);
                    } else {
                        // In scroll mode the child's content scrolls by the negated step; a
                        // negative scrollX means it has moved right.
                        child.scrollBy((int) -xMove, 0);
                    }

                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                View child = getChildAt(getChildCount() - 1);
                // Compute the current velocity.
                int initialVelocityX = 0;
                int initialVelocityY = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocity is in pixels per second, the unit the fling thresholds use.
                    velocityTracker.computeCurrentVelocity(1000);
                    initialVelocityX = (int) velocityTracker.getXVelocity();
                    initialVelocityY = (int) velocityTracker.getYVelocity();
                }

                // Page transition on fling or near move
                fling(initialVelocityX, initialVelocityY);

                dragState = STATE_IDLE;
                if (false && child.hashCode() != touchedChildHash) {
                    return child.dispatchTouchEvent(event);
                }
            }
            break;
        }

        return true;
    }

    /**
     * True when x lies right of the front view's offset, that is on the front view rather than the
     * exposed strip. For example, with the front view at X 300, a touch at 500 is true and one at
     * 200 is false. scrollX is negative when the view is shifted right, hence the abs.
     */
    private boolean isEdgeSwipe(float x, float y) {
        int count = getChildCount();

        boolean edgeSwipe;
        if (supportsChildTranslation()) {
            edgeSwipe = x > Math.abs(getChildAt(count - 1).getX());
        } else {
            edgeSwipe = x > Math.abs(getChildAt(count - 1).getScrollX());
        }

        return edgeSwipe;
    }

    /**
     * A fast rightward fling, or a rest position past half the width, slides the released page
     * fully off to the right; anything else returns it to 0. The tracker and dragState are reset
     * first.
     */
    private void fling(int initialVelocityX, int initialVelocityY) {
        resetVelocityTracker();
        if (getChildCount() > 0) {
            // lastViewX uses the mode's own coordinates, X or scrollX, which animateScroll and
            // OffsetAnimator also use.
            int lastViewX;

            if (supportsChildTranslation()) {
                lastViewX = Math.round(getChildAt(getChildCount() - 1).getX());
            } else {
                lastViewX = getChildAt(getChildCount() - 1).getScrollX();
            }
            // A fling counts only above twice the platform's scaled minimum fling velocity.
            if (Math.abs(initialVelocityX) > (ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() << 1)) {
                if (initialVelocityX > 0) {
                    if (supportsChildTranslation()) {
                        animateScroll(lastViewX, pageWidth - lastViewX, initialVelocityX, initialVelocityY);
                    } else {
                        animateScroll(lastViewX, -pageWidth - lastViewX, initialVelocityX, initialVelocityY);
                    }
                    // Records a behavior event when a rightward fling dismisses the page.
                    BEvent.event("visitPage");
                } else if (initialVelocityX < 0) {
                    // A leftward fling brings the view back to 0.
                    animateScroll(lastViewX, -lastViewX, initialVelocityX, initialVelocityY);
                }
            } else {
                // Without a fling, the halfway point decides. For example, with width 1080 and
                // offset 600, 600 exceeds 540, so the view goes to 1080 with delta 480; in scroll
                // mode it goes from scrollX -600 to -1080 with delta -480.
                if ((supportsChildTranslation() ? lastViewX : -lastViewX) > getMeasuredWidth() * 0.5) {
                    if (supportsChildTranslation()) {
                        animateScroll(lastViewX, pageWidth - lastViewX, initialVelocityX, initialVelocityY);
                    } else {
                        animateScroll(lastViewX, -pageWidth - lastViewX, initialVelocityX, initialVelocityY);
                    }
                } else {
                    animateScroll(lastViewX, -lastViewX, initialVelocityX, initialVelocityY);
                }
            }
        }
    }

    /**
     * Starts OffsetAnimator from scrollStart to scrollStart plus delta and derives its duration; a
     * zero delta finishes at once instead.
     */
    private void animateScroll(int scrollStart, int delta, int velocityX, int velocityY) {
        // A velocity below the minimum becomes 0, and one above the maximum is capped with its
        // sign kept.
        velocityX = clampDelta(velocityX, (int) minFlingVelocity, (int) maxFlingVelocity);
        if (delta != 0) {
            if (stateListener != null) {
                stateListener.setAnimating(true);
            }

            animationStartX = scrollStart;
            animationEndX = scrollStart + delta;
            int width = getMeasuredWidth();

            // Without a measured width, the slide runs for MAX_DURATION.
            if (width == 0) {
                animator.setDuration(MAX_DURATION);
                animator.start();
                animationDuration = MAX_DURATION;
                invalidate();
                return;
            }
            //动画时长上限
            int maxSettleDuration = MAX_DURATION;
            // Both branches give a cap of 400 ms, since width times DEFAULT_DURATION divided by
            // width equals DEFAULT_DURATION.
            if (scrollStart <= 0 &&
                    (animationEndX == getWidth() || animationEndX == 0)) {
                maxSettleDuration = width * DEFAULT_DURATION / width;
            }

            final int halfScreenSize = width / 2;
            // The distance term starts at half the width and grows by
            // Util.distanceInfluenceForSnapDuration of the travelled fraction, which is capped at
            // 1.
            float distanceRatio = Math.min(1f, 1.0f * Math.abs(delta) / width);
            float distanceInfluenceForSnapDuration = Util.distanceInfluenceForSnapDuration(distanceRatio);
            float distance = halfScreenSize + halfScreenSize * distanceInfluenceForSnapDuration;
            int duration;

            // A positive velocity gives the time in ms to cover that distance at that speed;
            // otherwise, including any leftward velocity, the duration is the delta's pixel count
            // taken as ms.
            if (velocityX > 0) {
                duration = Math.round(1000 * Math.abs(distance / velocityX));
            } else {
                duration = Math.abs(delta);
            }

            // The duration is tripled, then capped. For example, a zero-velocity slide of 100 px
            // runs 300 ms, and one of 480 px computes 1440 and is cut to 400.
            duration = Math.min(duration * 3, maxSettleDuration);
            animator.setDuration(duration);
            animator.start();
            animationDuration = duration;
            invalidate();
        } else {
            // 无需滑动，直接结束
            if (stateListener != null) {
                stateListener.setAnimating(false);
            }

            // With a zero delta the page is already at its target, so the idle state is restored
            // without animating.
            isIdle = true;
            clipEnabled = true;
            // A view already resting away from 0, for example at pageWidth, is removed as if a
            // slide had just finished; posting at the front of the main queue runs the removal
            // before other pending messages.
            if (scrollStart != 0 && getChildCount() != 0) {
                IreaderApplication.getInstance().getMainHandler().postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        if (getChildCount() != 0) {
                            removeViewInLayout(getChildAt(getChildCount() - 1));
                        }
                    }
                });
            }
        }
    }

    public void onAnimatingChanged(boolean animating) {

    }

    /**
     * Zeroes magnitudes below min and caps those above max, keeping the sign. For example, with
     * min 50 and max 8000, 30 gives 0, -9000 gives -8000 and 2000 stays.
     */
    public static int clampDelta(int delta, int min, int max) {
        int absDelta = Math.abs(delta);
        if (absDelta < min) {
            return 0;
        } else if (absDelta > max) {
            return delta > 0 ? max : -max;
        } else {
            return delta;
        }
    }

    /**
     * Darkens the exposed strip left of the front view with black whose alpha shrinks as the view
     * moves right.
     */
    private void drawShadow(Canvas canvas) {
        View child = getChildAt(getChildCount() - 1);
        if (child == null) {
            return;
        }

        int frontViewTransX;
        if (supportsChildTranslation()) {
            frontViewTransX = Math.round(child.getX());
        } else {
            frontViewTransX = -child.getScrollX();
        }

        if (clipEnabled && frontViewTransX != 0 && Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH_SDK) {
            // For example, with width 1000 and offset 250, rate is 100 and alpha is (400 - 100) *
            // 255 / 1000 = 76; at the full width alpha is 0.
            int rate = frontViewTransX * SHADOW_ALPHA_BASE / getWidth();
            int alpha = (SHADOW_ALPHA_BASE - rate) * 255 / 1000;
            // Alpha in the top byte with zero RGB gives translucent black.
            int color = alpha << 24;
            canvas.clipRect(0, 0, frontViewTransX, getHeight());
            canvas.drawColor(color);
        }
    }

    /**
     * Moves the activity's content view into this container, where it becomes the bottom child,
     * and puts the container in its place, filling the parent.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) content.getParent();
        if (parent != null) {
            parent.removeView(content);
            addView(content);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes a stack view, then repairs the stack: it notifies the listener, restores the idle
     * state, loads the fragment views that now belong beneath, and focuses the new top view.
     */
    @Override
    public void removeViewInLayout(View view) {
        // Without a listener, only the removal itself happens.
        if (stateListener == null) {
            super.removeViewInLayout(view);
            invalidate();
            return;
        }

        // A view that is no longer a child only triggers a redraw, so a repeated removal request
        // does not notify the listener again.
        if (indexOfChild(view) < 0) {
            invalidate();
            return;
        }
        try {
            // Failures during removal are printed, and the repair below still runs.
            super.removeViewInLayout(view);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (getChildCount() > 0) {
            drawAllChildren = true;
        }

        stateListener.onDestroy(view);
        isIdle = true;
        clipEnabled = true;

        // loadFragmentViews starts from the new, smaller child count, so views for the fragments
        // now exposed are added.
        loadFragmentViews();
        if (getChildCount() > 0) {
            //让栈顶的View获取焦点
            View child = getChildAt(getChildCount() - 1);
            if (!child.hasFocus() && child.findFocus() == null) {
                child.requestFocus();
            }
        }
    }

    public boolean isAnimatorFinished() {
        return animator.isFinished();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Also returns dragState to idle, so a release always ends any claimed drag.
     */
    public void resetVelocityTracker() {
        dragState = STATE_IDLE;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }

    /**
     * Cuts the stack down to its bottom and top entries; runs only when no slide is in progress
     * and the listener has at least two fragments.
     */
    public void resetStack(final boolean _switchMode) {
        if (animator != null && animator.isFinished()) {
            if (stateListener == null || stateListener.getFragmentCount() < 2) {
                return;
            }

            // A newer call replaces any retry already scheduled.
            if (pendingRunnable != null) {
                removeCallbacks(pendingRunnable);
            }

            pendingLayoutFlag = _switchMode;
            //View数量与Fragment数量不一致时延迟重试
            if (getChildCount() != stateListener.getFragmentCount() && retryCount < MAX_RETRY_COUNT) {
                // Up to MAX_RETRY_COUNT delayed retries, 100 ms apart, wait for the view and
                // fragment counts to match; after the fifth the trim goes ahead anyway, and the
                // counter resets only then.
                retryCount++;
                if (pendingRunnable == null) {
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            resetStack(pendingLayoutFlag);
                        }
                    };
                }
                postDelayed(pendingRunnable, 100);
                return;
            }
            retryCount = 0;
            // isIdle stays false, which blocks touch handling, until the following slide ends or
            // is cancelled or a view is removed.
            isIdle = false;
            try {
                //保留第一个和最后一个View
                if (getChildCount() > 1) {
                    // Removes every child between the first and the last; for example, 5 children
                    // lose indices 1 to 3 and keep 0 and 4.
                    removeViewsInLayout(1, getChildCount() - 2);
                }

                // Fragments at index 1 are destroyed until only two remain, matching the two kept
                // views.
                while (2 < stateListener.getFragmentCount()) {
                    stateListener.onDestroy(1);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The last fragment's view is attached at index 1 if it has no parent yet.
            View child = stateListener.getFragmentView(stateListener.getFragmentCount() - 1);
            drawAllChildren = true;
            invalidate();
            if (child.getParent() == null) {
                if (child.isLayoutRequested()) {
                    addView(child, 1);
                } else {
                    addViewInLayout(child, 1, child.getLayoutParams(), true);
                }
            }

            // Switch mode removes the top view at once without animation; otherwise it slides off
            // and is removed when the slide ends.
            if (_switchMode) {
                if (getChildCount() > 1) {
                    removeViewInLayout(getChildAt(getChildCount() - 1));
                }
            } else {
                snapToPage();
            }
        }
    }

    /**
     * Retry counter for resetStack; cleared only when a trim actually runs.
     */
    public int retryCount = 0;
    public final static int MAX_RETRY_COUNT = 5;
    public Runnable pendingRunnable;

    /**
     * 初始化数据
     */
    public void initialize(Context context) {
        // Sets up the slide animator and the touch thresholds; the listener attached here removes
        // the top view once a slide ends away from 0.
        animator = new OffsetAnimator();
        animator.setInterpolator(AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
        animator.setListener(new PageAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(PageAnimator animator) {

            }

            @Override
            public void onAnimationCancel(PageAnimator animator) {
                // A cancelled slide leaves the view where it stopped but restores the idle state.
                isIdle = true;
                clipEnabled = true;
            }

            @Override
            public void onAnimationRepeat(PageAnimator animator) {

            }

            @Override
            public void onAnimationEnd(PageAnimator animator) {
                if (stateListener != null) {
                    stateListener.setAnimating(false);
                }

                isIdle = true;
                clipEnabled = true;

                // A slide back to 0 keeps the view; a slide to any other end position removes the
                // top view, posted at the front of the main queue.
                if (animationEndX == 0 || getChildCount() == 0) {
                    return;
                }

                //动画结束后移除栈顶的View
                IreaderApplication.getInstance().getMainHandler().postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        if (getChildCount() != 0) {
                            removeViewInLayout(getChildAt(getChildCount() - 1));
                        }
                    }
                });
            }
        });
        dragState = STATE_IDLE;

        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The slop is 1.5 times the platform value; for example, 16 px becomes 24.
        touchSlopDistance = (configuration.getScaledTouchSlop() * 3) / 2;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        downPoint = new Point();
        movePoint = new Point();
    }

    /**
     * Slides the front view fully off to the right from where it rests, and the animator's end
     * handler then removes it. Does nothing while a slide runs or if the view sits left of 0.
     */
    public void snapToPage() {
        if (!isAnimatorFinished()) {
            return;
        }

        if (getChildCount() > 0) {
            int frontViewTransX;
            if (supportsChildTranslation()) {
                frontViewTransX = Math.round(getChildAt(getChildCount() - 1).getX());
            } else {
                frontViewTransX = -getChildAt(getChildCount() - 1).getScrollX();
            }

            if (frontViewTransX >= 0) {
                if (supportsChildTranslation()) {
                    animateScroll(frontViewTransX, pageWidth - frontViewTransX, 0, 0);
                } else {
                    // Scroll mode passes scrollX as the start and a delta that lands on
                    // -pageWidth; for example, scrollX -200 with pageWidth 1080 gives delta -880.
                    animateScroll(-frontViewTransX, -pageWidth + frontViewTransX, 0, 0);
                }
            }
            // Below API 19 the shadow stays off until the slide ends or is cancelled.
            clipEnabled = Build.VERSION.SDK_INT >= 19;
        }
    }

    /**
     * 判断是否通过平移child来移动页面
     */
    private boolean supportsChildTranslation() {
        // Translation is dropped only below API 21 when the top fragment reports a web view; the
        // check runs on every call, so the mode follows the current top fragment.
        boolean isLowMode = false;
        if (Build.VERSION.SDK_INT < 21 && stateListener != null &&
                stateListener.getTopFragment() != null && stateListener.getTopFragment().hasWebView()) {
            isLowMode = true;
        }
        return !isLowMode;
    }

    /**
     * Moves the top child on each frame from animationStartX toward animationEndX.
     */
    public class OffsetAnimator extends PageAnimator {

        @Override
        public void onUpdate(float value) {
            if (getChildCount() != 0) {
                View child = getChildAt(getChildCount() - 1);
                if (supportsChildTranslation()) {
                    // Interpolates linearly by the animator's value; for example, start 600, end
                    // 1080 and value 0.5 give X 840. Scroll mode applies the same formula as an
                    // absolute scrollX.
                    child.setX(animationStartX + (animationEndX - animationStartX) * value);
                } else {
                    child.scrollTo((int) (animationStartX + (animationEndX - animationStartX) * value), 0);
                }
            }

            invalidate();
        }
    }

}
