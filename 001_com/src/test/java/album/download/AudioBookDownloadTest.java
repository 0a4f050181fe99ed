package album.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.File;

import app.voice3.AudioFixture;
import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import testsupport.FreshStart;
import testsupport.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An audio book chapter downloaded for offline listening, as the album page asks for it
 * (PluginRely.startDownload): its right and media url from the token API, then its audio file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBookDownloadTest {

    @Rule public final TestServer server = new TestServer();

    private AudioFixture audio;
    private PathProvider paths;

    @Before
    public void setUp() {
        FreshStart.reset();
        audio = new AudioFixture(server);
        paths = DownloadFactory.getInstance().createPathProvider(26);
    }

    @Test
    public void aChapterIsSavedWithItsTokenAndPlaysOffline() throws Exception {
        audio.answerToken("https://media.example/b/5.mp3");
        server.enqueue("/b/5.mp3", new MockResponse().setBody("chapter five"));

        PluginRely.startDownload(7301, "有声书", 5, "第5集", 26);

        final String file = paths.getAudioFilePath("7301", 5);
        MiscFixture.waitFor(() -> new File(file).exists() && !BatchDownloaderManager.instance().isTaskExist(7301, 5, 26));
        assertEquals("chapter five", FILE.read(file));
        HttpUrl token = TestServer.url(audio.tokenRequests().get(0));
        assertEquals("5", token.queryParameter("programId"));
        assertEquals("single", token.queryParameter("fromType"));
        assertEquals("26", token.queryParameter("resType"));
        // The right to play it stays with the file, and the finished task leaves the stored queue.
        assertEquals("dG9rZW4=", FILE.read(paths.getTokenPath("7301", 5)));
        assertTrue(new AudioBookLoader(26, 7301).hasAudio(7301, 5));
        assertEquals(DownloadStatus.FINISH, BatchDownloaderManager.instance().getDownloadStatus(7301, 5, 26));
        assertTrue(BatchDownloadTable.getInstance().queryAll().isEmpty());
    }

    @Test
    public void aChapterWhoseAudioCantBeFetchedFailsAndTheQueueGoesOn() throws Exception {
        // Chapter 1's audio is missing on the server (404); chapter 2 follows it in the queue.
        audio.answerToken("https://media.example/c/1.mp3");
        audio.answerToken("https://media.example/c/2.mp3");
        server.enqueue("/c/2.mp3", new MockResponse().setBody("two"));

        PluginRely.startDownload(7302, "有声书", 1, "第1集", 26);
        PluginRely.startDownload(7302, "有声书", 2, "第2集", 26);

        // Chapter 2 is saved and leaves the stored queue; chapter 1 stays there, to be started again.
        MiscFixture.waitFor(() -> new File(paths.getAudioFilePath("7302", 2)).exists()
                && BatchDownloadTable.getInstance().queryAll().size() == 1);
        assertFalse(new File(paths.getAudioFilePath("7302", 1)).exists());
        ChapterDownloadTask failed = BatchDownloaderManager.instance().getTask(7302, 1, 26);
        assertEquals(-1, failed.getStatus());
        assertEquals(DownloadStatus.ERROR, BatchDownloaderManager.instance().getDownloadStatus(7302, 1, 26));
        assertEquals(1, BatchDownloadTable.getInstance().queryAll().get(0).chapterId);
        assertNull(BatchDownloaderManager.instance().getTask(7302, 2, 26));
    }
}
