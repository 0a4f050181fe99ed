/*
 * Hosts an OpenGL surface whose renderer forwards surface creation, resize and each drawn frame to
 * a JNIBookViewCallback. setBookViewCallback installs that renderer once and draws only on
 * request. After each new surface, surfaceChanged on the main thread blocks on mWaiter for up to
 * two seconds, until the GL thread finishes a frame and calls notifyMainThreadGo. mCreate and
 * mUseOpenGL decide whether that wait happens.
 */
package com.torbedor.iReader.JNI.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JNIBookView extends GLSurfaceView implements JNIGLRender{

    public SurfaceHolder mHolder;
    public JNIBookViewCallback mBookViewCallback;
    public boolean mOpenGLEnabled;
    public boolean mUseOpenGL;
    public boolean mHasSetRender;
    public Handler mMainHandler;

    public Object mWaiter = new Object();

    public boolean mCreate;

    public JNIBookView(Context context) {
        super(context);
        initBookView();
    }

    private void initBookView(){
        mHolder = getHolder();
        mOpenGLEnabled = true;
        mMainHandler = new Handler(Looper.getMainLooper());
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil;
        // GLSurfaceView requires this before setRenderer, which the constructor path guarantees.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        if(mHolder != null){
            // The translucent format, together with the alpha channel chosen above, lets content
            // behind the surface show through transparent pixels.
            mHolder.setFormat(PixelFormat.TRANSLUCENT);
        }
        // Every accessibility action reports itself as handled and does nothing.
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return true;
            }


        });
    }

    public JNIBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBookView();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        return true;
    }

    @Override
    public void addRectF(RectF rectF) {

    }

    @Override
    public void clrShap() {

    }

    @Override
    public void delRectF(RectF rectF) {

    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Throwable from the superclass is printed rather than propagated, so mCreate is still
        // set for the following surfaceChanged.
        try{
            super.surfaceCreated(holder);
        }catch (Throwable e){
            e.printStackTrace();
        }
        mCreate = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        // Only the first size change after a creation waits; clearing mCreate keeps later resizes
        // from blocking. mUseOpenGL is true only once setBookViewCallback has run.
        if(mUseOpenGL && mCreate){
            mCreate = false;
            // Wait (bounded) for the render thread to draw the first frame
            synchronized (mWaiter){
                try {
                    // Returns as soon as notifyMainThreadGo fires while this wait is in progress,
                    // otherwise after 2000 ms.
                    mWaiter.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the GL thread after every frame, and is harmless when no thread is waiting.
     */
    public void notifyMainThreadGo(){
        synchronized (mWaiter){
            mWaiter.notifyAll();
        }
    }

    public void setBookViewCallback(JNIBookViewCallback callback){
        mBookViewCallback = callback;
        mUseOpenGL = true;
        getHolder().addCallback(this);
        // GLSurfaceView rejects a second setRenderer, so later calls only swap mBookViewCallback,
        // which the renderer reads on each call.
        if(!mHasSetRender){

            setRenderer(new Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    // The callback is read fresh on the GL thread, and a null one skips the event.
                    if(mBookViewCallback != null){
                        mBookViewCallback.onSurfaceCreated();
                    }

                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    if(mBookViewCallback != null){
                        mBookViewCallback.onSurfaceChanged(width,height);
                    }

                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    if(mBookViewCallback != null){
                        mBookViewCallback.onDrawFrame();
                    }
                    // Signalled even with no callback, so a waiting surfaceChanged is still
                    // released.
                    notifyMainThreadGo();
                }
            });
            // Frames are drawn only on a render request or surface event, so the wait above may
            // time out if none comes.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            mHasSetRender = true;
        }
    }
}
