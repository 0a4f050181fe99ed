package app.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {

    @Rule public final TestServer server = new TestServer();

    @Test
    public void probe() throws Exception {
        String[] urls = {"page://main/AccountsAndSafetyFragment", "class://com.torbedor.iReader.ui.fragment.WebFragment",
                "plugin://pluginweb_pub_bookstore/BookStoreFragment", "ireaderpro://native/bookstore/rank?sectionId=7",
                "https://www.example/a.html", "page://main/NoSuch", "class://no.such.Cls", "ireaderpro://native/user/account"};
        for (String u : urls) {
            Bundle b = new Bundle();
            b.putString("url", u);
            PageRoute r = PageRouter.resolveUrl(u, b);
            System.out.println("ROUTE " + u + " -> " + (r == null ? null : r.type + " " + r.targetClass + " " + r.pageId + " " + r.args));
        }
        Intent intent = new Intent().putExtra("url", "ireaderpro://native/bookstore/rank?sectionId=7");
        ActivityController<ActivityContainer> c = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragment top = c.get().getCoverFragmentManager().getTopFragment();
        System.out.println("TOP " + top + " args=" + (top == null ? null : top.getArguments()));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("REQS " + server.requests().size());
        for (okhttp3.mockwebserver.RecordedRequest r : server.requests()) System.out.println("REQ " + TestServer.url(r));
        if (top instanceof LoadPluginFragment) System.out.println("ERR vis=" + ((LoadPluginFragment) top).errorLayout.getVisibility());
    }
}
