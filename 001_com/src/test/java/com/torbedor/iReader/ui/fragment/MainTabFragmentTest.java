package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.fragment.AbsBookShelfFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.main.MainTabs;
import app.page.PluginUpdater;
import app.plugin.PluginInfo;
import app.plugin.dict.PluginBase;
import misc.MiscFixture;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * The main screen's tabs. The shelf is the app's own page; store, community and mine are
 * pages of plug-ins that are not installed here, so those tabs show the plug-in loader, which asks
 * the server for the plug-in and, told there is none, offers a retry; once the plug-in is in, the
 * tab shows its page in the loader's place.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {

    static final String PLUGINS = "/zyapi/bookstore/plugins";
    static final String STORE = "pluginweb_pub_bookstore";
    static final String NO_PLUGIN = "{\"code\":404,\"msg\":\"no plugin\"}";

    @Rule
    public final TestServer server = new TestServer();

    ActivityBookShelf shelf;
    MainTabFragment tabs;

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    /** The store plug-in one test installs is forgotten: the plug-in registries are process-wide. */
    @After
    public void forgetPlugins() {
        ((PluginBase) PluginFactory.createPlugin(STORE)).uninstall();
        PluginUpdater.instance = null;
    }

    /** The main screen; the server has none of the plug-ins but one a test put in before. */
    void openTabs() {
        for (int i = 0; i < 8; i++) {
            server.enqueue(PLUGINS, new MockResponse().setBody(NO_PLUGIN));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBookShelf.class);
        shelf = Robolectric.buildActivity(ActivityBookShelf.class, intent).setup().get();
        idle();
        tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
    }

    @Test
    public void tabsSwitchBetweenShelfAndThePluginPagesThatAreNotInstalled() throws Exception {
        openTabs();
        assertSame(shelf.getContentView(), tabs.getView());
        assertEquals(MainTabs.TAB_COUNT, tabs.tabLayout.getTabCount());
        // No account: the store comes first; its plug-in is fetched, the server has none.
        assertEquals(MainTabs.TAB_STORE, MainTabs.currentTab);
        LoadPluginFragment store = (LoadPluginFragment) tabs.tabEntries[MainTabs.TAB_STORE].fragment;
        HttpUrl asked = TestServer.url(server.awaitRequest(PLUGINS));
        assertEquals("pluginweb_pub_bookstore", asked.queryParameter("plugin_id"));
        waitUntilShown(store.errorLayout);
        assertEquals(View.GONE, store.loadingLayout.getVisibility());

        click(MainTabs.TAB_SHELF);
        assertEquals(MainTabs.TAB_SHELF, MainTabs.currentTab);
        BaseFragment shelfPage = tabs.tabEntries[MainTabs.TAB_SHELF].fragment;
        assertTrue(shelfPage instanceof AbsBookShelfFragment);
        assertSame(tabs.tabLayout, shelfPage.getView().getParent());
        assertEquals(View.VISIBLE, shelfPage.getView().getVisibility());
        assertEquals(View.GONE, store.getView().getVisibility());
        assertEquals(MainTabs.TAB_SHELF, SPHelperTemp.getInstance().getInt(MainTabFragment.TAB_POSITION_KEY, -1));

        click(MainTabs.TAB_MINE);
        assertEquals(MainTabs.TAB_MINE, MainTabs.currentTab);
        LoadPluginFragment mine = (LoadPluginFragment) tabs.tabEntries[MainTabs.TAB_MINE].fragment;
        assertEquals(View.GONE, shelfPage.getView().getVisibility());
        assertNotNull(awaitPluginRequest("pluginweb_pub_mine"));
        waitUntilShown(mine.errorLayout);
    }

    @Test
    public void hiddenCommunityTabIgnoresClicksAndRetryAsksForThePluginAgain() throws Exception {
        openTabs();
        // The community is off without a logged-in account: its tab is hidden and a click on it
        // changes nothing.
        assertEquals(View.GONE, tabs.tabLayout.getTabView(MainTabs.TAB_COMMUNITY).getVisibility());
        click(MainTabs.TAB_COMMUNITY);
        assertEquals(MainTabs.TAB_STORE, MainTabs.currentTab);
        assertEquals(null, tabs.tabEntries[MainTabs.TAB_COMMUNITY]);

        LoadPluginFragment store = (LoadPluginFragment) tabs.tabEntries[MainTabs.TAB_STORE].fragment;
        waitUntilShown(store.errorLayout);
        // The loader asks again on each resume; those answers are all in before the retry.
        server.awaitCallsDone();
        idle();
        int asked = server.requests().size();
        store.errorLayout.performClick();
        assertEquals(View.VISIBLE, store.loadingLayout.getVisibility());
        assertEquals(View.GONE, store.errorLayout.getVisibility());
        for (long end = System.currentTimeMillis() + 10_000; server.requests().size() == asked; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        waitUntilShown(store.errorLayout);
    }

    @Test
    public void storeTabShowsThePluginsPageInPlaceOfItsLoaderOnceThePluginIsIn() throws Exception {
        server.enqueue(PLUGINS + "?plugin_id=" + STORE, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"type\":\""
                + STORE + "\",\"version\":\"3\",\"downloadUrl\":\"https://dl.bookhub.example/p/bookstore3.apk\"}}"));
        server.enqueue("/p/bookstore3.apk", new MockResponse().setBody(new Buffer().write(storePackage())));
        // The one step Robolectric can't take: merging the plug-in's dex into the app. The plug-in
        // counts as merged, and its page class is StorePage below.
        PluginManager.sLoadedDiffPlugins.put(STORE, new PluginInfo());

        openTabs();
        LoadPluginFragment loader = (LoadPluginFragment) tabs.tabEntries[MainTabs.TAB_STORE].fragment;
        MiscFixture.waitFor(() -> tabs.tabEntries[MainTabs.TAB_STORE].fragment != loader);

        BaseFragment page = tabs.tabEntries[MainTabs.TAB_STORE].fragment;
        assertTrue(page instanceof StorePage);
        assertTrue(PluginManager.isInstall(STORE));
        assertSame(tabs.tabLayout, page.getView().getParent());
        assertEquals(View.VISIBLE, page.getView().getVisibility());
        assertNull(loader.getView().getParent());
        // It has the tab's arguments.
        assertTrue(page.getArguments().getBoolean("isMainPage"));
    }

    /** The store plug-in's package: its manifest, naming its home page's class, and a stub dex. */
    static byte[] storePackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(PluginUtil.PLUGINWEB_MAINIFEST_FILE));
            zip.write(("{\"id\":\"" + STORE + "\",\"version\":\"3\",\"name\":\"Store\","
                    + "\"pages\":{\"BookHomeFragment\":\"" + StorePage.class.getName() + "\"}}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {0x64, 0x65, 0x78});
        }
        return bytes.toByteArray();
    }

    /** The store plug-in's home page, whose class its dex would bring. */
    public static class StorePage extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }
    }

    void click(int tab) {
        tabs.tabLayout.getTabView(tab).performClick();
        idle();
    }

    RecordedRequest awaitPluginRequest(String pluginId) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            for (RecordedRequest request : server.requests()) {
                HttpUrl url = TestServer.url(request);
                if (url.encodedPath().startsWith(PLUGINS) && pluginId.equals(url.queryParameter("plugin_id"))) {
                    return request;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The answer is handled on an OkHttp thread and the page is changed on the main thread. */
    static void waitUntilShown(View view) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; view.getVisibility() != View.VISIBLE; ) {
            assertTrue("never shown", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
