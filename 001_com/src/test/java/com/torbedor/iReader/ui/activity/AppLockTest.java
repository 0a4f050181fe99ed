package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.guide.userNew.ui.ActivityUserNewGuide;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.LocusPassWordView;
import com.vellelor.iReaderFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.FreshStart;

/**
 * The app lock. The user draws a pattern twice to switch the lock on; when the locked app
 * comes back to the front its pages send the user to the lock screen, where only that pattern
 * unlocks it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    static final int[] PATTERN = {0, 1, 2, 5};

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void setPatternThenUnlockWithItOnReturn() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AppLockSetPasswordActivity.class)
                .putExtra("open_app_lock", true);
        AppLockSetPasswordActivity set = Robolectric.buildActivity(AppLockSetPasswordActivity.class, open).setup().get();
        idle();
        draw(set.passwordView, PATTERN);
        assertEquals(text(R.string.app_lock_resetpassword), set.remindView.getText().toString());
        assertEquals(View.VISIBLE, set.resetButton.getVisibility());
        draw(set.passwordView, PATTERN);
        assertTrue(set.isFinishing());
        Config_General config = ConfigMgr.getInstance().getGeneralConfig();
        assertTrue(config.mEnableAppLock);
        assertEquals("0125", config.mAppLockPassword);
        // Kept in the settings file: a new process reads the same.
        assertEquals("0125", Config_General.load().mAppLockPassword);
        assertTrue(Config_General.load().mEnableAppLock);

        // Locked while in the background; any page coming to the front sends the user to the lock.
        APP.appIsLock = true;
        ActivityUserNewGuide page = Robolectric.buildActivity(ActivityUserNewGuide.class).setup().get();
        idle();
        Intent lock = shadowOf(page).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());

        AppLockActivity unlock = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        idle();
        // A pattern is set, so the lock screen stays.
        assertNull(shadowOf(unlock).getNextStartedActivity());
        draw(unlock.passwordView, 0, 3, 6, 7);
        assertEquals(text(R.string.app_lock_password_error), unlock.remindText.getText().toString());
        assertTrue(APP.appIsLock);
        assertFalse(unlock.isFinishing());
        draw(unlock.passwordView, PATTERN);
        assertFalse(APP.appIsLock);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void setPatternRefusesShortAndMismatchedEntriesAndCanStartOver() {
        AppLockSetPasswordActivity set = Robolectric.buildActivity(AppLockSetPasswordActivity.class).setup().get();
        idle();
        draw(set.passwordView, 0, 1, 2);
        assertEquals(text(R.string.app_lock_password_short), set.remindView.getText().toString());
        assertNull(set.password);

        draw(set.passwordView, PATTERN);
        draw(set.passwordView, 0, 4, 8, 7);
        assertEquals(text(R.string.app_lock_resetpassword_error), set.remindView.getText().toString());
        assertFalse(set.isFinishing());
        // The first entry is kept: drawing it again confirms it.
        assertEquals("0125", set.password);

        // "Reset" forgets the first entry, so the next one is a new first entry.
        set.resetButton.performClick();
        assertNull(set.password);
        assertEquals(View.INVISIBLE, set.resetButton.getVisibility());
        draw(set.passwordView, 0, 4, 8, 7);
        assertEquals("0487", set.password);
        draw(set.passwordView, 0, 4, 8, 7);
        assertTrue(set.isFinishing());
        assertEquals("0487", ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
        // Opened without the switch-on extra, the lock itself stays as it was.
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock);
    }

    /** One stroke through the given dots, as a finger draws it. */
    static void draw(LocusPassWordView pad, int... dots) {
        assertTrue("pad laid out", pad.getWidth() > 0);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(pad, down, action, pad.pointX[dots[i]], pad.pointY[dots[i]]);
        }
        int last = dots[dots.length - 1];
        touch(pad, down, MotionEvent.ACTION_UP, pad.pointX[last], pad.pointY[last]);
        idle();
    }

    static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
