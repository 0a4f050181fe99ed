package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import analysis.ClientDataHelper;
import com.torbedor.iReader.Platform.Collection.EventInfo;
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

    @Test
    public void clicksAreCachedAndUploadedWhenTheAppGoesToTheBackground() throws Exception {
        EventTracker.trackClick("page://before", "0", "button", "ignored");
        PrivacyDialogHelper.applyPrivacyDecision(true, true);
        assertEquals(EventTracker.STATE_RUNNING, EventTracker.state);
        for (int i = 0; i < 45; i++) {
            EventTracker.trackClick("page://main/BookStore", "book" + i, "book", "第" + i + "本书");
        }
        // Every 20 events go to today's cache file.
        assertEquals(1, cacheFiles().length);

        server.enqueue("/log-agent/log", new MockResponse().setBody("{\"code\":0}"));
        EventTracker.onAppBackground();
        RecordedRequest upload = server.awaitRequest("/log-agent/log");
        assertNotNull(upload);
        Map<String, String> form = MiscFixture.form(upload);
        assertEquals(BEventConstants.TOPIC_ACTIONLOG_V2, form.get("topic"));
        JSONArray events = new JSONArray(form.get("data"));
        assertEquals(45, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("book0", first.getString("res_id"));
        assertEquals(EventTracker.sessionId, first.getString("session_id"));
        assertFalse(form.get("data").contains("ignored"));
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
}
