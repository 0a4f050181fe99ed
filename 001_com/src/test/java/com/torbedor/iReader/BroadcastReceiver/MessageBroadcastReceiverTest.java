package com.torbedor.iReader.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import push.PushManager;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MessageBroadcastReceiverTest {

    @Rule public final TestServer server = new TestServer();

    private Application app;

    @Before
    public void setUp() {
        FreshStart.reset();
        app = RuntimeEnvironment.getApplication();
        PushManager.instance = null;
        TeenagerModeManager.getInstance().isTeenagerMode = false;
    }

    @Test
    public void countRequestBroadcastLoadsTheCountsAndBroadcastsTheTotal() throws Exception {
        server.enqueue("/", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"common\":{\"num\":2,\"time\":1},\"remind\":{\"num\":3,\"time\":2},\"recommend\":{\"num\":0,\"time\":3}}}"));
        PushBroadcastReceiver.requestMsgCenter(app, null, null);
        MiscFixture.idle();

        RecordedRequest request = server.awaitRequest("/");
        assertNotNull(request);
        HttpUrl url = TestServer.url(request);
        assertEquals(HttpUrl.get(URL.URL_GET_MSG_NUM_NEW).encodedPath(), url.encodedPath());
        assertEquals("ClientApi_Message.HasNew", url.queryParameter("ca"));
        MiscFixture.waitFor(() -> PushManager.getInstance().getMsgCenterNum() == 5);
        MiscFixture.waitFor(() -> lastTotal() == 5);

        // Reading a tab's messages clears its count and the total is broadcast again.
        PushManager.getInstance().updateUnreadCount(0, "remind");
        MiscFixture.idle();
        assertEquals(2, lastTotal());
    }

    /** The total of the last count broadcast, which every sender addresses to the app itself. */
    private int lastTotal() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if ((APP.getPackageName() + "pull_msgcenter_num").equals(intent.getAction()) && intent.hasExtra("num")) {
                // Android 8+ hands implicit broadcasts to no manifest receiver.
                assertEquals(app.getPackageName(), intent.getPackage());
                return intent.getIntExtra("num", -1);
            }
        }
        return -1;
    }

    @Test
    public void longLinkNotifyShowsItsPushUnlessStale() throws Exception {
        ConfigMgr.getInstance().getGeneralConfig().mEnablePush = true;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String push = new JSONObject().put("pushId", "8001").put("title", "长连接消息").put("content", "c")
                .put("action", "5").put("data", "{\"url\":\"https://www.bookhub.example/n\"}").toString();
        long stale = System.currentTimeMillis() - 600000L;
        NocketBroadcastReceiver.sendNocketNotify(new JSONObject().put("type", 1).put("timestamp", stale)
                .put("body", new JSONObject().put("type", 1).put("content", push)).toString());
        MiscFixture.idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        NocketBroadcastReceiver.sendNocketNotify(new JSONObject().put("type", 1).put("timestamp", System.currentTimeMillis())
                .put("body", new JSONObject().put("type", 1).put("content", push)).toString());
        MiscFixture.idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("长连接消息", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName(), sent.getPackage());
    }
}
