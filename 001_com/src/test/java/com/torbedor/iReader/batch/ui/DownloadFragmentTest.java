package com.torbedor.iReader.batch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import album.download.DownloadFactory;
import app.voice3.AudioFixture;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The download queue: the download manager opened from the batch download page's bubble
 * lists the chapter downloads not done yet; a failed one is started again from its row and, once
 * done, leaves the queue for the downloaded tab.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    @Rule public final TestServer server = new TestServer();

    private static final int ALBUM = 7401;

    private AudioFixture audio;

    @Before
    public void setUp() {
        FreshStart.reset();
        audio = new AudioFixture(server);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    @Test
    public void aFailedDownloadWaitsInTheQueueAndIsRestartedFromItsRow() throws Exception {
        server.enqueue("/zybk/api/ting/detail/batchprogram", new MockResponse().setBody(SelectionsFragmentTest.chapterList(1)));
        server.enqueue("/zybk/api/ting/detail/play", new MockResponse().setBody(SelectionsFragmentTest.albumInfo(ALBUM, 1)));
        audio.answerToken("https://media.example/q/1.mp3");
        audio.answerToken("https://media.example/q/1.mp3");
        // The audio is not there at first (404).
        final SelectionsFragment selections = MiscFixture.open("page://main/SelectionsFragment?id=" + ALBUM + "&reqType=26&name=Album", null);
        MiscFixture.waitFor(() -> selections.downloadAdapter.getItemCount() == 1);
        AppUi.tap(selections.selectAllText);
        AppUi.tap(selections.buyButton);
        MiscFixture.waitFor(() -> BatchDownloaderManager.instance().getTask(ALBUM, 1, 26) != null
                && BatchDownloaderManager.instance().getTask(ALBUM, 1, 26).getStatus() == -1);

        AppUi.tap(selections.bubbleView);
        MiscFixture.idle();
        final DownloadFragment downloads = (DownloadFragment) MiscFixture.container.get().getCoverFragmentManager().getTopFragment();
        MiscFixture.waitFor(() -> downloads.downloadingAdapter.getItemCount() == 1);
        DownloadData row = downloads.downloadingAdapter.items.get(0);
        assertEquals(-1, row.downloadStatus);

        server.enqueue("/q/1.mp3", new MockResponse().setBody("one"));
        AppUi.tap(DownloadDetailFragmentTest.row(downloads.downloadingPanel.getRecyclerView(), 0).itemView);
        final String file = DownloadFactory.getInstance().createPathProvider(26).getAudioFilePath(String.valueOf(ALBUM), 1);
        MiscFixture.waitFor(() -> new File(file).exists() && downloads.downloadedAdapter.getItemCount() == 1);
        assertEquals("one", FILE.read(file));
        MiscFixture.waitFor(() -> downloads.downloadingPanel.getEmptyView().getVisibility() == View.VISIBLE);
        assertTrue(BatchDownloaderManager.instance().getUnfinishedTasks().isEmpty());
    }
}
