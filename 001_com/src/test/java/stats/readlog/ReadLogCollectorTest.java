package stats.readlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.vellelor.iReaderFree.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import readlog.ReadLogListener;
import testsupport.FreshStart;
import testsupport.TestServer;
import tracker.ReadTracker;

@RunWith(RobolectricTestRunner.class)
public class ReadLogCollectorTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        MiscFixture.open(HomeSettingFragment.class, null);
    }

    /** Holds a finger on the view for the given time (the monitor reads the wall clock, moved back here). */
    private static void press(View view, long seconds) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ReadLogCollector.lastTouchTime -= seconds * 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        MiscFixture.idle();
    }

    @Test
    public void holdingTheReaderMenuStartsThenUploadsTheReadingLog() throws Exception {
        // A reading session, and the reader's menu button watched as the reader does.
        new ReadLogListener(1, 100, 0);
        View menuButton = new View(MiscFixture.container.get());
        ReadLogCollector.attachTouchMonitor(menuButton, ReadTracker.getInstance());

        press(menuButton, 2);
        assertFalse(MiscFixture.toasts().contains("开始记录阅读日志"));
        press(menuButton, 11);
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains("开始记录阅读日志"));
        ReadLogListener.notifyEvent("网络变化");

        server.enqueue("/log_agent/rlog", new MockResponse().setBody("{\"code\":0}"));
        press(menuButton, 11);
        RecordedRequest upload = server.awaitRequest("/log_agent/rlog");
        assertNotNull(upload);
        Map<String, String> form = MiscFixture.form(upload);
        assertEquals("android.ireader.failed.slient", form.get("topic"));
        JSONObject data = new JSONObject(form.get("data"));
        assertEquals("android.ireader.read.statistic.check", data.getString("event_id"));
        assertTrue(data.getJSONObject("params").getString("error_record").length() > 0);
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.upload_icon_msg_succ)));
    }
}
