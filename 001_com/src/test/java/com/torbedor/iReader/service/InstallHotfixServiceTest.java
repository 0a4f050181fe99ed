package com.torbedor.iReader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.alarm.AlarmChannelManagerTest;
import app.util.CrashCleaner;
import hotfix.HotfixManager;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class InstallHotfixServiceTest {

    @Rule public final TestServer server = new TestServer();

    private Application app;

    @Before
    public void setUp() {
        FreshStart.reset();
        app = RuntimeEnvironment.getApplication();
        // As APP.initOnThread does at start-up.
        APP.registerHotfixInstallReceiver(APP.hotfixReceiver);
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() throws Exception {
        AlarmChannelManagerTest.closeStart();
    }

    /** The intent the hotfix install was started with, among the services started so far. */
    private Intent installStarted() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (new ComponentName(app, InstallHotfixService.class).equals(intent.getComponent())) {
                return intent;
            }
        }
        return null;
    }

    private static File downloadedPatch(byte[] bytes) throws Exception {
        File patch = new File(HotfixManager.getCurrentPath());
        patch.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(patch);
        out.write(bytes);
        out.close();
        return patch;
    }

    /** Runs the service for the intent HotfixManager.applyUpdate starts it with. */
    private static void runService(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallHotfixService.class);
        intent.putExtra(InstallHotfixService.FILE_PATH_KEY, path);
        InstallHotfixService service = Robolectric.buildService(InstallHotfixService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    @Test
    public void installsThePatchAndRecordsItsVersionBeforeTheProcessEnds() throws Exception {
        byte[] bytes = {'P', 'K', 3, 4, 1, 2, 3};
        File patch = downloadedPatch(bytes);
        SPHelperTemp.getInstance().setInt(HotfixManager.KEY_PENDING_VERSION, 7);

        runService(patch.getPath());

        assertArrayEquals(bytes, Files.readAllBytes(CrashCleaner.getPatchFile(app).toPath()));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The process is gone once the service ends, so the result must have been handled by then.
        assertEquals(7, SPHelperTemp.getInstance().getInt(HotfixManager.KEY_APPLIED_VERSION, 0));
    }

    @Test
    public void aFailedInstallOrAForeignPatchIsRolledBack() throws Exception {
        SPHelperTemp.getInstance().setInt(HotfixManager.KEY_APPLIED_VERSION, 2);
        SPHelperTemp.getInstance().setInt(HotfixManager.KEY_PENDING_VERSION, 5);
        new File(HotfixManager.getCurrentPath()).delete();
        runService(HotfixManager.getCurrentPath());
        assertFalse(CrashCleaner.getPatchFile(app).exists());
        assertEquals(2, SPHelperTemp.getInstance().getInt(HotfixManager.KEY_PENDING_VERSION, 0));

        // A finished download that is not an APK of this app signed as the app is never installed.
        File patch = downloadedPatch(new byte[] {1, 2, 3});
        SPHelperTemp.getInstance().setInt(HotfixManager.KEY_PENDING_VERSION, 5);
        HotfixManager.applyUpdate(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(patch.exists());
        assertEquals(2, SPHelperTemp.getInstance().getInt(HotfixManager.KEY_PENDING_VERSION, 0));
    }

    @Test
    public void firedPollWithANewPatchDownloadsItAndStartsItsInstall() throws Exception {
        byte[] bytes = {'P', 'K', 3, 4, 8, 8};
        server.enqueue("/p/patch8.apk", new MockResponse().setBody(new Buffer().write(bytes)));
        AlarmChannelManagerTest.startToShelf();
        // The platform reads the download as an APK of this app, signed with the app's certificate.
        Signature certificate = new Signature("0102");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {certificate};
        PackageInfo patch = new PackageInfo();
        patch.packageName = app.getPackageName();
        patch.signatures = new Signature[] {certificate};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(HotfixManager.getCurrentPath(), patch);

        JSONObject config = new JSONObject().put("version", 8).put("downloadUrl", "https://dl.bookhub.example/p/patch8.apk");
        AlarmChannelManagerTest.firePoll(server, new JSONObject().put("code", 0)
                .put("data", new JSONArray().put(AlarmChannelManagerTest.task(29, "8", config))).toString());

        assertNotNull(AppUi.awaitRequest(server, "/p/patch8.apk"));
        assertTrue(AppUi.await(() -> installStarted() != null));
        Intent install = installStarted();
        assertEquals(HotfixManager.getCurrentPath(), install.getStringExtra(InstallHotfixService.FILE_PATH_KEY));
        assertArrayEquals(bytes, Files.readAllBytes(new File(HotfixManager.getCurrentPath()).toPath()));
        assertEquals(8, SPHelperTemp.getInstance().getInt(HotfixManager.KEY_PENDING_VERSION, 0));
    }
}
