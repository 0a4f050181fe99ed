package com.torbedor.iReader.bookshelf.ui.fragment;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vellelor.iReaderFree.R;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;
import org.robolectric.shadows.ShadowDialog;

import app.bookshelf2.BookShelfFolderHelper;
import app.bookshelf2.BookShelfManager;
import bookshelf.cell.BookShelfCellView;

@RunWith(RobolectricTestRunner.class)
public class BookShelfEditTest {

    /** Answers the app's background requests (404 unless a test enqueues), so none leaves. */
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    /** A book fetched from the store (a non-zero book id), stored as the download code stores it. */
    static BookItem downloadedBook(File file, int bookId) {
        BookItem item = new BookItem(file.getPath());
        item.mBookID = bookId;
        item.mName = file.getName().replace(".txt", "");
        item.mType = 1;
        item.mCoverPath = "0";
        DBAdapter.getInstance().insertBook(item);
        return DBAdapter.getInstance().queryBook(file.getPath());
    }

    private static BookShelfCellView cell(BookShelfAllFragmentBase page, String title) {
        for (BookShelfCellView cell : cells(page.recyclerView)) {
            if (title.equals(cell.title.getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    @Test
    public void deleteRemovesTheRowsAndTheDownloadedFileButKeepsTheUsersOwnFile() throws Exception {
        final File own = txt("Own.txt");
        final BookItem ownRow = importBook(own);
        final File downloaded = txt("Downloaded.txt");
        final BookItem downloadedRow = downloadedBook(downloaded, 1001);
        importBook(txt("Other.txt"));
        BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertEquals(Arrays.asList("Other", "Downloaded", "Own"), titles(page.recyclerView));

        assertTrue(cell(page, "Own").performLongClick());
        assertTrue(BookShelfManager.getInstance().isEditMode());
        cell(page, "Downloaded").performClick();
        assertEquals(2, BookShelfManager.getInstance().getSelectedCount());
        page.deleteButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> Arrays.asList("Other").equals(titles(page.recyclerView)));
        assertNull(DBAdapter.getInstance().queryBook(ownRow.mID));
        assertNull(DBAdapter.getInstance().queryBook(downloadedRow.mID));
        assertFalse(downloaded.exists());
        assertTrue(own.exists());
    }

    @Test
    public void selectedBooksGoIntoANewFolderThatOpensWithThem() throws Exception {
        final BookItem a = importBook(txt("A.txt"));
        final BookItem b = importBook(txt("B.txt"));
        importBook(txt("C.txt"));
        final BookShelfAllFragment page = open(BookShelfAllFragment.class);

        assertTrue(cell(page, "A").performLongClick());
        cell(page, "B").performClick();
        pause();
        page.moveButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView save = dialog.findViewById(R.id.folder_name_dialog_btn_save);
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.folder_name_dialog_edit)).setText("Fav");
        assertTrue(save.isEnabled());
        save.performClick();

        waitFor(() -> Arrays.asList("Fav", "C").equals(titles(page.recyclerView)));
        assertEquals("Fav", DBAdapter.getInstance().queryBook(a.mID).mClass);
        assertEquals("Fav", DBAdapter.getInstance().queryBook(b.mID).mClass);

        pause();
        page.rightMenuText.performClick();
        assertFalse(BookShelfManager.getInstance().isEditMode());
        pause();
        cell(page, "Fav").performClick();
        idle();
        BookShelfFolderFragment folder = (BookShelfFolderFragment) page.getCoverFragmentManager().getTopFragment();
        assertEquals(Arrays.asList("B", "A"), titles(folder.recyclerView));
    }

    /** A folder named name holding the given books, made as FolderNameDialog makes it. */
    static void folder(String name, BookItem... books) {
        BookShelfManager shelf = BookShelfManager.getInstance();
        shelf.reloadIfNeeded();
        shelf.enterEditMode(false);
        for (BookItem book : books) {
            for (app.bookshelf.BookShelfItem item : shelf.books) {
                if (item.cacheId == book.mID) {
                    shelf.selectBook(false, item);
                }
            }
        }
        BookShelfFolderHelper.createFolder(-1, name);
        android.database.Cursor cur = DBAdapter.getInstance().rawQuery("select * from shelfitem", null);
        cur.close();
        shelf.enterNormalMode();
    }

    @Test
    public void booksMoveIntoAnExistingFolderAndBackHomeWhereTheEmptyFolderGoes() throws Exception {
        final BookItem a = importBook(txt("A.txt"));
        final BookItem b = importBook(txt("B.txt"));
        final BookItem c = importBook(txt("C.txt"));
        folder("Fav", a, b);
        final BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertEquals(Arrays.asList("Fav", "C"), titles(page.recyclerView));

        assertTrue(cell(page, "C").performLongClick());
        pause();
        page.moveButton.performClick();
        idle();
        BookShelfMoveToFragment moveTo = (BookShelfMoveToFragment) page.getCoverFragmentManager().getTopFragment();
        List<BookShelfCellView> folders = cells(moveTo.recyclerView);
        assertEquals(1, folders.size());
        assertEquals("Fav", folders.get(0).title.getText().toString());
        folders.get(0).cover.performClick();
        waitFor(() -> Arrays.asList("Fav").equals(titles(page.recyclerView)));
        assertEquals("Fav", DBAdapter.getInstance().queryBook(c.mID).mClass);

        pause();
        page.rightMenuText.performClick();
        pause();
        cell(page, "Fav").performClick();
        idle();
        final BookShelfFolderFragment folder = (BookShelfFolderFragment) page.getCoverFragmentManager().getTopFragment();
        assertEquals(Arrays.asList("C", "B", "A"), titles(folder.recyclerView));

        assertTrue(cell(folder, "B").performLongClick());
        pause();
        folder.moveButton.performClick();
        idle();
        moveTo = (BookShelfMoveToFragment) folder.getCoverFragmentManager().getTopFragment();
        cells(moveTo.recyclerView);
        textView(moveTo.recyclerView, APP.getString(R.string.bookshelf_moveto_home)).performClick();
        waitFor(() -> Arrays.asList("C", "A").equals(titles(folder.recyclerView)));
        assertEquals(1, BookShelfManager.getInstance().getVolumes().size());

        assertTrue(BookShelfManager.getInstance().isEditMode());
        folder.leftMenuText.performClick();
        assertEquals(2, BookShelfManager.getInstance().getSelectedCount());
        pause();
        folder.moveButton.performClick();
        idle();
        moveTo = (BookShelfMoveToFragment) folder.getCoverFragmentManager().getTopFragment();
        cells(moveTo.recyclerView);
        textView(moveTo.recyclerView, APP.getString(R.string.bookshelf_moveto_home)).performClick();
        idle();
        waitFor(() -> page.getCoverFragmentManager().getTopFragment() == page);
        assertEquals(0, BookShelfManager.getInstance().getVolumes().size());
        pause();
        page.rightMenuText.performClick();
        assertEquals(Arrays.asList("C", "A", "B"), titles(page.recyclerView));
        assertEquals("\u5168\u90e8\u56fe\u4e66", DBAdapter.getInstance().queryBook(a.mID).mClass);
    }
}
