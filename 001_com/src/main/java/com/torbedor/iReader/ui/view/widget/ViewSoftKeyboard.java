/*
 * Sizes this view to the soft keyboard's height, worked out from how much of the window the
 * visible frame has lost. On each global layout, handleLayoutChange compares the visible frame
 * with the one from the previous pass. It takes off the status bar and navigation offsets, stores
 * the result through ZyEditorHelper and passes the effective height to applyKeyboardHeight, which
 * resizes the view and calls IUIListener. In multi-window mode the effective height is forced to
 * 0. onPause, onResume and onMultiWindowModeChanged are called by the host: pause removes the
 * layout listener and resume adds it back, first refocusing the EditText when keyboard space was
 * held.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.util.NavigationBarUtil;

/**
 * View whose height follows the soft keyboard's height, measured from the window's visible frame
 * on each global layout. The listener gets show once per shown period, and hide on every apply of
 * height 0 outside multi-window or while shown.
 */
public class ViewSoftKeyboard extends View {
    /**
     * One dp in px, added onto navigationHeight, so a value above it means the helper reported a
     * positive navigation bar height.
     */
    public static final int DIP_ONE_PX = Util.dipToPixel2(1);

    public Context context;
    public EditText editText;
    public IUIListener uiListener;

    /**
     * True from a show callback until the next hide, so show cannot fire twice in one shown
     * period.
     */
    public boolean keyboardShown;

    /**
     * Last keyboard height in px; a fresh measurement equal to it is not applied again.
     */
    public int keyboardHeight;
    public int navigationHeight;
    /**
     * Navigation bar height taken off the measured keyboard height when a bar exists; reset to 0
     * when the visible frame grows by exactly this amount.
     */
    public int statusBarOffset;
    /**
     * visibleHeight as it was on entering multi-window, put back on leaving so the next layout
     * diff starts from the same baseline.
     */
    public int savedVisibleHeight;
    /**
     * Visible frame height from the previous layout pass; 0 means there is no baseline yet.
     */
    public int visibleHeight;

    /**
     * Set by onPause when the view was visible, so onResume knows to re-register the listener and
     * maybe reopen input.
     */
    public boolean restoreOnResume;
    public boolean inMultiWindow;

    public InputMethodManager inputMethodManager;

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public ViewTreeObserver observer;

    public interface IUIListener {
        void show(int kpHeight);

        void hide();
    }

    public ViewSoftKeyboard(Context context) {
        super(context);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context ctx) {
        this.context = ctx;
        updateNavigationHeight();
        inMultiWindow = false;
        keyboardShown = false;
    }

    /**
     * Asks the current ActivityBase only while the flag is false, so this can set multi-window but
     * never clear it.
     */
    private void checkMultiWindow() {
        if (!inMultiWindow && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            inMultiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
        }
    }

    private boolean isInMultiWindow() {
        return inMultiWindow;
    }

    private void registerLayoutListener() {
        // The view's observer can change between attachments, so a stale one is dropped first;
        // unregister also nulls layoutListener, which forces a fresh add below.
        if (observer == null || getViewTreeObserver() != observer) {
            unregisterLayoutListener();
            observer = getViewTreeObserver();
        }
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    handleLayoutChange();
                }
            };
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void unregisterLayoutListener() {
        // isAlive skips removal on a dead observer; the listener reference is cleared either way.
        if (layoutListener != null && observer != null && observer.isAlive()) {
            if (Build.VERSION.SDK_INT >= 16) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            } else {
                observer.removeGlobalOnLayoutListener(layoutListener);
            }
        }
        layoutListener = null;
    }

    private void updateNavigationHeight() {
        navigationHeight = ZyEditorHelper.getNavigationHeight(context);
        navigationHeight += DIP_ONE_PX;
    }

    private void updateStatusBarOffset() {
        statusBarOffset = 0;
        updateNavigationHeight();
        try {
            // navigationHeight carries the extra DIP_ONE_PX, so taking it back off gives the raw
            // bar height. Any exception from the bar check leaves the offset at 0.
            if (navigationHeight > DIP_ONE_PX && NavigationBarUtil.hasNavigationBar(APP.getCurrActivity())) {
                statusBarOffset = navigationHeight - DIP_ONE_PX;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Multi-window reports 0 so the view collapses; otherwise the height last stored in
     * ZyEditorHelper is used.
     */
    private int getEffectiveKeyboardHeight() {
        if (isInMultiWindow()) {
            return 0;
        }
        return ZyEditorHelper.getKeyboardHeight();
    }

    private void handleLayoutChange() {
        Rect rect = new Rect();
        // The visible frame leaves out the area covered by the IME; a frame taller than the root
        // view is ignored.
        getRootView().getWindowVisibleDisplayFrame(rect);
        int currentVisibleHeight = rect.bottom - rect.top;
        int windowHeight = getRootView().getHeight();
        if (currentVisibleHeight > windowHeight) {
            return;
        }
        int heightDifference;
        // The first pass has no baseline, so the whole visible height is the difference; e.g.
        // window 2000, visible 1900 gives 1900 > 1600, and the 80% rule below returns.
        if (visibleHeight == 0) {
            visibleHeight = currentVisibleHeight;
            heightDifference = currentVisibleHeight;
        } else {
            heightDifference = visibleHeight - currentVisibleHeight;
            visibleHeight = currentVisibleHeight;
        }

        // Frame growth equal to the navigation offset means the bar went away, so the offset stops
        // being taken off.
        if (statusBarOffset > 0 && statusBarOffset == -heightDifference) {
            statusBarOffset = 0;
        }
        // The IME counts as shown when at least a quarter of the window is hidden, e.g. window
        // 2000, visible 1400: 600 * 4 = 2400 >= 2000.
        boolean imeShow = (windowHeight - visibleHeight) * 4 >= windowHeight;

        // Skips small changes while no IME is shown, and shrinks larger than 80% of the window.
        if ((Math.abs(heightDifference) * 4 < windowHeight && !imeShow) || heightDifference > windowHeight * 0.8) {
            // full screen or overlay
            return;
        }
        // Also taken when the frame grew but the IME still counts as shown, so a keyboard that got
        // shorter is measured again.
        if (heightDifference > 0 || imeShow) {
            heightDifference = windowHeight - visibleHeight;
            int statusBarHeight = 0;
            if (ZyEditorHelper.isLandscape()) {
                statusBarHeight = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? PluginRely.getStatusBarHeight() : 0;
            } else {
                statusBarHeight = PluginRely.getStatusBarHeight();
            }
            if (statusBarOffset == 0) {
                updateStatusBarOffset();
            }
            // E.g. window 2000, visible 1200, status bar 60, offset 0 gives a keyboard height of
            // 740 px.
            heightDifference = heightDifference - statusBarHeight - statusBarOffset;
            // In multi-window keyboardHeight holds the applied 0, so the check is made against the
            // height stored in ZyEditorHelper.
            if (heightDifference != (isInMultiWindow() ? ZyEditorHelper.getKeyboardHeight() : keyboardHeight)) {
                keyboardHeight = heightDifference;
                ZyEditorHelper.setKeyboardHeight(keyboardHeight);
                applyKeyboardHeight(getEffectiveKeyboardHeight());
            }

            return;
        }
        // Reached when the frame grew by at least a quarter of the window and the IME no longer
        // counts as shown.
        applyKeyboardHeight(0);
    }

    /**
     * Called before the IME is asked to show, so the view takes the stored height before any
     * layout pass measures a new one.
     */
    public void handleBeforeShowSoftInput() {
        checkMultiWindow();
        int effHeight = ZyEditorHelper.getKeyboardHeight();
        keyboardHeight = effHeight;
        int effectiveKbHeight = getEffectiveKeyboardHeight();
        applyKeyboardHeight(effectiveKbHeight);
    }

    private void showInput() {
        if (editText == null) {
            return;
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        try {
            // A false result gets one retry 200 ms later; runtime exceptions from the input method
            // manager are swallowed.
            boolean showResult = inputMethodManager.showSoftInput(editText, 0);
            if (!showResult) {
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                }, 200);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * @param height The height of keyboard.
     */
    private void applyKeyboardHeight(int height) {
        // Height, keyboardShown and the listener calls are left alone here; the margin is 400 dp.
        if (-1 == height) {
            // -1: only set a fixed bottom margin
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                layoutParams.bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }

        // set keyboard height
        keyboardHeight = height;
        // requestLayout runs only when the height changed, and any positive bottom margin left by
        // the -1 case is cleared at the same time.
        if (getLayoutParams().height != keyboardHeight) {
            getLayoutParams().height = keyboardHeight;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                if (layoutParams.bottomMargin > 0) {
                    layoutParams.bottomMargin = 0;
                }
            }
            requestLayout();
        }

        // set keyboard visibility
        if (height == 0) {
            // Outside multi-window hide fires on every apply of 0, even when already hidden; in
            // multi-window only after a show. Focus also leaves the EditText.
            if (keyboardShown || !isInMultiWindow()) {
                keyboardShown = false;
                if (uiListener != null) uiListener.hide();
                if (editText != null) editText.clearFocus();
            }
        } else {
            if (!keyboardShown) {
                keyboardShown = true;
                if (uiListener != null) uiListener.show(keyboardHeight);
            }
        }
    }

    private void hideInput() {
        if (editText == null) {
            return;
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Hides only when the input method manager reports itself active, using the EditText's
        // window token.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setUiListener(IUIListener uiListener) {
        this.uiListener = uiListener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
    }

    @Override
    public void onDetachedFromWindow() {
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        inMultiWindow = isInMultiWindowMode;

        if (inMultiWindow) {
            // The baseline is saved before applying, so leaving multi-window can restore it after
            // the apply below.
            savedVisibleHeight = visibleHeight;
        }

        // Only a visible view is resized: entering multi-window applies 0, and leaving applies the
        // stored height again.
        if (getVisibility() == View.VISIBLE) {
            applyKeyboardHeight(getEffectiveKeyboardHeight());
        }

        if (!inMultiWindow) {
            visibleHeight = savedVisibleHeight;
        }
    }

    public void onPause() {
        if (getVisibility() == View.VISIBLE) {
            restoreOnResume = true;
            unregisterLayoutListener();
            // Hides the IME only if the view was holding keyboard space.
            if (getLayoutParams().height > 0) {
                hideInput();
            }
        }
    }

    public void onResume() {
        // The offset is refreshed on every resume, even when no restore is pending.
        updateStatusBarOffset();

        if (!restoreOnResume) return;

        restoreOnResume = false;
        int delay = 0;
        // With keyboard space held, focus and input are requested after 200 ms and the listener
        // comes back at 500 ms, after that request; otherwise it is registered again with no
        // delay.
        if (getVisibility() == View.VISIBLE && getLayoutParams().height > 0) {
            delay = 500;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        editText.requestFocus();
                        showInput();
                    }
                }
            }, 200);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                registerLayoutListener();
            }
        }, delay);

    }
}
