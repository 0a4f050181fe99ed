package app.voice3;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import app.reader.util.ActivityTracker;
import testsupport.TestServer;
import wg.VoiceManager;

/**
 * Shared set-up of the audio book tests: a device on Wi-Fi, a fresh player (the app keeps one
 * per process; Robolectric keeps statics between tests), the services the app starts handed to
 * VoiceService as Android would, audio the shadow MediaPlayer can "play" for a given time, and the
 * answers of the server's DRM token API (/zybk/api/ting/down/token).
 */
public final class AudioFixture {

    public static final String TOKEN_PATH = "/zybk/api/ting/down/token";

    public final TestServer server;
    public ServiceController<VoiceService> voiceService;

    public AudioFixture(TestServer server) {
        this.server = server;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // No page in front yet, and the activity tracker, registered with the first test's app,
        // follows this one's.
        com.torbedor.iReader.app.APP.currActivity = null;
        ActivityTracker.instance = null;
        ActivityTracker.getInstance().startTracking(RuntimeEnvironment.getApplication());
        VoiceManager.INSTANCE = new VoicePlayer();
        // Robolectric's clock starts anew in each test; the tap guards' last taps are a process's.
        com.torbedor.iReader.plugin.PluginRely.lastClickTime = 0;
        com.torbedor.iReader.tools.Util.lastClickTime = -1;
        // Its receiver for the notification's buttons belongs to this test's app.
        VoiceNotifier.instance = new VoiceNotifier();
    }

    /** Chapters 1..count of an audio book (type 26). */
    public static List<ChapterBean> album(int bookId, int count) {
        List<ChapterBean> list = new ArrayList<ChapterBean>();
        for (int i = 1; i <= count; i++) {
            ChapterBean c = new ChapterBean();
            c.mBookId = bookId;
            c.mChapterId = i;
            c.mType = 26;
            c.mChapterName = "第" + i + "集";
            c.mBookName = "有声书" + bookId;
            list.add(c);
        }
        return list;
    }

    /** Lets the shadow MediaPlayer play the source for durationMs, prepared at once. */
    public static ShadowMediaPlayer.MediaInfo media(String source, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    /** The server's answer giving the chapter's DRM token and media url. */
    public void answerToken(String url) {
        server.enqueue(TOKEN_PATH, new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":{\"token\":\"dG9rZW4=\",\"type\":\"3\",\"url\":\"" + url + "\"}}"));
    }

    /** The token requests the server got, in order. */
    public List<RecordedRequest> tokenRequests() {
        List<RecordedRequest> list = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().startsWith(TOKEN_PATH)) {
                list.add(request);
            }
        }
        return list;
    }

    /** Hands the services the app started to VoiceService. */
    public void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && VoiceService.class.getName().equals(intent.getComponent().getClassName())) {
                if (voiceService == null) {
                    voiceService = Robolectric.buildService(VoiceService.class, intent).create();
                }
                voiceService.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper and the services until the condition holds, for at most fifteen seconds (a slow machine). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Opens the album page the way the store and the notification do (ClubPlayerActivity; the
     * store plug-in is not installed, so it shows the plug-in loading page), in front.
     */
    public static ClubPlayerActivity openAlbumPage(int bookId) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(app, ClubPlayerActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(info));
        Intent open = new Intent(app, ClubPlayerActivity.class);
        open.putExtra("url", "https://book.example/player?id=" + bookId);
        return Robolectric.buildActivity(ClubPlayerActivity.class, open).setup().get();
    }

    /**
     * Lets the app-wide double-tap guard (com.torbedor.iReader.tools.Util.inQuickClick, 500 ms of the wall clock, which
     * Robolectric does not move) pass the next tap, as a user's pause between taps would.
     */
    public static void pastQuickClickGuard() throws InterruptedException {
        long left = com.torbedor.iReader.tools.Util.INTERVAL - (System.currentTimeMillis() - com.torbedor.iReader.tools.Util.lastClickTime);
        if (left >= 0) {
            Thread.sleep(left + 1);
        }
    }

    /** The same for the play calls' repeated-tap guard (PluginRely.isRepeatedClick, 500 ms). */
    public static void pastPlayTapGuard() throws InterruptedException {
        long left = 500 - (System.currentTimeMillis() - com.torbedor.iReader.plugin.PluginRely.lastClickTime);
        if (left >= 0) {
            Thread.sleep(left + 1);
        }
    }

    public static VoicePlayer player() {
        return VoicePlayer.getInstance();
    }
}
