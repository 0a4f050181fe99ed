package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.statistic.bean.ReadTimeInfo;
import com.torbedor.iReader.ui.window.WindowAddShelfNotice;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.readstat.ReadTimeDao;
import onacct.AppUi;
import testsupport.TestServer;

/**
 * The time read in a store book is counted per day, taps on the page at a
 * machine's steady pace open the odd-reading page, and after five minutes of reading a book
 * opened without the shelf the reader suggests adding it, and tapping the suggestion adds it; a
 * quote of a store book is shared as a card.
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
    public void aQuoteOfAStoreBookIsSharedAsACard() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(openStoreBook(writeTxt("Quote.txt", 2, 20), 1003, false));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        // The stand-in engine reads no store id from this TXT, so the book gets back the id it came with.
        fragment.bookSession.getBookItem().mBookID = 1003;
        longPress(fragment.contentRoot, 100, 150);
        View menu = (View) fragment.getWindowControl().getWindow(900000003);
        click(menu.findViewById(R.id.tex_read_highlight_share));
        // The card waits up to a second for the book's cover before the share dialog opens.
        AppUi.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.img_content) != null);

        ImageView card = ShadowDialog.getLatestDialog().findViewById(R.id.img_content);
        assertNotNull(card.getDrawable());
        assertTrue(card.getDrawable().getIntrinsicHeight() > 0);
        // Sent to WeChat, which this phone does not have.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.layout_wx));
        assertEquals(APP.getString(R.string.WXAppInstalled_noSpace), latestToast());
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
