/*
 * Stacks three image views: a full-size content page, a top info bar at the origin and a bottom
 * info bar kept against the bottom edge. The public setters may be called from any thread: on the
 * main thread they work directly, otherwise they post the matching Inner method through
 * mMainHandler. A null bitmap leaves that part unchanged.
 */
package com.torbedor.iReader.JNI.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class JNIReadPageView extends FrameLayout{

    public JNIImageView mContent, mTopInfoBar, mBottomInfoBar;
    public Handler mMainHandler;

    /**
     * Draws its own mContent bitmap over whatever the ImageView shows, on a software layer.
     */
    public class JNIImageView extends ImageView{
        public Bitmap mContent;
        public JNIImageView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(mContent != null){
                // The source and destination rects match, so the bitmap is copied 1:1 from its
                // top-left without scaling. For example, a 1080x1920 view shows the 1080x1920
                // top-left area of a 1200x2000 bitmap.
                canvas.drawBitmap(mContent,new Rect(0,0,getMeasuredWidth(),getMeasuredHeight()),new Rect(0,0,getMeasuredWidth(),getMeasuredHeight()),null);
            }
        }
    }

    public JNIReadPageView(Context context) {
        super(context);
        mContent = new JNIImageView(context);
        mTopInfoBar = new JNIImageView(context);
        mBottomInfoBar = new JNIImageView(context);
        // With MATRIX and no matrix set, an image from setImageBitmap would also sit unscaled at
        // the top-left.
        mContent.setScaleType(ImageView.ScaleType.MATRIX);
        // -1 is MATCH_PARENT for both dimensions. The bar sizes are replaced once their bitmaps
        // arrive.
        addView(mContent,-1,-1);
        addView(mTopInfoBar);
        mTopInfoBar.setTranslationX(0);
        mTopInfoBar.setTranslationY(0);
        addView(mBottomInfoBar);
        mBottomInfoBar.setTranslationX(0);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    private void setBitmapInner(final Bitmap content, final Bitmap topInfo, final Bitmap bottomInfo){
        if(content != null){
            // The page goes into the field rather than setImageBitmap, and invalidate makes onDraw
            // paint it. The bars are still updated when content is null.
            mContent.mContent = content;
            mContent.invalidate();
        }
        setTopInfoBarInner(topInfo);
        setBottomInfoBarInner(bottomInfo);
    }

    public void setBitmap(final Bitmap content, final Bitmap topInfo, final Bitmap bottomInfo){
        // Main-thread calls act at once, so a following read sees the new bitmaps. Calls from
        // other threads apply later, in posting order.
        if(Looper.myLooper() == Looper.getMainLooper()){
            setBitmapInner(content, topInfo, bottomInfo);
        }
        else{
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBitmapInner(content, topInfo, bottomInfo);
                }
            });
        }
    }

    private void setBottomInfoBarInner(Bitmap bitmap){
        if(bitmap != null){
            String log = "bottombar width " + bitmap.getWidth() + " height " + bitmap.getHeight();
            mBottomInfoBar.setImageBitmap(bitmap);
            // Layout params are changed in place without requestLayout, so they take effect on the
            // next layout pass.
            mBottomInfoBar.getLayoutParams().width = bitmap.getWidth();
            mBottomInfoBar.getLayoutParams().height = bitmap.getHeight();
            // Puts the bar's bottom edge on this view's bottom using the height at call time. For
            // example, 1920 - 80 = 1840; before layout getHeight is 0, giving -80, and a later
            // resize does not move it.
            mBottomInfoBar.setTranslationY(getHeight() - bitmap.getHeight());
        }
    }

    public void setBottomInfoBar(final Bitmap bitmap){
        if(Looper.myLooper() == Looper.getMainLooper()){
            setBottomInfoBarInner(bitmap);
        }
        else{
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBottomInfoBarInner(bitmap);
                }
            });
        }
    }

    /**
     * Needs layout params, so the view must already be added to a parent.
     */
    public void setSize(int width, int height){
        getLayoutParams().width = width;
        getLayoutParams().height = height;
    }


    private void setTopInfoBarInner(Bitmap bitmap){
        if(bitmap != null){
            String log = "topbar width " + bitmap.getWidth() + " height " + bitmap.getHeight();
            // Unlike the bottom bar, only the size changes; the constructor's zero translation
            // keeps it at the top-left.
            mTopInfoBar.setImageBitmap(bitmap);
            mTopInfoBar.getLayoutParams().width = bitmap.getWidth();
            mTopInfoBar.getLayoutParams().height = bitmap.getHeight();
        }
    }

    public void setTopInfoBar(final Bitmap bitmap){
        if(Looper.myLooper() == Looper.getMainLooper()){
            setTopInfoBarInner(bitmap);
        }
        else{
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setTopInfoBarInner(bitmap);
                }
            });
        }
    }

    public void setBitmapAsync(final Bitmap content, final Bitmap topInfo, final Bitmap bottomInfo){
    }
}
