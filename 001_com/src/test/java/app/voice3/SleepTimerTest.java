package app.voice3;

import static app.voice3.AudioFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.plugin.PluginRely;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestServer;
import tts.TTSTimeoutManager;

/**
 * The listening sleep timer. The album page of the store plug-in sets it through
 * PluginRely.startAlarmClock / cancelAlarmClock (the TTS player does the same once its engine
 * runs); the one SleepTimer counts down on the main looper, which Robolectric's clock runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private static final String TIMER_DONE = "定时结束，关闭语音朗读";

    @Rule
    public final TestServer server = new TestServer();

    private AudioFixture fixture;
    private final List<Long> ticks = new ArrayList<Long>();
    private int finished;
    private final PluginRely.ProxyAlarmClockCallback pageCallback = new PluginRely.ProxyAlarmClockCallback() {
        @Override
        public void clockTimer(long remaining) {
            ticks.add(remaining);
        }

        @Override
        public void clockTimerFinish() {
            finished++;
        }
    };

    @Before
    public void setUp() {
        fixture = new AudioFixture(server);
        PluginRely.cancelAlarmClock();
        PluginRely.addClockTimerCallback(pageCallback);
    }

    @After
    public void tearDown() {
        PluginRely.removeClockTimerCallback(pageCallback);
        PluginRely.cancelAlarmClock();
    }

    private void playAlbum(int bookId) throws Exception {
        openAlbumPage(bookId);
        String url = "http://audio.example/" + bookId + "/1.aac";
        media(url, 2 * 3600 * 1000);
        fixture.answerToken(url);
        PluginRely.setPlaylist(album(bookId, 2), "有声书" + bookId);
        PluginRely.play(bookId, "有声书" + bookId, 1, "第1集", 26);
        fixture.waitFor(() -> player().getStatus() == 3);
    }

    private static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void fifteenMinutesLaterTheAlbumPauses() throws Exception {
        playAlbum(500);
        PluginRely.startAlarmClock(15 * 60 * 1000L);
        assertTrue(PluginRely.isAlarmContinue());

        advance(Duration.ofMinutes(14));
        assertEquals(3, player().getStatus());
        // The page and the TTS windows see the time left, counted down each second.
        long left = PluginRely.getClockingTime();
        assertTrue("left: " + left, left > 55_000 && left <= 60_000);
        assertEquals(left, TTSTimeoutManager.remainingTime);
        assertTrue(ticks.size() > 800);
        assertEquals(0, finished);

        advance(Duration.ofSeconds(61));
        assertEquals(1, finished);
        assertEquals("the timer pauses the album", 4, player().getStatus());
        assertEquals(TIMER_DONE, latestToast());
        assertFalse(PluginRely.isAlarmContinue());
        assertEquals(0, TTSTimeoutManager.remainingTime);
    }

    @Test
    public void aNewTimeReplacesTheOldAndCancelStopsIt() throws Exception {
        playAlbum(501);
        PluginRely.startAlarmClock(30 * 60 * 1000L);
        advance(Duration.ofMinutes(5));
        // Picking 15 minutes now counts 15 from here; the 30 minutes are gone.
        PluginRely.startAlarmClock(15 * 60 * 1000L);
        advance(Duration.ofMinutes(15).plusSeconds(1));
        assertEquals(1, finished);
        assertEquals(4, player().getStatus());

        // Playing again with a timer that is then cancelled: nothing stops it.
        ShadowToast.reset();
        pastPlayTapGuard();
        PluginRely.play(501, "有声书501", 1, "第1集", 26);
        fixture.waitFor(() -> player().getStatus() == 3);
        PluginRely.startAlarmClock(60 * 1000L);
        advance(Duration.ofSeconds(30));
        PluginRely.cancelAlarmClock();
        assertFalse(PluginRely.isAlarmContinue());
        advance(Duration.ofMinutes(2));
        assertEquals(1, finished);
        assertEquals(3, player().getStatus());
        assertNull(latestToast());
    }

    @Test
    public void timerEndingWithNothingPlayingOnlyEnds() throws Exception {
        openAlbumPage(502);
        PluginRely.startAlarmClock(60 * 1000L);
        advance(Duration.ofSeconds(61));
        assertEquals(1, finished);
        assertEquals(0, player().getStatus());
        assertNull("no toast when nothing played", latestToast());
    }
}
