package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.nio.charset.StandardCharsets;

import app.launch.WeixinLinkHandler;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Links that start the app. WelcomeActivity hands the link on to the shelf, which
 * dispatches it once created: ireader:// through SchemeHandler, local:// and, from the clipboard,
 * the app's pro scheme (WeixinLinkHandler.SCHEME_PRO) through IntentJumper.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeHandlerTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        PrivacyDialogHelper.applyPrivacyChoice(true);
    }

    @Test
    public void showDetailLinkOpensTheBookPage() {
        Intent online = open("ireader://iread/showdetail?bookid=123&from=wx&traceid=t1");
        assertEquals(ActivityOnline.class.getName(), online.getComponent().getClassName());
        assertEquals("ireaderpro://native/bookstore/book_detail?bookId=123&appkey=wx&traceid=t1",
                online.getStringExtra("url"));
        assertEquals("wx", online.getStringExtra("from"));
        assertFalse(online.getBooleanExtra("closeback", true));
    }

    @Test
    public void openUrlLinksOpenTheirPageAndUnknownPathsNothing() {
        Intent online = open("ireader://iread/openurl?url=" + Uri.encode("https://m.bookhub.example/act?id=9") + "&from=wx");
        assertEquals(ActivityOnline.class.getName(), online.getComponent().getClassName());
        assertEquals("https://m.bookhub.example/act?id=9&appkey=wx", online.getStringExtra("url"));

        online = open("ireader://iread/openurl?url=" + Uri.encode("https://m.bookhub.example/a?b=1") + "&closeback=true");
        assertEquals("https://m.bookhub.example/a?b=1", online.getStringExtra("url"));
        assertTrue(online.getBooleanExtra("closeback", false));

        assertNull(open("ireader://iread/unknown?bookid=1"));
        assertNull(open("ireader://iread"));
    }

    @Test
    public void readBookLinkAsksTheServerForTheBookButtons() throws Exception {
        open("ireader://iread/readbook?bookid=77&from=wx");
        RecordedRequest request = server.awaitRequest("/webintf/api/button");
        assertNotNull(request);
        HttpUrl url = TestServer.url(request);
        assertEquals("77", url.queryParameter("bid"));
        assertEquals("wx", url.queryParameter("appkey"));
    }

    @Test
    public void localLinkClearsThePushBadge() {
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 5);
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "1,2");
        assertNull(open("local://CheckUpdateOnline"));
        assertEquals(0, SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", -1));
        assertEquals("", SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", null));
    }

    @Test
    public void linkCopiedToTheClipboardIsFollowedOnceAndCleared() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String json = "{\"Action\":\"third_part_jump\",\"Data\":{\"OpenType\":\"always\",\"Action\":\"weixin_online\","
                + "\"Data\":{\"url\":\"https://m.bookhub.example/share?id=5\"}}}";
        clipboard.setPrimaryClip(ClipData.newPlainText("link",
                Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        Intent online = open(null);
        assertEquals(ActivityOnline.class.getName(), online.getComponent().getClassName());
        assertTrue(online.getStringExtra("url").startsWith("https://m.bookhub.example/share?id=5"));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Text that is no link leaves the clipboard alone.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some words"));
        assertNull(open(null));
        assertEquals("just some words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void bothAppSchemesReachWelcomeAndOpenTheirPage() {
        String command = "{\"Action\":\"weixin_online\",\"Data\":{\"url\":\"https://m.bookhub.example/wx?id=7\"}}";
        String pro = WeixinLinkHandler.SCHEME_PRO + "://" + base64("{\"Data\":" + JSONObject.quote(command) + "}");
        String android = WeixinLinkHandler.SCHEME_ANDROID + "://" + base64(command);
        for (String link : new String[] {pro, android}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
            assertNotNull(link, resolved);
            assertEquals(WelcomeActivity.class.getName(), resolved.activityInfo.name);
            Intent online = open(link);
            assertNotNull(link, online);
            assertTrue(online.getStringExtra("url").startsWith("https://m.bookhub.example/wx?id=7"));
        }
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The shelf as WelcomeActivity starts it with the link; the activity it then opens. */
    static Intent open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBookShelf.class);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        FreshStart.onTop(ActivityBookShelf.class);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(shelf).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ActivityOnline.class.getName())) {
                return next;
            }
        }
        return null;
    }
}
