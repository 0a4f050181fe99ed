package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebViewClient;

import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.page.PageRouter;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/** An in-app H5 page (WebFragment with its CustomWebView) and where its links lead. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    static final String PAGE = "https://ir.bookhub.example/zybook/page.html?from=test";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;

    @Before
    public void openPage() {
        FreshStart.reset();
        AppUi.onTop(ActivityContainer.class);
        controller = Robolectric.buildActivity(ActivityContainer.class, new Intent().putExtra("url", PAGE)).setup();
        AppUi.idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private BaseFragment top() {
        return controller.get().getCoverFragmentManager().getTopFragment();
    }

    private WebViewClient client(WebFragment page) {
        return shadowOf(page.getWebView()).getWebViewClient();
    }

    @Test
    public void pageLoadsItsUrlWithTheAppsParameters() {
        WebFragment page = (WebFragment) top();
        Uri loaded = Uri.parse(shadowOf(page.getWebView()).getLastLoadedUrl());

        assertEquals("/zybook/page.html", loaded.getPath());
        assertEquals("test", loaded.getQueryParameter("from"));
        // The app's common parameters (channel, version) ride along for the server.
        assertNotNull(loaded.getQueryParameter("p2"));
        assertNotNull(loaded.getQueryParameter("p3"));
        // The page can reach the app through the JS bridge.
        assertNotNull(shadowOf(page.getWebView()).getJavascriptInterface("TorbeDorJS"));
    }

    @Test
    public void nativeLinkInThePageOpensTheNativePage() {
        WebFragment page = (WebFragment) top();

        boolean handled = client(page).shouldOverrideUrlLoading(page.getWebView(), "ireaderpro://native/bookstore/channel?key=girls");
        AppUi.idle();

        assertTrue(handled);
        assertTrue(top() instanceof LoadPluginFragment);
        assertEquals("pluginweb_pub_bookstore", top().getArguments().getString("pluginId"));
        assertEquals("girls", top().getArguments().getString("key"));
    }

    @Test
    public void linkToAnotherSiteOpensItWithoutTheAppsBridge() {
        WebFragment page = (WebFragment) top();

        assertTrue(client(page).shouldOverrideUrlLoading(page.getWebView(), "https://news.other.example/story.html"));
        AppUi.idle();

        WebFragment other = (WebFragment) top();
        Uri loaded = Uri.parse(shadowOf(other.getWebView()).getLastLoadedUrl());
        assertEquals("news.other.example", loaded.getHost());
        assertNull(loaded.getQueryParameter("p2"));
        assertNull(shadowOf(other.getWebView()).getJavascriptInterface("TorbeDorJS"));
        // The app's own page below keeps its bridge.
        assertNotNull(shadowOf(page.getWebView()).getJavascriptInterface("TorbeDorJS"));
    }

    @Test
    public void outsideLinkGoesToTheBrowser() {
        String link = "https://www.bookhub.example/about.html?launch=outside";

        assertTrue(PageRouter.openUrl(controller.get(), link, null));

        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void photoTakenForThePagesFileChooserReachesThePage() {
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebFragment page = (WebFragment) top();
        final Uri[][] chosen = new Uri[1][];
        shadowOf(page.getWebView()).getWebChromeClient().onShowFileChooser(page.getWebView(), value -> chosen[0] = value, null);
        AppUi.idle();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        assertEquals("content", photo.getScheme());

        // The camera app writes the photo to that uri and answers with no data.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        AppUi.idle();
        assertNotNull(chosen[0]);
        assertEquals(photo, chosen[0][0]);
    }

    @Test
    public void pageWithoutTitleThatClosesFromTheBarOpens() {
        ActivityController<ActivityContainer> noTitle = Robolectric.buildActivity(ActivityContainer.class, new Intent()
                .putExtra("url", PAGE).putExtra("isShowTitle", false).putExtra("isTitleNaviClose", true)).setup();
        try {
            AppUi.idle();
            WebFragment page = (WebFragment) noTitle.get().getCoverFragmentManager().getTopFragment();
            assertEquals("/zybook/page.html", Uri.parse(shadowOf(page.getWebView()).getLastLoadedUrl()).getPath());
        } finally {
            noTitle.pause().stop().destroy();
        }
    }
}
