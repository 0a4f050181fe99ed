package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.charge.JsActionHandler;
import app.jump.IntentJumper;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        MiscFixture.open(HomeSettingFragment.class, null);
        // A device with 400 MB free.
        ShadowStatFs.registerStats(StorageUtils.getStorageDir(), 100000, 100000, 100000);
    }

    @Test
    public void aWebPagesApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[2048];
        apk[0] = 'P';
        apk[1] = 'K';
        server.enqueue("/apk/reader-tools.apk", new MockResponse().setBody(new Buffer().write(apk)));
        JSONObject soft = new JSONObject().put("downloadurl", "https://dl.bookhub.example/apk/reader-tools.apk")
                .put("filename_apk", "reader-tools.apk").put("softname", "阅读工具").put("packagename", "com.example.tools")
                .put("versioncode", 3).put("size", "0.1").put("version", "1.0.3");
        // As the store page asks for it (JS "addSoft").
        JsActionHandler.pluginDownloader.dispatchAction(MiscFixture.container.get(), null, "addSoft", soft);
        MiscFixture.waitFor(() -> server.requests().stream().anyMatch(r -> TestServer.url(r).encodedPath().equals("/apk/reader-tools.apk")));

        final Intent[] install = new Intent[1];
        MiscFixture.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null && install[0] == null) {
                if ("application/vnd.android.package-archive".equals(next.getType())) {
                    install[0] = next;
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return install[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("content", install[0].getData().getScheme());
        // Downloads of APKs are kept as .apki; the type tells the installer what it is.
        assertTrue(install[0].getDataString(), install[0].getDataString().endsWith("/iDown/reader-tools.apki"));
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A link or push that asks for a download (local://SoftDown) takes the same way.
        Bundle link = new Bundle();
        link.putString("URL", "https://dl.bookhub.example/apk/other.apk");
        link.putString("FileName", "other.apk");
        link.putString("PackageName", "com.example.other");
        link.putString("ShowName", "其他");
        link.putString("ApkSize", "0.1");
        link.putString("Id", "42");
        link.putString("IconURL", "https://dl.bookhub.example/apk/other.png");
        IntentJumper.handleIntent(MiscFixture.container.get(), new Intent().setData(Uri.parse("local://SoftDown")).putExtras(link));
        MiscFixture.waitFor(() -> server.requests().stream().anyMatch(r -> TestServer.url(r).encodedPath().equals("/apk/other.apk")));
    }
}
