package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torbedor.iReader.read.statistic.bean.ReadTimeInfo;
import com.torbedor.iReader.ui.window.WindowAddShelfNotice;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.readstat.ReadTimeDao;
import testsupport.TestServer;

/**
 * Jobs 29 and 30: the time read in a store book is counted per day, taps on the page at a
 * machine's steady pace open the odd-reading page, and after five minutes of reading a book
 * opened without the shelf the reader suggests adding it; tapping the suggestion adds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class ReadTimeTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        prepareStartedApp();
    }

    @Test
    public void timeReadIsAddedToTodaysRowOfTheBook() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(openStoreBook(writeTxt("Store.txt", 3, 30), 1001, false));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        String user = fragment.ttsController.userName;
        shadowIdleFor(90_000);
        reader.pause();
        List<ReadTimeInfo> days = ReadTimeDao.getInstance().queryBeans(1, 1001, user);
        assertEquals(1, days.size());
        assertEquals("90", days.get(0).mData);

        // Away from the page nothing is counted; back again, today's row grows.
        shadowIdleFor(600_000);
        reader.resume();
        shadowIdleFor(30_000);
        reader.pause();
        days = ReadTimeDao.getInstance().queryBeans(1, 1001, user);
        assertEquals(1, days.size());
        assertEquals("120", days.get(0).mData);
    }

    @Test
    public void tapsAtASteadyPaceOpenTheOddReadingPage() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(writeTxt("Steady.txt", 3, 30)));
        View page = reader.get().bookBrowserFragment.contentRoot;
        // Forward and back again, every three seconds: the first tap sets the clock, the twenty
        // after it are the samples, and only the twentieth sample is judged.
        for (int i = 0; i < 20; i++) {
            tap(page, i % 2 == 0 ? page.getWidth() - 5 : 5, page.getHeight() / 2);
            shadowIdleFor(3000 - ViewConfiguration.getDoubleTapTimeout() - 50);
        }
        assertNull(shadowOf(reader.get()).getNextStartedActivity());
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        Intent odd = shadowOf(reader.get()).getNextStartedActivity();
        assertNotNull(odd);
        assertEquals("plugin://pluginweb_pub_bookstore2/ReadExceptionFragment", odd.getStringExtra("url"));
    }

    @Test
    public void fiveMinutesIntoABookOffTheShelfTheReaderSuggestsAddingIt() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(openStoreBook(writeTxt("Hidden.txt", 3, 30), 1002, true));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        assertTrue(fragment.bookSession.isTempBook());
        View page = fragment.contentRoot;

        shadowIdleFor(200_000);
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        assertFalse(fragment.getWindowControl().isShowing(900000012));
        shadowIdleFor(101_000);
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        assertTrue(fragment.getWindowControl().isShowing(900000012));
        // It goes away by itself after five seconds and is not offered again on later pages.
        shadowIdleFor(5_100);
        assertFalse(fragment.getWindowControl().isShowing(900000012));
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        assertFalse(fragment.getWindowControl().isShowing(900000012));
    }

    @Test
    public void tappingTheNoticeAddsTheBook() throws Exception {
        File book = writeTxt("Noticed.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(openStoreBook(book, 1003, true));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        View page = fragment.contentRoot;
        shadowIdleFor(301_000);
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        WindowAddShelfNotice notice = (WindowAddShelfNotice) fragment.getWindowControl().getWindow(900000012);
        click(notice.addShelfText);
        assertEquals("Added to bookshelf", latestToast());
        // Leaving the reader now keeps the book as the menu bar's add button does.
        assertTrue(fragment.addedToShelf);
    }
}
