package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReaderFree.R;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import account.LoginHelper;
import app.main.MainTabs;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * The first screens on a phone of 360 x 740 dp, drawn natively, walked by touch from the start: the
 * consent dialog, the main tabs, the shelf's title bar and edit bar, the store tab's retry, and the
 * sign-in page the account pages open. Each control is touched at its middle as a finger would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class ScreenWalkTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    /** The start's worker thread, begun by the consent, ends before the next test's server. */
    @After
    public void awaitStartThread() throws InterruptedException {
        WelcomeActivityTest.joinStartThread();
    }

    @Test
    public void firstScreensAreReachedByTouchOnASmallPhone() throws Exception {
        for (int i = 0; i < 8; i++) {
            server.enqueue("/zyapi/bookstore/plugins", new MockResponse().setBody("{\"code\":404,\"msg\":\"no plugin\"}"));
        }
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        AlertDialog consent = WelcomeActivityTest.privacyDialog();
        touch(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(consent.isShowing());

        Intent next = WelcomeActivityTest.nextStarted(welcome);
        AppUi.onTop(ActivityBookShelf.class);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class, next).setup().get();
        idle();
        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        for (int tab : new int[] {MainTabs.TAB_STORE, MainTabs.TAB_MINE, MainTabs.TAB_SHELF}) {
            touch(tabs.tabLayout.getTabView(tab));
            assertEquals(tab, MainTabs.currentTab);
        }
        // The empty shelf: its title bar and filter row lie clear of each other, and the empty
        // page's slot leads to the store.
        View page = tabs.tabEntries[MainTabs.TAB_SHELF].fragment.getView();
        for (int id : new int[] {R.id.bookshelf_all_more_menu_right, R.id.tv_filter, R.id.tv_edit}) {
            touch(page.findViewById(id));
        }
        touch(page.findViewById(R.id.placeholder_layout));
        assertEquals(MainTabs.TAB_STORE, MainTabs.currentTab);
        // The store's plug-in is not there: its error page offers a retry.
        LoadPluginFragment store = (LoadPluginFragment) tabs.tabEntries[MainTabs.TAB_STORE].fragment;
        assertTrue(AppUi.await(() -> store.errorLayout.isShown()));
        server.awaitCallsDone();
        int asked = server.requests().size();
        touch(store.errorLayout);
        assertTrue(AppUi.await(() -> server.requests().size() > asked));

        // Sign-in, as the account pages open it: both ways in, the agreement box, the code button.
        LoginHelper.startLogin(shelf);
        Intent login = shadowOf(shelf).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        AppUi.onTop(LoginActivity.class);
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        idle();
        LoginFragment form = (LoginFragment) loginActivity.getCoverFragmentManager().getTopFragment();
        onScreen(form.pcodeView.phoneField);
        onScreen(form.pcodeView.getPcodeButton);
        touch(form.agreementCheck);
        assertTrue(form.agreementCheck.isChecked());
        touch(form.switchLoginTypeText);
        assertEquals(1, form.contentPager.getCurrentItem());
        onScreen(form.passwordView.phoneField);
        onScreen(form.passwordView.pwdField);
        onScreen(form.passwordView.submitView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String name(View view) {
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
    }

    /** The view is shown, has a size and lies wholly within its window. */
    static int[] onScreen(View view) {
        String name = name(view);
        assertTrue(name + " shown", view.isShown());
        assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        assertTrue(name + " off the screen", at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
        return at;
    }

    /**
     * A finger's tap at the middle of the view, through its window: the view (or the clickable
     * one it sits in) must take the touch, i.e. nothing on top of it catches it first.
     */
    static void touch(View view) throws InterruptedException {
        int[] at = onScreen(view);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        AppUi.pauseTaps();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        View taker = view;
        while (!taker.isClickable() && taker.getParent() instanceof View) {
            taker = (View) taker.getParent();
        }
        assertTrue(name(view) + " not reached by the touch", taker.isPressed());
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // What the tap starts (a page sliding in) settles over the frames of the next second, each
        // drawn as the display does.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
