package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;

/**
 * A book file another app sends to the launcher activity while the app is running (the
 * shelf open): it is put on the shelf and opened in the reader; the launcher activity closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityFileTest {

    Activity shelf;

    @Before
    public void setUp() {
        FreshStart.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The running app: agreed to, started once, its shelf in front.
        PrivacyDialogHelper.applyPrivacyChoice(true);
        APP.initAPPOnWelcome();
        assertTrue(APP.isInited());
        FreshStart.onTop(ActivityBookShelf.class);
        shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityBookShelf.class)).setup().get();
        idle();
        shadowOf(shelf).clearNextStartedActivities();
    }

    @Test
    public void fileSentByAnotherAppGoesOnTheShelfAndOpensInTheReader() throws Exception {
        File book = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.txt"));
        WelcomeActivity welcome = send(Uri.fromFile(book));

        assertTrue(welcome.isFinishing());
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        assertNotNull(item);
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getPath(), reader.getStringExtra(Activity_BookBrowser_TXT.filePathExtra));
    }

    @Test
    public void contentUriIsCopiedToTheCacheAndTheCopyOpened() throws Exception {
        Robolectric.setupContentProvider(SenderProvider.class, "sender.files");
        Uri shared = Uri.parse("content://sender.files/books/42");
        // The file's bytes as the resolver streams them (a ParcelFileDescriptor stream cannot be
        // closed under Robolectric on this JVM without opening java.io to it).
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream(CONTENT.getBytes(StandardCharsets.UTF_8)));
        WelcomeActivity welcome = send(shared);

        assertTrue(welcome.isFinishing());
        File copy = new File(PATH.getSdcardCache() + "shared.txt");
        assertTrue(copy.isFile());
        assertEquals(CONTENT, new String(java.nio.file.Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertNotNull(DBAdapter.getInstance().queryBook(copy.getPath()));
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(copy.getPath(), reader.getStringExtra(Activity_BookBrowser_TXT.filePathExtra));
    }

    @Test
    public void pdfGoesToTheShelfAndOtherTypesAreRefused() throws Exception {
        File pdf = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.pdf"));
        Uri pdfUri = Uri.fromFile(pdf);
        WelcomeActivity welcome = send(pdfUri);
        assertTrue(welcome.isFinishing());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());
        assertEquals(pdfUri, next.getData());

        File mobi = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.mobi"));
        send(Uri.fromFile(mobi));
        assertNull(DBAdapter.getInstance().queryBook(mobi.getPath()));
        assertNull(shadowOf(shelf).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.local_book_type_invalid), latestToast());
    }

    /** The running app takes the intent in onCreate and finishes, so the activity goes no further. */
    WelcomeActivity send(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).create().get();
        idle();
        return welcome;
    }

    static final String CONTENT = "第1章 开始\n一本别的应用发来的书。\n";

    static File write(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(CONTENT.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        return file;
    }

    static String latestToast() {
        return ((TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app's file, named as a file manager or mail app shares it. */
    public static class SenderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {"shared.txt", CONTENT.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
