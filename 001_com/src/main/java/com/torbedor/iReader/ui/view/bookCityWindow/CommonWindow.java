package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.Util;

import citywindow.WindowCloseListener;
import citywindow.WindowStateListener;
import citywindow.WindowVisibilityListener;

/**
 * A modal web window laid over a page: a panel with an optional title bar (title and close
 * button) and a WindowWebView, over a background that darkens while a full-screen window shows.
 * <p>
 * The window manager shows it (the visibility listener is told onShow); once its page is loaded
 * the state listener is told 1 and the owner moves it in (moveTo), which tells 2; dismissing it
 * tells 3, moves it out and then tells 4 and onDismiss.
 */
public class CommonWindow extends FrameLayout {
    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_CENTER = 1;
    public static final int POSITION_TOP = 2;

    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_SLIDE = 1;
    public static final int ANIMATION_FADE = 2;

    /** Touches outside the panel are kept from the page below. */
    public static final int TYPE_MODAL = 0;
    /** A touch outside the panel closes the window. */
    public static final int TYPE_CANCELABLE = 1;

    private static final int ANIMATION_DURATION = 300;

    public LinearLayout panel;
    public LinearLayout titleBar;
    public TextView titleView;
    public WindowWebView webView;

    public int windowHeight;
    public int position = POSITION_BOTTOM;
    public int animationType = ANIMATION_NONE;
    public int windowType = TYPE_MODAL;
    public boolean fullScreen;
    public boolean showTitleBar;
    public boolean showState;
    public boolean pageLoaded;
    public int topOffset;

    public WindowVisibilityListener visibilityListener;
    public WindowStateListener stateListener;
    public WindowCloseListener closeListener;

    public CommonWindow(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);

        titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel(context, 12);
        titleBar.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.BLACK);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView closeView = new TextView(context);
        closeView.setText("\u00d7");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        closeView.setTextColor(Color.GRAY);
        closeView.setPadding(padding, 0, 0, 0);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        titleBar.addView(closeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleBar.setVisibility(GONE);
        panel.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WindowWebView(context);
        webView.init(new OnWebViewEventListener() {
            @Override
            public void onWebViewEvent(CustomWebView view, int what, Object obj) {
                switch (what) {
                    case 6:// page loaded
                        if (!pageLoaded) {
                            pageLoaded = true;
                            notifyState(1);
                        }
                        break;
                    case 0:// the page could not be loaded
                        if (!pageLoaded) {
                            close();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        panel.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        addView(panel, createPanelParams());
    }

    private FrameLayout.LayoutParams createPanelParams() {
        int height = fullScreen || windowHeight <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : windowHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        switch (position) {
            case POSITION_TOP:
                params.gravity = Gravity.TOP;
                break;
            case POSITION_CENTER:
                params.gravity = Gravity.CENTER_VERTICAL;
                break;
            default:
                params.gravity = Gravity.BOTTOM;
                break;
        }
        params.topMargin = fullScreen ? topOffset : 0;
        return params;
    }

    private void updatePanel() {
        panel.setLayoutParams(createPanelParams());
    }

    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onWindowState(state);
        }
    }

    private void close() {
        if (closeListener != null) {
            closeListener.onWindowClose();
        }
    }

    public WindowWebView getWebView() {
        return webView;
    }

    public void setWindowHeight(int height) {
        windowHeight = height;
        updatePanel();
    }

    public void setPosition(int position) {
        this.position = position;
        updatePanel();
    }

    public void setAnimationType(int type) {
        animationType = type;
    }

    public void setWindowType(int type) {
        windowType = type;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        updatePanel();
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setShowTitleBar(boolean show) {
        showTitleBar = show;
        titleBar.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitle(boolean hasTitle, String title) {
        titleView.setText(hasTitle ? title : "");
    }

    public void setVisibilityListener(WindowVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setStateListener(WindowStateListener listener) {
        stateListener = listener;
    }

    public void setCloseListener(WindowCloseListener listener) {
        closeListener = listener;
    }

    public void setShowState(boolean show) {
        showState = show;
    }

    public boolean isWindowShowing() {
        return showState;
    }

    /**
     * A full-screen panel starts this far below the top of the window.
     */
    public void setTopOffset(int offset) {
        topOffset = offset;
        updatePanel();
    }

    /**
     * Moves the panel in, a full-screen one starting at top.
     */
    public void moveTo(int top) {
        setShowState(true);
        setTopOffset(top);
        notifyState(2);
        Animation animation = createAnimation(true);
        if (animation != null) {
            panel.startAnimation(animation);
        }
    }

    /**
     * Called by the window manager when it shows the window.
     */
    public void show() {
        if (visibilityListener != null) {
            visibilityListener.onShow();
        }
    }

    /**
     * Called by the window manager when it dismisses the window.
     */
    public void dismiss() {
        notifyState(3);
        boolean wasShowing = showState;
        setShowState(false);
        Animation animation = wasShowing ? createAnimation(false) : null;
        if (animation == null) {
            onDismissed();
            return;
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onDismissed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panel.startAnimation(animation);
    }

    private void onDismissed() {
        panel.setVisibility(INVISIBLE);
        notifyState(4);
        if (visibilityListener != null) {
            visibilityListener.onDismiss();
        }
    }

    private Animation createAnimation(boolean in) {
        Animation animation;
        switch (animationType) {
            case ANIMATION_SLIDE:
                float from = position == POSITION_TOP ? -1f : 1f;
                animation = in ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0)
                        : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from);
                break;
            case ANIMATION_FADE:
                animation = in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                break;
            default:
                return null;
        }
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(!in);
        return animation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the window itself are outside the panel.
        if (event.getAction() == MotionEvent.ACTION_UP && windowType == TYPE_CANCELABLE) {
            close();
        }
        return true;
    }
}
