package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.main.AppServiceHandler;
import com.torbedor.iReader.app.PATH;
import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmChannelManagerTest {

    @Rule public final TestServer server = new TestServer();

    @After
    public void tearDown() {
        AlarmChannelManager.getInstance().disable();
        AlarmChannelManager.instance = null;
    }

    @Test
    public void alarmFetchesTheTaskConfigurationAndRearmsInFiveMinutes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PATH.init(); // the app's init makes its folders before the shelf starts the channel
        // As the shelf starts the channel and the app's coming to the foreground enables it.
        AlarmChannelManager.getInstance().initChannel(app, new AppServiceHandler(), "Y");
        AlarmChannelManager.getInstance().enable();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertNotNull(first);
        assertEquals(AlarmManager.RTC, first.getType());

        server.enqueue("/message/taskConfigure", new MockResponse().setBody("{\"code\":0,\"body\":{\"tasks\":[]}}"));
        alarms.fireAlarm(first);
        MiscFixture.idle();

        RecordedRequest request = server.awaitRequest("/message/taskConfigure");
        assertNotNull(request);
        HttpUrl url = TestServer.url(request);
        assertEquals("29,28,32", url.queryParameter("tasks"));
        assertEquals("0,0,0", url.queryParameter("versions"));
        assertEquals("Y", url.queryParameter("flag"));
        // The next poll is armed five minutes on.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        assertTrue(next != first && next.getTriggerAtMs() - first.getTriggerAtMs() >= AlarmScheduler.INTERVAL_MS - AlarmScheduler.DELAY_MS);
        // The answer is kept in the task's cache file and the flag goes back to "N".
        MiscFixture.waitFor(() -> TaskFileCache.getInstance().readData("999").contains("\"tasks\"")
                && "N".equals(AlarmChannelManager.getInstance().getChannel().flag));
    }
}
