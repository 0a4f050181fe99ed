package local.shelf;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.pdf.PDFReaderActivity;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.local.util.LocalBookAddShelfCallBack;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalBookImporterTest {

    /** Answers the app's background requests (404 unless a test enqueues), so none leaves. */
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    /** The text of the last toast (ZYToast puts it in the first view of its own layout). */
    private static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /** The page the importer is called from; it is the app's current activity. */
    private static BookShelfAllFragment from() {
        return open(BookShelfAllFragment.class);
    }

    @Test
    public void importingATxtPutsItOnTheShelfAndOpensTheReader() throws Exception {
        BookShelfAllFragment page = from();
        File file = txt("Novel.txt");

        LocalBookImporter.importFile(LocalBookImporter.getInstance(), file.getPath());

        BookItem row = DBAdapter.getInstance().queryBook(file.getPath());
        assertEquals("Novel", row.mName);
        assertEquals(1, row.mType);
        assertEquals(0, row.mBookID);
        assertEquals("书架", row.mClass);
        Intent started = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getPath(), started.getStringExtra(Activity_BookBrowser_TXT.filePathExtra));
    }

    @Test
    public void aPdfIsStoredAsType12AndOpensInThePdfReader() throws Exception {
        BookShelfAllFragment page = from();
        File file = write("Paper.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));

        LocalBookImporter.importFile(LocalBookImporter.getInstance(), file.getPath());

        BookItem row = DBAdapter.getInstance().queryBook(file.getPath());
        assertEquals("Paper", row.mName);
        assertEquals(12, row.mType);
        Intent started = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getPath(), started.getStringExtra(PDFReaderActivity.KEY_FILE_PATH));
        assertEquals(row.mID, started.getLongExtra(PDFReaderActivity.KEY_BOOKSHELF_ID, -1));
    }

    @Test
    public void filesThatCannotBeBooksAreRefusedWithAToastAndNoRow() throws Exception {
        BookShelfAllFragment page = from();
        File mobi = write("Other.mobi", new byte[]{1, 2, 3});
        File broken = write("Broken.epub", "not a zip".getBytes(StandardCharsets.US_ASCII));
        File missing = new File(mobi.getParentFile(), "Missing.txt");

        LocalBookImporter.importFile(LocalBookImporter.getInstance(), mobi.getPath());
        idle();
        assertEquals(APP.getString(R.string.local_book_type_invalid), toastText());
        LocalBookImporter.importFile(LocalBookImporter.getInstance(), missing.getPath());
        idle();
        assertEquals(APP.getString(R.string.local_book_path_invalid), toastText());
        LocalBookImporter.importFile(LocalBookImporter.getInstance(), broken.getPath());
        idle();
        assertEquals(APP.getString(R.string.local_book_add_shelf_fail), toastText());

        assertNull(DBAdapter.getInstance().queryBook(mobi.getPath()));
        assertNull(DBAdapter.getInstance().queryBook(broken.getPath()));
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());
    }

    @Test
    public void aBatchImportAddsTheGoodFilesOnceAndCountsTheRest() throws Exception {
        final File one = txt("One.txt");
        final File two = txt("Two.txt");
        File broken = write("Broken.epub", "not a zip".getBytes(StandardCharsets.US_ASCII));
        importBook(one);
        final ArrayList<Object> result = new ArrayList<Object>();
        LocalBookAddShelfCallBack callback = new LocalBookAddShelfCallBack() {
            @Override
            public void startAdd() {
            }

            @Override
            public void endAddShelf(ArrayList<String> filePath, int success, int failure) {
                synchronized (result) {
                    result.add(filePath);
                    result.add(success);
                    result.add(failure);
                }
            }
        };

        LocalBookImporter.getInstance().addBooksToShelf(
                new ArrayList<String>(Arrays.asList(two.getPath(), "", broken.getPath(), one.getPath())), callback);

        waitFor(() -> {
            synchronized (result) {
                return !result.isEmpty();
            }
        });
        assertEquals(Arrays.asList(Arrays.asList(two.getPath(), one.getPath()), 2, 2), result);
        BookShelfAllFragment page = from();
        assertEquals(Arrays.asList("Two", "One"), titles(page.recyclerView));
    }

    @Test
    public void aBatchStoppedWhileItWaitsForThePoolAddsNothing() throws Exception {
        File one = txt("One.txt");
        final CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < ThreadPool.DEFAULT_THREAD_POOL_SIZE; i++) {
            ThreadPool.submit(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            });
        }
        final ArrayList<Object> result = new ArrayList<Object>();
        LocalBookImporter.getInstance().addBooksToShelf(new ArrayList<String>(Arrays.asList(one.getPath())),
                new LocalBookAddShelfCallBack() {
                    @Override
                    public void startAdd() {
                    }

                    @Override
                    public void endAddShelf(ArrayList<String> filePath, int success, int failure) {
                        synchronized (result) {
                            result.add(success);
                            result.add(failure);
                        }
                    }
                });

        LocalBookImporter.getInstance().running = false;
        busy.countDown();
        waitFor(() -> {
            synchronized (result) {
                return !result.isEmpty();
            }
        });
        assertEquals(Arrays.asList(0, 1), result);
        assertNull(DBAdapter.getInstance().queryBook(one.getPath()));
    }
}
