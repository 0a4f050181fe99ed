/*
 * Base overlay window for the reader, built as a RelativeLayout with its own themed inflater. init
 * clones the context's inflater and installs a ThemeLayoutFactory on the clone. It also sets a
 * touch listener that feeds a gesture detector, whose onDown closes the window when a touch falls
 * outside the subclass's contains area. onOpen attaches to ThemeManager, notifies listenerWindow
 * and runs the enter animation, while close detaches and either starts the close animation, whose
 * end notifies listenerWindow, or notifies at once. Padding for an immersive navigation bar is
 * recomputed on build and on multi-window changes.
 */
package com.torbedor.iReader.ui.window;

import app.reader.ReadCoverHelper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

import themeinflater.ThemeLayoutFactory;

public abstract class AbsWindow extends RelativeLayout implements OnThemeChangedListener, IAddThemeView {
    public Context mContext;
    /**
     * When true the touch listener consumes every touch and runs the gesture detector; when false
     * touches fall through unhandled.
     */
    public boolean focusEnabled;
    /**
     * Decides in onOpen and close between the subclass animation hooks and immediate listener
     * notification; init sets it to true.
     */
    public boolean animationEnabled;
    public boolean mIsScreenPortrait = true;
    public int paddingTop, paddingRight, paddingBottom;
    public BaseGestureDetector gestureDetector;
    public ThemeLayoutFactory inflaterFactory;
    public ListenerWindow listenerWindow;
    public LayoutInflater mInflater;
    public ListenerWindowStatus listenerWindowStatus;
    public boolean isImmersive = false;
    public boolean noPaddingTop = false;
    public boolean noPaddingBottom = false;
    /**
     * When true and reading brightness does not follow the system setting, dispatchDraw paints the
     * mask color over the children.
     */
    public boolean brightBackground = true;
    /**
     * Time in milliseconds of the last accepted adjustPadding call, used to drop calls that arrive
     * within 500 ms of it.
     */
    public long lastPaddingTime = 0;


    public AbsWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void addRoot(View view) {
        addView(view);
    }

    @Override
    public void addThemeView(View view, String type, int skinType) {
        inflaterFactory.addThemeView(getContext(), view, type, skinType);
    }

    /**
     * 沉浸式且有导航栏时，横屏在右侧为导航栏预留 padding
     */
    public void adjustPadding() {
        // Calls closer than 500 ms apart are dropped whole: with a call accepted at 1000, a call
        // at 1300 returns without touching padding, while one at 1600 runs. The timestamp is
        // updated before any padding is computed.
        if (System.currentTimeMillis() - lastPaddingTime < 500) {
            return;
        }
        lastPaddingTime = System.currentTimeMillis();
        if (isImmersive && DeviceInfor.hasNavigationBar(getContext()) && APP.getCurrActivity() != null
                && !noPaddingBottom) {
            // Portrait, sensor portrait and unspecified requests zero the right and bottom padding.
            // Any other request reserves the navigation bar height on the right and zeroes the bottom.
            int orientation = APP.getCurrActivity().getRequestedOrientation();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                paddingRight = 0;
                paddingBottom = 0;
            } else {
                paddingRight = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                paddingBottom = 0;
            }
        } else {
            // paddingTop is reset only in this branch; the immersive branch above keeps whatever
            // value it already holds.
            paddingTop = 0;
            paddingRight = 0;
            paddingBottom = 0;
        }
        // The padding is applied 100 ms later on the view's message queue, and left padding is
        // always 0.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                setPadding(0, paddingTop, paddingRight, paddingBottom);
            }
        }, 100);
    }

    /**
     * Sets the id that later open and close notifications report through getId, then lays out the
     * padding.
     */
    public void build(int windowId) {
        setId(windowId);
        adjustPadding();
    }


    public abstract boolean contains(float x, float y);

    /**
     * Detaches from theme updates first, so no theme change reaches a closing window. With
     * animation enabled, the onClose notification is left to the subclass hook; mAnimationListener
     * sends it when a close animation started through onCloseAnimation(View, Animation) ends.
     */
    public void close() {
        ThemeManager.getInstance().detach(this);
        if (animationEnabled) {
            onCloseAnimation();
        } else {
            if (listenerWindow != null) {
                listenerWindow.onClose(getId(), this);
            }
        }
    }

    /**
     * Reports the close without detaching from ThemeManager, unlike close.
     */
    public void closeWithoutAnimation() {
        if (listenerWindow != null) {
            listenerWindow.onClose(getId(), this);
        }
    }

    public void disableAnimation() {
        animationEnabled = false;
    }

    public void disableFocus() {
        focusEnabled = false;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after super.dispatchDraw puts the mask on top of every child.
        if(brightBackground && !ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys()) {
            canvas.drawColor(ReadCoverHelper.getMaskColor());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public void enableAnimation() {
        animationEnabled = true;
    }

    public void enableFocus() {
        focusEnabled = true;
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public ListenerWindowStatus getListenerWindowStatus() {
        return listenerWindowStatus;
    }

    public void init(Context context) {
        mContext = context;
        focusEnabled = true;
        // A clone is used so the theme factory set below applies to this window's inflater only;
        // the clone's previous factory is passed into ThemeLayoutFactory.
        mInflater = LayoutInflater.from(context).cloneInContext(context);
        inflaterFactory = new ThemeLayoutFactory(mInflater, mInflater.getFactory());
        mInflater.setFactory(inflaterFactory);
        animationEnabled = true;
        gestureDetector = new BaseGestureDetector(new BaseSimpleOnGestureListener());
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (focusEnabled) {
                    gestureDetector.onTouchEvent(motionEvent);
                    // Returning true consumes the whole gesture, so later move and up events keep
                    // arriving here.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public boolean isEnableAnimation() {
        return animationEnabled;
    }

    public void needBrightBg(boolean needBrightBg) {
        if(brightBackground == needBrightBg) {
            return;
        }
        brightBackground = needBrightBg;
        invalidate();
    }

    public abstract void onCloseAnimation();

    /**
     * A null target returns before the listener is attached, so no onClose notification comes from
     * this call.
     */
    public void onCloseAnimation(View target, Animation anim) {
        if (target == null)
            return;
        anim.setAnimationListener(mAnimationListener);
        target.startAnimation(anim);
    }

    public abstract void onEnterAnimation();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the window through the same path as an outside tap and is reported
        // as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Attaches to ThemeManager, reports the open, then starts the subclass enter animation only
     * when animation is enabled.
     */
    public void onOpen() {
        ThemeManager.getInstance().attach(this);
        if (listenerWindow != null) {
            listenerWindow.onOpen(getId(), this);
        }
        if (animationEnabled) {
            onEnterAnimation();
        }
    }

    public void onOpenAnimation(View view, Animation anim) {
        if (view == null) {
            return;
        }
        view.startAnimation(anim);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        inflaterFactory.changeTheme(isNight);
    }

    /**
     * Reports the open without attaching to ThemeManager or running an animation.
     */
    public void openWithoutAnimation() {
        if (listenerWindow != null) {
            listenerWindow.onOpen(getId(), this);
        }
    }

    /**
     * Stores the new flag and recomputes padding; within 500 ms of the last adjustment the flag is
     * stored but the padding stays unchanged.
     */
    public void resetByMultiWindow(boolean isImmersive) {
        this.isImmersive = isImmersive;
        adjustPadding();
    }

    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setListenerWindow(ListenerWindow listenerWindow) {
        this.listenerWindow = listenerWindow;
    }

    public void setListenerWindowStatus(ListenerWindowStatus listenerWindowStatus) {
        this.listenerWindowStatus = listenerWindowStatus;
    }

    /**
     * Default has no bottom view; subclasses may return one.
     */
    public View getBottomView() {
        return null;
    }

    public void addRoot(View root, LinearLayout.LayoutParams params) {
        addView(root, params);
    }

    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        inflaterFactory.addThemeListener(listener);
    }

    public class BaseGestureDetector extends GestureDetector {

        public BaseGestureDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

    public class BaseSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private BaseSimpleOnGestureListener() {
        }

        /**
         * A touch outside the area given by contains, or a missing event, closes the window;
         * returning true lets the detector keep tracking the gesture.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            if (event != null) {
                float x = event.getX();
                float y = event.getY();
                if (!contains(x, y)) {
                    close();
                }
            } else {
                close();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return true;
        }

    }

    /**
     * Shared by every close animation started through onCloseAnimation(View, Animation); the
     * window is reported closed only when the animation ends.
     */
    public Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            if (listenerWindow != null) {
                listenerWindow.onClose(getId(), AbsWindow.this);
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    };


    public void onMultiWindowModeChanged(boolean isInterMultiMode) {
    }

}
