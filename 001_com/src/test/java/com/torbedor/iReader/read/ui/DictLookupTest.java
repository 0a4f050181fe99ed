package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.plugin.dict.PluginManager2;
import testsupport.TestServer;

/**
 * Looking up a selected word needs the dictionary plug-in; without it the selection menu
 * offers to install it, and the offer downloads it from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class DictLookupTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void withoutTheDictionaryTheMenuOffersToDownloadIt() throws Exception {
        prepareDevice();
        File book = writeTxt("Dict.txt", 2, 20);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        View page = fragment.contentRoot;
        longPress(page, 100, 150);
        View menu = (View) fragment.getWindowControl().getWindow(900000003);

        click(menu.findViewById(R.id.tex_read_highlight_dict));
        shadowIdleFor(500);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.dict_root_layout).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.dict_download_layout).getVisibility());
        assertEquals("Install dictionary", text(menu, R.id.dict_download_title));
        assertEquals("Download", text(menu, R.id.dict_download_status));

        // Download: the plug-in's file is asked for; the server has none, so it can be resumed.
        click(menu.findViewById(R.id.dict_download_status));
        waitFor(() -> "Resume".equals(text(menu, R.id.dict_download_status)));
        assertTrue(server.requests().stream().anyMatch(r -> TestServer.url(r).host().equals("files.example")));
        // The plug-in's code comes over https only.
        assertTrue(server.requests().stream().filter(r -> TestServer.url(r).host().equals("files.example"))
                .allMatch(r -> TestServer.url(r).isHttps()));
        assertNotNull(PluginManager2.getInstance().getPluginProperty("plugin_dict2"));
        assertEquals(PluginManager2.getDownloadPath("plugin_dict2"), PluginManager2.getInstance().getPluginProperty("plugin_dict2").getSavePath());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
