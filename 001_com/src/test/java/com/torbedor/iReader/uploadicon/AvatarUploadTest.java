package com.torbedor.iReader.uploadicon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import album.PhotoGridAdapter;
import app.bookshelf.TextPosition;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Change the avatar: a picked photo is cropped to the frame in the edit screen, uploaded
 * to the address the page gave, and the result goes back to the picker and its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {

    static final String UPLOAD = "/zyuc/api/user/avatar";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityUploadIconEdit> controller;

    @Before
    public void pageAskedForAnAvatar() {
        FreshStart.reset();
        AppUi.onTop(ActivityUploadIconEdit.class);
        // What the web page's upload call sets (UploadIconUtil.showDialog): where to, cropped.
        UploadIconUtil.mUploadUrl = "https://ir.bookhub.example" + UPLOAD;
        UploadIconUtil.mUploadCallback = "";
        UploadIconUtil.mIsSlice = true;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A 600x600 photo in the gallery, opened for editing as the picker opens a picked one. */
    private ActivityUploadIconEdit editPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Album album = new Album("1", photo.getAbsolutePath(), "Camera", "photo", Album.TYPE_PHOTO, 600, 600, "image/png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUploadIconEdit.class).putExtra("Album", album);
        controller = Robolectric.buildActivity(ActivityUploadIconEdit.class, intent).setup().visible();
        AppUi.idle();
        return controller.get();
    }

    /** The edit screen's button for the given choice (0 retake/cancel, 1 confirm). */
    private static View button(ViewGroup bar, int which) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child.getTag() instanceof TextPosition && ((TextPosition) child.getTag()).end == which) {
                return child;
            }
        }
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ViewGroup) {
                View found = button((ViewGroup) bar.getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void croppedPhotoIsUploadedAndReported() throws Exception {
        final ActivityUploadIconEdit edit = editPhoto();
        assertNotNull(edit.imageView.getImageBitmap());
        server.enqueue(UPLOAD, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"avatar\":\"https://img.example/a.jpg\"}}"));

        View confirm = button(edit.enterButtons, 1);
        // The crop frame lies over the picture, and the buttons show below it, inside the window.
        int[] photo = new int[2];
        int[] frame = new int[2];
        int[] ok = new int[2];
        edit.imageView.getLocationInWindow(photo);
        edit.borderView.getLocationInWindow(frame);
        confirm.getLocationInWindow(ok);
        assertArrayEquals(photo, frame);
        assertTrue(edit.borderView.getHeight() > 0);
        assertEquals(edit.imageView.getHeight(), edit.borderView.getHeight());
        assertTrue(confirm.getHeight() > 0);
        assertTrue(ok[1] >= photo[1] + edit.imageView.getHeight());
        assertTrue(ok[1] + confirm.getHeight() <= edit.getWindow().getDecorView().getHeight());
        confirm.performClick();
        RecordedRequest upload = server.awaitRequest(UPLOAD);
        AppUi.await(() -> edit.isFinishing());

        assertNotNull(upload);
        assertEquals("POST", upload.getMethod());
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = upload.getBody().readString(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"upfile\""));
        // A 300x300 JPEG of the framed part, not the 600x600 original.
        int start = body.indexOf("\r\n\r\n") + 4;
        byte[] jpeg = body.substring(start, body.lastIndexOf("\r\n-----")).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(ActivityUploadIconEdit.ICON_SIZE, sent.getWidth());
        assertEquals(ActivityUploadIconEdit.ICON_SIZE, sent.getHeight());
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(shadowOf(edit).getResultIntent().getStringExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE).contains("a.jpg"));
    }

    @Test
    public void theUploadedAvatarIsKeptToShowForTheAccount() throws Exception {
        final ActivityUploadIconEdit edit = editPhoto();
        server.enqueue(UPLOAD, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"avatar\":\"https://img.example/a.jpg\"}}"));

        button(edit.enterButtons, 1).performClick();
        server.awaitRequest(UPLOAD);
        AppUi.await(() -> edit.isFinishing());

        String avatar = PATH.getUsrHeadPicPath(Account.getInstance().getAvatar());
        assertTrue(new File(avatar).exists());
        Bitmap shown = VolleyLoader.getInstance().imageLoader.getCachedBitmap(avatar);
        assertNotNull(shown);
        assertFalse(shown.isRecycled());
    }

    @Test
    public void failedUploadSaysSoAndStays() throws Exception {
        final ActivityUploadIconEdit edit = editPhoto();
        server.enqueue(UPLOAD, new MockResponse().setResponseCode(500));
        int toasts = ShadowToast.shownToastCount();

        button(edit.enterButtons, 1).performClick();
        assertNotNull(server.awaitRequest(UPLOAD));

        assertEquals(edit.getString(R.string.upload_icon_msg_error), AppUi.awaitToast(toasts));
        assertFalse(edit.isFinishing());
        assertFalse(new File(edit.cachePath).exists());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsNotUploaded() throws Exception {
        UploadIconUtil.mIsSlice = false;
        // As on a device, a file that is no picture decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAPicture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        AppUi.onTop(ActivityUploadIcon.class);
        ActivityController<ActivityUploadIcon> picker = Robolectric.buildActivity(ActivityUploadIcon.class).setup();
        AppUi.idle();
        Album album = new Album("2", notAPicture.getAbsolutePath(), "Camera", "notes", Album.TYPE_PHOTO, 0, 0, "image/jpeg");

        picker.get().handleMessage(Message.obtain(null, PhotoGridAdapter.MSG_PHOTO_PICKED, album));
        server.awaitCallsDone();

        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith(UPLOAD));
        }
        picker.pause().stop().destroy();
    }

    @Test
    public void pickerHandsTheEditResultToItsCaller() throws Exception {
        AppUi.onTop(ActivityUploadIcon.class);
        ActivityController<ActivityUploadIcon> picker = Robolectric.buildActivity(ActivityUploadIcon.class).setup();
        AppUi.idle();
        Intent result = new Intent().putExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE, "{\"code\":0}");

        picker.get().onActivityResult(188, Activity.RESULT_OK, result);

        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals("{\"code\":0}", shadowOf(picker.get()).getResultIntent().getStringExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE));
        picker.pause().stop().destroy();
    }

    @Test
    public void aCameraShotGoesToTheEditScreenWhoseResultComesBack() throws Exception {
        AppUi.onTop(ActivityUploadIcon.class);
        ActivityController<ActivityUploadIcon> picker = Robolectric.buildActivity(ActivityUploadIcon.class).setup();
        AppUi.idle();

        picker.get().onActivityResult(186, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult edit = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(ActivityUploadIconEdit.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(188, edit.requestCode);
        picker.pause().stop().destroy();
    }
}
