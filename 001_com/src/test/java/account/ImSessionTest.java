package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.module.proxy.IMProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.page.PageRouter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Community and IM with their plug-ins not installed: the account's IM details come from
 * the server, but with no IM plug-in there is no client to sign in with; community pages wait for
 * their plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSessionTest {

    static final String IM_INFO = "/zyuc/api/im/user/info";

    @Rule public final TestServer server = new TestServer();

    private ImSessionManager session;

    @Before
    public void signedInCompanyUser() {
        FreshStart.reset();
        Account.getInstance().accountInfo.userName = "co8008";
        Account.getInstance().accountInfo.companyId = "c-77";
        Account.getInstance().token = "session-token";
        Account.getInstance().setImInfo(null);
        session = new ImSessionManager();
    }

    @After
    public void signOut() {
        session.handler.removeCallbacksAndMessages(null);
        Account.getInstance().token = "";
        Account.getInstance().setImInfo(null);
    }

    @Test
    public void imDetailsAreKeptButNoPluginMeansNoImSession() throws Exception {
        server.enqueue(IM_INFO, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"userName\":\"im-co8008\","
                + "\"password\":\"cGFzcw==\",\"appKey\":\"k1\",\"userStatus\":1,\"imStatus\":1}}"));

        session.fetchImInfo();
        RecordedRequest request = server.awaitRequest(IM_INFO);
        AppUi.await(() -> session.mImInfoRequestSuccess);

        assertEquals("co8008", TestServer.url(request).queryParameter("imUser"));
        assertEquals("c-77", TestServer.url(request).queryParameter("companyId"));
        assertEquals("im-co8008", Account.getInstance().getImInfo().userName);
        assertTrue(session.mImInfoRequestSuccess);
        // The IM plug-in is not installed: no client, so no session and no sign-in retries.
        assertNull(ProxyFactory.createProxy(IMProxy.class).getIMClient());
        assertFalse(session.isImLoggedIn());
        assertFalse(session.handler.hasMessages(ImSessionManager.MSG_LOGIN));
    }

    @Test
    public void failedLookupIsRetriedUnlessTheServerSaysNoIm() throws Exception {
        server.enqueue(IM_INFO, new MockResponse().setBody("{\"code\":500,\"msg\":\"busy\",\"body\":{}}"));
        session.fetchImInfo();
        assertNotNull(server.awaitRequest(IM_INFO));
        AppUi.await(() -> session.handler.hasMessages(ImSessionManager.MSG_REFRESH_INFO));
        assertTrue(session.handler.hasMessages(ImSessionManager.MSG_REFRESH_INFO));
        assertFalse(session.mImInfoRequestSuccess);

        server.enqueue(IM_INFO, new MockResponse().setBody("{\"code\":100122,\"msg\":\"no im\",\"body\":{}}"));
        session.fetchImInfo();
        AppUi.await(() -> session.mImInfoRequestSuccess);
        assertTrue(session.mImInfoRequestSuccess);
        assertFalse(session.handler.hasMessages(ImSessionManager.MSG_REFRESH_INFO));
    }

    @Test
    public void signedOutUserAsksNothing() throws Exception {
        Account.getInstance().token = "";

        session.fetchImInfo();
        server.awaitCallsDone();
        AppUi.idle();

        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith(IM_INFO));
        }
    }

    @Test
    public void communityPageWaitsForItsPlugin() {
        AppUi.onTop(ActivityContainer.class);
        ActivityController<ActivityContainer> controller = Robolectric.buildActivity(ActivityContainer.class,
                new Intent().putExtra("url", "https://ir.bookhub.example/zybook/home.html")).setup();
        AppUi.idle();

        PageRouter.openUrl(controller.get(), "plugin://pluginweb_pub_bookstore2/CommunityNewFragment?id=c-77", null);
        AppUi.idle();

        LoadPluginFragment loader = (LoadPluginFragment) controller.get().getCoverFragmentManager().getTopFragment();
        assertEquals("pluginweb_pub_bookstore2", loader.getArguments().getString("pluginId"));
        assertEquals("c-77", loader.getArguments().getString("id"));
        controller.pause().stop().destroy();
    }
}
