package idea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ReaderTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dallavo.IdeaStatTable;
import app.dallavo.IdeaTable;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.TestServer;

/**
 * The rules the reader's idea counts rest on (IdeaSyncer with IdeaSummaryParser): what is shown while
 * the server fails, how an answer replaces what was held, and what happens as the book closes.
 * The reader builds one IdeaManager per opened book and turns the syncs on as the book opens.
 */
@RunWith(RobolectricTestRunner.class)
public class IdeaSyncTest {

    static final String PERCENT = "/webintf/api/notePercentQuery";
    static final String PARAGRAPH = "/webintf/api/noteParagraphQuery";

    @Rule
    public final TestServer server = new TestServer();

    private BookItem book;
    private final List<Boolean> heard = new ArrayList<Boolean>();
    private final List<ArrayList<Integer>> chapters = new ArrayList<ArrayList<Integer>>();
    private final IdeaManager.PositionListener listener = new IdeaManager.PositionListener() {
        @Override
        public void onPositionsLoaded(boolean success, ArrayList<Integer> positions) {
            heard.add(success);
            chapters.add(positions);
        }
    };

    @Before
    public void setUp() {
        ReaderTestSupport.prepareStartedApp();
    }

    /**
     * The reader opening the book: a new manager, the syncs turned on. Each test has a book of its
     * own, as the idea tables outlive a test within the class.
     */
    private IdeaManager open(int bookId) {
        if (book == null) {
            book = new BookItem("/sdcard/books/" + bookId + ".epub");
            book.mBookID = bookId;
        }
        IdeaManager manager = new IdeaManager(book);
        IdeaSyncer.stateReady = 1;
        IdeaSyncer.stateActive = 1;
        BaseIdeaController.modeOne = 1;
        BaseIdeaController.modeTwo = 1;
        BaseIdeaController.limit = 4;
        return manager;
    }

    /** The idea requests received so far (the app's start sends others). */
    private List<RecordedRequest> ideaRequests() {
        List<RecordedRequest> ideas = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().startsWith("/webintf/api/note")) {
                ideas.add(request);
            }
        }
        return ideas;
    }

    private void answered(int requests) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (ideaRequests().size() < requests && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(requests, ideaRequests().size());
        server.awaitCallsDone();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MockResponse body(String body) {
        return new MockResponse().setBody("{\"code\":0,\"body\":" + body + "}");
    }

    @Test
    public void countsStoredFromTheLastAnswerStandInWhileTheServerRefuses() throws Exception {
        IdeaManager first = open(2002);
        server.enqueue(PERCENT, body("{\"data\":{\"3\":{\"20\":4}}}"));
        server.enqueue(PARAGRAPH, body("{\"data\":{\"3\":{\"0.25\":2}}}"));
        first.refreshIdeas(3, listener);
        answered(2);
        assertEquals(4, first.getPercentIdeaCount(3, 0.1, 0.3));
        assertEquals(2, first.getParagraphIdeaCount(3, 0.25, null));
        first.release(3);

        // The book again, the server refusing: the stored counts show at once and stay.
        heard.clear();
        IdeaManager again = open(2002);
        server.enqueue(PERCENT, new MockResponse().setBody("{\"code\":50000,\"msg\":\"busy\"}"));
        server.enqueue(PARAGRAPH, new MockResponse().setBody("{\"code\":50000,\"msg\":\"busy\"}"));
        again.refreshIdeas(3, listener);
        assertEquals(4, again.getPercentIdeaCount(3, 0.1, 0.3));
        assertEquals(2, again.getParagraphIdeaCount(3, 0.25, null));
        answered(6);
        assertEquals(Boolean.FALSE, heard.get(heard.size() - 1));
        assertEquals(4, again.getPercentIdeaCount(3, 0.1, 0.3));
        assertEquals(2, again.getParagraphIdeaCount(3, 0.25, null));
    }

    @Test
    public void anAnswerReplacesTheCountsAndIdeasOfEachChapterItNames() throws Exception {
        IdeaManager manager = open(2003);
        server.enqueue(PARAGRAPH, body("{\"data\":{\"3\":{\"0.25\":2}},\"paragraph_data\":{\"3\":{\"0.25\":["
                + "{\"id\":\"1\",\"content\":\"甲\",\"uniqueId\":\"a\"},{\"id\":\"2\",\"content\":\"乙\",\"uniqueId\":\"b\"}]}}}"));
        manager.syncIdeas(3, listener);
        answered(2);
        assertEquals(2, IdeaTable.getInstance().queryIdeas(2003, 3, 0.25).size());

        // Chapter 3 now has none (an empty value), chapter 4 one good point beside a bad one, and
        // a key that is no chapter is passed over; the paragraph's ideas are replaced.
        server.enqueue(PARAGRAPH, body("{\"data\":{\"3\":\"\",\"4\":{\"0.5\":1,\"half\":7},\"x\":{\"0.5\":9}},"
                + "\"paragraph_data\":{\"3\":{\"0.25\":[{\"id\":\"3\",\"content\":\"丙\",\"uniqueId\":\"c\"}]}}}"));
        manager.syncIdeas(3, listener);
        answered(4);
        assertEquals(0, manager.getParagraphIdeaCount(3, 0.25, null));
        assertEquals(1, manager.getParagraphIdeaCount(4, 0.5, null));
        assertTrue(IdeaStatTable.getInstance().queryCounts(2003, false, 3).isEmpty());
        assertEquals(1, IdeaStatTable.getInstance().queryCounts(2003, false, 4).size());
        assertEquals(Boolean.TRUE, heard.get(heard.size() - 1));
        assertEquals(2, chapters.get(chapters.size() - 1).size());
        assertTrue(chapters.get(chapters.size() - 1).containsAll(java.util.Arrays.asList(3, 4)));
        ArrayList<app.model.IdeaItem> ideas = IdeaTable.getInstance().queryIdeas(2003, 3, 0.25);
        assertEquals(1, ideas.size());
        assertEquals("丙", ideas.get(0).remark);
    }

    @Test
    public void closingTheBookLetsTheWholeBookSyncFinishAndStartsNoOther() throws Exception {
        IdeaManager manager = open(2004);
        // Chapter 5's answer is slow: it is held back until the book has closed on chapter 3.
        CountDownLatch closed = new CountDownLatch(1);
        server.enqueue(PERCENT, body("{\"data\":{\"5\":{\"50\":6}}}"), closed);
        server.enqueue(PARAGRAPH, body("{\"data\":{\"5\":{\"0.5\":6}}}"), closed);
        manager.syncIdeas(5, listener);
        server.awaitRequest(PERCENT);
        server.awaitRequest(PARAGRAPH);
        server.enqueue(PERCENT, body("{\"data\":{\"1\":{\"10\":1},\"2\":{\"30\":2}}}"));
        server.enqueue(PARAGRAPH, body("{\"data\":{\"1\":{\"0.1\":1}}}"));
        manager.release(3);
        closed.countDown();
        answered(4);
        for (RecordedRequest request : ideaRequests().subList(2, 4)) {
            assertNull(TestServer.url(request).queryParameter("chapterId"));
        }
        assertEquals(2, IdeaStatTable.getInstance().queryCounts(2004, true, 2).get(30.0).intValue());
        assertEquals(1, IdeaStatTable.getInstance().queryCounts(2004, false, 1).get(0.1).intValue());
        assertNull(IdeaStatTable.getInstance().queryCounts(2004, true, 5));
        assertTrue(heard.isEmpty());

        // Until the reader opens a book again, no sync starts.
        new IdeaManager(book).syncIdeas(2, listener);
        server.awaitCallsDone();
        assertEquals(4, ideaRequests().size());
    }
}
