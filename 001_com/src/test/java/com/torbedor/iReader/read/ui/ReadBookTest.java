package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Read a TXT/EPUB page by page and keep the progress. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class ReadBookTest {

    @Before
    public void setUp() {
        prepareDevice();
    }

    @Test
    public void tapTurnsThePageAndPauseSavesTheProgress() throws Exception {
        File book = writeTxt("Tiny.txt", 3, 30);
        SPHelperTemp.getInstance().setBoolean("GuideReadCenter", false);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        LayoutCore core = fragment.layoutCore;
        assertEquals(3, core.getCatalogCount());
        assertEquals(0, core.getPageIndexCur());

        // The first read shows the guide; the first tap only closes it.
        View page = fragment.contentRoot;
        assertTrue(fragment.autoTurnController.isShowing());
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        assertFalse(fragment.autoTurnController.isShowing());
        assertEquals(0, core.getPageIndexCur());
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        assertEquals(1, core.getPageIndexCur());
        tap(page, 5, page.getHeight() / 2);
        tap(page, 5, page.getHeight() / 2);
        assertEquals(0, core.getPageIndexCur());
        assertEquals("This is the first chapter", latestToast());
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        // A layout change on the way divides the book again on its own thread.
        waitFor(core::isDividePageFinished);
        assertEquals(2, core.getPageIndexCur());

        reader.pause();
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        assertEquals(core.getPosition(), item.mReadPosition);
        assertTrue(item.mReadPercent > 0 && item.mReadPercent < 1);
        reader.stop().destroy();

        // Opening the book again resumes at the saved page.
        ActivityController<Activity_BookBrowser_TXT> again = startReader(importAndOpen(book));
        assertEquals(item.mReadPosition, again.get().bookBrowserFragment.layoutCore.getPosition());
        assertEquals(2, again.get().bookBrowserFragment.layoutCore.getPageIndexCur());
    }

    @Test
    public void epubOpensWithTheChaptersOfItsToc() throws Exception {
        File book = writeEpub("Small.epub");
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        LayoutCore core = reader.get().bookBrowserFragment.layoutCore;
        assertEquals(2, core.getCatalogCount());
        assertEquals("开端", core.getChapterNameCur());
        assertTrue(core.getPageContent().contains("从前有一座山"));
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        assertEquals("Small", item.mName);
        assertEquals("某人", item.mAuthor);
    }

    @Test
    public void lastPageTapSaysItIsTheLastPage() throws Exception {
        File book = writeTxt("Short.txt", 1, 2);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        assertEquals(1, fragment.layoutCore.getBookPageCount());
        View page = fragment.contentRoot;
        tap(page, page.getWidth() - 5, page.getHeight() / 2);
        assertEquals(0, fragment.layoutCore.getPageIndexCur());
        assertEquals("This is the last page", latestToast());
        reader.pause();
        assertEquals(1f, DBAdapter.getInstance().queryBook(book.getPath()).mReadPercent, 0f);
    }

    @Test
    public void missingOrDamagedFileTakesTheOpenErrorPath() throws Exception {
        // A file gone since it was put on the shelf: the reader has nothing to open and closes.
        File gone = writeTxt("Gone.txt", 1, 2);
        Intent intent = importAndOpen(gone);
        assertTrue(gone.delete());
        ActivityController<Activity_BookBrowser_TXT> reader = startReaderNoWait(intent);
        assertTrue(reader.get().isFinishing());
        assertNull(reader.get().bookBrowserFragment.layoutCore);

        // A damaged EPUB: the engine fails to open it, and the reader closes with the engine's
        // error code for the shelf.
        File damaged = writeEpub("Damaged.epub");
        intent = importAndOpen(damaged);
        write("Damaged.epub", "not a zip".getBytes("UTF-8"));
        reader = startReaderNoWait(intent);
        assertFalse(reader.get().bookBrowserFragment.layoutCore.isBookOpened());
        assertTrue(reader.get().isFinishing());
        Intent result = shadowOf(reader.get()).getResultIntent();
        assertEquals(core.ERROR_OPEN_FILE, result.getIntExtra("OpenFailCode", -1));
    }
}
