package app.valvivio;

import static app.valvivio.OnlineChapterTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.ReaderTestSupport;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import drm.path.DrmPaths;
import onacct.AppUi;
import testsupport.TestServer;

/**
 * A chapter that must be bought. The chapter's order comes back priced, so the order
 * (fee) page opens with the server's order page and nothing of the chapter is fetched; once the
 * page reports the order done (the "order" command), the chapter is fetched again with its DRM
 * token and, back on the opener, the reader opens at it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterBuyTest {

    private static final String ORDER_PAGE = "/zybk/api/order/page";

    @Rule
    public final TestServer server = new TestServer();

    private ActivityOnline host;

    @Before
    public void setUp() {
        host = OnlineChapterTest.openStorePage();
    }

    @Test
    public void pricedChapterOpensFeePageAndIsFetchedOnceBought() throws Exception {
        String orderUrl = "https://ir.bookhub.example" + ORDER_PAGE + "?bid=7002&cid=5";
        server.enqueue(FEE_PATH, order("onlineReader", 7002, 5, 0.3f, 1, orderUrl));
        server.enqueue(ORDER_PAGE, new MockResponse().setBody("<html><body>购买第5章</body></html>"));

        PluginRely.openBook(7002, 5);

        ReaderTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(4096, started.requestCode);
        Intent feeIntent = started.intent;
        assertEquals(ActivityFee.class.getName(), feeIntent.getComponent().getClassName());
        assertEquals(orderUrl, feeIntent.getStringExtra("feeUrl"));
        assertEquals("<html><body>购买第5章</body></html>", feeIntent.getStringExtra("feeInfo"));
        assertEquals(2, feeIntent.getIntExtra("start_from", 0));
        // Unpaid: nothing of the chapter was asked for.
        for (RecordedRequest r : server.requests()) {
            assertFalse(r.getPath(), r.getPath().startsWith(PACK_PATH) || r.getPath().startsWith(TOKEN_PATH));
        }
        assertFalse(FILE.isExist(PATH.getValviVioChapPathName(7002, 5)));

        // The order page reports the order paid.
        AppUi.onTop(ActivityFee.class);
        ActivityController<ActivityFee> fee = Robolectric.buildActivity(ActivityFee.class, feeIntent).setup();
        AppUi.idle();
        JavascriptAction js = (JavascriptAction) shadowOf(fee.get().webFragment.getWebView()).getJavascriptInterface("TorbeDorJS");
        String token = BASE64.encode("key-of-chapter-5".getBytes(StandardCharsets.UTF_8));
        server.enqueue(PACK_PATH, pack(7002));
        server.enqueue("/7002/c5.epub", new MockResponse().setBody("chapter five"));
        server.enqueue(TOKEN_PATH, token(5, token));
        JSONObject paid = new JSONObject(order("order", 7002, 5, 0.3f, 1, orderUrl).getBody().readUtf8()).getJSONObject("body");
        js.do_command(new JSONObject().put("Action", "order").put("Data", new JSONObject(paid.getString("Data"))).toString());

        ReaderTestSupport.waitFor(() -> fee.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fee.get()).getResultCode());
        String tokenFile = DrmPaths.getEpubNextPath(7002, 5);
        ReaderTestSupport.waitFor(() -> FILE.isExist(tokenFile));
        assertEquals("chapter five", FILE.read(PATH.getValviVioChapPathName(7002, 5)));
        assertArrayEquals("key-of-chapter-5".getBytes(StandardCharsets.UTF_8), DrmTokenTask.getDrmToken(7002, 5, null));

        // Back on the opener, the bought chapter opens in the reader.
        AppUi.onTop(ActivityOnline.class);
        shadowOf(host).receiveResult(feeIntent, Activity.RESULT_OK, shadowOf(fee.get()).getResultIntent());
        Intent reader = started(host, Activity_BookBrowser_TXT.class);
        assertEquals(PATH.getValviVioBookDir(7002) + "7002.zyepub", reader.getStringExtra("FilePath"));
        assertEquals(4, reader.getIntExtra("ChapIndex", -1));
    }
}
