package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SyncIntentServiceTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    /** Runs the service for the intent APP.initOnThread starts it with. */
    private static void runService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncIntentService.class);
        Robolectric.buildService(SyncIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private List<RecordedRequest> batches() {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().startsWith("/zybk/api/book/batch")) {
                found.add(request);
            }
        }
        return found;
    }

    private static void shelve(int bookId) {
        BookItem book = new BookItem();
        book.mBookID = bookId;
        book.mType = 24;
        book.mName = "云端之书" + bookId;
        book.mFile = RuntimeEnvironment.getApplication().getFilesDir() + "/" + bookId + ".zyepub";
        DBAdapter.getInstance().insertBook(book);
    }

    @Test
    public void fetchesTheMissingBookExtrasOncePerDay() throws Exception {
        // The shelf asks for a new book's extras itself; that answer is lost here.
        shelve(1234);
        MiscFixture.waitFor(() -> batches().size() == 1);
        server.enqueue("/zybk/api/book/batch", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"bookList\":["
                + "{\"bookId\":1234,\"bookName\":\"云端之书\",\"publisherId\":5,\"publisher\":\"出版社\",\"categoryId\":7,"
                + "\"categoryName\":\"小说\",\"author\":\"张三\",\"translator\":\"\"}]}}"));

        runService();
        MiscFixture.waitFor(() -> batches().size() == 2);
        assertEquals("1234", TestServer.url(batches().get(1)).queryParameter("ids"));
        MiscFixture.waitFor(() -> "张三".equals(DBAdapter.getInstance().queryBookAuthor(1234, 24)));

        // Later the same day nothing is asked again, even for a book still lacking its extras.
        shelve(5678);
        MiscFixture.waitFor(() -> batches().size() == 3);
        runService();
        server.awaitCallsDone();
        assertEquals(3, batches().size());

        // On another day only the book still missing its extras is asked for.
        SPHelper.getInstance().setString(SyncIntentService.bookExtraTimeKey, "2000-01-01");
        runService();
        MiscFixture.waitFor(() -> batches().size() == 4);
        assertEquals("5678", TestServer.url(batches().get(3)).queryParameter("ids"));
    }
}
