package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.reader.ReadCoverHelper;
import reader.overlay.BookMarkSlider;

/** The table of contents and bookmarks panel, jump to a chapter, toggle a bookmark (also by pulling the page down). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class TocBookmarkTest {

    private BookBrowserFragment fragment;
    private View page;

    @Before
    public void setUp() {
        prepareDevice();
    }

    @Test
    public void contentsJumpToAChapterAndABookmarkIsAddedListedAndRemoved() throws Exception {
        File book = writeTxt("Toc.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        fragment = reader.get().bookBrowserFragment;
        page = fragment.contentRoot;
        LayoutCore core = fragment.layoutCore;

        // Menu, then the contents tab of its footer: the chapter list; a chapter row jumps there.
        clickFooterTab(0);
        assertTrue(fragment.getWindowControl().isShowing(900000017));
        click(clickable(findText(fragment.chapterMarkWindow, "第3章 标题3")));
        assertEquals(2, core.getChapIndexCur());
        assertEquals("第3章 标题3", core.getChapterNameCur());
        assertFalse(fragment.getWindowControl().isShowing(900000017));

        // Menu, more, "Bookmarks": a bookmark of this page is stored.
        String marked = core.getPosition();
        clickMoreItem("Bookmarks");
        assertEquals("Bookmark added", latestToast());
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(ReadCoverHelper.resolveId(item.mBookID, item.mID));
        assertEquals(1, marks.size());
        assertEquals(marked, marks.get(0).mPositon);
        assertEquals("第3章 标题3", marks.get(0).mChapterName);

        // Elsewhere in the book, the bookmark tab lists it and a click goes back to it.
        core.onGotoChap(0);
        shadowIdle();
        clickFooterTab(0);
        fragment.chapterMarkWindow.chapViewPager.setCurrentItem(1, false);
        shadowIdle();
        TextView row = findText(fragment.chapterMarkWindow.markManager, marks.get(0).mSummary);
        click(clickable(row));
        assertEquals(marked, core.getPosition());

        // On the marked page the more menu offers "Delete", which removes the mark.
        clickMoreItem("Delete");
        assertEquals("Bookmark removed", latestToast());
        assertTrue(DBAdapter.getInstance().queryBookMarksA(ReadCoverHelper.resolveId(item.mBookID, item.mID)).isEmpty());
    }

    @Test
    public void pullingThePageDownAddsABookmarkAndPullingAgainRemovesIt() throws Exception {
        File book = writeTxt("Pull.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        fragment = reader.get().bookBrowserFragment;
        page = fragment.contentRoot;
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        long id = ReadCoverHelper.resolveId(item.mBookID, item.mID);
        String marked = fragment.layoutCore.getPosition();

        pullDown();
        waitFor(() -> DBAdapter.getInstance().queryBookMarksA(id).size() == 1);
        assertEquals(marked, DBAdapter.getInstance().queryBookMarksA(id).get(0).mPositon);
        assertEquals(0f, page.getTranslationY(), 0f);

        pullDown();
        waitFor(() -> DBAdapter.getInstance().queryBookMarksA(id).isEmpty());
    }

    /** A finger drawn down the page well past the bookmark threshold, then lifted. */
    private void pullDown() {
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 4f;
        float distance = BookMarkSlider.BOOKMARK_THRESHOLD * 4;
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + distance * i / 10);
        }
        touch(down, down + 220, MotionEvent.ACTION_UP, x, y + distance);
        // The page springs back; the slider decides on the mark when that animation ends.
        shadowIdleFor(BookMarkSlider.ANIM_DURATION);
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        page.dispatchTouchEvent(e);
        e.recycle();
    }

    private void openMenu() {
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        assertTrue(fragment.getWindowControl().isShowing(900000000));
    }

    private void clickFooterTab(int index) {
        openMenu();
        WindowReadMenuBar bar = BookBrowserFragment.getReadMenuBar(fragment);
        click(bar.mFooterMenuLayout.tabLayout.getChildAt(index));
    }

    private void clickMoreItem(String text) {
        openMenu();
        click(BookBrowserFragment.getReadMenuBar(fragment).getHeaderMoreView());
        View list = (View) fragment.getWindowControl().getWindow(900000001);
        assertNotNull(list);
        click(clickable(findText(list, text)));
    }
}
