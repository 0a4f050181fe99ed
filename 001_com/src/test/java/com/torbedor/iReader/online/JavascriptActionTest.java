package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * The JS bridge "TorbeDorJS" a web page calls: a few of its methods and do_command actions,
 * called the way the page calls them (on the interface its web view carries).
 */
@RunWith(RobolectricTestRunner.class)
public class JavascriptActionTest {

    static final String PAGE = "https://ir.bookhub.example/zybook/page.html";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;
    private WebFragment page;
    private JavascriptAction js;

    @Before
    public void openPage() {
        FreshStart.reset();
        AppUi.onTop(ActivityContainer.class);
        controller = Robolectric.buildActivity(ActivityContainer.class, new Intent().putExtra("url", PAGE)).setup();
        AppUi.idle();
        page = (WebFragment) controller.get().getCoverFragmentManager().getTopFragment();
        js = (JavascriptAction) shadowOf(page.getWebView()).getJavascriptInterface("TorbeDorJS");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private String lastLoaded() {
        return shadowOf(page.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void pageKeepsDataAndReadsTheAppsSettings() throws Exception {
        assertTrue(js.SetData("lastTab", "rank"));
        assertEquals("rank", js.GetData("lastTab"));
        js.ClearData();
        assertEquals("", js.GetData("lastTab"));

        JSONObject platform = new JSONObject(js.platform());
        assertTrue(platform.has("WxAppId"));
        assertEquals(Account.getInstance().getToken(), js.get_sid("anyone"));
    }

    @Test
    public void goOnlineLoadsInThisPageOrOpensAnOnlinePage() {
        js.goOnline("{\"WindowType\":1,\"Data\":{\"ActionURL\":\"https://ir.bookhub.example/zybook/next.html\"}}");
        AppUi.idle();
        assertEquals("/zybook/next.html", Uri.parse(lastLoaded()).getPath());

        js.goOnline("{\"WindowType\":2,\"Data\":{\"ActionURL\":\"https://ir.bookhub.example/zybook/pay.html\"}}");
        Intent online = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityOnline.class.getName(), online.getComponent().getClassName());
        assertTrue(online.getStringExtra("url").startsWith("https://ir.bookhub.example/zybook/pay.html"));

        // The online page shows that url in its own web page.
        AppUi.onTop(ActivityOnline.class);
        ActivityController<ActivityOnline> onlineController = Robolectric.buildActivity(ActivityOnline.class, online).setup();
        AppUi.idle();
        WebFragment onlinePage = onlineController.get().webFragment;
        assertEquals("/zybook/pay.html", Uri.parse(shadowOf(onlinePage.getWebView()).getLastLoadedUrl()).getPath());
        onlineController.pause().stop().destroy();
    }

    @Test
    public void clientCommandsReachTheApp() {
        js.do_command("{\"Action\":\"Client\",\"Data\":{\"Enable\":\"getBookShelfIds\",\"Callback\":\"onShelf\"}}");
        AppUi.idle();
        assertTrue(lastLoaded(), lastLoaded().startsWith("javascript:onShelf('"));

        js.do_command("{\"Action\":\"Client\",\"Data\":{\"Enable\":\"upfile\",\"uploadUrl\":\"https://ir.bookhub.example/zyuc/api/user/avatar\"}}");
        assertEquals("https://ir.bookhub.example/zyuc/api/user/avatar", UploadIconUtil.mUploadUrl);
    }

    @Test
    public void logoutFromThePageSignsOutAndClosesIt() {
        Account.getInstance().accountInfo.userName = "u1001";
        Account.getInstance().token = "session-token";
        Account.getInstance().privateKey = "user-key";

        js.do_command("{\"Action\":\"Client\",\"Data\":{\"Enable\":\"User\",\"Action\":\"logout\"}}");
        AppUi.idle();

        // The session goes; the device keeps its guest name.
        assertFalse(Account.getInstance().hasToken());
        assertFalse(Account.getInstance().hasTokenAndKey());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void brokenCommandIsIgnored() {
        String before = lastLoaded();

        js.do_command("{not json");
        js.do_command("{\"Action\":\"Client\"}");
        AppUi.idle();

        assertEquals(before, lastLoaded());
        assertFalse(controller.get().isFinishing());
        assertNotNull(controller.get().getCoverFragmentManager().getTopFragment());
    }

    @Test
    public void anOlderAppOnThePhoneIsNotTakenForTheVersionThePageNeeds() {
        PackageInfo tools = new PackageInfo();
        tools.packageName = "com.example.listen";
        tools.versionCode = 3;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tools);

        assertEquals(0, js.canInstallApkWithVersion("com.example.listen", 3));
        // Asked again, now for version 5: version 3 does not do, so the page offers the update.
        assertEquals(1, js.canInstallApkWithVersion("com.example.listen", 5));
    }

    @Test
    public void aRoundedTitleButtonWithoutABackgroundColourStillShows() {
        js.do_command("{\"Action\":\"setTitleBarRightIcon\",\"Data\":{\"items\":[{\"type\":1,\"content\":\"Rules\",\"style\":1}]}}");
        AppUi.idle();

        LinearLayout buttons = page.mOnlineCoverView.menuButtonsLayout;
        assertEquals(1, buttons.getChildCount());
        assertEquals("Rules", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertFalse(controller.get().isFinishing());
    }
}
