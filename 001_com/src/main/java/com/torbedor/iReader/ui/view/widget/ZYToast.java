/*
 * Shows centered custom toasts from strings, spanned text or string resources, and suppresses
 * repeats of the text still being tracked. On the main thread each call first runs
 * dismissPrevious: the same text as the tracked toast returns early, and any other text cancels it
 * and clears the tracking. After show, scheduleHide records the toast and its text and posts
 * hideRunnable 2000 ms later to forget them. createToast inflates the toast layout and, on Android
 * 7.1 only, sets the view's context to a ToastContext, whose application context gives a
 * WindowManager wrapper that logs addView failures instead of throwing.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.graphics.Region;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

public class ZYToast {

    public static void Toast(String text) {

        // A repeat is dropped only while the earlier text is still tracked, that is within 2000 ms
        // and on the main thread.
        if (dismissPrevious(text)) return;
        try {
            Toast toast = createToast();
            // The layout's root must be a LinearLayout whose first child is the TextView; a failed
            // cast or lookup is caught and logged below.
            LinearLayout layout = (LinearLayout) toast.getView();
            TextView textView = (TextView) layout.getChildAt(0);
            textView.setText(text);
            // Secondary text color in night reading mode, primary otherwise.
            textView.setTextColor(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()
                    ? layout.getResources().getColor(R.color.color_dark_text_secondary) :
                    layout.getResources().getColor(R.color.color_dark_text_primary));
            toast.show();
            scheduleHide(toast, text);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
    }

    public static Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            // Only forgets the tracked toast; it does not cancel it.
            if (getCurrentToast() != null) {
                setCurrentToast(null);
                setCurrentText(null);
            }
        }
    };

    /**
     * Shared static state, changed only on the main thread: scheduleHide and dismissPrevious check
     * the looper, and hideRunnable is posted to the main handler.
     */
    public static Toast currentToast;
    public static String currentText;

    public static Toast getCurrentToast() {
        return currentToast;
    }

    public static Toast setCurrentToast(Toast toast) {
        currentToast = toast;
        return toast;
    }

    public static String setCurrentText(String text) {
        currentText = text;
        return text;
    }

    public static void scheduleHide(Toast toast, String text) {
        // Off the main thread the toast is still shown but never tracked, so repeats of it are not
        // suppressed.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }
        if (toast != null) {
            setCurrentToast(toast);
            setCurrentText(text);
            IreaderApplication.getInstance().getMainHandler().postDelayed(hideRunnable, 2000);
        }
    }

    public static boolean dismissPrevious(String text) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return false;
        }
        if (currentToast != null) {
            // TextUtils.equals also counts two nulls as equal; a match tells the caller to skip
            // showing.
            if (TextUtils.equals(text, currentText)) {
                return true;
            }
            // Different text: cancel the tracked toast, clear tracking at once and remove the
            // pending hide so it cannot clear the next toast's tracking early.
            currentToast.cancel();
            hideRunnable.run();
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(hideRunnable);
        }
        return false;
    }

    @SuppressLint("ShowToast")
    public static Toast createToast() {
        Toast toast = Toast.makeText(APP.getAppContext(), "", Toast.LENGTH_SHORT);
        // Centered, shifted 50 dp down by the y offset.
        toast.setGravity(Gravity.CENTER, 0, Util.dipToPixel(APP.getResources(), 50));
        LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.toast, null);
        // The injected context only takes effect on Android 7.1; on other versions injectContext
        // does nothing.
        ToastContext toastContext = new ToastContext(APP.getAppContext());
        injectContext(view, toastContext);
        toast.setView((View) view);
        return toast;
    }


    /**
     * Context whose application context hands out a WindowManager that catches failures of addView.
     */
    public static class ToastContext extends ContextWrapper {

        public Context applicationContext;

        @SuppressWarnings("unused")
        public ToastContext(@NonNull Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // Cached, so every call returns the same wrapper and so the same WindowManagerWrapper.
            if (applicationContext == null){
                applicationContext = new ApplicationContextWrapper(getBaseContext().getApplicationContext());
            }
            return applicationContext;
        }

        /**
         * Passes every call straight to the real WindowManager; only addView is guarded.
         */
        public final class WindowManagerWrapper implements WindowManager {

            public static final String TAG = "WindowManagerWrapper";
            @NonNull
            public final WindowManager windowManager;

            private WindowManagerWrapper(@NonNull WindowManager windowManager) {
                this.windowManager = windowManager;
            }

            @Override
            public void addView(View view, ViewGroup.LayoutParams layoutParams) {
                try {
                    LOG.D(TAG, "WindowManager's addView(view, params) has been hooked.");
                    windowManager.addView(view, layoutParams);
                } catch (BadTokenException e) {
                    LOG.E(TAG, e.getMessage());
                } catch (IllegalStateException e) {
                    LOG.E(TAG, e.getMessage());
                    // After an IllegalStateException the view is also removed at once; a failure
                    // there is only logged.
                    try {
                        removeViewImmediate(view);
                    } catch (Exception ex) {
                        LOG.E(TAG, ex.getMessage());
                    }
                } catch (Throwable throwable) {
                    LOG.E(TAG, "[addView]" + throwable.getMessage());
                }
            }

            @Override
            public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
                windowManager.updateViewLayout(view, layoutParams);
            }

            @Override
            public void removeView(View view) {

                windowManager.removeView(view);

            }

            @Override
            public void removeViewImmediate(View view) {
                windowManager.removeViewImmediate(view);
            }

            @Override
            public Display getDefaultDisplay() {
                return windowManager.getDefaultDisplay();
            }

            @Override
            public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
                windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
            }

            @Override
            public Region getCurrentImeTouchRegion() {
                return windowManager.getCurrentImeTouchRegion();
            }
        }

        public final class ApplicationContextWrapper extends ContextWrapper {

            public WindowManager windowManager;

            private ApplicationContextWrapper(@NonNull Context base) {
                super(base);
            }

            @Override
            public Object getSystemService(@NonNull String name) {
                // Only WINDOW_SERVICE is wrapped, made once per instance; every other service
                // comes from the base context.
                if (Context.WINDOW_SERVICE.equals(name)) {
                    if (windowManager == null) {
                        windowManager = new WindowManagerWrapper((WindowManager) getBaseContext()
                                .getSystemService(name));
                    }
                    return windowManager;
                }
                return super.getSystemService(name);
            }
        }
    }

    /**
     * 注入自定义的ToastContext
     * Android 7.1 上将 Toast 视图的 mContext 替换为自定义 Context
     */
    public static void injectContext(@NonNull View toastView, @NonNull Context toastContext) {
        // Reflection writes View's private mContext field; on failure the error is logged and the
        // view keeps its own context.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                Field mContext = View.class.getDeclaredField("mContext");
                mContext.setAccessible(true);
                mContext.set(toastView, toastContext);
            } catch (Throwable ex) {
                LOG.E("log", ex.getMessage());
            }
        }
    }


    public static void Toast(Spanned text) {
        String temp;
        // A null Spanned uses "" as the repeat key while setText still gets null; styling is
        // ignored, so equal plain text counts as a repeat.
        if (text == null) {
            temp = "";
        } else {
            temp = text.toString();
        }
        if (dismissPrevious(temp)) return;
        try {
            Toast toast = createToast();
            LinearLayout layout = (LinearLayout) toast.getView();
            TextView textView = (TextView) layout.getChildAt(0);
            textView.setText(text);
            textView.setTextColor(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()
                    ? layout.getResources().getColor(R.color.color_dark_text_secondary) :
                    layout.getResources().getColor(R.color.color_dark_text_primary));
            toast.show();
            scheduleHide(toast, temp);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
    }

    public static void Toast(int id) {
        // Resolves the resource and goes through the String path, with its repeat check.
        Toast(APP.getString(id));
    }


}
