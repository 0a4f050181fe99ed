package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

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

/** Job 19: the table of contents and bookmarks panel, jump to a chapter, toggle a bookmark. */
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
