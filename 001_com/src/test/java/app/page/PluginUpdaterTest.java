package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.download3.PluginAutoDownloader;
import app.plugin.dict.PluginBase;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Plug-ins fetched when a page needs one (LoadPluginActivity, PluginUpdater), updated from
 * the server's list at start and from a pushed update (PluginAutoDownloader). The server answers
 * with a tiny plug-in package (its manifest and a stub dex); installing it is the app's own work,
 * what the plug-in's code would do is not run.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdaterTest {

    static final String STORE = "pluginweb_pub_bookstore";
    static final String PLUGINS = "/zyapi/bookstore/plugins";
    static final String TASKS = "/message/taskConfigure";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<LoadPluginActivity> loader;

    @Before
    public void noPluginsYet() {
        FreshStart.reset();
        // The registries re-read this test's (empty) plug-in folders.
        PluginManager.sInstalledPlugins = null;
        PluginManager.sLoadedDiffPlugins.clear();
        PluginFactory.pluginCache.clear();
        PluginUpdater.instance = null;
    }

    @After
    public void close() {
        if (loader != null) {
            loader.pause().stop().destroy();
        }
        FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(STORE), true);
        ((PluginBase) PluginFactory.createPlugin(STORE)).uninstall();
    }

    static byte[] pluginPackage(String id, String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(PluginUtil.PLUGINWEB_MAINIFEST_FILE));
            zip.write(("{\"id\":\"" + id + "\",\"version\":\"" + version + "\",\"name\":\"Store\","
                    + "\"pages\":{\"BookHomeFragment\":\"com.example.store.BookHomeFragment\"}}").getBytes("UTF-8"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {0x64, 0x65, 0x78});
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static MockResponse packageResponse(String version) throws Exception {
        return new MockResponse().setBody(new Buffer().write(pluginPackage(STORE, version)));
    }

    private void openLoader() {
        AppUi.onTop(LoadPluginActivity.class);
        Intent intent = new Intent().putExtra("url", "plugin://" + STORE + "/BookHomeFragment").putExtra("pluginId", STORE);
        loader = Robolectric.buildActivity(LoadPluginActivity.class, intent).setup();
        AppUi.idle();
    }

    /** A version of the plug-in on the device already, installed the app's own way. */
    private void install(String version) throws Exception {
        FILE.createDir(PluginUtil.getPlugDir(STORE));
        FILE.writeFile(pluginPackage(STORE, version), PluginUtil.getZipPath(STORE));
        assertTrue(((PluginBase) PluginFactory.createPlugin(STORE)).install());
    }

    @Test
    public void pageNeedingAMissingPluginDownloadsAndInstallsIt() throws Exception {
        server.enqueue(PLUGINS, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"type\":\"" + STORE
                + "\",\"version\":\"3\",\"downloadUrl\":\"https://dl.bookhub.example/p/bookstore3.apk\"}}"));
        server.enqueue("/p/bookstore3.apk", packageResponse("3"));

        openLoader();
        RecordedRequest asked = AppUi.awaitRequest(server, PLUGINS);
        assertNotNull(AppUi.awaitRequest(server, "/p/bookstore3.apk"));
        AppUi.await(() -> PluginManager.isInstall(STORE));

        assertEquals(STORE, TestServer.url(asked).queryParameter("plugin_id"));
        assertEquals("0", TestServer.url(asked).queryParameter("plugin_version"));
        assertTrue(PluginManager.isInstall(STORE));
        assertEquals(3.0, PluginManager.getPluginVersion(STORE), 0);
        // Kept as <version>.apk in the plug-in's folder, with its manifest beside it.
        assertTrue(new File(PluginUtil.getAPKPath(STORE, "3")).exists());
        assertTrue(new File(PluginUtil.getPlugDir(STORE) + PluginBase.META_FILE).exists());
        assertFalse(loader.get().isFinishing());
    }

    @Test
    public void pluginIdThatIsNoFileNameDownloadsNothing() throws Exception {
        server.enqueue(PLUGINS, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"type\":\"../evil\","
                + "\"version\":\"9\",\"downloadUrl\":\"https://dl.bookhub.example/p/evil.apk\"}}"));

        openLoader();
        assertNotNull(server.awaitRequest(PLUGINS));
        server.awaitCallsDone();
        AppUi.idle();

        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith("/p/"));
        }
        assertFalse(PluginManager.isInstall(STORE));
        // No folder was made outside the plug-ins' own.
        assertFalse(new File(PluginUtil.getPlugDir("../evil")).exists());
    }

    @Test
    public void startUpListUpdatesAnInstalledPlugin() throws Exception {
        install("3");
        JSONArray newer = new JSONArray().put(new JSONObject().put("type", STORE).put("version", "4")
                .put("downloadUrl", "https://dl.bookhub.example/p/bookstore4.apk"));
        server.enqueue(TASKS, new MockResponse().setBody(new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("task", 28).put("data", newer.toString()))).toString()));
        server.enqueue("/p/bookstore4.apk", packageResponse("4"));

        // What the app asks at start (APP's init): the versions of the plug-ins that keep themselves current.
        PluginUpdater.getInstance().requestUpdateList();
        RecordedRequest list = server.awaitRequest(TASKS);
        assertNotNull(AppUi.awaitRequest(server, "/p/bookstore4.apk"));
        AppUi.await(() -> PluginManager.getPluginVersion(STORE) == 4.0);

        assertEquals("POST", list.getMethod());
        String form = URLDecoder.decode(list.getBody().readUtf8(), "UTF-8");
        JSONObject data = new JSONObject(form.substring(form.indexOf("data=") + 5));
        JSONObject sent = data.getJSONArray("28").getJSONObject(0);
        assertEquals(STORE, sent.getString("id"));
        assertEquals(3.0, sent.getDouble("version"), 0);
        assertEquals(4.0, PluginManager.getPluginVersion(STORE), 0);
        assertTrue(new File(PluginUtil.getAPKPath(STORE, "4")).exists());
        assertFalse(new File(PluginUtil.getAPKPath(STORE, "3")).exists());
    }

    @Test
    public void pushedUpdatesAreTakenOnlyWhenNewer() throws Exception {
        install("3");

        PluginAutoDownloader.parsePluginUpdates(new JSONArray().put(new JSONObject().put("type", STORE).put("version", "2")
                .put("downloadUrl", "https://dl.bookhub.example/p/bookstore2.apk")).toString());
        assertNull(FileDownloadManager.getInstance().getProperty(PluginUtil.getZipPath(STORE)));

        server.enqueue("/p/bookstore5.apk", packageResponse("5"));
        PluginAutoDownloader.parsePluginUpdates(new JSONArray().put(new JSONObject().put("type", STORE).put("version", "5")
                .put("downloadUrl", "https://dl.bookhub.example/p/bookstore5.apk")).toString());
        assertNotNull(server.awaitRequest("/p/bookstore5.apk"));
        AppUi.await(() -> PluginManager.getPluginVersion(STORE) == 5.0);

        assertEquals(5.0, PluginManager.getPluginVersion(STORE), 0);
        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith("/p/bookstore2"));
        }
    }

    @Test
    public void pageWithoutItsPluginFallsBackToItsWebAddress() throws Exception {
        server.enqueue(PLUGINS, new MockResponse().setBody("{\"code\":404,\"msg\":\"no plugin\"}"));
        AppUi.onTop(LoadPluginActivity.class);
        Intent intent = new Intent().putExtra("url", "https://ir.bookhub.example/zybook/store.html").putExtra("pluginId", STORE);
        loader = Robolectric.buildActivity(LoadPluginActivity.class, intent).setup();

        assertNotNull(server.awaitRequest(PLUGINS));
        AppUi.await(() -> loader.get().isFinishing());

        Intent online = shadowOf(loader.get()).getNextStartedActivity();
        assertEquals(com.torbedor.iReader.online.ui.ActivityOnline.class.getName(), online.getComponent().getClassName());
        assertEquals("https://ir.bookhub.example/zybook/store.html", online.getStringExtra("url"));
        assertFalse(PluginManager.isInstall(STORE));
    }

    @Test
    public void loaderWithoutAPluginToLoadCloses() {
        AppUi.onTop(LoadPluginActivity.class);
        loader = Robolectric.buildActivity(LoadPluginActivity.class, new Intent().putExtra("url", "plugin://")).setup();
        AppUi.idle();

        assertTrue(loader.get().isFinishing());
    }
}
