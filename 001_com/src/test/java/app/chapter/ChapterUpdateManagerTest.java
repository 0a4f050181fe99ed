package app.chapter;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfManager;
import bookshelf.cell.BookShelfCellView;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ChapterUpdateManagerTest {

    private static final String SAX_FACTORY = "javax.xml.parsers.SAXParserFactory";
    private static final String UPDATE_TAG = "/zybk/api/bookstore/updatetag";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
        System.setProperty(SAX_FACTORY, AndroidSaxParserFactory.class.getName());
    }

    @After
    public void tearDown() {
        System.clearProperty(SAX_FACTORY);
    }

    /**
     * A serial book on the shelf as the store leaves it: its row (type 24, still running when
     * finished is false) and the chapter list fetched with it, of chapters entries.
     */
    private static BookItem serial(String name, int bookId, boolean finished, int chapters) throws Exception {
        File file = txt(name + ".txt");
        BookItem item = new BookItem(file.getPath());
        item.mBookID = bookId;
        item.mName = name;
        item.mType = 24;
        item.mCoverPath = "0";
        DBAdapter.getInstance().insertBook(item);
        BookItem row = DBAdapter.getInstance().queryBook(file.getPath());
        row.mBookOverStatus = finished ? 1 : 0;
        DBAdapter.getInstance().updateBook(row);
        File list = new File(PATH.getChapListPathName_New(bookId));
        list.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(list);
        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><totalRecord>" + chapters
                + "</totalRecord></root>").getBytes(StandardCharsets.UTF_8));
        out.close();
        return row;
    }

    private static BookShelfItem shelfItem(int bookId) {
        for (BookShelfItem item : BookShelfManager.getInstance().books) {
            if (item.bookId == bookId) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void newChaptersOfARunningSerialAreMarkedOnTheShelf() throws Exception {
        BookItem running = serial("Running", 7001, false, 10);
        serial("Finished", 7002, true, 10);
        BookItem upToDate = serial("UpToDate", 7003, false, 20);
        // The answer is held until the page has read its list from the database (onResume). Sooner,
        // it marks the list the page is about to replace, and the page may read the row before the
        // new count is written: the mark is then lost until the next reload.
        CountDownLatch answer = new CountDownLatch(1);
        server.enqueue(UPDATE_TAG, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"bookInfo\":["
                + "{\"bookId\":7001,\"chapterCnt\":12},{\"bookId\":7003,\"chapterCnt\":20}]}}"), answer);

        final BookShelfAllFragment page = open(BookShelfAllFragment.class);
        assertFalse(shelfItem(7001).isOnline);
        answer.countDown();

        RecordedRequest request = server.awaitRequest(UPDATE_TAG);
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("bookIds=7003%2C7001") || body.contains("bookIds=7001%2C7003"));
        waitFor(() -> DBAdapter.getInstance().queryBook(running.mID).mNewChapCount == 12);
        assertEquals(0, DBAdapter.getInstance().queryBook(upToDate.mID).mNewChapCount);
        waitFor(() -> shelfItem(7001) != null && shelfItem(7001).isOnline);
        assertFalse(shelfItem(7003).isOnline);
        for (BookShelfCellView cell : cells(page.recyclerView)) {
            String tag = cell.item.bookId == 7001 ? APP.getString(R.string.tag_desc_update) : "";
            assertEquals(cell.item.bookName, tag, cell.cover.tagText);
        }
    }
}
