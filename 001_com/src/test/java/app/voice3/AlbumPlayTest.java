package app.voice3;

import static app.voice3.AudioFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.voice.exception.DrmException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestServer;

/**
 * Play an audio book album. The album page (ClubPlayerFragment) lives in the store
 * plug-in; without it ClubPlayerActivity shows the plug-in loading page. The plug-in's calls into
 * the app (PluginRely.setPlaylist / play / addPlayStateCallback) drive VoiceService, the player,
 * the server's DRM token API and the notification, which these tests drive the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPlayTest {

    @Rule
    public final TestServer server = new TestServer();

    private AudioFixture fixture;
    private final List<Exception> mediaErrors = new ArrayList<Exception>();
    private final PluginRely.OnPlayStateChangedListener pluginListener = new PluginRely.OnPlayStateChangedListener() {
        @Override public void onPlayerStateChanged(Bundle bundle, int oldState) { }
        @Override public void loadFeeTasker(Bundle bundle) { }
        @Override public void loadPlayTasker(int postion, int bookId) { }
        @Override public void loadPlayTaskerFinish(Bundle bundle) { }
        @Override public void onMediaParepared(Bundle bundle, int position) { }
        @Override public void onPlayPositionChanged(Bundle bundle, int position) { }
        @Override public void onBufferingProgressChanged(Bundle bundle, int percent) { }
        @Override public void cancel(int what, int position) { }

        @Override
        public void onMediaError(int bookPosition, int bookId, Exception e) {
            mediaErrors.add(e);
        }
    };

    @Before
    public void setUp() {
        fixture = new AudioFixture(server);
        PluginRely.addPlayStateCallback(pluginListener);
    }

    @After
    public void tearDown() {
        PluginRely.removePlayStateCallback(pluginListener);
    }

    /** The album page in front, the plug-in gives the app the album's chapters and plays the first. */
    private void startAlbum(int bookId, int chapters) {
        openAlbumPage(bookId);
        PluginRely.setPlaylist(album(bookId, chapters), "有声书" + bookId);
        PluginRely.play(bookId, "有声书" + bookId, 1, "第1集", 26);
    }

    private static void sendNotificationButton(String suffix) throws InterruptedException {
        pastQuickClickGuard();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(APP.getPackageName() + "com.torbedor.iReader.voice.media." + suffix));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumChapterPlaysFromTheTokenUrlWithItsNotification() throws Exception {
        ClubPlayerActivity activity = openAlbumPage(100);
        assertSame(activity, APP.getCurrActivity());
        BaseFragment page = activity.getCoverFragmentManager().getTopFragment();
        assertTrue("the store plug-in is not installed: its loading page shows", page instanceof LoadPluginFragment);
        assertEquals("pluginweb_pub_bookstore", page.getArguments().getString("pluginId"));
        assertEquals("plugin://pluginweb_pub_bookstore/ClubPlayerFragment?id=100", page.getArguments().getString("url"));

        String url = "http://audio.example/100/1.aac";
        media(url, 60000);
        fixture.answerToken(url);
        startAlbum(100, 3);
        fixture.waitFor(() -> player().getStatus() == 3);

        HttpUrl asked = TestServer.url(fixture.tokenRequests().get(0));
        assertEquals("100", asked.queryParameter("id"));
        assertEquals("1", asked.queryParameter("programId"));
        assertEquals("26", asked.queryParameter("resType"));
        assertEquals(1, player().getCurrentChapter().mChapterId);
        assertEquals(1, player().getNetType()); // played from the network
        assertTrue(player().hasNext());
        assertFalse(player().hasPrevious());

        Notification notification = shadowOf(fixture.voiceService.get()).getLastForegroundNotification();
        assertEquals("有声书100", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("第1集", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(ClubPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The notification's play button pauses.
        sendNotificationButton("play");
        assertEquals(4, player().getStatus());
    }

    @Test
    public void chaptersPlayOnToTheEndOfTheListAndStopThere() throws Exception {
        for (int i = 1; i <= 2; i++) {
            media("http://audio.example/200/" + i + ".aac", 3000);
            fixture.answerToken("http://audio.example/200/" + i + ".aac");
        }
        startAlbum(200, 2);
        fixture.waitFor(() -> player().getStatus() == 3);

        sendNotificationButton("pre"); // nothing before the first chapter
        assertEquals(1, player().getCurrentChapter().mChapterId);
        assertEquals(3, player().getStatus());

        // The chapter plays to its end and the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fixture.waitFor(() -> player().getCurrentChapter().mChapterId == 2 && player().getStatus() == 3);
        assertEquals("2", TestServer.url(fixture.tokenRequests().get(1)).queryParameter("programId"));

        // Back and forth between them with the notification's buttons.
        fixture.answerToken("http://audio.example/200/1.aac");
        fixture.answerToken("http://audio.example/200/2.aac");
        sendNotificationButton("pre");
        fixture.waitFor(() -> player().getCurrentChapter().mChapterId == 1 && player().getStatus() == 3);
        sendNotificationButton("next");
        fixture.waitFor(() -> player().getCurrentChapter().mChapterId == 2 && player().getStatus() == 3);
        assertEquals(4, fixture.tokenRequests().size());
        assertEquals("1", TestServer.url(fixture.tokenRequests().get(2)).queryParameter("programId"));

        sendNotificationButton("next"); // nothing after the last chapter
        assertEquals(2, player().getCurrentChapter().mChapterId);
        assertEquals(3, player().getStatus());

        // The last chapter ends the list: playing stops, the service leaves the foreground and
        // the end-of-list guide is what the player turns to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fixture.waitFor(() -> player().getStatus() != 3);
        fixture.waitFor(() -> shadowOf(fixture.voiceService.get()).isForegroundStopped());
        assertEquals(4, fixture.tokenRequests().size());
        assertEquals(2, player().player.getPlayModeValue());
    }

    @Test
    public void downloadedChapterPlaysFromItsFileAndKeepsItsToken() throws Exception {
        String path = album.download.DownloadFactory.getInstance().createPathProvider(26).getAudioFilePath("700", 1);
        java.io.File file = new java.io.File(path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {0x49, 0x44, 0x33, 0x04}); // a few bytes of audio
        media(path, 60000);
        fixture.answerToken("http://audio.example/700/1.aac");
        startAlbum(700, 2);
        fixture.waitFor(() -> player().getStatus() == 3);
        assertEquals(2, player().getNetType()); // the file, not the url

        // Played again later: the token kept with the file is enough, the server is not asked.
        player().stop();
        fixture.waitFor(() -> player().getStatus() == 0);
        pastPlayTapGuard();
        PluginRely.play(700, "有声书700", 1, "第1集", 26);
        fixture.waitFor(() -> player().getStatus() == 3);
        assertEquals(1, fixture.tokenRequests().size());
        assertEquals(2, player().getNetType());
    }

    @Test
    public void brokenAudioIsRetriedWithAFreshTokenOnceThenReported() throws Exception {
        String url = "http://audio.example/300/1.aac";
        media(url, 60000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        fixture.answerToken(url);
        fixture.answerToken(url);
        startAlbum(300, 2);
        fixture.waitFor(() -> player().getStatus() == 3);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The decoder calls the data bad: the app asks for the token again, in the other quality.
        fixture.waitFor(() -> fixture.tokenRequests().size() == 2);
        assertTrue(fixture.tokenRequests().get(1).getBody().readUtf8().endsWith("&quality=1"));
        fixture.waitFor(() -> player().getStatus() == 3);
        assertTrue(mediaErrors.isEmpty());

        // Broken again with that token: no further retry, the error reaches the album page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fixture.waitFor(() -> !mediaErrors.isEmpty());
        assertTrue(mediaErrors.get(0) instanceof DrmException);
        assertEquals(2, fixture.tokenRequests().size());
        assertEquals(0, player().getStatus());
    }

    @Test
    public void tokenRefusalWithoutABodyShowsTheDrmDialogWithItsDefaultTip() throws Exception {
        String url = "http://audio.example/500/1.aac";
        media(url, 60000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        fixture.answerToken(url);
        // The token asked for again after the decoder error is refused, with neither body nor msg.
        server.enqueue(TOKEN_PATH, new MockResponse().setBody("{\"code\":1}"));
        startAlbum(500, 2);
        fixture.waitFor(() -> player().getStatus() == 3);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fixture.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.delete_source_show);
        assertEquals(APP.getString(R.string.tip_openbook_fail_drm_usr_invalid), tip.getText().toString());
        assertEquals(2, fixture.tokenRequests().size());
    }

    @Test
    public void tokenRequestFailureReportsANetworkError() throws Exception {
        server.enqueue(TOKEN_PATH, new MockResponse().setResponseCode(500));
        startAlbum(400, 2);
        fixture.waitFor(() -> !mediaErrors.isEmpty());
        assertTrue(mediaErrors.get(0) instanceof android.accounts.NetworkErrorException);
        assertEquals(0, player().getStatus());
        assertEquals(1, fixture.tokenRequests().size());
    }
}
