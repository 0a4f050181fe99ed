package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dallavo.IdeaTable;
import app.model.BaseIdea;
import app.model.IdeaItem;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import testsupport.TestServer;

/**
 * The other readers' ideas of a store book. When the reader reaches a chapter it asks the
 * server for the chapter's idea counts (per percent point of the chapter, and per paragraph with
 * the paragraphs' ideas); the info bar shows how many ideas the page holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class IdeaCountTest {

    static final String PERCENT_COUNTS = "/webintf/api/notePercentQuery";
    static final String PARAGRAPH_COUNTS = "/webintf/api/noteParagraphQuery";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        prepareStartedApp();
        // The reading settings of an earlier test of this class are read again from this one's.
        ConfigMgr.getInstance().readConfig = null;
    }

    @Test
    public void aChaptersIdeaCountsComeFromTheServerToTheInfoBar() throws Exception {
        BookBrowserFragment fragment = startReader(openStoreBook(writeTxt("Ideas.txt", 3, 30), 1001, false)).get().bookBrowserFragment;
        // The engine of the app reads the store id from a store book's file; the stand-in engine
        // reads none from this TXT, so the book gets back the id it came with.
        fragment.bookSession.getBookItem().mBookID = 1001;
        server.enqueue(PERCENT_COUNTS, new MockResponse().setBody(
                "{\"code\":0,\"body\":{\"data\":{\"2\":{\"1\":3,\"95\":2}}}}"));
        server.enqueue(PARAGRAPH_COUNTS, new MockResponse().setBody(
                "{\"code\":0,\"body\":{\"data\":{\"2\":{\"0.5\":1}},\"paragraph_data\":{\"2\":{\"0.5\":"
                        + "[{\"id\":\"77\",\"userName\":\"u9\",\"content\":\"说得好\",\"uniqueId\":\"x1\"}]}}}}"));

        LayoutCore core = fragment.layoutCore;
        core.onGotoChap(1);
        shadowIdle();
        HttpUrl percentUrl = TestServer.url(server.awaitRequest(PERCENT_COUNTS));
        assertEquals("1001", percentUrl.queryParameter("bookId"));
        assertEquals("2", percentUrl.queryParameter("chapterId"));
        assertEquals("2", TestServer.url(server.awaitRequest(PARAGRAPH_COUNTS)).queryParameter("chapterId"));
        server.awaitCallsDone();
        shadowIdle();

        // The first page of the chapter holds the 1% point, not the 95% one.
        float min = core.getPageMinPercentInChapter();
        float max = core.getPageMaxPercentInChapter();
        assertTrue(max < 0.95f);
        assertEquals("3", fragment.onLoadInformationIdeaCountEvent(core.getChapIndexCur(), min, core.getChapIndexCur(), max));
        // The paragraph's idea is kept for its bubble, with the paragraph's count.
        assertEquals(1, fragment.ideaManager.getParagraphIdeaCount(2, 0.5, null));
        ArrayList<BaseIdea> ideas = fragment.ideaManager.getParagraphIdeas(2, 0.5, null);
        assertEquals(1, ideas.size());
        assertEquals("说得好", ((IdeaItem) ideas.get(0)).remark);
        assertEquals(1, IdeaTable.getInstance().queryIdeas(1001, 2, 0.5).size());
    }

    @Test
    public void theReadersOwnNoteOnAParagraphIsNotListedAgainFromTheServer() throws Exception {
        BookBrowserFragment fragment = startReader(openStoreBook(writeTxt("Own.txt", 3, 30), 1003, false)).get().bookBrowserFragment;
        fragment.bookSession.getBookItem().mBookID = 1003;
        // The reader's own note on a highlight, which the server lists among the paragraph's.
        BookHighLight mine = new BookHighLight();
        mine.unique = "mine1";
        fragment.ideaManager.addHighLight(mine);
        server.enqueue(PERCENT_COUNTS, new MockResponse().setBody("{\"code\":0,\"body\":{\"data\":{}}}"));
        server.enqueue(PARAGRAPH_COUNTS, new MockResponse().setBody(
                "{\"code\":0,\"body\":{\"data\":{\"2\":{\"0.5\":2}},\"paragraph_data\":{\"2\":{\"0.5\":["
                        + "{\"id\":\"77\",\"userName\":\"u9\",\"content\":\"说得好\",\"uniqueId\":\"x1\"},"
                        + "{\"id\":\"78\",\"userName\":\"me\",\"content\":\"我的\",\"uniqueId\":\"mine1\"}]}}}}"));

        fragment.layoutCore.onGotoChap(1);
        shadowIdle();
        server.awaitRequest(PERCENT_COUNTS);
        server.awaitRequest(PARAGRAPH_COUNTS);
        server.awaitCallsDone();
        shadowIdle();

        ArrayList<BaseIdea> ideas = fragment.ideaManager.getParagraphIdeas(2, 0.5, null);
        assertEquals(1, ideas.size());
        assertEquals("说得好", ((IdeaItem) ideas.get(0)).remark);
    }

    @Test
    public void aPageRunningIntoTheNextChapterCountsToItsChaptersEndAndHiddenIdeasCountNone() throws Exception {
        BookBrowserFragment fragment = startReader(openStoreBook(writeTxt("Span.txt", 3, 30), 1002, false)).get().bookBrowserFragment;
        fragment.bookSession.getBookItem().mBookID = 1002;
        server.enqueue(PERCENT_COUNTS, new MockResponse().setBody(
                "{\"code\":0,\"body\":{\"data\":{\"2\":{\"1\":3,\"95\":2}}}}"));
        fragment.layoutCore.onGotoChap(1);
        shadowIdle();
        server.awaitRequest(PERCENT_COUNTS);
        server.awaitCallsDone();
        shadowIdle();

        // From 90% of the second chapter (index 1) into the third: the rest of the second counts.
        assertEquals("2", fragment.onLoadInformationIdeaCountEvent(1, 0.9f, 2, 0.1f));
        // The reading settings' switch for the public ideas hides the count.
        ConfigMgr.getInstance().getReadConfig().enableShowPublicNote(false);
        assertEquals("0", fragment.onLoadInformationIdeaCountEvent(1, 0f, 1, 1f));
    }
}
