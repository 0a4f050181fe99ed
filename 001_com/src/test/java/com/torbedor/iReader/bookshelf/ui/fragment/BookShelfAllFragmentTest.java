package com.torbedor.iReader.bookshelf.ui.fragment;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import app.bookshelf2.BookShelfManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BookShelfAllFragmentTest {

    /** Answers the app's background requests (404 unless a test enqueues), so none leaves. */
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    @Test
    public void shelfShowsImportedBooksNewestFirst() throws Exception {
        importBook(txt("Alpha.txt"));
        importBook(txt("Beta.txt"));
        BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(page.recyclerView));
    }

    @Test
    public void searchMatchesTitlesAndTheirPinyinAndShowsTheBlankPageOnNoMatch() throws Exception {
        importBook(txt("三体.txt"));
        importBook(txt("Hello.txt"));
        importBook(txt("活着.txt"));
        BookShelfAllFragment page = open(BookShelfAllFragment.class);

        page.searchView.performClick();
        assertTrue(BookShelfManager.getInstance().isSearchMode());
        assertEquals(View.VISIBLE, page.blankNormalPage.getVisibility());

        page.getSearchEditText().setText("san");
        assertEquals(Arrays.asList("三体"), titles(page.recyclerView));
        page.getSearchEditText().setText("活");
        assertEquals(Arrays.asList("活着"), titles(page.recyclerView));
        page.getSearchEditText().setText("ELL");
        assertEquals(Arrays.asList("Hello"), titles(page.recyclerView));

        page.getSearchEditText().setText("xyz");
        assertEquals(View.GONE, page.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, page.blankSearchPage.getVisibility());

        page.getSearchEditText().setText("");
        assertEquals(View.VISIBLE, page.blankNormalPage.getVisibility());
        assertEquals(View.GONE, page.blankSearchPage.getVisibility());
    }

    @Test
    public void filterTagsKeepOnlyTheBooksOfTheirKind() throws Exception {
        importBook(txt("Mine.txt"));
        BookShelfEditTest.downloadedBook(txt("Store.txt"), 1001);
        BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertEquals(Arrays.asList("Store", "Mine"), titles(page.recyclerView));

        page.filterText.performClick();
        assertTrue(BookShelfManager.getInstance().isFilterMode());
        assertEquals(Arrays.asList("Store", "Mine"), titles(page.recyclerView));

        tag(page, "4").performClick();
        assertEquals(Arrays.asList("Mine"), titles(page.recyclerView));

        tag(page, "3").performClick();
        assertEquals(View.GONE, page.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, page.blankNormalPage.getVisibility());

        tag(page, "1").performClick();
        assertEquals(Arrays.asList("Store", "Mine"), titles(page.recyclerView));
    }

    private static View tag(BookShelfAllFragmentBase page, String tag) {
        return page.getFilterLayout().findViewWithTag(tag);
    }

    @Test
    public void aBookReadAgainGoesFirstAndTakesItsFolderAlong() throws Exception {
        BookItem a = importBook(txt("A.txt"));
        BookItem b = importBook(txt("B.txt"));
        BookItem c = importBook(txt("C.txt"));
        BookItem d = importBook(txt("D.txt"));
        BookShelfEditTest.folder("Fav", a, b);
        assertTrue(BookSHUtil.isTimeSort());

        DBAdapter.getInstance().pushBookToFirstOrder(c.mID);
        BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertEquals(Arrays.asList("C", "Fav", "D"), titles(page.recyclerView));

        DBAdapter.getInstance().pushBookToFirstOrder(a.mID);
        page.refreshShelfData();
        assertEquals(Arrays.asList("Fav", "C", "D"), titles(page.recyclerView));
        assertEquals("A", BookShelfManager.getInstance().books.get(0).childBooks.get(0).bookName);
    }
}
