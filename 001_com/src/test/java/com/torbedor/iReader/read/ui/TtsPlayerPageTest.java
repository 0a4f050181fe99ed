package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static com.torbedor.iReader.read.ui.TtsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Tts.adapter.PlayerRecyclerAdapter;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import tts2.TtsManager;
import tts2.TtsManager2;
import tts2.TtsPlayerPresenter;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.vellelor.iReaderFree.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestServer;

/**
 * The full-screen TTS player (TTSPlayerFragment): the book's chapters, the related audio
 * book ("man read") and the server's recommendations; and the way back in from the notification
 * (ClubPlayerActivity with "notification_source").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class TtsPlayerPageTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        prepareDevice();
        freshTts();
    }

    @Test
    public void playerShowsChaptersRelatedAudioAndRecommendations() throws Exception {
        server.enqueue("/zybk/api/detail/similar", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"books\":["
                + "{\"id\":11,\"name\":\"山中岁月\",\"pic\":\"\",\"url\":\"page://main/BookDetail?id=11\"},"
                + "{\"id\":12,\"name\":\"海上来信\",\"pic\":\"\",\"url\":\"page://main/BookDetail?id=12\"}]}}"));
        server.enqueue("/zybk/api/book/relationting", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"bookId\":900}}"));
        ActivityController<ActivityContainer> page = startPage(tapTtsButton());
        TTSPlayerFragment player = (TTSPlayerFragment) page.get().getCoverFragmentManager().getTopFragment();

        List data = ((PlayerRecyclerAdapter) player.pages.get(0).getAdapter()).getData();
        waitFor(() -> data.size() == 2 && ((TTSPlayPage.VoicePlay) data.get(0)).isShowManRead);
        TTSPlayPage.VoicePlay play = (TTSPlayPage.VoicePlay) data.get(0);
        assertEquals(900, play.manReadId);
        TTSPlayPage.RecommendBean recommend = (TTSPlayPage.RecommendBean) data.get(1);
        assertEquals(2, recommend.books.size());
        assertEquals("山中岁月", recommend.books.get(0).name);
        assertEquals("12", recommend.books.get(1).id);

        // The chapters page lists the book's chapters.
        TtsPlayerPresenter presenter = (TtsPlayerPresenter) player.getPresenter();
        waitFor(() -> presenter.chapterListLiveData.getValue().size() == 3);
        assertEquals("第2章 标题2", presenter.chapterListLiveData.getValue().get(1).mName);
        // On screen once the lists have been laid out again (a frame later), the recommendations
        // below the player.
        player.pages.get(0).getView().scrollToPosition(1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            String shown = texts(page.get().getWindow().getDecorView());
            return shown.contains("山中岁月") && shown.contains("海上来信") && shown.contains("第3章 标题3");
        });
    }

    /** The related audio book may be answered after the player has closed; nothing is shown then. */
    @Test
    public void closingThePlayerBeforeTheRelatedAudioBookIsAnsweredDoesNotCrash() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        server.enqueue("/zybk/api/book/relationting", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"bookId\":900}}"), answer);
        ActivityController<ActivityContainer> page = startPage(tapTtsButton());
        waitFor(() -> requested(server, "/zybk/api/book/relationting"));
        page.pause().stop().destroy();

        answer.countDown();
        server.awaitCallsDone();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's back arrow sits at the left edge of its title bar, ahead of everything else. */
    @Test
    public void theBackArrowSitsAtTheLeftEdgeOfTheTitleBar() throws Exception {
        ActivityController<ActivityContainer> page = startPage(tapTtsButton());
        TTSPlayerFragment player = (TTSPlayerFragment) page.get().getCoverFragmentManager().getTopFragment();
        TitleBar bar = titleBar(player.getView());
        assertNotNull(bar);
        waitFor(() -> bar.getWidth() > 0);
        View back = bar.getNavigation();
        assertEquals(bar.getPaddingLeft(), back.getLeft());
    }

    private static TitleBar titleBar(View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TitleBar bar = titleBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /**
     * In the player, its voice and speed choices need the speech engine, so before the
     * plug-in is there each of them offers its download again; once it has loaded and reported its
     * voices, the voice pill opens the list of them.
     */
    @Test
    public void voiceAndSpeedFirstOfferTheSpeechPlugin() throws Exception {
        ActivityController<ActivityContainer> page = startPage(tapTtsButton());
        TTSPlayerFragment player = (TTSPlayerFragment) page.get().getCoverFragmentManager().getTopFragment();
        String offer = APP.getString(R.string.tts_download_no_wifi_tip);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        notNow();

        pastQuickClickGuard();
        player.getVoiceView().performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(offer));
        notNow();

        pastQuickClickGuard();
        player.playController.speedText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(offer));
        assertFalse("nothing is downloaded unasked", requested(server, "/group81/"));

        // The plug-in has loaded and reported its voices (TtsManager2.PlayListener.onInitComplete).
        TtsManager2 speech = TtsManager.getInstance().ttsPlayer;
        speech.pluginInitialized = true;
        speech.voiceIdsLocal = new String[] {"l1"};
        speech.voiceNamesLocal = new String[] {"本地男声"};
        speech.voiceIdsOnline = new String[] {"o1", "o2"};
        speech.voiceNamesOnline = new String[] {"在线女声", "在线男声"};
        pastQuickClickGuard();
        player.getVoiceView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getWindowControl().isShowing(900000019));
        // Without gender lists, the local voice is listed with the online ones.
        assertEquals(3, player.voiceWindow.voiceGrid.getAdapter().getCount());
    }

    /** Declines the download offered. */
    private static void notNow() {
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
    }

    @Test
    public void notificationWithoutASessionSaysSoAndCloses() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ClubPlayerActivity.class);
        open.putExtra("notification_source", "notification_source");
        onTop(ClubPlayerActivity.class);
        ClubPlayerActivity activity = Robolectric.buildActivity(ClubPlayerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof TTSPlayerFragment);
        // Nothing was being read: the player says so and the page closes.
        assertEquals(APP.getString(R.string.str_tts_failed), latestToast());
        assertTrue(activity.isFinishing());
    }
}
