package wg;

import static app.voice3.AudioFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.voice3.AudioFixture;
import testsupport.TestServer;

/**
 * An audio chapter not bought yet. The token API answers with the chapter's fee state
 * (mStatus 2); the player then offers the preview or opens the order page (ActivityFee), and
 * plays nothing until the order is done. No payment completes here: the order page is left.
 */
@RunWith(RobolectricTestRunner.class)
public class FeePlayCallbackTest {

    private static final String ORDER_PATH = "/zybk/api/ting/order/template";

    @Rule
    public final TestServer server = new TestServer();

    private AudioFixture fixture;

    @Before
    public void setUp() {
        fixture = new AudioFixture(server);
    }

    private void answerNotBought(String preview) {
        server.enqueue(TOKEN_PATH, new MockResponse().setBody(
                "{\"code\":1,\"msg\":\"\",\"body\":{\"mStatus\":2" + preview + "}}"));
    }

    @Test
    public void unboughtChapterOpensTheOrderPageAndPlaysNothing() throws Exception {
        ClubPlayerActivity page = openAlbumPage(600);
        answerNotBought("");
        server.enqueue(ORDER_PATH, new MockResponse().setBody("<html><body>购买</body></html>"));
        PluginRely.setPlaylist(album(600, 2), "有声书600");
        PluginRely.play(600, "有声书600", 1, "第1集", 26);

        fixture.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent order = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        HttpUrl template = HttpUrl.get(order.getStringExtra("feeUrl"));
        assertEquals(ORDER_PATH, template.encodedPath());
        assertEquals("600", template.queryParameter("bookId"));
        assertEquals("buy_1", template.queryParameter("action"));
        assertEquals("waiting for the order", 5, player().getStatus());
        assertEquals(0, player().getNetType()); // no audio loaded

        // The user leaves the order page without paying.
        ActivityFee fee = Robolectric.buildActivity(ActivityFee.class, order).setup().get();
        fee.onBackPressed();
        assertTrue(fee.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(fee).getResultCode());
        // The chapter ends unplayed instead of waiting for an order that never comes.
        fixture.waitFor(() -> player().getStatus() == 0);
        assertEquals(0, player().getNetType());
        assertEquals(1, fixture.tokenRequests().size());
    }

    @Test
    public void previewPlaysAndItsEndAsksToBuy() throws Exception {
        ClubPlayerActivity page = openAlbumPage(601);
        String preview = "http://audio.example/601/1-preview.aac";
        media(preview, 3000);
        answerNotBought(",\"isPreview\":\"Y\",\"preAudioUrl\":\"" + preview + "\",\"preAudioDuration\":3,\"audioDuration\":60");
        answerNotBought("");
        server.enqueue(ORDER_PATH, new MockResponse().setBody("<html><body>购买</body></html>"));
        PluginRely.setPlaylist(album(601, 2), "有声书601");
        PluginRely.play(601, "有声书601", 1, "第1集", 26);
        fixture.waitFor(() -> player().getStatus() == 3);
        assertEquals(1, player().player.getPlayModeValue()); // the preview
        assertEquals(60, player().getCurrentChapter().mDuration); // the whole chapter's length shows

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The preview's end asks for the chapter again (request 8); still not bought: the order page.
        fixture.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        assertEquals(2, fixture.tokenRequests().size());
        assertEquals("8", TestServer.url(fixture.tokenRequests().get(1)).queryParameter("request"));
        Intent order = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        assertEquals(4, player().getStatus());
        assertEquals(3f / 60, player().getCurrentChapter().percent, 0.001f); // held at the preview's end
    }
}
