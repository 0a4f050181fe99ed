package com.torbedor.iReader.thirdplatform.barcode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import camera.ReaderState;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Scan a QR code or an ISBN. The camera is a device and is not used: a code made with zxing
 * is handed to the scan screen's own decode thread as a camera preview frame, and the screen acts
 * on what it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    @Rule public final TestServer server = new TestServer();

    private ActivityController<CaptureActivity> controller;
    private ReaderState decoder;

    @Before
    public void openScanner() {
        FreshStart.reset();
        AppUi.onTop(CaptureActivity.class);
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        AppUi.idle();
        // The decode thread the screen starts once the camera is open.
        decoder = new ReaderState(null, null);
        decoder.start();
    }

    @After
    public void close() throws Exception {
        Message.obtain(decoder.getHandler(), ReaderState.MSG_QUIT).sendToTarget();
        decoder.join(2000);
        controller.pause().stop().destroy();
        com.torbedor.iReader.ui.activity.ActivityContainer.pendingFinishActivity = null;
    }

    /** A camera preview frame (its luminance plane, landscape) showing the code. */
    private void showToCamera(String contents, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        byte[] frame = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        Message.obtain(decoder.getHandler(), ReaderState.MSG_DECODE, width, height, frame).sendToTarget();
    }

    @Test
    public void qrOfTheAppsOwnLinkOpensItsPage() throws Exception {
        showToCamera("ireaderpro://native/bookstore/channel?key=girls", BarcodeFormat.QR_CODE, 240, 240);
        AppUi.await(() -> controller.get().isFinishing());

        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("ireaderpro://native/bookstore/channel?key=girls", web.getStringExtra("url"));
    }

    @Test
    public void qrOfAnOutsideLinkGoesToTheBrowser() throws Exception {
        showToCamera("https://www.example/promo", BarcodeFormat.QR_CODE, 240, 240);
        AppUi.await(() -> controller.get().isFinishing());

        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example/promo", browser.getDataString());
    }

    @Test
    public void qrOfAServerLinkIsCheckedWithTheServerFirst() throws Exception {
        server.enqueue("/zybk/api/book/scan", new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":{\"status\":1,\"url\":\"https://ir.bookhub.example/zybook/event-page.html\"}}"));

        // The link's Base64 form ends in '+', which reaches the server only when encoded.
        showToCamera("https://ir.bookhub.example/zybook/event?id=5~", BarcodeFormat.QR_CODE, 240, 240);
        AppUi.await(() -> controller.get().isFinishing());

        RecordedRequest check = AppUi.awaitRequest(server, "/zybk/api/book/scan");
        assertEquals("https://ir.bookhub.example/zybook/event?id=5~",
                new String(android.util.Base64.decode(TestServer.url(check).queryParameter("url"), android.util.Base64.NO_WRAP), "UTF-8"));
        // The page the server names is opened, not the scanned link.
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ir.bookhub.example/zybook/event-page.html", web.getStringExtra("url"));
    }

    @Test
    public void qrOfPlainTextIsNoCodeTheAppKnows() throws Exception {
        int toasts = ShadowToast.shownToastCount();

        showToCamera("just some words", BarcodeFormat.QR_CODE, 240, 240);

        assertEquals(controller.get().getString(R.string.barcode_error_text), AppUi.awaitToast(toasts));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void afterPlainTextTheScannerGoesOnLookingForACode() throws Exception {
        int toasts = ShadowToast.shownToastCount();

        showToCamera("just some words", BarcodeFormat.QR_CODE, 240, 240);

        assertEquals(controller.get().getString(R.string.barcode_error_text), AppUi.awaitToast(toasts));
        assertEquals(CaptureActivity.ScanState.PREVIEW, controller.get().state);
    }

    @Test
    public void isbnIsLookedUpAndItsBookOpened() throws Exception {
        server.enqueue("/zybk/api/book/isbngetbook", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"books\":[\"11223\"]}}"));

        showToCamera("9787020002207", BarcodeFormat.EAN_13, 300, 120);
        RecordedRequest lookup = AppUi.awaitRequest(server, "/zybk/api/book/isbngetbook");
        AppUi.await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);

        assertEquals("9787020002207", TestServer.url(lookup).queryParameter("isbn"));
        // The book's detail page (a plug-in page) opens in its own activity, which closes the scanner.
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("pluginweb_pub_bookdetail", detail.getStringExtra("pluginId"));
        assertEquals("11223", detail.getStringExtra("bookid"));
        assertTrue(detail.getBooleanExtra("needActivityDestroy", false));
        assertTrue(com.torbedor.iReader.ui.activity.ActivityContainer.pendingFinishActivity == controller.get());
    }

    @Test
    public void resultScreenShowsTheContentAndCloses() {
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class,
                new Intent().putExtra("content", "ISBN 9787020002207")).setup();

        assertEquals("ISBN 9787020002207", result.get().contentText.getText().toString());
        result.get().scanButton.performClick();
        assertTrue(result.get().isFinishing());
        result.pause().stop().destroy();
    }
}
