package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReader.ui.activity.WelcomeActivityTest;
import hotfix.HotfixManager;
import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmChannelManagerTest {

    static final String TASKS = "/message/taskConfigure";
    static final String PLUGIN = "pluginweb_pub_alarm";

    @Rule public final TestServer server = new TestServer();

    @After
    public void tearDown() throws Exception {
        closeStart();
    }

    /** Ends what the start and the polls left running: the start thread, the channel, the downloads. */
    public static void closeStart() throws Exception {
        new WelcomeActivityTest().awaitStartThread();
        AlarmChannelManager.getInstance().disable();
        AlarmChannelManager.instance = null;
        FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(PLUGIN), true);
        FileDownloadManager.getInstance().cancel(HotfixManager.getCurrentPath(), true);
    }

    /** The launcher start of a new user: consent, then the shelf, which arms the channel. */
    public static void startToShelf() throws Exception {
        FreshStart.reset();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivityTest.privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robolectric.buildActivity(ActivityBookShelf.class, WelcomeActivityTest.nextStarted(welcome)).setup();
    }

    /** Fires the armed poll as the system does; the server gives it answer. */
    public static ShadowAlarmManager.ScheduledAlarm firePoll(TestServer server, String answer) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmChannelManager.getInstance().getChannel().pendingIntent, alarm.operation);
        server.enqueue(TASKS, new MockResponse().setBody(answer));
        alarms.fireAlarm(alarm);
        MiscFixture.idle();
        return alarm;
    }

    /** An entry of the poll's answer: one task with its interval, version, flag and data. */
    public static JSONObject task(int id, String version, Object data) throws Exception {
        return new JSONObject().put("task", id).put("interval", 0).put("version", version).put("flag", "Y").put("data", data.toString());
    }

    @Test
    public void firedPollHandsEachTaskOfItsAnswerToItsHandlerAndRearmsInFiveMinutes() throws Exception {
        startToShelf();
        ShadowAlarmManager.ScheduledAlarm first = firePoll(server, "{\"code\":1,\"msg\":\"busy\"}");

        HttpUrl url = TestServer.url(server.awaitRequest(TASKS));
        assertEquals("29,28,32", url.queryParameter("tasks"));
        assertEquals("0,0,0", url.queryParameter("versions"));
        // An answer with an error code is kept under the poll's own task and changes nothing else.
        MiscFixture.waitFor(() -> TaskFileCache.getInstance().readData("999").contains("busy"));
        assertEquals("", TaskFileCache.getInstance().readData("28"));
        assertNull(FileDownloadManager.getInstance().getProperty(PluginUtil.getZipPath(PLUGIN)));
        // The next poll is armed five minutes on.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(next != first && next.getTriggerAtMs() - first.getTriggerAtMs() >= AlarmScheduler.INTERVAL_MS - AlarmScheduler.DELAY_MS);

        JSONArray update = new JSONArray().put(new JSONObject().put("type", PLUGIN).put("version", "2")
                .put("downloadUrl", "https://dl.bookhub.example/p/alarm2.apk"));
        JSONObject patch = new JSONObject().put("version", 4).put("downloadUrl", "https://dl.bookhub.example/p/patch4.apk");
        firePoll(server, new JSONObject().put("code", 0).put("data", new JSONArray().put(task(28, "3", update)).put(task(29, "4", patch))).toString());

        // Each task of the answer reaches its handler: the plug-in update PluginAutoDownloader, the patch
        // HotfixManager; each downloads its file, and the task keeps its answer in its own file.
        assertNotNull(AppUi.awaitRequest(server, "/p/alarm2.apk"));
        assertNotNull(AppUi.awaitRequest(server, "/p/patch4.apk"));
        assertEquals(update.toString(), TaskFileCache.getInstance().readData("28"));
    }
}
