package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import testsupport.TestServer;
import app.launch.BookBrowserLauncher;
import app.readstat.ReadTimeDao;
import local.shelf.LocalBookImporter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class ReadTimeProbeTest {
    @Rule public final TestServer server = new TestServer();
    @Test
    public void probe() throws Exception {
        prepareStartedApp();
        File book = writeTxt("Store.txt", 3, 30);
        assertTrue(LocalBookImporter.getInstance().addBookToShelf(book.getPath()));
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        item.mBookID = 1001;
        DBAdapter.getInstance().updateBook(item);
        onTop(Activity.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(host);
        BookBrowserLauncher.openBookItem(DBAdapter.getInstance().queryBook(book.getPath()), 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(intent);
        BookBrowserFragment f = reader.get().bookBrowserFragment;
        System.out.println("PROBE tts=" + f.ttsController + " finishing=" + reader.get().isFinishing() + " toast=" + latestToast());
        shadowIdleFor(90_000);
        reader.pause();
        System.out.println("PROBE rows=" + ReadTimeDao.getInstance().queryBeans(1, 1001, f.ttsController == null ? "" : f.ttsController.userName));
        for (okhttp3.mockwebserver.RecordedRequest r : server.requests()) System.out.println("PROBE req " + TestServer.url(r).encodedPath());
    }
}
