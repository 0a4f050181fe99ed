package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.vellelor.iReaderFree.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Full-text search in the book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class SearchTest {

    @Before
    public void setUp() {
        prepareDevice();
    }

    @Test
    public void searchFromTheMenuListsTheHitAndAHitJumpsThere() throws Exception {
        File book = writeTxt("Find.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        LayoutCore core = fragment.layoutCore;
        View page = fragment.contentRoot;
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        click(BookBrowserFragment.getReadMenuBar(fragment).getHeaderMoreView());
        click(clickable(findText((View) fragment.getWindowControl().getWindow(900000001), "Search")));
        WindowReadSearch search = (WindowReadSearch) fragment.getWindowControl().getTopWindow();

        ((EditText) search.findViewById(R.id.search_edit_id)).setText("第2章的第3段");
        click(search.findViewById(R.id.search_tv));
        waitFor(() -> !fragment.searcher.isSearching() && search.mSearchBaseAdapter.getCount() > 0);
        assertEquals(1, search.mSearchBaseAdapter.getCount());
        SearchItem hit = (SearchItem) search.mSearchBaseAdapter.getItem(0);
        assertEquals(1, core.getPositionChapIndex(hit.mSearchPositionS));

        ListView list = search.findViewById(R.id.reading__search_text_view__result);
        shadowIdleFor(100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowIdleFor(500);
        assertEquals(1, core.getChapIndexCur());
        assertTrue(core.isPositionInCurPage(hit.mSearchPositionS));
        assertTrue(core.getPageContent().contains("第2章的第3段"));
        assertFalse(fragment.getWindowControl().isShowing(search.getId()));
    }
}
