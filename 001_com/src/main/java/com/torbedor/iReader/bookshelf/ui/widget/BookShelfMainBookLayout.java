/*
 * A single book row that, in edit mode, can be dragged left to reveal a "more" panel. Releasing
 * the row past a threshold runs a completion callback, and the row springs back. initViews adds
 * the panel behind the book view. After layout, setEditMode parks the panel just off the right
 * edge and derives the thresholds from its width. onInterceptTouchEvent claims leftward drags
 * unless a long press on the cover comes first. onTouchEvent moves both views through
 * computeTranslation, and animateClose resets them on release. Both touch handlers share
 * mLastTouchX, mIsDragging and mPressTime.
 */
package com.torbedor.iReader.bookshelf.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class BookShelfMainBookLayout extends FrameLayout {

    public static final int ANIMATION_DURATION = 200;

    /**
     * Swipe handling is active only while this is true.
     */
    public boolean mEditMode;

    public float mLastTouchX;
    public boolean mLongPressTriggered;
    public int mTouchSlop;
    public int mLongPressTimeout;
    public long mPressTime;
    public boolean mIsDragging;

    /**
     * Starts at 20dp; setEditMode replaces it with the panel width plus 20dp.
     */
    public int mJumpThreshold;
    /**
     * Stays zero until the runnable posted by setEditMode runs; while it is zero,
     * computeTranslation returns 0 and the row does not move.
     */
    public int mMaxTranslation;
    public String mJumpAllBeforeText;
    public String mJumpAllAfterText;
    public Runnable mOnCompleteListener;

    public View mBookView;
    public View mBookCover;
    public View mMoreView;
    public TextView mMoreDescView;

    public BookShelfMainBookLayout(@NonNull Context context) {
        super(context);
        initViews();
    }

    public BookShelfMainBookLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BookShelfMainBookLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        mEditMode = false;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        mJumpAllBeforeText = APP.getString(R.string.bookshelf_main_jump_all_before);
        mJumpAllAfterText = APP.getString(R.string.bookshelf_main_jump_all_after);
        mJumpThreshold = Util.dipToPixel(20);
        // The panel is added first so that the book view, added later, draws on top of it.
        mMoreView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf_main_item_more, null);
        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        mMoreView.setLayoutParams(lp);
        mMoreView.setVisibility(View.GONE);
        addView(mMoreView);
        mMoreDescView = mMoreView.findViewById(R.id.bookshelf_main_more_desc);

        mBookView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf_main_item_book, null);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        mBookView.setLayoutParams(lp);
        addView(mBookView);

        mBookCover = mBookView.findViewById(R.id.bookshelf_main_cover);
    }

    private boolean isTouchOnCover(MotionEvent event) {
        boolean result = false;
        // Compares raw screen coordinates with the cover's on-screen bounds; the inequalities are
        // strict, so touches exactly on an edge count as outside.
        if (event != null && mBookCover != null) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int[] location = new int[2];
            mBookCover.getLocationOnScreen(location);
            result = x > location[0] && x < location[0] + mBookCover.getWidth()
                    && y > location[1] && y < location[1] + mBookCover.getHeight();
        }
        return result;
    }

    /**
     * 关闭更多视图
     * @return 如果关闭成功, 返回true
     */
    private boolean animateClose() {
        boolean result;
        float translationX = mBookView.getTranslationX();
        if (translationX < 0) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator moveBackAnimator = ObjectAnimator.ofFloat(mBookView, "translationX", translationX, 0);
            // The panel slides from its current spot (width plus translation) back to width, just
            // off the right edge.
            ObjectAnimator moveBackMoreAnimator = ObjectAnimator.ofFloat(mMoreView, "translationX",
                    getWidth() + translationX, getWidth());
            animatorSet.playTogether(moveBackAnimator, moveBackMoreAnimator);
            animatorSet.setDuration(ANIMATION_DURATION);
            animatorSet.start();

            result =  true;
            if (mOnCompleteListener != null) {
                // The callback runs at release, before the animation ends, and only when the row
                // was pulled past the threshold: with a threshold of 100px, -120 fires it and -80
                // only springs back.
                if (translationX < -mJumpThreshold) {
                    mOnCompleteListener.run();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The argument is the pixel delta of this move. With mMaxTranslation 130 and a current -65,
     * the factor is 0.5, so a -20 delta moves the row to -75. It also switches the panel text at
     * the threshold and clamps at -mMaxTranslation. At rest, a rightward delta returns 0.
     */
    private float computeTranslation(float velocity) {
        float translation = 0;
        float oldTranslation = mBookView.getTranslationX();
        // 不允许右移
        if ((oldTranslation < 0 || velocity <= 0) && mMaxTranslation != 0) {
            // 距离最大移动距离越近, 系数越小, 就越滑动不动
            float factor = 1 - -oldTranslation / (float) mMaxTranslation;
            translation = oldTranslation + (velocity * factor);
            // 不能大于0
            if (translation > 0) {
                translation = 0;
            } else if (translation > -mJumpThreshold){
                mMoreDescView.setText(mJumpAllBeforeText);
            } else if (translation > -mMaxTranslation){
                mMoreDescView.setText(mJumpAllAfterText);
            } else {
                translation = -mMaxTranslation;
            }
        }
        return translation;
    }

    public void setEditMode(boolean editMode, Runnable onCompleteListener) {
        // Off means INVISIBLE rather than GONE for the panel.
        mEditMode = editMode;
        mMoreView.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        mOnCompleteListener = onCompleteListener;

        // Posted so it runs after layout, when getWidth returns real sizes for the row and the
        // panel.
        post(new Runnable() {
            @Override
            public void run() {
                mMoreView.setTranslationX(BookShelfMainBookLayout.this.getWidth());
                mJumpThreshold = mMoreView.getWidth() + Util.dipToPixel2(20);
                // Ten dp of extra travel beyond the jump threshold.
                mMaxTranslation = mJumpThreshold + Util.dipToPixel2(10);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mEditMode) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastTouchX = ev.getX();
                    mIsDragging  = false;
                    mLongPressTriggered = false;
                    if (isTouchOnCover(ev)) {
                        mPressTime = System.currentTimeMillis();
                    } else {
                        mPressTime = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mLongPressTriggered) {
                        float deltaX;
                        if (!mIsDragging) {
                            if (mPressTime > 0
                                    && mLongPressTimeout < System.currentTimeMillis() - mPressTime) {
                                // 触发长按事件
                                mLongPressTriggered = true;
                                break;
                            }
                            deltaX = ev.getX() - mLastTouchX;
                            if (-deltaX > mTouchSlop) {
                                mIsDragging = true;
                                // Resets the reference x so that onTouchEvent measures deltas from
                                // the point where the drag began.
                                mLastTouchX = ev.getX();
                            }
                        }
                        if (mIsDragging) {
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEditMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = event.getX() - mLastTouchX;
                    if (!mIsDragging) {
                        if (-deltaX > mTouchSlop) {
                            mIsDragging = true;
                            deltaX += mTouchSlop;
                        }
                    }
                    if (mIsDragging) {
                        // Deltas are incremental, measured from the previous move event.
                        mLastTouchX = event.getX();
                        float translationX = computeTranslation(deltaX);
                        mBookView.setTranslationX(translationX);
                        // The panel follows the book view's right edge.
                        mMoreView.setTranslationX(getWidth() + translationX);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // Any end of the gesture springs the row back and may fire the callback.
                case MotionEvent.ACTION_OUTSIDE:
                    animateClose();
                    break;
            }
            // In edit mode every event is consumed.
            return true;
        }
        return true;
    }
}
