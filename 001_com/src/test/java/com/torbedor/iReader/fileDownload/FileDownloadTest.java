package com.torbedor.iReader.fileDownload;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.charge.DownloadTaskParser;
import app.download3.PluginAutoDownloader;
import download.list.DownloadTask;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    @Rule
    public final TestServer server = new TestServer();

    private Activity page;

    @Before
    public void setUp() {
        freshShelf();
        page = open(BookShelfAllFragment.class).getActivity();
    }

    private static byte[] apkBytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }

    /** An app offered by the store's web page, as WebDownloadBridge reads it. */
    private static DownloadTask offer(String file, String name) throws Exception {
        JSONObject json = new JSONObject();
        json.put("downloadurl", "https://ir.bookhub.example/apk/" + file);
        json.put("filename_apk", file);
        json.put("softname", name);
        json.put("packagename", "com.example." + name.toLowerCase());
        json.put("versioncode", 3);
        json.put("size", "0.1M");
        return DownloadTaskParser.fromDownloadJson(json);
    }

    private static Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(ServiceDownloadNC.NOTIFICATION_TAG, ServiceDownloadNC.NotificationHelper.NOTIFICATION_ID);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void anAppFromTheStoreDownloadsUnderANotificationThenInstallsAndIsListed() throws Exception {
        // The app's start (its init, run by the first page) started the notification service.
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the download notification service was not started", service);
        } while (!ServiceDownloadNC.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(ServiceDownloadNC.class, service).create();
        byte[] apk = apkBytes(6000);
        // The file comes once the running download has been looked at.
        CountDownLatch seen = new CountDownLatch(1);
        server.enqueue("/apk/game.apk", new MockResponse().setBody(new Buffer().write(apk)), seen);
        final DownloadTask task = offer("game.apk", "Game");
        // The phone has been on a while: the notification takes no update within 500 ms of the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        PluginAutoDownloader.downloadWithPrompt(page, task);

        // The downloads list opens at once, and the notification shows the running download.
        Intent list = nextStarted();
        assertEquals(ActivityDownload.class.getName(), list.getComponent().getClassName());
        waitFor(() -> downloadNotification() != null);
        assertEquals("Game 正在下载", downloadNotification().extras.getString(Notification.EXTRA_TITLE));
        ActivityDownload downloads = Robolectric.buildActivity(ActivityDownload.class, list).setup().get();
        assertNotNull(textView(downloads.listView, "Game"));
        seen.countDown();

        // Done: the file is in place, the notification goes and the installer is asked for.
        final Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = nextStarted()) != null);
        File saved = new File(task.progress.filePath);
        assertEquals(4, task.progress.status);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        assertFalse(new File(task.progress.tmpFilePath).exists());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        waitFor(() -> downloadNotification() == null);
    }

    @Test
    public void aBrokenDownloadIsReportedAndResumesFromThePartItKept() throws Exception {
        byte[] apk = apkBytes(4000);
        server.enqueue("/apk/tool.apk", new MockResponse().setBody(new Buffer().write(apk))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        final DownloadTask task = offer("tool.apk", "Tool");

        PluginAutoDownloader.downloadWithPrompt(page, task);

        final String failed = "Tool" + APP.getString(R.string.download_fail);
        waitFor(() -> failed.equals(toastText()));
        assertEquals(2, task.progress.status);
        final File part = new File(task.progress.tmpFilePath);
        long kept = part.length();
        assertTrue(kept > 0 && kept < apk.length);
        final File saved = new File(task.progress.filePath);
        assertFalse(saved.exists());

        // Tapped again in the downloads list: only the rest is asked for and joined to the part.
        server.enqueue("/apk/tool.apk", new MockResponse().setResponseCode(206)
                .setBody(new Buffer().write(Arrays.copyOfRange(apk, (int) kept, apk.length))));
        Intent list = nextStarted();
        assertEquals(ActivityDownload.class.getName(), list.getComponent().getClassName());
        ActivityDownload downloads = Robolectric.buildActivity(ActivityDownload.class, list).setup().get();
        ((View) textView(downloads.listView, "Tool").getParent()).performClick();

        waitFor(() -> saved.exists() && task.progress.status == 4);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        assertFalse(part.exists());
        List<RecordedRequest> asked = new ArrayList<RecordedRequest>();
        for (RecordedRequest r : server.requests()) {
            if (TestServer.url(r).encodedPath().equals("/apk/tool.apk")) {
                asked.add(r);
            }
        }
        assertEquals(2, asked.size());
        assertEquals("bytes=0-", asked.get(0).getHeader("Range"));
        assertEquals("bytes=" + kept + "-", asked.get(1).getHeader("Range"));
    }

    @Test
    public void runningAppDownloadsGoOnWhenTheSilentDownloadsAreStartedAgain() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        final List<DownloadTask> apps = new ArrayList<DownloadTask>();
        for (String name : new String[] {"One", "Two", "Three"}) {
            String file = name.toLowerCase() + ".apk";
            server.enqueue("/apk/" + file, new MockResponse().setBody(new Buffer().write(apkBytes(3000))), hold);
            DownloadTask task = offer(file, name);
            task.silent = true;
            PluginAutoDownloader.downloadWithPrompt(page, task);
            apps.add(task);
        }
        waitFor(() -> apps.get(0).progress.status == 1 && apps.get(1).progress.status == 1 && apps.get(2).progress.status == 1);

        // The shelf comes back on Wi-Fi: the silent app downloads not yet done are started again.
        FileDownloadManager.getInstance().startAutoApk();
        for (DownloadTask app : apps) {
            assertEquals(app.name, 1, app.progress.status);
        }
        hold.countDown();
        waitFor(() -> apps.get(0).progress.status == 4 && apps.get(1).progress.status == 4 && apps.get(2).progress.status == 4);
    }
}
