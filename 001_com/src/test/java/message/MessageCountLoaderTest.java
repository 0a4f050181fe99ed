package message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCountLoaderTest {

    @Rule public final TestServer server = new TestServer();

    private final AtomicReference<Object> outcome = new AtomicReference<Object>();

    private void load(String keys, MockResponse response) throws Exception {
        outcome.set(null);
        server.enqueue("/", response);
        new MessageCountLoader().loadMessageCount(URL.URL_GET_MSG_NUM_NEW, keys, new MessageCountLoader.MessageCountCallback() {
            @Override
            public void onSuccess(List<MessageCountLoader.MessageCountItem> items) {
                outcome.set(items);
            }

            @Override
            public void onFailure(Exception e) {
                outcome.set(e);
            }
        });
        MiscFixture.waitFor(() -> outcome.get() != null);
    }

    @Test
    public void countsAreReadPerKeyAndAnyBadAnswerFailsTheLoad() throws Exception {
        load("common,remind", new MockResponse().setBody("{\"code\":0,\"body\":{\"common\":{\"num\":4,\"time\":9},\"remind\":{\"num\":1,\"time\":8}}}"));
        @SuppressWarnings("unchecked")
        List<MessageCountLoader.MessageCountItem> items = (List<MessageCountLoader.MessageCountItem>) outcome.get();
        assertEquals(2, items.size());
        assertEquals("common", items.get(0).type);
        assertEquals(4, items.get(0).count);
        assertEquals(8, items.get(1).time);

        // A key the answer lacks fails the whole load, as does a server error code or no answer.
        load("common,notice", new MockResponse().setBody("{\"code\":0,\"body\":{\"common\":{\"num\":4,\"time\":9}}}"));
        assertTrue(outcome.get() instanceof Exception);
        load("common", new MockResponse().setBody("{\"code\":3,\"msg\":\"login\"}"));
        assertTrue(outcome.get() instanceof Exception);
        assertTrue(String.valueOf(((Exception) outcome.get()).getMessage()), outcome.get().getClass().getSimpleName().contains("JSONCodeException"));
        load("common", new MockResponse().setResponseCode(500));
        assertTrue(outcome.get() instanceof Exception);
    }
}
