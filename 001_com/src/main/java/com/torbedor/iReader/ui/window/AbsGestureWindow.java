/*
 * Side-panel window whose first child slides in from its anchored edge and can be dragged or flung
 * back out. onEnterAnimation flags a slide-in that onLayout starts once sizes are known.
 * onInterceptTouchEvent decides when a horizontal drag is taken from the children, and
 * onTouchEvent then moves the child and on release lets settleScroll pick the open or closed
 * position through startScroll. dispatchDraw advances the Scroller each frame, draws an edge
 * shadow and a dimming mask over the uncovered area, and calls closeWithoutAnimation when a scroll
 * ends with the child off its open position. Subclasses choose the side by overriding
 * getAncherType.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import app.reader.notes.BookSession;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/** @Description 抽象含手势的window */
public abstract class AbsGestureWindow extends AbsWindow
{
    //手指拖动方向
    public static final int ANCHER_LEFT_FROM_LEFT = 0;
    /**
     * isAnchoredLeft treats both LEFT_FROM_LEFT and LEFT_FROM_RIGHT as left-anchored; only
     * RIGHT_FROM_RIGHT anchors the child to the right edge.
     */
    public static final int ANCHER_LEFT_FROM_RIGHT = 1;
    public static final int ANCHER_RIGHT_FROM_RIGHT = 2;

    public Scroller mScroller;

    public VelocityTracker velocityTracker;

    public static final int TOUCH_STATE_REST = 0;

    public static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Either TOUCH_STATE_REST or TOUCH_STATE_SCROLLING; interception takes the gesture only while
     * it is SCROLLING and the direction is not locked.
     */
    public int mTouchState;

    /**
     * 移动的最小距离,连续触屏屏幕的距离小于此值，可理为是BUTTON
     */
    public int touchSlop;

    //fling 的最小速度,滑动到放手的 的速度的值(X轴)（单位：像素/秒）
    public int minFlingVelocity;

    /**
     * The x of the previous event; each move offsets the child by the difference from it.
     */
    public float mLastMotionX;

    /**
     * A drag past touchSlop whose absolute gradient from Util.calculateGradient exceeds this value
     * starts scrolling; a value below 0.8 locks the direction instead.
     */
    public static final int GRADIENT = 2;

    public View contentView;

    public Point downPoint;
    public Point movePoint;

    /**
     * Read once in init, so getAncherType is consulted only at that point.
     */
    public int anchorType;

    /**
     * When true, the window stops intercepting and the children keep the rest of the gesture;
     * every ACTION_DOWN clears it.
     */
    public boolean scrollDirectionLocked = false;

    public boolean scrollEnabled = true;

    /**
     * Shifts the laid-out child away from its edge: added to its left when left-anchored,
     * subtracted from the right-aligned position otherwise.
     */
    public int contentOffset = 0;

    /**
     * Tracks whether hardware layers were last requested for the children; startScroll and
     * dispatchDraw toggle it around animations.
     */
    public boolean layerEnabled = false;

    /**
     * Set by onEnterAnimation and cleared by the next onLayout, which starts the slide-in with
     * measured sizes.
     */
    public boolean pendingEnterScroll = false;

    public static final int MAX_SCROLL_DURATION = 400;

    public Paint maskPaint;

    /**
     * Peak mask opacity: alpha is progress × 0.7 × 255, so a fully shown child gives 178.
     */
    public float maskAlpha = 0.7f;

    public Drawable rightShadow;

    public Drawable leftShadow;

    public int shadowWidth;

    /**
     * Set when a touch lands outside an idle child; any drag past touchSlop clears it, so only a
     * tap outside closes the panel.
     */
    public boolean shouldCloseOnRelease = false;

    public AbsGestureWindow(Context context)
    {
        super(context);
    }
    public AbsGestureWindow(Context context,BookSession bookSession){
        super(context);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(Context context)
    {
        super.init(context);

        // The interpolator is loaded from a resource, so the Scroller uses that easing curve for
        // every slide.
        mScroller = new Scroller(context,
                AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));

        mTouchState = TOUCH_STATE_REST;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        //系统认为达到fling 的最小速度
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

        downPoint = new Point();
        movePoint = new Point();

        // Each gradient is strongest at the edge that touches the child and fades to transparent
        // away from it; rightShadow is drawn beyond a left-anchored child and leftShadow before a
        // right-anchored one.
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
                0, 0x55333333
        });
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
                0x55333333, 0
        });
        shadowWidth = Util.dipToPixel(context, 5);

        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        anchorType = getAncherType();

        //禁止动画
        disableAnimation();
        
        // A click on the window area that the children do not consume starts the slide-out.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //点击全屏处理
                onCloseAnimation();
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Only child 0 is laid out here, and its measured size is used as it stands.
        contentView = getChildAt(0);

        // For example, with a 1080 px window, an 800 px child and offset 0, a left-anchored child
        // spans 0–800 and a right-anchored one spans 280–1080.
        int defaultLeft = contentView.getLeft() + contentOffset;
        if (isAnchoredLeft())
        {
            contentView.layout(defaultLeft, 0, defaultLeft + contentView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        }
        else
        {

            int rightAnchoredLeft = getMeasuredWidth() - contentView.getMeasuredWidth() - contentOffset;
            contentView.layout(rightAnchoredLeft, 0, rightAnchoredLeft
                    + contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }

        // Left-anchored, the child starts a full width plus shadow to the left and moves right by
        // the same amount, ending at 0. Right-anchored, with the child's left at 0, it starts at
        // 1080 + shadow and ends at 280. A velocity of 0 gives MAX_SCROLL_DURATION.
        if (pendingEnterScroll)
        {
            if (isAnchoredLeft())
            {
                startScroll(-contentView.getWidth() - shadowWidth,
                        contentView.getWidth() + shadowWidth, 0);
            }
            else
            {
                startScroll(
                        getMeasuredWidth() - contentView.getMeasuredWidth() - defaultLeft
                                + contentView.getWidth() + shadowWidth,
                        -(contentView.getWidth() + shadowWidth), 0);
            }
            pendingEnterScroll = false;
        }
    }

    public boolean isAnimationLeftIn()
    {
        return true;
    }

    @Override
    public void onEnterAnimation()
    {
        // Only raises the flag; the scroll itself starts in onLayout, when the widths are known.
        pendingEnterScroll = true;
    }

    @Override
    public void onCloseAnimation()
    {
        // Before the first layout there is no child reference, so there is nothing to slide.
        if (contentView == null)
        {
            return;
        }

        // The target lies a full shadow width beyond the edge so the shadow also leaves the
        // screen; dispatchDraw closes the window when the scroll finishes.
        int left = contentView.getLeft();
        if (isAnchoredLeft())
        {
            startScroll(left, -contentView.getWidth() - shadowWidth - left, 0);
        }
        else
        {
            startScroll(left, getMeasuredWidth() + shadowWidth - left, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (scrollEnabled == false)
        {
            return super.onInterceptTouchEvent(ev);
        }
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();
        switch (action)
        {
            // The down point is kept for distance and gradient checks on later moves.
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;

                downPoint.x = (int) x;
                downPoint.y = (int) y;
                scrollDirectionLocked = false;
                break;
            default:
                break;
        }
        // While APP reports scrolling to the left as disabled, moves go to the default handling;
        // any other action sets it back to enabled, so the suppression lasts only until the next
        // non-move event.
        if (!APP.getEnableScrollToLeft())
        {
            if (ev.getAction() == MotionEvent.ACTION_MOVE)
            {
                return super.onInterceptTouchEvent(ev);
            }
            else
            {
                APP.setEnableScrollToLeft(true);
            }
        }

        // Once scrolling, moves left of the child's right edge stay intercepted; moves elsewhere
        // go to the default handling.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST)
        {
            //判断是否为向左滑动，不是点掉menu
            return x < contentView.getRight() || super.onInterceptTouchEvent(ev);
        }

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) x;
                movePoint.y = (int) ev.getY();

                int dragDis = Util.calculateA2B(downPoint, movePoint);
                float gradient = Util.calculateGradient(downPoint, movePoint);

                // Between 0.8 and 2 nothing is decided, and the next move is checked again.
                if (!scrollDirectionLocked && dragDis >= touchSlop)
                {
                    if (Math.abs(gradient) > GRADIENT)
                    {
                        mLastMotionX = x;
                        mTouchState = TOUCH_STATE_SCROLLING;
                        shouldCloseOnRelease = false;
                    }
                    else
                    {
                        if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(gradient) < 0.8f)
                        {
                            scrollDirectionLocked = true;
                        }
                    }
                }
                break;
            // A down during a running scroll is intercepted at once, so the finger catches the
            // moving child.
            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch.
                // ACTION_DOWN always refers to pointer index 0.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                mTouchState = TOUCH_STATE_REST;
                break;
            default:
                break;
        }
        return mTouchState != TOUCH_STATE_REST && !scrollDirectionLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // With scrolling disabled every event is consumed and nothing moves.
        if (scrollEnabled == false)
        {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            scrollDirectionLocked = false;
        }
        if (!APP.getEnableScrollToLeft())
        {
            if (ev.getAction() == MotionEvent.ACTION_MOVE)
            {
                return super.onTouchEvent(ev);
            }
            else
            {
                APP.setEnableScrollToLeft(true);
            }
        }
        final float x = ev.getX();
        final int action = ev.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch.
                // ACTION_DOWN always refers to pointer index 0.
                if (!mScroller.isFinished() && (isAnchoredLeft() ? x < contentView.getRight() : x > contentView.getLeft()))
                {
                    shouldCloseOnRelease =  false;
                    stopAnimation();
                }
                // Left-anchored, outside means right of the child's right edge; right-anchored, it
                // means left of its left edge. Either counts only when no scroll is running.
                if (isAnchoredLeft())
                {
                    shouldCloseOnRelease =  mScroller.isFinished() && x > contentView.getRight();
                }
                else
                {
                    shouldCloseOnRelease =  mScroller.isFinished() && x < contentView.getLeft();
                }
                mLastMotionX = x;
                // Obtained here or on the first move, and recycled by cleanState when the drag
                // settles.
                if (velocityTracker == null)
                {
                    velocityTracker = android.view.VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Scroll to follow the motion event
                final float deltaX = x - mLastMotionX;
                movePoint.x = (int) x;
                movePoint.y = (int) ev.getY();
                if (velocityTracker == null)
                {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(ev);
                float contentLeft = contentView.getLeft();
                int dragDis = Util.calculateA2B(downPoint, movePoint);
                if (dragDis >= touchSlop)
                {
                    if (isAnchoredLeft())
                    {
                        // A step that would push the child's left beyond [-width, 0], or beyond
                        // [window − width, window] when right-anchored, is dropped rather than
                        // clamped.
                        if (contentLeft + deltaX <= 0 && contentLeft + deltaX >= -contentView.getWidth())
                        {
                            // The first qualifying move only turns on layers; the offsets start
                            // with the next move.
                            if (!layerEnabled)
                            {
                                setChildrenLayerType(true);
                            }
                            else
                            {
                                contentView.offsetLeftAndRight((int) deltaX);
                                ViewCompat.postInvalidateOnAnimation(this);
                            }
                        }
                    }
                    else
                    {
                        if (contentLeft + deltaX >= getMeasuredWidth() - contentView.getMeasuredWidth() &&
                                contentLeft + deltaX <= getMeasuredWidth())
                        {
                            if (!layerEnabled)
                            {
                                setChildrenLayerType(true);
                            }
                            else
                            {
                                contentView.offsetLeftAndRight((int) deltaX);
                                ViewCompat.postInvalidateOnAnimation(this);
                            }
                        }
                    }
                    shouldCloseOnRelease = false;
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // Release the drag.
                int velocity = 0;
                // computeCurrentVelocity(1000) yields pixels per second, negative when moving
                // left.
                if (velocityTracker != null)
                {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = (int) velocityTracker.getXVelocity();
                }
                // A tap outside slides the child fully off, shadow included, instead of settling
                // by velocity.
                if(shouldCloseOnRelease){
                    shouldCloseOnRelease =  false;
                    if(isAnchoredLeft()){
                        startScroll(contentView.getLeft() , -contentView.getWidth() - shadowWidth - contentView.getLeft() , 0);
                    }else{
                        startScroll(contentView.getLeft(), getMeasuredWidth() + shadowWidth - contentView.getLeft(), 0);
                    }
                }else{
                    settleScroll(x, velocity, x - mLastMotionX);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void settleScroll(float x, int velocity, float deltaX)
    {

        // Resets the touch state and recycles the tracker before the settle scroll begins.
        cleanState();
        int scrollX = contentView.getLeft();
        int dis = 0;
        if (isAnchoredLeft())
        {
            // The fling threshold is twice minFlingVelocity; with 100 px/s, only speeds beyond
            // ±200 count as flings.
            if (velocity < -(minFlingVelocity << 1))
            {
                //快速往左滑
                dis = -contentView.getWidth() - shadowWidth - scrollX;
                startScroll(scrollX, dis, Math.abs(velocity));
            }
            else if (velocity > minFlingVelocity << 1)
            {
                //快速往右滑
                dis = -scrollX;
                startScroll(scrollX, dis, Math.abs(velocity));
            }
            else
            {
                //慢速松手，超过一半则收起，否则回到原位
                if (scrollX < -contentView.getMeasuredWidth() * 0.5)
                {
                    dis = -contentView.getWidth() - shadowWidth - scrollX;
                    startScroll(scrollX, dis, Math.abs(velocity));
                }
                else
                {
                    dis = -scrollX;
                    startScroll(scrollX, dis, Math.abs(velocity));
                }
            }
        }
        else
        {
            if (velocity < -(minFlingVelocity << 1))
            {
                //快速往左滑，回到打开位置
                dis = getMeasuredWidth() - contentView.getMeasuredWidth() - scrollX;
                startScroll(scrollX, dis, Math.abs(velocity));
            }
            else if (velocity > minFlingVelocity << 1)
            {
                //快速往右滑
                dis = getMeasuredWidth() + shadowWidth - scrollX;
                startScroll(scrollX, dis, Math.abs(velocity));
            }
            else
            {
                //放手时位于中间
                if (scrollX > getMeasuredWidth() - contentView.getMeasuredWidth() * 0.5)
                {
                    dis = getMeasuredWidth() + shadowWidth - scrollX;
                    startScroll(scrollX, dis, Math.abs(velocity));
                }
                else
                {
                    dis = getMeasuredWidth() - contentView.getMeasuredWidth() - scrollX;
                    startScroll(scrollX, dis, Math.abs(velocity));
                }
            }
        }
    }

    /**
     * Subclasses override this to choose the anchored side; the default anchors left.
     */
    public int getAncherType()
    {
        return ANCHER_LEFT_FROM_LEFT;
    }

    public void cleanState()
    {
        mTouchState = TOUCH_STATE_REST;
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }

    private boolean isAnchoredLeft()
    {
        return anchorType == ANCHER_LEFT_FROM_LEFT || anchorType == ANCHER_LEFT_FROM_RIGHT;
    }

    /**
     * The duration is 4 × round(1000 × (half + half × influence) / velocity) ms, capped at 400.
     * For example, with a half-width of 500 and an influence of 0, a velocity of 20000 gives 100
     * ms and 5000 is capped at 400; a velocity of 0 gives 400.
     */
    public void startScroll(int startX, int dx, int velocity)
    {
        if (0 != dx)
        {
            if (!layerEnabled)
            {
                setChildrenLayerType(true);
            }
            int wid = getMeasuredWidth();
            int halfWid = wid / 2;
            float distanceRatio = Math.min(1.0f, 1.0f * Math.abs(dx) / wid);
            velocity = velocity > 0 ? 4 * Math.round(1000 * Math.abs((halfWid + halfWid
                    * Util.distanceInfluenceForSnapDuration(distanceRatio))
                    / velocity)) : MAX_SCROLL_DURATION;
            int duration = Math.min(velocity, MAX_SCROLL_DURATION);
            mScroller.startScroll(startX, 0, dx, 0, duration); //执行持续时间时间
            ViewCompat.postInvalidateOnAnimation(this); // 通过监听刷新view
        }
        else
        {
            // With no distance to cover, no animation runs, so any layers are released right away.
            if (layerEnabled)
            {
                setChildrenLayerType(false);
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        try
        {
            boolean update = false; //标记是否需要绘制view
            if (mScroller.computeScrollOffset()) //true表示动画尚未结束
            {
                // Offsets the child by the difference between the Scroller's x and its current
                // left.
                contentView.offsetLeftAndRight(mScroller.getCurrX() - contentView.getLeft());//设置横向偏移量
                update = true;
            }

            if (update)
            {
                // When the scroll ends, a left-anchored child at any left other than 0, or a
                // right-anchored child at or beyond the window width, closes the window.
                if (mScroller.isFinished())
                {
                    if (layerEnabled)
                    {
                        setChildrenLayerType(false);
                    }
                    if (isAnchoredLeft())
                    {
                        if (contentView.getLeft() != 0)
                        {
                            closeWithoutAnimation();
                        }
                    }
                    else
                    {
                        if (contentView.getLeft() >= getMeasuredWidth())
                        {
                            closeWithoutAnimation();
                        }
                    }
                }
                ViewCompat.postInvalidateOnAnimation(this);
            }
            // Children are drawn first, so the shadow and mask paint over the window area outside
            // the child.
            super.dispatchDraw(canvas);

            if (isAnchoredLeft())
            {
                rightShadow.setBounds(contentView.getRight(), 0,
                        contentView.getRight() + shadowWidth, getMeasuredHeight());
                rightShadow.draw(canvas);
                // For an 800 px child whose right edge is at 400, progress is 0.5 and alpha is 89.
                if (contentView.getRight() < getMeasuredWidth() && contentView.getRight() > 0)
                {
                    float progress = (float) contentView.getRight() / contentView.getMeasuredWidth();
                    maskPaint.setAlpha((int) (progress * maskAlpha * 255));
                    canvas.drawRect(contentView.getRight(), 0, getMeasuredWidth(),
                            getMeasuredHeight(), maskPaint);
                }
            }
            else
            {
                leftShadow.setBounds(contentView.getLeft() - shadowWidth, 0, contentView.getLeft(),
                        getMeasuredHeight());
                leftShadow.draw(canvas);
                if (contentView.getLeft() < getMeasuredWidth() && contentView.getLeft() > 0)
                {

                    // Progress is the share of the child on screen, clamped at 0; a left of 680 in
                    // a 1080 px window with an 800 px child gives 0.5.
                    float progress =  ((float) (getMeasuredWidth() - contentView.getLeft()))
                            / contentView.getMeasuredWidth();

                    if (progress < 0) progress = 0;

                    maskPaint.setAlpha((int) (progress * maskAlpha * 255));
                    canvas.drawRect(0, 0, contentView.getLeft(), getMeasuredHeight(), maskPaint);
                }
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    public void stopAnimation()
    {
        if (mScroller != null && !mScroller.isFinished())
        {
            mScroller.abortAnimation();
        }
    }

    private void setChildrenLayerType(boolean isHardware)
    {
        // The flag is updated before the device checks, so it records the request even where the
        // layer type stays unchanged.
        layerEnabled = isHardware;
        // On one listed model, and on two listed manufacturers running API 16, the children's
        // layer types are left as they are.
        if ("HUAWEI MT1-U06".equalsIgnoreCase(DeviceInfor.mModelNumber))
        {
            return;
        }
        if (!("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == 16))
        {
        }
        else
        {
            return;
        }
        if (!("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == 16))
        {

        }
        else
        {

            return;
        }

        final int layerType = isHardware ? ViewCompat.LAYER_TYPE_HARDWARE
                : ViewCompat.LAYER_TYPE_NONE;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            ViewCompat.setLayerType(getChildAt(i), layerType, null);
        }
    }

    public void setEnableScroll(boolean enable)
    {
        // When false, interception falls back to the default and onTouchEvent consumes events
        // without moving the child.
        scrollEnabled = enable;
    }
}
