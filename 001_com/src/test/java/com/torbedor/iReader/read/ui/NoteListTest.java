package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.vellelor.iReaderFree.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The list of notes and underlines in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class NoteListTest {

    @Before
    public void setUp() {
        prepareDevice();
    }

    @Test
    public void underlinesAreListedAndARowJumpsToIt() throws Exception {
        File book = writeTxt("Notes.txt", 2, 20);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        LayoutCore core = fragment.layoutCore;
        View page = fragment.contentRoot;
        longPress(page, 100, 150);
        String sentence = core.getHighlightContent(-1, 0);
        String start = core.getHighlightPosition(true);
        View menu = (View) fragment.getWindowControl().getWindow(900000003);
        click(menu.findViewById(R.id.tex_read_highlight_line_clear));

        core.onGotoChap(1);
        shadowIdle();
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        // The third tab of the menu footer: the notes window, listing the underline by chapter.
        click(BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.tabLayout.getChildAt(2));
        assertTrue(fragment.getWindowControl().isShowing(900000016));
        View notes = (View) fragment.getWindowControl().getWindow(900000016);
        assertNotNull(findText(notes, "第1章 标题1"));
        click(clickable(findText(notes, sentence)));
        assertTrue(core.isPositionInCurPage(start));
        assertEquals(0, core.getChapIndexCur());
    }
}
