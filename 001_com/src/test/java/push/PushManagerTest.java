package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ReaderTestSupport;
import com.torbedor.iReader.thirdplatform.push.MipushTestActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import app.jump.IntentJumper;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Rule public final TestServer server = new TestServer();

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        FreshStart.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PushManager.instance = null;
        TeenagerModeManager.getInstance().isTeenagerMode = false;
    }

    private static String push(String pushId, String action, String url) throws Exception {
        JSONObject data = new JSONObject().put("url", url);
        return new JSONObject().put("pushId", pushId).put("title", "新书上架").put("content", "快来看看")
                .put("action", action).put("data", data.toString()).toString();
    }

    /** Hands a pass-through message to the handler the app gave the push SDK, as the SDK would. */
    private void deliver(String custom) throws Exception {
        UmengPushAgent.onApplicationCreate(app);
        Field field = PushAgent.class.getDeclaredField("messageHandler");
        field.setAccessible(true);
        UmengMessageHandler handler = (UmengMessageHandler) field.get(PushAgent.getInstance(app));
        UMessage message = new UMessage(new JSONObject());
        message.custom = custom;
        handler.dealWithCustomMessage(app, message);
        MiscFixture.idle();
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensItsPage() throws Exception {
        ConfigMgr.getInstance().getGeneralConfig().mEnablePush = true;
        deliver(push("7001", "5", "https://www.bookhub.example/act/1"));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("新书上架", shadowOf(shown).getContentTitle().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromPush", false));

        // The shelf hands the tap on (WelcomeActivity forwards its data and extras there).
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        IntentJumper.handleIntent(shelf, tap);
        MiscFixture.idle();
        Intent opened = shadowOf(shelf).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ActivityWeb.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.bookhub.example/act/1", opened.getStringExtra("url"));
    }

    @Test
    public void pushTapWhileTheAppRunsOpensItsPageAndTheAppGoesOn() throws Exception {
        ReaderTestSupport.prepareStartedApp();
        ConfigMgr.getInstance().getGeneralConfig().mEnablePush = true;
        deliver(push("7005", "5", "https://www.bookhub.example/act/5"));
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // The running app skips its splash and hands the tap on.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
        Intent[] opened = new Intent[1];
        MiscFixture.waitFor(() -> (opened[0] = shadowOf(welcome).getNextStartedActivity()) != null);

        assertEquals(ActivityWeb.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("https://www.bookhub.example/act/5", opened[0].getStringExtra("url"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void pushIsDroppedWhenSwitchedOffOrInTeenagerMode() throws Exception {
        ConfigMgr.getInstance().getGeneralConfig().mEnablePush = false;
        deliver(push("7002", "5", "https://www.bookhub.example/a"));
        ConfigMgr.getInstance().getGeneralConfig().mEnablePush = true;
        TeenagerModeManager.getInstance().isTeenagerMode = true;
        deliver(push("7003", "5", "https://www.bookhub.example/b"));
        TeenagerModeManager.getInstance().isTeenagerMode = false;
        deliver("not json");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void vendorChannelTapOpensTheAppAtOnce() throws Exception {
        String msg = push("7004", "5", "https://www.bookhub.example/v");
        String body = new JSONObject().put("body", new JSONObject().put("extra", new JSONObject().put("msg", msg))).toString();
        Intent intent = new Intent(app, MipushTestActivity.class).putExtra("body", body);
        MipushTestActivity activity = Robolectric.buildActivity(MipushTestActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("three://push/getui", started.getDataString());
        assertEquals("7004", started.getStringExtra("pushId"));
        assertTrue(started.getBooleanExtra("needStartBookShelf", false));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aSmallPicturePushDrawsItsTitleInTheTitleColour() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue("/push/pic.png", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        JSONObject style = new JSONObject().put("type", "5").put("titleColor", "#222222")
                .put("contentColor", "#666666").put("backgroundColor", "#FFFFFF")
                .put("items", new JSONArray().put(new JSONObject().put("type", 1)
                        .put("imageUrl", "https://www.bookhub.example/push/pic.png")));
        ConfigMgr.getInstance().getGeneralConfig().mEnablePush = true;
        deliver(new JSONObject(push("7006", "5", "https://www.bookhub.example/act/6")).put("style", style).toString());
        MiscFixture.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);

        View shown = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
        TextView title = shown.findViewById(R.id.tv_title);
        assertEquals("新书上架", title.getText().toString());
        assertEquals(Color.parseColor("#222222"), title.getCurrentTextColor());
    }
}
