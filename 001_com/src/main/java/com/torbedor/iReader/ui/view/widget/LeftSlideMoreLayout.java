/*
 * Lays a content view over a side view that waits just past the layout's right edge, and lets a
 * leftward drag slide both together to reveal the side view. Interception starts only when sliding
 * is enabled, both views exist and the content cannot scroll further right. onTouchEvent then
 * moves both views by damped steps from computeTranslation. On release, settleToEdge animates
 * everything back and calls jump if the drag went past criticalDistance. The views come from the
 * first two inflated children or from setView. slideWidth and criticalDistance are measured after
 * each layout that happens outside a drag.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.reject.VersionCode;

/**
 * 左滑露出侧边View的布局
 */
public class LeftSlideMoreLayout extends FrameLayout {
    /**
     * Length in milliseconds of the spring-back animation.
     */
    public static final int DURATION = 200;
    public View contentView;//内容框
    public int touchSlop;// 判断滑动所需最小距离
    /**
     * X of the last handled touch point; it moves forward on every dragged move, so each delta is
     * a step since the previous event.
     */
    public float downX;
    public boolean slideEnabled;//是否允许向左侧滑
    public boolean dragging;//是否正在拖拽滑动
    public boolean disallowSlide;//是否放弃响应向左滑
    public View sideView;//侧边View
    public int slideWidth;//侧边View宽度
    /**
     * Subtracted from the side view's width to give criticalDistance.
     */
    public int offset;
    public int criticalDistance;//临界点距离，松手时越过该位置触发跳转

    public LeftSlideMoreLayout(@NonNull Context context) {
        super(context);
        initState();
    }

    public LeftSlideMoreLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public LeftSlideMoreLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initState();
    }

    /**
     * Replaces all children, adding the side view first and the content second so the content
     * draws above it. A side view tagged with the String "hasSetLayoutParams" keeps its own layout
     * params; otherwise it gets wrap-content, vertically centred params. If either view is null
     * the existing children are left untouched.
     */
    public void setView(View contentView, View sideView) {
        this.contentView = contentView;
        this.sideView = sideView;
        if (!hasViews()) {
            return;
        }
        removeAllViews();

        boolean hasSetLayoutParams = false;
        if (this.sideView.getTag() != null && this.sideView.getTag() instanceof String) {
            String tag = (String) this.sideView.getTag();
            if("hasSetLayoutParams".equals(tag)){
                hasSetLayoutParams = true;
            }
        }
        if(!hasSetLayoutParams){
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            this.sideView.setLayoutParams(layoutParams);
        }
        addView(this.sideView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        this.contentView.setLayoutParams(layoutParams);
        addView(contentView);
    }

    /**
     * 是否允许向左侧滑
     *
     * @param enable 是否允许
     */
    public void setSlideEnabled(boolean enable) {
        slideEnabled = enable;
        if (!hasViews()) {
            return;
        }
        // When disabled, the side view is set to GONE so it takes no space.
        sideView.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * 设置滑动动画监听
     */
    public interface ITranslateListener {
        void translate(float value, int criticalDistance);

    }

    @VersionCode(20300)
    public void setTranslateListener(ITranslateListener translateListener) {
        this.translateListener = translateListener;
    }

    public ITranslateListener translateListener;


    public interface IInteractListener {

        /**
         * 松手时已越过临界点，触发跳转
         */
        void jump();

        /**
         * 拖动过程中通知是否越过临界点
         *
         * @param reachEdge 是否越过临界点
         */
        void reachCritical(boolean reachEdge);

    }

    public IInteractListener interactListener;

    /**
     * 设置与监听互动
     *
     * @param listener 监听器
     * @param offset   侧边宽度减去该值即为临界点距离
     */
    public void setInteractListener(IInteractListener listener, int offset) {
        // The offset applies when the next layout recomputes criticalDistance; for example, side
        // width 200 and offset 60 give 140.
        interactListener = listener;
        this.offset = offset;
    }

    /**
     * 请求放弃响应左侧滑
     */
    public void requestDisallowHandleLeftSlide() {
        if (!hasViews()) {
            return;
        }
        // Stays set until the next ACTION_DOWN reaches onInterceptTouchEvent, which clears it.
        disallowSlide = true;
        // After setView or inflation the content's parent is this layout, so this stops it
        // intercepting the rest of the gesture.
        contentView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * contentView无法继续向左滚动时，允许本布局拦截事件
     *
     * @param event 事件
     * @return 事件是否被处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before normal dispatch on every event. Once the content cannot scroll further
        // right, an earlier disallow request is lifted so onInterceptTouchEvent can take over the
        // drag.
        if (slideEnabled && hasViews() && !contentView.canScrollHorizontally(1) && !disallowSlide) {
            contentView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 初始化系统状态
     */
    private void initState() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        /*
         * 初始化为允许向左滑动
         */
        slideEnabled = true;
        /*
         * 初始化downX
         */
        downX = -1;
    }

    /**
     * 将侧边view移到右侧之外，并计算侧边宽度与临界点距离
     */
    private void resetSidePosition() {
        if (!hasViews() || !slideEnabled) {
            return;
        }
        // Hidden while waiting, so the side view does not show at its old place before it is
        // moved.
        sideView.setVisibility(INVISIBLE);
        // Posted so it runs after the current layout pass, when getWidth and the side view's width
        // are known.
        post(new Runnable() {
            @Override
            public void run() {
                // Translating by the full layout width places the side view entirely past the
                // right edge.
                sideView.setTranslationX(getWidth());
                sideView.setVisibility(slideEnabled ? VISIBLE : GONE);
                slideWidth = sideView.getWidth();
                criticalDistance = slideWidth - offset;
            }
        });
    }

    /**
     * 滑动回弹
     *
     * @return 是否执行了回弹
     */
    private boolean settleToEdge() {
        // Only a leftward offset needs settling; at 0 or more, nothing happens and false is
        // returned.
        final float translationX = contentView.getTranslationX();
        if (translationX < 0) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator slide1 = ObjectAnimator.ofFloat(contentView, "translationX",
                    translationX, 0);
            slide1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float contentTranslationX = (float) animation.getAnimatedValue();
                    if(translateListener != null) {
                        translateListener.translate(contentTranslationX, -criticalDistance);
                    }
                }
            });
            // The side view keeps the same spacing as during the drag and ends a full width to the
            // right, offscreen.
            ObjectAnimator slide2 = ObjectAnimator.ofFloat(sideView, "translationX",
                    translationX + getWidth(), getWidth());
            animatorSet.playTogether(slide1, slide2);
            animatorSet.setDuration(DURATION);
            animatorSet.start();
            // jump fires at release, while the spring-back is still running, and only past
            // criticalDistance; with a critical distance of 140, a release at -150 jumps and one
            // at -130 does not.
            if(interactListener != null && translationX < -criticalDistance){
                interactListener.jump();
            }
            return true;
        }
        return false;
    }

    private boolean hasViews() {
        return contentView != null && sideView != null;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // With fewer than two inflated children both fields are cleared, and touches then fall
        // through to the default FrameLayout handling.
        if (getChildCount() > 1) {
            contentView = getChildAt(0);
            sideView = getChildAt(1);
        } else {
            contentView = null;
            sideView = null;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Skipped during a drag so a relayout does not pull the side view back offscreen under the
        // finger.
        if (!dragging) {
            resetSidePosition();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the content can still scroll right, it keeps the gesture.
        if (!slideEnabled || !hasViews() || contentView.canScrollHorizontally(1)) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                disallowSlide = false;//每次按下需要重置
                break;
            case MotionEvent.ACTION_MOVE:
                // A leftward move beyond touchSlop starts the drag; downX is reset here so the
                // first translation begins from this point without a jump.
                if ((!dragging) && (-(event.getX() - downX) > touchSlop)) {
                    dragging = true;
                    downX = event.getX();
                }
                /*
                 * 设置成true让事件转移到自己的onTouchEvent中去
                 */
                if (dragging) {
                    /*
                     * 阻止外layout截获
                     */
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // Returning true sends the rest of the gesture to onTouchEvent.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * 左滑才有效，右滑无效；
     *
     * @param event event
     * @return 是否处理事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /*
         * 未设置contentView和sideView时交给父类处理
         */
        if (!hasViews()) {
            return super.onTouchEvent(event);
        }
        if (!slideEnabled) {
            // With sliding disabled the event is still consumed.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - downX;
                boolean slideLeft = -deltaX > touchSlop;
                if (!dragging) {//如果还没有拖动
                    //判断是否可以拖动
                    if (slideLeft) {
                        dragging = true;
                        // When the drag starts here rather than in onInterceptTouchEvent, the slop
                        // is taken out of the first step; a move from 300 to 280 with slop 16
                        // becomes a step of -4.
                        deltaX += touchSlop;
                    }
                }
                if (dragging) {//已经拖动
                    // downX follows each handled event, so the next deltaX is measured from here.
                    downX = event.getX();
                    float newTranslationX = computeTranslation(deltaX);
                    contentView.setTranslationX(newTranslationX);
                    // The side view stays attached to the content's right edge.
                    sideView.setTranslationX(getWidth() + newTranslationX);
                    if(translateListener != null) {
                        translateListener.translate(newTranslationX, -criticalDistance);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                /*
                 * 松手后自动回弹
                 */
                settleToEdge();
                dragging = false;
                break;
        }
        return true;
    }


    /**
     * Turns one move step into a damped, clamped offset for the content.
     */
    private float computeTranslation(float deltaX) {
        float currValue = contentView.getTranslationX();
        if (currValue >= 0 && deltaX > 0) {
            return -1;//不再响应向右滑动
        }
        if (slideWidth == 0) {
            return -1;//可能侧边宽度为0
        }
        // 越往左阻尼越大
        float ratio = -currValue / slideWidth;
        ratio = ratio>0.9f ? 0.9f : ratio;
        float currTransX = currValue + deltaX * (1 - ratio);
        float result;
        // The result is clamped between 0 and -slideWidth. Inside that range reachCritical is
        // reported on every step, and it is true from -criticalDistance onward.
        if (currTransX > 0) {
            result = 0;
        } else if (currTransX > -criticalDistance) {
            result = currTransX;
            // 尚未越过临界点
            if (interactListener != null) {
                interactListener.reachCritical(false);
            }
        } else if (currTransX > -slideWidth) {
            result = currTransX;
            // 已越过临界点，可用于更改sideView的提示文字
            if (interactListener != null) {
                interactListener.reachCritical(true);
            }
        } else {
            result = -slideWidth;
        }
        return result;
    }

}
