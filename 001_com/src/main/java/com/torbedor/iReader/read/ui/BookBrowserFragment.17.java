package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import position.PositionLoader;

import tts2.TtsManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import app.presenter.ReadOrderPresenter;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader {
    public BookViewContentRoot contentRoot;
    public boolean fullScreen;
    public boolean paused;
    public Rect visibleRect;
    public boolean bottomVisible;
    public LayoutCore layoutCore;
    public int lastIndex = -1;
    public MotionEvent lastMotionEvent = null;

    public class FragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
        public FragmentGestureListener() {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector can deliver a null start event, and then nothing is forwarded.
            if (e1 == null || e2 == null) {
                return false;
            }
            // The bottom bar sees every scroll, whether or not the layout core consumes it.
            getBottomBar(BookBrowserFragment.this).onFirstTouch(e1, e2, distanceX, distanceY);
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), distanceX, distanceY)) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), velocityX, velocityY)) {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        public void onLongPress(MotionEvent e) {
            if (e == null) {
                return;
            }
            // The default long-press handling runs only when the layout core declines the press.
            if (!layoutCore.onLongPress((int) e.getX(), (int) e.getY())) {
                super.onLongPress(e);
            }
        }

        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            getBottomBar(BookBrowserFragment.this).onSecondTouch(e);
            if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY())) {
                return true;
            }
            return super.onSingleTapUp(e);
        }
    }

    public class FragmentTouchDetector extends GestureDetector {


        public FragmentTouchDetector(OnGestureListener listener) {
            super(BookBrowserFragment.this.getActivity(), listener);
        }

        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // A non-negative strong note id means a note is emphasised. The window state is
            // refreshed on every touch until it drops below zero.
            if (HighLighter.sNoteIdForStrong >= 0) {
                BookBrowserFragment.refreshWindowState(BookBrowserFragment.this, true);
            }
            // While the note guide is showing, the touch only dismisses it and is consumed, so
            // neither the layout core nor the gesture detector sees it.
            if (BookBrowserFragment.getNoteManager(BookBrowserFragment.this) != null && BookBrowserFragment.getNoteManager(BookBrowserFragment.this).isShowing()) {
                BookBrowserFragment.getNoteManager(BookBrowserFragment.this).dismissGuide();
                return true;
            }
            int action = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Coordinates shifted by the content root's offset, passed to the layout core beside the raw ones
            int offsetX;
            int offsetY;
            // Below API level 14 no shift is applied, so both coordinate pairs are identical.
            if (Build.VERSION.SDK_INT >= 14) {
                offsetX = (int) (((float) x) + BookBrowserFragment.measureViewHeight(BookBrowserFragment.this, BookBrowserFragment.this.contentRoot, true));
                offsetY = (int) (((float) y) + BookBrowserFragment.measureViewHeight(BookBrowserFragment.this, BookBrowserFragment.this.contentRoot, false));
            } else {
                offsetX = x;
                offsetY = y;
            }
            // The layout core gets first refusal, before gesture recognition. A consumed event
            // never reaches the detector or the after-hook.
            boolean handled = layoutCore.onTouchEventBeforeGST(x, y, offsetX, offsetY, action);
            if (handled) {
                return true;
            }
            // An exception from the detector is logged and swallowed, leaving handled false so the
            // after-hook still runs.
            try {
                handled = super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (handled) {
                return true;
            }
            // Runs only when neither the layout core nor the detector consumed the event, and the
            // event is still reported as unhandled.
            layoutCore.onTouchEventAfterGST(x, y, offsetX, offsetY, action);
            return false;
        }
    }

    public static class ConfigChangeListener implements PositionLoader.PositionListener {
        /**
         * Held weakly so a pending position load does not keep the fragment alive. The callback
         * does nothing once the fragment is collected.
         */
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public void onPositionsLoaded(boolean status, ArrayList<Integer> positions) {
            WeakReference<BookBrowserFragment> reference = this.fragmentRef;
            // The config change is applied only when the loaded positions include the current
            // theme id.
            if (reference != null && reference.get() != null && fragmentRef.get().layoutCore != null
                    && positions.contains(BookBrowserFragment.getCurrentThemeId(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    // Reflective access to the hidden buttonBrightness field of WindowManager.LayoutParams
    public static class ButtonBrightnessHelper {
        public static Field buttonBrightnessField;

        /**
         * The field is looked up once and cached. On lookup failure it stays null and the method
         * returns false.
         */
        public static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has found the field. Reflection errors are
         * logged, not thrown.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams attr, float brightness) {
            Field field = buttonBrightnessField;
            if (field == null) {
                return;
            }
            try {
                field.setFloat(attr, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
    }

    public class BookKeyListener implements View.OnKeyListener {
        public BookKeyListener() {
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Volume keys are left unhandled while a window is shown or the current file is playing
            if (!BookBrowserFragment.getWindowControlOf(BookBrowserFragment.this).hasShowWindow()
                    && !TtsManager.isPlayingFile(getCurrentSelection()) || keyCode != 24 && keyCode != 25) {
                // && binds tighter than ||, so any key other than 24 and 25 (the Android volume up
                // and down codes) always reaches the layout core. A volume key reaches it only
                // when no window is shown and the current selection is not playing. Otherwise
                // false is returned so the system handles the key.
                return layoutCore.onKey(Util.getJNIKeyEventCode(event), Util.getJNIKeyEventAction(event));
            }
            return false;
        }
    }

    public JNIAdItem onLoadPageAdItem(int first, int second, int third, int fourth, RectF firstRect, RectF secondRect, int type, boolean flag) {
        return null;
    }

    public boolean startNewActivityWhenJumpPage() {
        return true;
    }

    public JNIHtmlItem onLoadFeeHtml(int index) {
        return null;
    }

    public JNIHtmlItem onLoadPageAdHtml(int first, int second, RectF firstRect, RectF secondRect, int type, boolean flag) {
        return null;
    }

    public JNIHtmlItem onLoadPagePatchHtml(int first, int second, boolean firstFlag, boolean secondFlag) {
        return null;
    }

    public void onNightChanged() {
    }
}
