package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.vellelor.iReaderFree.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Auto page turning, started from the settings footer, held while the reader is away; a tap
 * shows its panel, whose stop ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class AutoScrollTest {

    /** The page index in the book, once the engine has divided it again after a layout change. */
    private static int page(LayoutCore core) {
        waitFor(core::isDividePageFinished);
        return core.getPageIndexCur();
    }

    @Before
    public void setUp() {
        prepareDevice();
    }

    /** Menu, its settings tab, "auto read"; the reader was told before not to explain auto reading again. */
    private static void startAutoRead(BookBrowserFragment fragment) throws Exception {
        SPHelperTemp.getInstance().setInt("KEY_AUTO_READ_REMIND_NUM", 4);
        View page = fragment.contentRoot;
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        click(BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.tabLayout.getChildAt(1));
        shadowIdleFor(400);
        click(BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.settingLayout.findViewById(R.id.auto_read));
    }

    @Test
    public void autoReadTurnsPagesOnItsOwnAndHoldsWhileThePageIsAway() throws Exception {
        File book = writeTxt("Auto.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        LayoutCore core = fragment.layoutCore;
        startAutoRead(fragment);
        assertEquals("Auto-scroll started", latestToast());
        assertTrue(core.mIsAutoScrolling);
        assertFalse(fragment.getWindowControl().isShowing(900000000));

        long interval = core.autoScrollInterval();
        int start = page(core);
        shadowIdleFor(interval);
        assertEquals(start + 1, page(core));
        shadowIdleFor(interval);
        assertEquals(start + 2, page(core));

        // Away from the page (another app on top) nothing turns; back again, it goes on.
        reader.pause();
        shadowIdleFor(interval * 3);
        assertEquals(start + 2, page(core));
        reader.resume();
        shadowIdleFor(interval);
        assertEquals(start + 3, page(core));
    }

    @Test
    public void aTapWhileScrollingShowsThePanelWhoseStopEndsIt() throws Exception {
        File book = writeTxt("Panel.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        LayoutCore core = fragment.layoutCore;
        View page = fragment.contentRoot;
        startAutoRead(fragment);
        assertTrue(core.mIsAutoScrolling);

        // A tap on the page shows the auto-scroll panel, not the menu, and the pages hold.
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        assertTrue(fragment.getWindowControl().isShowing(900000001));
        assertFalse(fragment.getWindowControl().isShowing(900000000));
        WindowAutoScroll panel = (WindowAutoScroll) fragment.getWindowControl().getWindow(900000001);
        int held = page(core);
        shadowIdleFor(core.autoScrollInterval() * 2);
        assertEquals(held, page(core));

        // Its stop ends auto scrolling: the panel goes, no page turns, and a tap shows the menu again.
        click(panel.mRunState);
        assertEquals("Auto-scroll stopped", latestToast());
        waitFor(() -> !fragment.getWindowControl().isShowing(900000001));
        assertFalse(core.mIsAutoScrolling);
        shadowIdleFor(core.autoScrollInterval() * 2);
        assertEquals(held, page(core));
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        assertTrue(fragment.getWindowControl().isShowing(900000000));
    }
}
