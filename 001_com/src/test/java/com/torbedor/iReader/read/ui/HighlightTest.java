package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.reader.ReadCoverHelper;

/** Select text, then underline, clear or copy it; share is for store books only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class HighlightTest {

    private BookBrowserFragment fragment;
    private LayoutCore core;
    private View page;
    private File book;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        book = writeTxt("Mark.txt", 2, 20);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        fragment = reader.get().bookBrowserFragment;
        core = fragment.layoutCore;
        page = fragment.contentRoot;
    }

    @Test
    public void selectionIsUnderlinedAndCleared() throws Exception {
        View menu = select();
        String sentence = core.getHighlightContent(-1, 0);
        assertTrue(sentence, sentence.startsWith("这是第1章的第"));
        click(menu.findViewById(R.id.tex_read_highlight_line_clear));
        List<BookHighLight> rows = highlights();
        assertEquals(1, rows.size());
        BookHighLight row = rows.get(0);
        assertEquals(sentence, row.summary);
        assertEquals(1, row.notesType);
        assertEquals("第1章 标题1", row.chapterName);
        assertArrayEquals(new long[] {row.id}, core.findHighlightInCurtPage(0));

        // Selecting it again offers the rubber, which clears it.
        menu = select();
        assertEquals("Clear", ((android.widget.TextView) menu.findViewById(R.id.tex_read_highlight_line_clear)).getText().toString());
        click(menu.findViewById(R.id.tex_read_highlight_line_clear));
        assertTrue(highlights().isEmpty());
        assertEquals(0, core.findHighlightInCurtPage(0).length);
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboardAndALocalBookOffersNoShare() throws Exception {
        View menu = select();
        String sentence = core.getHighlightContent(-1, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.tex_read_highlight_share).getVisibility());
        click(menu.findViewById(R.id.tex_read_highlight_copy));
        ClipboardManager clipboard = (ClipboardManager) APP.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sentence, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", latestToast());
        assertFalse(fragment.getWindowControl().isShowing(900000003));
    }

    /** A long press on a line of the page: the sentence is selected and the menu shown. */
    private View select() {
        longPress(page, 100, 150);
        assertTrue(fragment.getWindowControl().isShowing(900000003));
        return (View) fragment.getWindowControl().getWindow(900000003);
    }

    private List<BookHighLight> highlights() {
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        return DBAdapter.getInstance().queryHighLightsList(ReadCoverHelper.resolveId(item.mBookID, item.mID));
    }
}
