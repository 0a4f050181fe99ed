/*
 * Frame layout that reports each size change to one optional listener, either at once inside the
 * layout pass or, when postResize is set, later through the view's message queue.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BookViewContentRoot extends FrameLayout {

    public BookViewContentRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookViewContentRoot(Context context) {
        super(context);
    }

    public interface SizeListener {
        void onSizeChanged(int w, int h);
    }

    public SizeListener mSizeListener;
    public boolean postResize;

    public void setSizeListener(SizeListener l) {
        mSizeListener = l;
    }

    public void setPostResize(boolean post){
        postResize = post;
    }

    @Override
    public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeListener != null) {
            if(!postResize){
                mSizeListener.onSizeChanged(w, h);
            }else{
                // w and h are captured as finals, while mSizeListener is read again when the
                // runnable runs, so whichever listener is set at that moment gets the call.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mSizeListener.onSizeChanged(w, h);
                    }
                });
            }
        }
    }
}
