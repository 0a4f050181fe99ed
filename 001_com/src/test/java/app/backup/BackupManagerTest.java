package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.vellelor.iReaderFree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        BackupManager.instance = null;
        // A page of the app in front, whose handler shows the toasts and progress dialog.
        MiscFixture.open(HomeSettingFragment.class, null);
    }

    private static void writePrefs(String name, String body) throws Exception {
        new File(PATH.getSharePrefsDir()).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(PATH.getSharePrefsDir(), name));
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void webPageBacksUpTheSettingsAndRestoresThem() throws Exception {
        writePrefs("ReadSetting.xml", "<map><int name=\"fontSize\" value=\"42\" /></map>");
        writePrefs("theme_user.xml", "<map />");
        writePrefs("GeneralSetting.xml", "<map />");
        server.enqueue("/nd_cloud/out/storage/upload", new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"));
        new JavascriptAction().do_command("{\"Action\":\"backup\",\"Url\":\"" + URL.URL_BACKUP + "\"}");

        RecordedRequest upload = server.awaitRequest("/nd_cloud/out/storage/upload");
        assertNotNull(upload);
        assertEquals("POST", upload.getMethod());
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        byte[] body = upload.getBody().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("name=\"localSet\"; filename=\"config_baidu.bak\""));
        // The uploaded part is the zip of the settings files.
        int start = text.indexOf("PK\u0003\u0004");
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(body, start, body.length - start));
        assertEquals("ReadSetting.xml", zis.getNextEntry().getName());
        assertTrue(new String(zis.readAllBytes(), StandardCharsets.UTF_8).contains("value=\"42\""));
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.backup_success)));
        assertFalse(BackupManager.getInstance().backingUp);
        assertFalse(new File(PATH.getConfigZipFile_Baidu()).exists());

        // Restore downloads the zip and unpacks it into the shared-preferences folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("ReadSetting.xml"));
        zos.write("<map><int name=\"fontSize\" value=\"30\" /></map>".getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        zos.close();
        server.enqueue("/nd_cloud/out/storage/downloadCloudData", new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        new JavascriptAction().do_command("{\"Action\":\"restore\",\"Url\":\"" + URL.URL_RESTORE + "\"}");
        assertNotNull(server.awaitRequest("/nd_cloud/out/storage/downloadCloudData"));
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.restore_success)));
        String restored = new String(java.nio.file.Files.readAllBytes(new File(PATH.getSharePrefsDir(), "ReadSetting.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(restored, restored.contains("value=\"30\""));
        assertFalse(BackupManager.getInstance().restoring);
    }

    @Test
    public void aSecondBackupWhileTheFirstUploadsOnlyAsksToWait() throws Exception {
        writePrefs("ReadSetting.xml", "<map />");
        CountDownLatch gate = new CountDownLatch(1);
        server.enqueue("/nd_cloud/out/storage/upload", new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"), gate);
        String backup = "{\"Action\":\"backup\",\"Url\":\"" + URL.URL_BACKUP + "\"}";
        new JavascriptAction().do_command(backup);
        assertNotNull(server.awaitRequest("/nd_cloud/out/storage/upload"));

        new JavascriptAction().do_command(backup);
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.waiting_backup)));
        gate.countDown();
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.backup_success)));
        server.awaitCallsDone();
        int uploads = 0;
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().startsWith("/nd_cloud/out/storage/upload")) uploads++;
        }
        assertEquals(1, uploads);
    }

    @Test
    public void historyKeepsOneRowPerEntryPagesNewestFirstAndTrimsOnExit() throws Exception {
        JavascriptAction js = new JavascriptAction();
        js.deleteAllHistory();
        js.addHistory("a", 100);
        js.addHistory("b", 100);
        js.addHistory("c", 100);
        js.addHistory("a", 2);
        String[] page1 = js.getHistoryList(1, 2).split("\\|");
        assertEquals(2, page1.length);
        assertTrue(page1[0].endsWith(",a"));
        assertTrue(page1[1].endsWith(",c"));
        assertTrue(js.getHistoryList(2, 2).endsWith(",b"));
        assertEquals(js.getHistoryList(1, 2), js.getHistoryList(0, 2));
        assertEquals("", js.getHistoryList(3, 2));

        js.deleteHistory(Integer.parseInt(page1[1].split(",")[0]));
        assertTrue(js.getHistoryList(1, 5).matches("\\d+,a\\|\\d+,b"));

        // The last add set the limit to 2; trimming keeps the newest two.
        js.addHistory("d", 2);
        HistoryManager.getInstance().trimHistory();
        assertTrue(js.getHistoryList(1, 5).matches("\\d+,d\\|\\d+,a"));
    }
}
