/*
 * Gives a frame layout position and size through translation and layout params, and runs native
 * layoutSubviews on every tick of a two-second animation while mPageTurn is nonzero. startPageTurn
 * restarts the animator from the beginning, and stopPageTurn cancels it on the main thread. The
 * JNIBookViewCallback events are accepted and ignored.
 */
package com.torbedor.iReader.JNI.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class JNIFrameLayout extends FrameLayout implements JNIBookViewCallback{

    public boolean mUseInGL = false;

    public ValueAnimator animator = null;

    public JNIFrameLayout(Context context) {
        super(context);
    }

    private native void layoutSubviews(long viewport);

    public JNIFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAsyncVisibility(final int visibility){
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(visibility);
            }
        });
    }

    /**
     * Position comes from translation, not layout. Width and height are written into the existing
     * layout params without requestLayout, so a parent must already be attached.
     */
    public void setFrame(final float x, final float y, final int width,final int height){
        setTranslationX(x);
        setTranslationY(y);
        getLayoutParams().width = width;
        getLayoutParams().height = height;
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onDrawFrame() {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

    }

    /**
     * Passed to layoutSubviews as is; zero makes every animation tick a no-op.
     */
    public long mPageTurn = 0;

    public void startPageTurn(){

        // Created once and reused. Cancelling before start makes a repeated call begin again from
        // zero instead of continuing, and ValueAnimator needs the calling thread to have a Looper.
        if(animator == null){
            animator = ValueAnimator.ofFloat(0,1);
            animator.setDuration(2000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated fraction is ignored; each tick only triggers a native layout.
                    if(mPageTurn != 0){
                        layoutSubviews(mPageTurn);
                    }
                }
            });
        }
        else{
            animator.cancel();
        }
        animator.start();
    }

    public void stopPageTurn(){
        // Off the main thread the cancel is posted to this view's queue, so it always runs on the
        // UI thread.
        if(Looper.getMainLooper() == Looper.myLooper()){
            if(animator != null){
                animator.cancel();
            }
        }
        else{
            post(new Runnable() {
                @Override
                public void run() {
                    if(animator != null){
                        animator.cancel();
                    }
                }
            });
        }
    }
}
