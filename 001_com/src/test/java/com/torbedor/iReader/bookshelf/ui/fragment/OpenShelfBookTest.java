package com.torbedor.iReader.bookshelf.ui.fragment;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.pdf.PDFReaderActivity;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import app.voice.cache.AssetUtil;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;
import org.robolectric.shadows.ShadowDialog;

import bookshelf.cell.BookShelfCellView;

@RunWith(RobolectricTestRunner.class)
public class OpenShelfBookTest {

    /** Answers the app's background requests (404 unless a test enqueues), so none leaves. */
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    private static BookShelfCellView cell(BookShelfAllFragmentBase page, String title) {
        for (BookShelfCellView cell : cells(page.recyclerView)) {
            if (title.equals(cell.title.getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    private static Intent tapAndWaitForLaunch(final BookShelfAllFragment page, String title) throws Exception {
        pause();
        cell(page, title).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(page.getActivity()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void tappingABookOpensTheReaderOfItsType() throws Exception {
        HashMap<String, String> album = new HashMap<String, String>();
        album.put("albumId", "500");
        album.put("albumName", "Voices");
        AssetUtil.saveBookFromAlbum(26, album);
        File txt = txt("Story.txt");
        importBook(txt);
        File pdf = write("Paper.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        BookItem pdfRow = importBook(pdf);
        BookShelfAllFragment page = open(BookShelfAllFragment.class);

        Intent reader = tapAndWaitForLaunch(page, "Story");
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(txt.getPath(), reader.getStringExtra("FilePath"));

        Intent pdfReader = tapAndWaitForLaunch(page, "Paper");
        assertEquals(PDFReaderActivity.class.getName(), pdfReader.getComponent().getClassName());
        assertEquals(pdf.getPath(), pdfReader.getStringExtra(PDFReaderActivity.KEY_FILE_PATH));
        assertEquals(pdfRow.mID, pdfReader.getLongExtra(PDFReaderActivity.KEY_BOOKSHELF_ID, -1));

        // The player lives in a plug-in: its page loads the plug-in first.
        pause();
        cell(page, "Voices").performClick();
        waitFor(() -> page.getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment);
        Bundle args = page.getCoverFragmentManager().getTopFragment().getArguments();
        assertTrue(args.getString("url").endsWith("/ClubPlayerFragment"));
        assertEquals(500, args.getInt("albumId"));
        assertEquals(26, args.getInt("reqType"));
    }

    @Test
    public void aLocalBookWhoseFileIsGoneOffersToDeleteIt() throws Exception {
        File gone = txt("Gone.txt");
        BookItem row = importBook(gone);
        importBook(txt("Here.txt"));
        assertTrue(gone.delete());
        final BookShelfAllFragment page = open(BookShelfAllFragment.class);

        pause();
        cell(page, "Gone").performClick();
        idle();
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> Arrays.asList("Here").equals(titles(page.recyclerView)));
        assertNull(DBAdapter.getInstance().queryBook(row.mID));
    }
}
