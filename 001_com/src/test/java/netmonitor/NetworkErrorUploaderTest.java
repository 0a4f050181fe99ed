package netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import misc.MiscFixture;
import net.jalvovia.HttpRequest2;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkErrorUploaderTest {

    @Rule public final TestServer server = new TestServer();

    private List<RecordedRequest> reports() {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().equals("/log_agent/rlog")) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void aFailedRequestIsReportedOnceInTwoMinutes() throws Exception {
        server.enqueue("/log_agent/rlog", new MockResponse().setBody("{\"code\":0}"));
        server.enqueue("/zybk/api/broken", new MockResponse().setResponseCode(503));
        server.enqueue("/zybk/api/broken", new MockResponse().setResponseCode(503));
        new HttpRequest2().getForString("https://www.bookhub.example/zybk/api/broken?x=1");
        MiscFixture.waitFor(() -> reports().size() == 1);

        RecordedRequest report = reports().get(0);
        assertTrue(TestServer.url(report).host().endsWith(".example"));
        Map<String, String> form = MiscFixture.form(report);
        assertEquals("ireader.client.exception", form.get("topic"));
        assertEquals("MD5", form.get("sign_type"));
        assertNotNull(form.get("sign"));
        JSONObject data = new JSONObject(form.get("data"));
        assertEquals("android.ireader.http.error", data.getString("event_id"));
        JSONObject error = data.getJSONObject("params").getJSONObject("data");
        assertEquals(4, error.getInt("type"));
        assertEquals(503, error.getInt("code"));
        assertEquals("www.bookhub.example", error.getString("host"));
        assertEquals("/zybk/api/broken", error.getString("api"));

        // The same failure again within the window is not reported.
        new HttpRequest2().getForString("https://www.bookhub.example/zybk/api/broken?x=2");
        MiscFixture.waitFor(() -> server.requests().stream().filter(r -> TestServer.url(r).encodedPath().equals("/zybk/api/broken")).count() == 2);
        server.awaitCallsDone(); // the report is handed to the uploader's thread in the response's callback
        final boolean[] drained = new boolean[1];
        NetworkErrorUploader.getInstance().handler.post(() -> drained[0] = true);
        MiscFixture.waitFor(() -> drained[0]);
        server.awaitCallsDone();
        assertEquals(1, reports().size());
    }
}
