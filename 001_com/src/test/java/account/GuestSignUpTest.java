package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Once the user has agreed to the privacy terms, the first page shown signs the device up
 * as a guest in the background (and a signed-in user without a session id gets one); the requests
 * carry the device's id.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestSignUpTest {

    static final String REGIST = "/nd_usr/out/login/loginByVisitor";
    static final String ZYEID = "/nd_usr/out/login/verityByVisitor";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<LoginActivity> controller;

    @Before
    public void newDevice() {
        FreshStart.reset();
        AppUi.onTop(LoginActivity.class);
        // A device nobody has used yet: no user, no sign-up in the last two minutes.
        Account.getInstance().accountInfo.userName = "";
        Account.getInstance().accountInfo.zyEid = "";
        GuestRegistTask.lastRegistTime = 0;
        ZyeidFetcher.lastRequestTime = 0;
    }

    @After
    public void closePage() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void showAPage() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        AppUi.idle();
    }

    @Test
    public void agreedDeviceIsSignedUpAsAGuestOnce() throws Exception {
        PrivacyDialogHelper.applyPrivacyChoice(true);
        server.enqueue(REGIST, new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":{\"userName\":\"g9001\",\"zyeid\":\"ze-9001\",\"flowerName\":\"Reader 9001\"}}"));

        showAPage();
        RecordedRequest request = server.awaitRequest(REGIST);
        AppUi.await(() -> "g9001".equals(Account.getInstance().getUserName()));

        assertNotNull(request);
        HttpUrl url = TestServer.url(request);
        // The device's own id goes with the request.
        assertFalse(Account.getInstance().getUserId().isEmpty());
        assertEquals(Account.getInstance().getUserId(), url.queryParameter("p1"));
        assertEquals("g9001", Account.getInstance().getUserName());
        assertTrue(Account.getInstance().hasZyEid());
        assertEquals("Reader 9001", SPHelper.getInstance().getString("unloginFlowerName", ""));

        // Another page within two minutes does not sign up again.
        controller.pause().stop().destroy();
        Account.getInstance().accountInfo.userName = "";
        int before = server.requests().size();
        showAPage();
        server.awaitCallsDone();
        AppUi.idle();
        for (RecordedRequest r : server.requests().subList(before, server.requests().size())) {
            assertFalse(TestServer.url(r).encodedPath().startsWith(REGIST));
        }
    }

    @Test
    public void refusedSignUpLeavesTheDeviceWithoutUser() throws Exception {
        PrivacyDialogHelper.applyPrivacyChoice(true);
        server.enqueue(REGIST, new MockResponse().setBody("{\"code\":10001,\"msg\":\"busy\",\"body\":{}}"));

        showAPage();
        assertNotNull(server.awaitRequest(REGIST));
        server.awaitCallsDone();
        AppUi.idle();

        assertEquals("", Account.getInstance().getUserName());
    }

    @Test
    public void nothingIsSentBeforeThePrivacyTermsAreAgreed() throws Exception {
        assertFalse(PrivacyDialogHelper.isInitialized2());

        showAPage();
        server.awaitCallsDone();
        AppUi.idle();

        assertNull(findRequest(REGIST));
        assertEquals("", Account.getInstance().getUserName());
    }

    @Test
    public void userWithoutSessionIdGetsOne() throws Exception {
        PrivacyDialogHelper.applyPrivacyChoice(true);
        Account.getInstance().accountInfo.userName = "u7007";
        server.enqueue(ZYEID, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"userName\":\"u7007\",\"zyeid\":\"ze-7007\"}}"));

        showAPage();
        RecordedRequest request = server.awaitRequest(ZYEID);
        AppUi.await(() -> Account.getInstance().hasZyEid());

        assertEquals("u7007", HttpUrl.get("http://f.example/?" + request.getBody().readUtf8()).queryParameter("userName"));
        assertTrue(Account.getInstance().hasZyEid());
        assertNull(findRequest(REGIST));
    }

    private RecordedRequest findRequest(String path) {
        for (RecordedRequest r : server.requests()) {
            if (TestServer.url(r).encodedPath().startsWith(path)) {
                return r;
            }
        }
        return null;
    }
}
