package app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.uploadicon.UploadIconUtil;
import com.vellelor.iReaderFree.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Hybrid and WeChat links (exampleapppro://&lt;base64 json&gt;, .../hybrid/author/login), from a
 * web page or from outside the app, and what each asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class WeixinLinkHandlerTest {

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;
    private WebFragment page;

    @Before
    public void openPage() {
        FreshStart.reset();
        AppUi.onTop(ActivityContainer.class);
        controller = Robolectric.buildActivity(ActivityContainer.class,
                new Intent().putExtra("url", "https://ir.bookhub.example/zybook/share.html")).setup();
        AppUi.idle();
        page = (WebFragment) controller.get().getCoverFragmentManager().getTopFragment();
        WeixinLinkHandler.setLoginPending(false);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        APP.isWeixinOpen = false;
    }

    /** A pro-scheme link: its Data (a command as text) wrapped in base64 JSON. */
    static String proLink(JSONObject command) throws Exception {
        String json = new JSONObject().put("Data", command.toString()).toString();
        return WeixinLinkHandler.SCHEME_PRO + "://" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    private boolean tapLink(String url) {
        WebViewClient client = shadowOf(page.getWebView()).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(page.getWebView(), url);
        AppUi.idle();
        return handled;
    }

    @Test
    public void hybridLoginLinkOpensTheLogin() {
        String link = "https://ir.bookhub.example/hybrid/author/login?from=share";

        assertTrue(tapLink(link));

        Intent login = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(link, login.getStringExtra("data"));
        assertTrue(WeixinLinkHandler.isLoginPending());
    }

    @Test
    public void proLinkInAPageRunsItsCommandThroughThePagesBridge() throws Exception {
        JSONObject command = new JSONObject().put("Action", "Client").put("Data",
                new JSONObject().put("Enable", "upfile").put("uploadUrl", "https://ir.bookhub.example/zyuc/api/user/cover"));

        assertTrue(tapLink(proLink(command)));

        assertEquals("https://ir.bookhub.example/zyuc/api/user/cover", UploadIconUtil.mUploadUrl);
    }

    @Test
    public void weixinOnlineLinkFromOutsideOpensTheOnlinePage() throws Exception {
        JSONObject command = new JSONObject().put("Action", "weixin_online")
                .put("Data", new JSONObject().put("url", "https://ir.bookhub.example/zybook/wx.html"));

        WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(proLink(command))));

        Intent online = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityOnline.class.getName(), online.getComponent().getClassName());
        assertTrue(online.getStringExtra("url").startsWith("https://ir.bookhub.example/zybook/wx.html"));
    }

    @Test
    public void weixinOnlineLinkToAnotherSiteOpensItWithoutTheAppsBridge() throws Exception {
        JSONObject command = new JSONObject().put("Action", "weixin_online")
                .put("Data", new JSONObject().put("url", "https://news.other.example/story.html"));

        WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(proLink(command))));

        Intent online = shadowOf(controller.get()).getNextStartedActivity();
        AppUi.onTop(ActivityOnline.class);
        ActivityController<ActivityOnline> onlineController = Robolectric.buildActivity(ActivityOnline.class, online).setup();
        try {
            AppUi.idle();
            WebFragment onlinePage = onlineController.get().webFragment;
            Uri loaded = Uri.parse(shadowOf(onlinePage.getWebView()).getLastLoadedUrl());
            assertEquals("news.other.example", loaded.getHost());
            assertNull(loaded.getQueryParameter("p2"));
            assertNull(shadowOf(onlinePage.getWebView()).getJavascriptInterface("TorbeDorJS"));
        } finally {
            onlineController.pause().stop().destroy();
        }
    }

    @Test
    public void addToShelfLinkFetchesTheBook() throws Exception {
        JSONObject command = new JSONObject().put("Action", "addBookShelf")
                .put("Data", new JSONObject().put("BookId", 31415).put("BookType", 1).put("BookName", "Pi"));

        WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(proLink(command))));

        // The book's download details are asked for, to put it on the shelf.
        assertTrue(AppUi.await(() -> {
            for (RecordedRequest r : server.requests()) {
                if (TestServer.url(r).toString().contains("31415")) {
                    return true;
                }
            }
            return false;
        }));
        // Kept, to report the share's join once the book is on the shelf.
        assertEquals(31415, WeixinLinkHandler.shareJoinBookId);
    }

    @Test
    public void readLinkOpensItsBookAtItsChapterFromAPageAndFromOutside() throws Exception {
        String link = proLink(new JSONObject().put("Action", "weixin_read")
                .put("Data", new JSONObject().put("BookId", 24601).put("ChapterId", 3)));

        // Each opens the book at the chapter: the chapter's order is asked for, to fetch and read it.
        assertTrue(tapLink(link));
        assertTrue(AppUi.await(() -> chapterOrders(24601, 3) == 1));
        orderAnswered();
        WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(link)));
        assertTrue(AppUi.await(() -> chapterOrders(24601, 3) == 2));
        orderAnswered();
    }

    /**
     * The order's answer has been handled on the main thread, so its task has left the app's
     * (process-wide) task queue: an order asked again is sent again, and none is left running
     * to hold back the queue of a later test.
     */
    private void orderAnswered() throws InterruptedException {
        server.awaitCallsDone();
        AppUi.idle();
    }

    private int chapterOrders(int bookId, int chapter) {
        int count = 0;
        for (RecordedRequest r : server.requests()) {
            HttpUrl url = TestServer.url(r);
            if (url.encodedPath().startsWith("/zybk/api/order/template") && String.valueOf(bookId).equals(url.queryParameter("bid"))
                    && String.valueOf(chapter).equals(url.queryParameter("cp"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void downloadLinkForAFileWithoutExtensionStartsItsDownload() throws Exception {
        JSONObject command = new JSONObject().put("Action", "weixin_download").put("Data", new JSONObject()
                .put("FileId", "9").put("FileName", "Pi")
                .put("DownloadURL", "https://ir.bookhub.example/dl/9.epub").put("Type", 1));

        WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(proLink(command))));

        assertNotNull(AppUi.awaitRequest(server, "/dl/9.epub"));
        orderAnswered();
    }

    @Test
    public void downloadCommandIsAskedOfTheAppsServerOnly() throws Exception {
        for (String url : new String[]{"https://share.other.example/cmd/7", "https://ir.bookhub.example/zybook/cmd/7"}) {
            JSONObject command = new JSONObject().put("Action", "weixin_download").put("Data", new JSONObject()
                    .put("Command", new JSONObject().put("Data", new JSONObject().put("URL", url))));
            WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(proLink(command))));
        }

        assertNotNull(AppUi.awaitRequest(server, "/zybook/cmd/7"));
        orderAnswered();
        for (RecordedRequest r : server.requests()) {
            assertNotEquals("share.other.example", TestServer.url(r).host());
        }
    }

    @Test
    public void downloadLinkOutsideTheBookFolderIsRefused() throws Exception {
        int toasts = ShadowToast.shownToastCount();
        JSONObject command = new JSONObject().put("Action", "weixin_download").put("Data", new JSONObject()
                .put("FileId", "9").put("FileName", "../../shared_prefs/evil.epub")
                .put("DownloadURL", "https://ir.bookhub.example/dl/9.epub").put("Type", 1));

        WeixinLinkHandler.handleProSchemeIntent(null, new Intent().setData(Uri.parse(proLink(command))));

        assertEquals(controller.get().getString(R.string.download_fail), AppUi.awaitToast(toasts));
    }
}
