package app.bookshelf2;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.bookshelf.BookShelfItem;
import app.util.CodecUtil;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BookshelfSyncTest {

    private static final String REPORT = "/zyuc/api/user/readingbookupload";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    /** A book from the store, stored as the download code stores it. */
    private static BookItem storeBook(String name, int bookId) throws Exception {
        File file = txt(name + ".txt");
        BookItem item = new BookItem(file.getPath());
        item.mBookID = bookId;
        item.mName = name;
        item.mType = 1;
        item.mCoverPath = "0";
        DBAdapter.getInstance().insertBook(item);
        return DBAdapter.getInstance().queryBook(file.getPath());
    }

    private static String reported(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        for (String pair : body.split("&")) {
            if (pair.startsWith("bookIds=")) {
                return pair.substring("bookIds=".length()).replace("%2C", ",");
            }
        }
        return null;
    }

    @Test
    public void theShelfReportsItsStoreBooksWhenTheyChangeUntilTheServerTakesThem() throws Exception {
        storeBook("Store", 1001);
        importBook(txt("Mine.txt"));
        server.enqueue(REPORT, new MockResponse().setResponseCode(500));
        BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertEquals("1001", reported(server.awaitRequest(REPORT)));
        server.awaitCallsDone();
        assertEquals("", SPHelperTemp.getInstance().getString("KEY_UPLOADED_BOOKSHELF_IDS", ""));

        // Not taken: the next shelf refresh sends it again, and the answer is kept.
        server.enqueue(REPORT, new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}"));
        BookShelfManager.getInstance().invalidate();
        page.refreshShelfData();
        server.awaitCallsDone();
        assertEquals(2, count(REPORT));
        assertEquals("1001", SPHelperTemp.getInstance().getString("KEY_UPLOADED_BOOKSHELF_IDS", ""));

        // Same books: nothing is sent. A new store book: the whole list is sent.
        BookShelfManager.getInstance().invalidate();
        page.refreshShelfData();
        importBook(txt("Mine2.txt"));
        page.refreshShelfData();
        server.awaitCallsDone();
        assertEquals(2, count(REPORT));
        storeBook("Store2", 1002);
        page.refreshShelfData();
        server.awaitCallsDone();
        assertEquals(3, count(REPORT));
        assertEquals("1002,1001", reported(server.requests().get(indexOf(REPORT, 3))));
    }

    private static BookShelfItem cloudBook(int bookId, String name, int type) {
        BookShelfItem book = new BookShelfItem();
        book.bookId = bookId;
        book.bookName = name;
        book.bookType = type;
        book.uuid = "/cloud/" + name;
        return book;
    }

    /**
     * A backup file as the upload makes it (JSON of the shelf, Util.encrypt, gzip), offered to the
     * shelf as a silent fetch during use leaves it (BookshelfSync.cloudCache, shown when the shelf
     * comes back). The app is started first, since its start drops the cache of a signed-out user.
     */
    private void cloudBackup(List<BookShelfItem> shelf) throws Exception {
        open(BookShelfAllFragment.class);
        byte[] file = CodecUtil.compress(Util.encrypt(JSON.toJSONString(shelf)).getBytes("UTF-8"));
        server.enqueue("/backup/shelf.gzip", new MockResponse().setBody(new Buffer().write(file)));
        BookshelfSync.cloudCache = new BookshelfSync.CloudCache();
        BookshelfSync.cloudCache.body = "https://ir.bookhub.example/backup/shelf.gzip";
        BookshelfSync.cloudCache.message = "Backup of yesterday";
    }

    private static List<BookShelfItem> otherDevicesShelf() {
        List<BookShelfItem> cloud = new ArrayList<BookShelfItem>();
        cloud.add(cloudBook(2001, "Shared on the cloud", 1));
        cloud.add(cloudBook(3001, "CloudOnly", 24));
        cloud.add(cloudBook(0, "NoId", 1));
        cloud.add(cloudBook(5001, "TooNew", 28));
        BookShelfItem group = cloudBook(0, "Fav", 0);
        group.childBooks = new ArrayList<BookShelfItem>(Arrays.asList(cloudBook(4001, "InGroup", 1)));
        cloud.add(group);
        return cloud;
    }

    @Test
    public void aCloudBackupMergesIntoTheShelfKeepingTheLocalCopies() throws Exception {
        storeBook("Shared", 2001);
        importBook(txt("Mine.txt"));
        cloudBackup(otherDevicesShelf());

        final BookShelfAllFragment page = open(BookShelfAllFragment.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor(() -> Arrays.asList("Shared", "CloudOnly", "Fav", "Mine").equals(titles(page.recyclerView)));
        assertNotNull(server.awaitRequest("/backup/shelf.gzip"));
        BookShelfItem fav = BookShelfManager.getInstance().books.get(2);
        assertEquals(Arrays.asList("InGroup"), names(fav.childBooks));
        assertNull(BookshelfSync.cloudCache);
        assertTrue(BookshelfSync.isAutoUploadEnabled());
    }

    @Test
    public void overwritingPutsTheCloudShelfInPlaceOfTheLocalOne() throws Exception {
        importBook(txt("Mine.txt"));
        cloudBackup(otherDevicesShelf());

        final BookShelfAllFragment page = open(BookShelfAllFragment.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> Arrays.asList("Shared on the cloud", "CloudOnly", "NoId", "TooNew", "Fav").equals(titles(page.recyclerView)));
    }

    @Test
    public void overwritingWithAnEmptyCloudShelfEmptiesTheLocalOne() throws Exception {
        importBook(txt("Mine.txt"));
        cloudBackup(new ArrayList<BookShelfItem>());

        final BookShelfAllFragment page = open(BookShelfAllFragment.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> titles(page.recyclerView).isEmpty());
    }

    private static List<String> names(List<BookShelfItem> books) {
        List<String> names = new ArrayList<String>();
        for (BookShelfItem book : books) {
            names.add(book.bookName);
        }
        return names;
    }

    private int count(String path) {
        int n = 0;
        for (RecordedRequest r : server.requests()) {
            if (TestServer.url(r).encodedPath().startsWith(path)) {
                n++;
            }
        }
        return n;
    }

    private int indexOf(String path, int nth) {
        List<RecordedRequest> all = server.requests();
        for (int i = 0, n = 0; i < all.size(); i++) {
            if (TestServer.url(all.get(i)).encodedPath().startsWith(path) && ++n == nth) {
                return i;
            }
        }
        return -1;
    }
}
