package app.valvivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.ReaderTestSupport;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import drm.path.DrmPaths;
import onacct.AppUi;
import testsupport.TestServer;

/**
 * A serial book's chapter read online. The store plugin asks for it (PluginRely.openBook),
 * OnlineDownloadManager asks the server for the chapter's order, and a free chapter is fetched:
 * the book's pack (book file, chapter list, resources), the chapter file, then its DRM token,
 * each where the reader looks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineChapterTest {

    static final String FEE_PATH = "/zybk/api/order/template";
    static final String PACK_PATH = "/nd_download/out/download/book_pre_url";
    static final String TOKEN_PATH = "/nd_download/out/drm/getAuthChapter";

    @Rule
    public final TestServer server = new TestServer();

    private ActivityOnline host;

    @Before
    public void setUp() {
        host = openStorePage();
    }

    /** A started app showing the store page the plug-in runs in. */
    static ActivityOnline openStorePage() {
        ReaderTestSupport.prepareStartedApp();
        AppUi.onTop(ActivityOnline.class);
        ActivityOnline page = Robolectric.buildActivity(ActivityOnline.class,
                new Intent().putExtra("url", "https://ir.bookhub.example/zybook/book.html")).setup().get();
        AppUi.idle();
        return page;
    }

    /** The order template's answer: Action plus the order as a JSON string in Data. */
    static MockResponse order(String action, int bookId, int chapterId, float price, int feeType, String orderUrl) throws Exception {
        JSONObject info = new JSONObject().put("FileId", bookId).put("ChapterId", chapterId)
                .put("FileName", bookId + ".epub").put("BookName", "连载" + bookId).put("Type", 2).put("FeeUnit", 10)
                .put("DownloadUrl", "http://cdn.example/" + bookId + "/c" + chapterId + ".epub");
        JSONObject charging = new JSONObject().put("Price", price).put("FeeType", feeType);
        if (orderUrl != null) {
            charging.put("OrderUrl", orderUrl);
        }
        JSONObject data = new JSONObject().put("DownloadInfo", info).put("Charging", charging);
        JSONObject body = new JSONObject().put("Action", action).put("Data", data.toString());
        return new MockResponse().setBody(new JSONObject().put("code", 0).put("body", body).toString());
    }

    /** The book's pack: the book file, its chapter list and a resource. */
    static MockResponse pack(int bookId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(bookId + ".zyepub"));
            zip.write("book".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(bookId + ".catalog"));
            zip.write("<chapters/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("pubres/public-1.zyres"));
            zip.write("res".getBytes(StandardCharsets.UTF_8));
        }
        return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
    }

    static MockResponse token(int chapterId, String token) throws Exception {
        JSONObject entry = new JSONObject().put("token", token).put("type", 1).put("vipCode", "");
        return new MockResponse().setBody(new JSONObject().put("code", 0)
                .put("body", new JSONObject().put(String.valueOf(chapterId), entry)).toString());
    }

    /** Waits until the activity has started cls, and returns that intent. */
    static Intent started(android.app.Activity from, Class<?> cls) {
        final Intent[] found = new Intent[1];
        ReaderTestSupport.waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void freeChapterIsFetchedWithItsDrmToken() throws Exception {
        String token = BASE64.encode("key-of-chapter-3".getBytes(StandardCharsets.UTF_8));
        server.enqueue(FEE_PATH, order("onlineReader", 7001, 3, 0f, 0, null));
        server.enqueue(PACK_PATH, pack(7001));
        server.enqueue("/7001/c3.epub", new MockResponse().setBody("chapter three"));
        server.enqueue(TOKEN_PATH, token(3, token));

        PluginRely.openBook(7001, 3);

        String tokenFile = DrmPaths.getEpubNextPath(7001, 3);
        ReaderTestSupport.waitFor(() -> FILE.isExist(tokenFile));
        HttpUrl fee = TestServer.url(server.awaitRequest(FEE_PATH));
        assertEquals("7001", fee.queryParameter("bid"));
        assertEquals("3", fee.queryParameter("cp"));
        // Everything landed where the reader opens it.
        assertEquals("book", FILE.read(PATH.getValviVioBookDir(7001) + "7001.zyepub"));
        assertTrue(FILE.isExist(PATH.getChapListPathName_New(7001)));
        assertEquals("chapter three", FILE.read(PATH.getValviVioChapPathName(7001, 3)));
        assertEquals(token, new JSONObject(FILE.read(tokenFile)).getString("token"));
        assertArrayEquals("key-of-chapter-3".getBytes(StandardCharsets.UTF_8), DrmTokenTask.getDrmToken(7001, 3, null));
        RecordedRequest auth = server.awaitRequest(TOKEN_PATH);
        String form = auth.getBody().readUtf8();
        assertTrue(form, form.contains("bookId=7001") && form.contains("chapterId=3"));
        // The reader is opened on the book at the chapter (0-based).
        Intent reader = started(host, Activity_BookBrowser_TXT.class);
        assertEquals(PATH.getValviVioBookDir(7001) + "7001.zyepub", reader.getStringExtra("FilePath"));
        assertEquals(2, reader.getIntExtra("ChapIndex", -1));
    }

    /** A refused order (the server's message is shown) or a failed one fetches nothing and opens nothing. */
    @Test
    public void refusedOrFailedOrderFetchesNothing() throws Exception {
        server.enqueue(FEE_PATH, new MockResponse().setBody("{\"code\":50001,\"msg\":\"本书已下架\",\"body\":{}}"));
        PluginRely.openBook(7003, 1);
        ReaderTestSupport.waitFor(() -> "本书已下架".equals(AppUi.toastText()));

        server.enqueue(FEE_PATH, new MockResponse().setResponseCode(500));
        PluginRely.openBook(7003, 1);
        String fail = host.getString(com.vellelor.iReaderFree.R.string.chapter_accept_fail);
        ReaderTestSupport.waitFor(() -> fail.equals(AppUi.toastText()));

        server.awaitCallsDone();
        ReaderTestSupport.shadowIdle();
        for (RecordedRequest r : server.requests()) {
            assertFalse(r.getPath(), r.getPath().startsWith(PACK_PATH) || r.getPath().startsWith(TOKEN_PATH));
        }
        assertFalse(FILE.isExist(PATH.getValviVioBookDir(7003)));
        Intent next;
        while ((next = shadowOf(host).getNextStartedActivity()) != null) {
            assertNotEquals(Activity_BookBrowser_TXT.class.getName(), next.getComponent().getClassName());
        }
    }

    /**
     * The DRM token of a chapter already on disk: a refusal (its status and message kept for the
     * reader) or an answer without a token fails and stores no token.
     */
    @Test
    public void refusedOrEmptyTokenStoresNothing() throws Exception {
        ReaderTestSupport.write("c.zycp", new byte[]{1});
        FILE.createDir(PATH.getValviVioBookDir(7004));
        assertTrue(new java.io.File(host.getFilesDir(), "c.zycp").renameTo(new java.io.File(PATH.getValviVioChapPathName(7004, 2))));
        com.torbedor.iReader.core.valviVio.bean.DownloadInfo info = new com.torbedor.iReader.core.valviVio.bean.DownloadInfo();
        info.bookId = 7004;
        info.chapterId = 2;
        info.downloadUrl = "http://cdn.example/7004/c2.epub";

        server.enqueue(TOKEN_PATH, new MockResponse().setBody("{\"code\":20003,\"status\":3,\"msg\":\"未购买\"}"));
        Object[] result = runToEnd(new DrmTokenTask(info));
        assertEquals(Boolean.FALSE, result[0]);
        com.torbedor.iReader.core.valviVio.bean.DrmResultInfo refused = (com.torbedor.iReader.core.valviVio.bean.DrmResultInfo) result[1];
        assertEquals(20003, refused.code);
        assertEquals(3, refused.mStatus);
        assertEquals("未购买", refused.msg);

        server.enqueue(TOKEN_PATH, new MockResponse().setBody("{\"code\":0,\"body\":{\"2\":{\"token\":\"\",\"type\":1}}}"));
        assertEquals(Boolean.FALSE, runToEnd(new DrmTokenTask(info))[0]);

        assertFalse(FILE.isExist(DrmPaths.getEpubNextPath(7004, 2)));
        assertNull(DrmTokenTask.getDrmToken(7004, 2, null));
        for (RecordedRequest r : server.requests()) {
            assertFalse("the chapter on disk is not fetched again", r.getPath().startsWith("/7004/"));
        }
    }

    private static Object[] runToEnd(ValviVioTask task) {
        final Object[] result = new Object[2];
        ValviVioTaskManager.getInstance().runTask(task, (t, ok, data) -> {
            result[0] = ok;
            result[1] = data;
        });
        ReaderTestSupport.waitFor(() -> result[0] != null);
        return result;
    }
}
