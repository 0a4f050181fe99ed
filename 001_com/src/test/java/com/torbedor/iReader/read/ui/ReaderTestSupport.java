package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ZYToast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPicture;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.launch.BookBrowserLauncher;
import testsupport.FreshStart;
import privacy.PrivacyDialogHelper;
import local.shelf.LocalBookImporter;

/**
 * Shared set-up of the reader tests: a device with mounted storage and free space, tiny books
 * written into the app's files dir, and the reader opened the way the program opens a local
 * file (LocalBookImporter puts it on the shelf and BookBrowserLauncher starts the reader).
 * Tests that open the reader run with {@code @Config(shadows = ReaderTestSupport.SizedPicture.class)}.
 */
public final class ReaderTestSupport {

    private ReaderTestSupport() {
    }

    /**
     * Robolectric's legacy Picture can't record a 0x0 picture, which Android allows and the
     * highlighter uses to clear its overlay; this records into one pixel instead.
     */
    @Implements(Picture.class)
    public static class SizedPicture extends ShadowPicture {
        @Implementation
        protected Canvas beginRecording(int width, int height) {
            return super.beginRecording(Math.max(width, 1), Math.max(height, 1));
        }
    }

    /**
     * A phone that has been through the app's start: testsupport.FreshStart for the state
     * Robolectric keeps between tests, storage with room to spare, and the display metrics the
     * start reads (APP.initAPP, through Device.reloadChannel), which the reader's font sizes rest on.
     */
    public static void prepareDevice() {
        FreshStart.reset();
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        DeviceInfor.init(APP.getAppContext());
        // The reading guide counts as seen; a test of the first read clears this.
        SPHelperTemp.getInstance().setBoolean("GuideReadCenter", true);
        // No toast of an earlier test counts as still showing.
        ZYToast.setCurrentToast(null);
        ZYToast.setCurrentText(null);
    }

    /**
     * prepareDevice, then the start of a user who has accepted the privacy terms: the app's own
     * start-up work on the welcome page (APP.initAPPOnWelcome: paths, preferences, the database
     * with its statistics tables, skin). It sends requests, so the test needs a TestServer rule.
     */
    public static void prepareStartedApp() {
        prepareDevice();
        SPHelperTemp.getInstance().setBoolean("privacyDialogConfirm", true);
        PrivacyDialogHelper.loadAgreedState();
        APP.initAPPOnWelcome();
    }

    /** The task's top activity, see FreshStart.onTop. */
    public static void onTop(Class<? extends Activity> cls) {
        FreshStart.onTop(cls);
    }

    /** A TXT of a few chapters ("第N章 标题N"), each of the given number of paragraphs. */
    public static File writeTxt(String name, int chapters, int paragraphs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append('\n');
            for (int p = 1; p <= paragraphs; p++) {
                sb.append("这是第").append(c).append("章的第").append(p).append("段，一些用来填满页面的文字。\n");
            }
        }
        return write(name, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An EPUB of two XHTML chapters with a toc.ncx naming them. */
    public static File writeEpub(String name) throws IOException {
        return writeEpub(name, null, null);
    }

    /** The same EPUB with one more file (say a sound the pages play) stored under entryName. */
    public static File writeEpub(String name, String entryName, byte[] entry) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (entryName != null) {
                zip.putNextEntry(new ZipEntry(entryName));
                zip.write(entry);
                zip.closeEntry();
            }
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", CONTAINER);
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                    + " version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>小书</dc:title><dc:creator>某人</dc:creator></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                    + "<navPoint id=\"n1\"><navLabel><text>开端</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\"><navLabel><text>结局</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
                    + "</navMap></ncx>");
            entry(zip, "OEBPS/c1.xhtml", xhtml("开端", "从前有一座山。", "山里有一座庙。"));
            entry(zip, "OEBPS/c2.xhtml", xhtml("结局", "庙里有个老和尚。", "故事讲完了。"));
        }
        return file;
    }

    private static final String CONTAINER = "<?xml version=\"1.0\"?><container version=\"1.0\""
            + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
            + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";

    /** A broken EPUB: its container file names a package file (OEBPS/content.opf) it doesn't hold. */
    public static File writeEpubWithoutPackage(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", CONTAINER);
        }
        return file;
    }

    private static String xhtml(String title, String... paragraphs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body>");
        for (String p : paragraphs) {
            sb.append("<p>").append(p).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    public static File write(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Imports the file the way the local-file screen does (onto the shelf, then open) from a
     * plain host activity, and returns the intent that starts the reader.
     */
    public static Intent importAndOpen(File book) {
        FreshStart.onTop(Activity.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(host);
        LocalBookImporter.importFile(LocalBookImporter.getInstance(), book.getPath());
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the reader was not started for " + book);
        }
        return intent;
    }

    /**
     * A book of the store (id bookId) that has been downloaded to the shelf, opened the way the
     * app opens a store book to read (BookBrowserLauncher.openBookWithFlags); with hidden, it is
     * opened to read without being kept on the shelf. The stand-in engine reads no store data from
     * the file, so once the book is open the session takes the file's id (0); what the reader set up
     * from the shelf record before that (its read-time counter) keeps the store id.
     */
    public static Intent openStoreBook(File book, int bookId, boolean hidden) {
        assertTrue(LocalBookImporter.getInstance().addBookToShelf(book.getPath()));
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        item.mBookID = bookId;
        DBAdapter.getInstance().updateBook(item);
        FreshStart.onTop(Activity.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(host);
        BookBrowserLauncher.openBookWithFlags(book.getPath(), bookId, 0, false, hidden, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the reader was not started for " + book);
        }
        return intent;
    }

    /** Starts the reader for the intent and runs the main looper once. */
    public static ActivityController<Activity_BookBrowser_TXT> startReaderNoWait(Intent intent) {
        FreshStart.onTop(Activity_BookBrowser_TXT.class);
        ActivityController<Activity_BookBrowser_TXT> controller =
                Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the reader for the intent and waits until the engine has divided the book. */
    public static ActivityController<Activity_BookBrowser_TXT> startReader(Intent intent) {
        FreshStart.onTop(Activity_BookBrowser_TXT.class);
        ActivityController<Activity_BookBrowser_TXT> controller =
                Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
        final BookBrowserFragment fragment = controller.get().bookBrowserFragment;
        waitFor(() -> fragment.layoutCore != null && fragment.layoutCore.isDividePageFinished());
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most fifteen seconds (a slow machine). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the last toast the app showed (its toasts carry their own text view). */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /** Runs what is due on the main looper. */
    public static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on for the given time, as animations and delays need. */
    public static void shadowIdleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A click on the view, after a pause long enough that the app takes it as a new click. */
    public static void click(View view) {
        Util.lastClickTime = 0;
        assertTrue("not clickable: " + view, view.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The first view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself or its nearest ancestor that takes clicks. */
    public static View clickable(View view) {
        View v = view;
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /** A finger held on the view at (x, y) until it counts as a long press, then lifted. */
    public static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the view at (x, y). */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        e = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        // Past the double-tap timeout, so the next tap is a tap of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}
