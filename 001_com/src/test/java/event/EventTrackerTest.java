package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import analysis.ClientDataHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.read.ui.ReaderTestSupport;
import com.torbedor.iReader.threadpool.ThreadPool;
import app.logger.BEventConstants;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        // A new process: nothing is recorded until the user agrees to the privacy terms.
        EventTracker.state = EventTracker.STATE_STOPPED;
        // Events that earlier tests left in memory go to a cache file, which is dropped.
        EventTracker.track(0);
        for (File file : cacheFiles()) {
            file.delete();
        }
    }

    private static File[] cacheFiles() {
        File[] files = new File(ClientDataHelper.getCacheDirPath()).listFiles((dir, name) -> name.endsWith(".sjbd"));
        return files == null ? new File[0] : files;
    }

    /** The app goes to the background: the cached events it uploads then, as the log server gets them. */
    private JSONArray uploadAtBackground() throws Exception {
        server.enqueue("/log-agent/log", new MockResponse().setBody("{\"code\":0}"));
        EventTracker.onAppBackground();
        RecordedRequest upload = server.awaitRequest("/log-agent/log");
        assertNotNull(upload);
        Map<String, String> form = MiscFixture.form(upload);
        assertEquals(BEventConstants.TOPIC_ACTIONLOG_V2, form.get("topic"));
        return new JSONArray(form.get("data"));
    }

    @Test
    public void clicksAreCachedAndUploadedWhenTheAppGoesToTheBackground() throws Exception {
        EventTracker.trackClick("page://before", "0", "button", "ignored");
        PrivacyDialogHelper.applyPrivacyDecision(true, true);
        assertEquals(EventTracker.STATE_RUNNING, EventTracker.state);
        // The start's upload of the cache (nothing in it yet) runs on the app's pool: it ends first.
        ExecutorService pool = (ExecutorService) ThreadPool.getExecutor();
        ThreadPool.shutDown();
        assertTrue(pool.awaitTermination(15, TimeUnit.SECONDS));
        for (int i = 0; i < 45; i++) {
            EventTracker.trackClick("page://main/BookStore", "book" + i, "book", "第" + i + "本书");
        }
        // Every 20 events go to today's cache file.
        assertEquals(1, cacheFiles().length);

        JSONArray events = uploadAtBackground();
        assertEquals(45, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("book0", first.getString("res_id"));
        assertEquals(EventTracker.sessionId, first.getString("session_id"));
        assertFalse(events.toString().contains("ignored"));
        // What the service took is not sent again.
        MiscFixture.waitFor(() -> cacheFiles().length == 0);
    }

    @Test
    public void realTimeEventsArePostedAtOnce() throws Exception {
        PrivacyDialogHelper.applyPrivacyDecision(true, true);
        server.enqueue("/log-agent/log", new MockResponse().setBody("{\"code\":0}"));
        EventInfo info = new EventInfo();
        info.report_type = EventInfo.TYPE_CLICK;
        info.res_id = "push-1";
        EventTracker.eventRealtime(info);
        RecordedRequest post = server.awaitRequest("/log-agent/log");
        assertNotNull(post);
        Map<String, String> form = MiscFixture.form(post);
        assertEquals(BEventConstants.TOPIC_REALTIME, form.get("topic"));
        assertTrue(form.get("data").contains("push-1"));
        assertEquals(0, cacheFiles().length);
    }

    /** A broken EPUB from the phone ends in the reader's open-error handling, which reports it. */
    @Test
    @Config(shadows = ReaderTestSupport.SizedPicture.class)
    public void anEpubWithoutItsPackageFileFailsToOpenAndIsReported() throws Exception {
        prepareStartedApp();
        File book = writeEpubWithoutPackage("Broken.epub");
        ActivityController<Activity_BookBrowser_TXT> reader = startReaderNoWait(importAndOpen(book));
        assertTrue(reader.get().isFinishing());
        assertEquals(core.ERROR_OPEN_FILE, shadowOf(reader.get()).getResultIntent().getIntExtra("OpenFailCode", -1));
        assertEquals("Could not open the book", latestToast());

        RecordedRequest report = server.awaitRequest("/log-agent/log");
        assertNotNull(report);
        Map<String, String> form = MiscFixture.form(report);
        assertEquals(BEventConstants.TOPIC_EXCEPTIONLOG, form.get("topic"));
        JSONObject data = new JSONArray(form.get("data")).getJSONObject(0);
        assertEquals("open_book", data.getString("key"));
        assertEquals("0", data.getString("book_id"));
        assertEquals(book.getPath(), data.getString("bookPath"));
        assertEquals("6", data.getString("scene_reason"));
        assertEquals(String.valueOf(core.ERROR_OPEN_FILE), data.getString("scene_reason_code"));
        assertTrue(data.getString("error_msg").contains("without a package file"));
    }

    /** The reader menu's add-to-shelf button, once shown, is uploaded with its book at the background trigger. */
    @Test
    @Config(shadows = ReaderTestSupport.SizedPicture.class)
    public void theReaderMenusAddToShelfShowIsUploadedWithItsBookWhenTheAppGoesToTheBackground() throws Exception {
        prepareStartedApp();
        PrivacyDialogHelper.applyPrivacyDecision(true, true);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(writeTxt("Shelf.txt", 3, 30)));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        View page = fragment.contentRoot;
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        waitFor(() -> fragment.readMenuBar != null && fragment.readMenuBar.mAddShelfLayout != null);

        JSONArray events = uploadAtBackground();
        JSONObject shown = null;
        for (int i = 0; i < events.length(); i++) {
            if ("a_add_booshelf".equals(events.getJSONObject(i).optString("res_type"))) {
                shown = events.getJSONObject(i);
            }
        }
        assertNotNull(shown);
        assertEquals(EventInfo.TYPE_SHOW, shown.getString("report_type"));
        assertEquals(fragment.getChapterKey(), shown.getString("res_id"));
        assertTrue(shown.getString("page").endsWith("&id=" + fragment.getChapterKey()));
        MiscFixture.waitFor(() -> cacheFiles().length == 0);
    }
}
