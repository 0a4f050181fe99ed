package com.torbedor.iReader.batch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.List;

import album.download.DownloadFactory;
import album.download.PathProvider;
import app.voice3.AudioFixture;
import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The batch download page of an audio book (page://main/SelectionsFragment, as the store
 * links it): the album's chapter list from the server, select all, download.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionsFragmentTest {

    @Rule public final TestServer server = new TestServer();

    private AudioFixture audio;

    @Before
    public void setUp() {
        FreshStart.reset();
        audio = new AudioFixture(server);
        // A phone with free space (Robolectric's file systems report none).
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    /** The server's chapter list of an album (/ting/detail/batchprogram), one page. */
    static String chapterList(int count) {
        StringBuilder chapters = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            chapters.append(i > 1 ? "," : "").append("{\"chapterId\":").append(i).append(",\"chapterName\":\"第")
                    .append(i).append("集\",\"mSize\":\"6\"}");
        }
        return "{\"code\":0,\"msg\":\"\",\"body\":{\"inCombo\":false,\"page\":{\"currentPage\":1,\"pageSize\":30,\"totalPage\":1,\"totalRecord\":"
                + count + "},\"data\":{\"1\":[" + chapters + "]}}}";
    }

    /** The album's play info (/ting/detail/play): the album, and its chapters as the download pages read them back. */
    static String albumInfo(int albumId, int count) {
        String list = chapterList(count);
        String pageAndData = list.substring(list.indexOf("\"page\""), list.length() - 2);
        return "{\"code\":0,\"msg\":\"\",\"body\":{\"bookInfo\":{\"bookId\":" + albumId + ",\"bookName\":\"Album\",\"author\":\"A\"},"
                + pageAndData + "}}";
    }

    @Test
    public void theChaptersOfAnAlbumAreListedAndTheSelectedOnesDownloadedToTheirFiles() throws Exception {
        final int albumId = 7101;
        server.enqueue("/zybk/api/ting/detail/batchprogram", new MockResponse().setBody(chapterList(2)));
        // The whole selection's right first (the album's bought chapters are not known here), then each
        // chapter's own token and media url as its download starts.
        audio.answerToken("https://media.example/a/1.mp3");
        audio.answerToken("https://media.example/a/1.mp3");
        audio.answerToken("https://media.example/a/2.mp3");
        server.enqueue("/a/1.mp3", new MockResponse().setBody("ONE"));
        server.enqueue("/a/2.mp3", new MockResponse().setBody("TWO"));

        final SelectionsFragment page = MiscFixture.open("page://main/SelectionsFragment?id=" + albumId + "&reqType=26&name=Album", null);
        assertNotNull(page);
        MiscFixture.waitFor(() -> page.downloadAdapter.getItemCount() == 2);
        RecordedRequest list = server.awaitRequest("/zybk/api/ting/detail/batchprogram");
        HttpUrl url = TestServer.url(list);
        assertEquals(String.valueOf(albumId), url.queryParameter("bookId"));
        assertEquals("26", url.queryParameter("resType"));

        AppUi.tap(page.selectAllText);
        List<ChapterBean> rows = page.downloadAdapter.getData();
        assertEquals(1, rows.get(0).mCheckStatus);
        assertEquals(1, rows.get(1).mCheckStatus);
        assertTrue(page.buyButton.isEnabled());
        AppUi.tap(page.buyButton);

        final PathProvider paths = DownloadFactory.getInstance().createPathProvider(26);
        MiscFixture.waitFor(() -> new File(paths.getAudioFilePath(String.valueOf(albumId), 2)).exists());
        assertEquals("ONE", com.torbedor.iReader.tools.FILE.read(paths.getAudioFilePath(String.valueOf(albumId), 1)));
        assertEquals("TWO", com.torbedor.iReader.tools.FILE.read(paths.getAudioFilePath(String.valueOf(albumId), 2)));
        HttpUrl batch = TestServer.url(audio.tokenRequests().get(0));
        assertEquals("1,2", batch.queryParameter("programId"));
        assertEquals("batch", batch.queryParameter("fromType"));
        assertEquals(String.valueOf(albumId), batch.queryParameter("id"));
        assertEquals("2", TestServer.url(audio.tokenRequests().get(2)).queryParameter("programId"));
        // The rows downloaded can't be picked again.
        MiscFixture.waitFor(() -> page.downloadAdapter.getData().get(1).mCheckStatus == 2);
    }

    private SelectionsFragment openAlbum(int albumId, int chapters) throws Exception {
        server.enqueue("/zybk/api/ting/detail/batchprogram", new MockResponse().setBody(chapterList(chapters)));
        final SelectionsFragment page = MiscFixture.open("page://main/SelectionsFragment?id=" + albumId + "&reqType=26&name=Album", null);
        MiscFixture.waitFor(() -> page.downloadAdapter.getItemCount() == chapters);
        return page;
    }

    @Test
    public void chaptersNotBoughtOpenTheOrderPageAndNothingDownloadsWhenItIsLeft() throws Exception {
        final int albumId = 7102;
        SelectionsFragment page = openAlbum(albumId, 2);
        server.enqueue(AudioFixture.TOKEN_PATH, new MockResponse().setBody("{\"code\":1,\"msg\":\"\",\"body\":{\"mStatus\":2}}"));
        server.enqueue("/zybk/api/ting/order/template", new MockResponse().setBody("<html><body>购买</body></html>"));
        AppUi.tap(page.selectAllText);
        AppUi.tap(page.buyButton);

        final Activity container = MiscFixture.container.get();
        final Intent[] started = new Intent[1];
        MiscFixture.waitFor(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(container).getNextStartedActivityForResult()) != null) {
                if (ActivityFee.class.getName().equals(next.intent.getComponent().getClassName())) {
                    started[0] = next.intent;
                }
            }
            return started[0] != null;
        });
        Intent order = started[0];
        HttpUrl template = HttpUrl.get(order.getStringExtra("feeUrl"));
        assertEquals(String.valueOf(albumId), template.queryParameter("bookId"));
        assertEquals("batch", template.queryParameter("fromType"));
        assertEquals("1,2", TestServer.url(audio.tokenRequests().get(0)).queryParameter("programId"));

        // The user leaves the order page without paying: nothing is queued or fetched.
        ActivityFee fee = Robolectric.buildActivity(ActivityFee.class, order).setup().get();
        fee.onBackPressed();
        server.awaitCallsDone();
        MiscFixture.idle();
        assertFalse(BatchDownloaderManager.instance().isTaskExist(albumId, 1, 26));
        assertFalse(BatchDownloaderManager.instance().isTaskExist(albumId, 2, 26));
        assertEquals(1, audio.tokenRequests().size());
        assertFalse(new File(DownloadFactory.getInstance().createPathProvider(26).getAudioFilePath(String.valueOf(albumId), 1)).exists());
    }

    @Test
    public void theDownloadButtonFollowsTheSelectionAndTheFreeSpace() throws Exception {
        SelectionsFragment page = openAlbum(7103, 3);
        // Nothing selected: no download.
        assertFalse(page.buyButton.isEnabled());
        AppUi.tap(page.selectAllText);
        assertTrue(page.buyButton.isEnabled());
        assertEquals(View.VISIBLE, page.freeSpaceText.getVisibility());
        assertTrue(page.selectionCountText.getText().toString(), page.selectionCountText.getText().toString().contains("3"));
        AppUi.tap(page.selectAllText);
        assertEquals(0, page.downloadAdapter.getData().get(0).mCheckStatus);
        assertFalse(page.buyButton.isEnabled());

        // The selection (3 x 6 bytes) needs more than the phone has left.
        ShadowStatFs.registerStats("/", 100000, 0, 0);
        AppUi.tap(page.selectAllText);
        assertTrue(page.outOfSpace);
        assertFalse(page.buyButton.isEnabled());
    }

    @Test
    public void chaptersTheUserOwnsDownloadWithoutThePurchaseStep() throws Exception {
        final int albumId = 7104;
        final SelectionsFragment page = openAlbum(albumId, 2);
        AppUi.tap(page.selectAllText);
        assertTrue(page.selectionCountText.getText().toString().contains("2"));
        String unbought = page.buyButton.getText().toString();

        // Back on the page (say from the order page), the album's owned chapters are asked again.
        server.enqueue("/zybk/api/ting/asset/program", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"assetList\":[1,2]}"));
        MiscFixture.container.pause().resume();
        MiscFixture.waitFor(() -> page.downloadAdapter.getData().get(1).isAsset());
        assertFalse(unbought.equals(page.buyButton.getText().toString()));

        audio.answerToken("https://media.example/o/1.mp3");
        audio.answerToken("https://media.example/o/2.mp3");
        server.enqueue("/o/1.mp3", new MockResponse().setBody("1"));
        server.enqueue("/o/2.mp3", new MockResponse().setBody("2"));
        AppUi.tap(page.buyButton);
        final PathProvider paths = DownloadFactory.getInstance().createPathProvider(26);
        MiscFixture.waitFor(() -> new File(paths.getAudioFilePath(String.valueOf(albumId), 2)).exists());
        // Each chapter asked for its own token only: no purchase of the selection.
        assertEquals(2, audio.tokenRequests().size());
        assertEquals("single", TestServer.url(audio.tokenRequests().get(0)).queryParameter("fromType"));
    }

    @Test
    public void aClosedPageNoLongerAnswersTheBatchActions() throws Exception {
        SelectionsFragment page = openAlbum(7107, 2);
        MiscFixture.container.pause().stop().destroy();
        MiscFixture.idle();
        server.awaitCallsDone();
        int asked = assetQueries(7107);

        // Another page asks the batch pages to look up the owned chapters again.
        ActionManager.sendBroadcast(new Intent(ActionManager.ACTION_BATCH_DOWNLOAD_ASSET));
        server.awaitCallsDone();
        assertEquals(asked, assetQueries(7107));
        assertFalse(page.mPresenter.isViewAttached());
    }

    /** How often the owned chapters of the album were asked for. */
    private int assetQueries(int albumId) {
        int count = 0;
        for (RecordedRequest request : server.requests()) {
            if (request.getPath().contains("/ting/asset/program") && String.valueOf(albumId).equals(TestServer.url(request).queryParameter("bookId"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aChapterListHandedOverByTheStorePageIsShown() throws Exception {
        String programs = "[{\"chapterId\":11,\"chapterName\":\"A\"},{\"chapterId\":12,\"chapterName\":\"B\"}]";
        final SelectionsFragment page = MiscFixture.open("page://main/SelectionsFragment?id=7105&reqType=26&name=Album&realCounts=2&programList="
                + java.net.URLEncoder.encode(programs, "UTF-8"), null);
        MiscFixture.waitFor(() -> page.downloadAdapter.getItemCount() == 2);
        assertEquals(12, page.downloadAdapter.getData().get(1).mChapterId);
        assertEquals(7105, page.downloadAdapter.getData().get(1).mBookId);
        assertEquals(View.GONE, page.emptyView.getVisibility());
    }

    @Test
    public void aChapterListTheStorePageHandsOverCutShortShowsTheErrorPage() throws Exception {
        String programs = "[{\"chapterId\":11,\"chapterName\":\"A\"},{\"chapterId\":12";
        final SelectionsFragment page = MiscFixture.open("page://main/SelectionsFragment?id=7106&reqType=26&name=Album&realCounts=2&programList="
                + java.net.URLEncoder.encode(programs, "UTF-8"), null);
        MiscFixture.waitFor(() -> page.emptyView.mErrorView.getVisibility() == View.VISIBLE);
        assertEquals(0, page.downloadAdapter.getItemCount());
    }
}
