package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torbedor.iReader.account.ui.fragment.AccountsAndSafetyFragment;
import com.torbedor.iReader.account.ui.fragment.CompanyListFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * PageRouter's URL routes, opened from a page of the app: page://main/X, class://FQN,
 * plugin://id/Page (plug-in not installed here), http(s) to a web page, and URLs that lead nowhere.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;

    @Before
    public void openAPage() {
        FreshStart.reset();
        AppUi.onTop(ActivityContainer.class);
        Intent intent = new Intent().putExtra("url", "https://ir.bookhub.example/zybook/home.html");
        controller = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
        AppUi.idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private BaseFragment top() {
        return controller.get().getCoverFragmentManager().getTopFragment();
    }

    private boolean open(String url) {
        boolean opened = PageRouter.openUrl(controller.get(), url, null);
        AppUi.idle();
        return opened;
    }

    @Test
    public void pageUrlOpensTheNamedNativePage() {
        assertTrue(open("page://main/AccountsAndSafetyFragment"));

        assertTrue(top() instanceof AccountsAndSafetyFragment);
        assertEquals("page://main/AccountsAndSafetyFragment", top().getArguments().getString("url"));
    }

    @Test
    public void classUrlOpensThatClass() {
        assertTrue(open(PageRouter.buildClassUrl(CompanyListFragment.class.getName())));

        assertTrue(top() instanceof CompanyListFragment);
    }

    @Test
    public void pluginMainUrlOpensTheBuiltInPage() {
        assertTrue(open("plugin://main/com.torbedor.iReader.account.ui.fragment.AccountsAndSafetyFragment"));

        assertTrue(top() instanceof AccountsAndSafetyFragment);
    }

    @Test
    public void pluginUrlOfAMissingPluginLoadsItFirst() {
        assertTrue(open("plugin://pluginweb_pub_bookstore/BookHomeFragment?channel=7"));

        assertTrue(top() instanceof LoadPluginFragment);
        Bundle args = top().getArguments();
        assertEquals("pluginweb_pub_bookstore", args.getString("pluginId"));
        assertEquals("plugin://pluginweb_pub_bookstore/BookHomeFragment?channel=7", args.getString("url"));
        assertEquals("7", args.getString("channel"));
    }

    @Test
    public void httpUrlOpensAWebPage() {
        BaseFragment before = top();

        assertTrue(open("http://ir.bookhub.example/zybook/topic.html"));

        assertTrue(top() instanceof WebFragment);
        assertTrue(top() != before);
        assertTrue(shadowOf(((WebFragment) top()).getWebView()).getLastLoadedUrl().startsWith("http://ir.bookhub.example/zybook/topic.html"));
    }

    @Test
    public void newActivityPagesOpenInAContainerOfTheirOwn() {
        // The Mine plug-in's account page asks for an activity of its own.
        assertTrue(open("ireaderpro://native/user/account"));

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityContainer.class.getName(), next.getComponent().getClassName());
        assertEquals("pluginweb_pub_mine", next.getStringExtra("pluginId"));
        assertTrue(next.getBooleanExtra("newActivity", false));
    }

    @Test
    public void pageOpenedTwiceInPlaceOfTheCurrentOneClosesItWithoutACrash() {
        String detail = "plugin://pluginweb_pub_bookdetail/BookDetailFragment";
        PluginRely.startActivityAndDestoryCurrent(detail, new Bundle());
        PluginRely.startActivityAndDestoryCurrent(detail, new Bundle());
        ActivityController<ActivityContainer> first = Robolectric.buildActivity(ActivityContainer.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        ActivityController<ActivityContainer> second = Robolectric.buildActivity(ActivityContainer.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(controller.get().isFinishing());
        first.pause().stop().destroy();
        second.pause().stop().destroy();
    }

    @Test
    public void urlsThatLeadNowhereOpenNothing() {
        BaseFragment before = top();

        assertFalse(open("page://main/NoSuchFragment"));
        assertFalse(open("class://no.such.Page"));
        assertFalse(open(""));
        // Diff and search plug-in links are not opened here.
        assertFalse(open("plugin://pluginwebdiff_bookstore/Page"));
        assertNull(PageRouter.resolveUrl("page://other/AccountsAndSafetyFragment", new Bundle()));

        assertTrue(top() == before);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
