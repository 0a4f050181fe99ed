package com.torbedor.iReader.bookshelf.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.bookshelf2.BookShelfManager;
import app.db.TmpBookPrefs;
import app.page.PageRouter;
import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;
import bookshelf.cell.BookShelfCellView;
import local.shelf.LocalBookImporter;

/**
 * Shared set-up of the shelf tests: tiny TXT books put on the shelf by the app's own importer,
 * and the shelf pages opened the way the program opens them (PageRouter into ActivityContainer).
 */
public final class ShelfFixture {

    private ShelfFixture() {
    }

    /**
     * Starts a test as the app in use on a phone: a first start (testsupport.FreshStart: the
     * app's once-per-process state and the last test's database and preferences dropped) with the
     * privacy terms agreed, so the first page runs the app's init; storage mounted with room to
     * spare; an empty shelf in normal mode; and no tap in the last half second (Util.inQuickClick
     * would drop the next one).
     */
    public static void freshShelf() {
        FreshStart.reset();
        PrivacyDialogHelper.applyPrivacyChoice(true);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        TmpBookPrefs.instance = null;
        Util.lastClickTime = -1;
        BookShelfManager.getInstance().enterNormalMode();
        BookShelfManager.getInstance().clearExpanded();
        BookShelfManager.getInstance().refreshBooks();
    }

    /** A two-chapter TXT named name in the app's files dir. */
    public static File txt(String name) throws IOException {
        String text = "第1章 开始\n" + name + " 的第一段。\n第2章 结束\n" + name + " 的最后一段。\n";
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    /** Puts the file on the shelf with LocalBookImporter and returns its booklist row. */
    public static BookItem importBook(File file) {
        assertTrue(LocalBookImporter.getInstance().addBookToShelf(file.getPath()));
        BookItem item = DBAdapter.getInstance().queryBook(file.getPath());
        assertNotNull(item);
        return item;
    }

    /** A plain activity to start pages from. */
    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Opens the page of fragmentClass as BookShelfPresenter.openBookShelfAll does (a class URL in a
     * new ActivityContainer) and returns the page shown.
     */
    @SuppressWarnings("unchecked")
    public static <T> T open(Class<T> fragmentClass) {
        Activity from = host();
        assertTrue(PageRouter.openUrlFromPage(from, PluginUtil.makeClassUrl(fragmentClass), null, 0, true));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        FreshStart.onTop(ActivityContainer.class);
        ActivityController<ActivityContainer> controller = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
        idle();
        return (T) controller.get().getCoverFragmentManager().getTopFragment();
    }

    /**
     * Waits as a user does between taps, so the next tap is not dropped as a double tap
     * (Util.inQuickClick reads the wall clock).
     */
    public static void pause() throws InterruptedException {
        Thread.sleep(Util.INTERVAL + 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.INTERVAL + 10));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until check answers true, for work done on other threads or later. */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        // Counted in real sleeps: the clock the test reads is the looper's, which idleFor moves.
        for (int i = 0; i < 500; i++) {
            // Runs what is due and lets 100 ms pass, so animations and delayed posts finish too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
            if (check.call()) {
                return;
            }
            // Real time for the app's threads (downloads, unzips) on a slow machine.
            Thread.sleep(60);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Draws the current screen once, as the display does every frame: the page container moves
     * its sliding pages (opening, closing) while it draws.
     */
    public static void drawFrame() {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            View decor = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
        }
    }

    /** The book cells the list shows, in order, after laying it out again. */
    public static List<BookShelfCellView> cells(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<BookShelfCellView> cells = new ArrayList<BookShelfCellView>();
        collect(list, cells);
        return cells;
    }

    private static void collect(View view, List<BookShelfCellView> out) {
        if (view instanceof BookShelfCellView) {
            out.add((BookShelfCellView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first TextView under root showing text, or null. */
    public static TextView textView(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The titles the cells show. */
    public static List<String> titles(RecyclerView list) {
        List<String> names = new ArrayList<String>();
        for (BookShelfCellView cell : cells(list)) {
            names.add(cell.title.getText().toString());
        }
        return names;
    }
}
