package com.torbedor.iReader.fileDownload.UI;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.reader.util.FontManager;
import download.list.DownloadTask;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAllFontTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    /** A TrueType file holding only a 'name' table whose full name (zh-CN) is name. */
    static byte[] font(String name) throws Exception {
        byte[] text = name.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000);  // sfnt version
        out.writeShort(1);         // one table
        out.writeShort(16);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(0x6E616D65);  // 'name'
        out.writeInt(0);
        out.writeInt(28);          // offset of the table
        out.writeInt(18 + text.length);
        out.writeShort(0);         // name table format
        out.writeShort(1);         // one record
        out.writeShort(18);        // strings start
        out.writeShort(3);         // Windows
        out.writeShort(1);         // Unicode BMP
        out.writeShort(0x0804);    // zh-CN
        out.writeShort(4);         // full name
        out.writeShort(text.length);
        out.writeShort(0);
        out.write(text);
        return bytes.toByteArray();
    }

    private static final String LIST = "{\"Result\":[{\"Type\":10,\"ShowName\":\"测试宋体\",\"FileName\":\"cs.ttf\","
            + "\"DownloadUrl\":\"https://ir.bookhub.example/font/cs.ttf\",\"Size\":\"1K\"}]}";

    /** The row of the Chinese page showing the font named name, or -1. */
    private static int row(ActivityAllFont page, String name) {
        ListView list = page.pagerAdapter.getPageListView(0);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            DownloadTask item = (DownloadTask) list.getAdapter().getItem(i);
            if (name.equals(item.name)) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(ActivityAllFont page, int row) {
        ListView list = page.pagerAdapter.getPageListView(0);
        return list.getAdapter().getView(row, null, list);
    }

    @Test
    public void turnedOnTheEnglishTabTheChineseTabStillListsTheChineseFonts() throws Exception {
        ActivityController<ActivityAllFont> controller = Robolectric.buildActivity(ActivityAllFont.class).setup();
        controller.get().viewPager.setCurrentItem(1);
        // The phone is turned while the English tab shows.
        controller.recreate();
        final ActivityAllFont page = controller.get();
        waitFor(() -> page.pagerAdapter != null && page.pagerAdapter.getPageListView(0) != null);

        assertEquals(0, row(page, ActivityAllFont.SYSTEM_FONT));
        assertEquals(-1, row(page, ActivityAllFont.FOLLOW_CHINESE));
    }

    @Test
    public void aFontFromTheListDownloadsAndBecomesTheReadingFont() throws Exception {
        // The Chinese and the English pages each ask for their list.
        server.enqueue("/zybk/api/sys/resource", new MockResponse().setBody(LIST));
        server.enqueue("/zybk/api/sys/resource", new MockResponse().setBody(LIST));
        final byte[] ttf = font("测试宋体");
        server.enqueue("/font/cs.ttf", new MockResponse().setBody(new Buffer().write(ttf)));
        ActivityController<ActivityAllFont> controller = Robolectric.buildActivity(ActivityAllFont.class).setup();
        final ActivityAllFont page = controller.get();

        waitFor(() -> row(page, "测试宋体") >= 0);
        final DownloadTask font = (DownloadTask) page.pagerAdapter.getPageListView(0).getAdapter().getItem(row(page, "测试宋体"));
        assertEquals(0, font.progress.status);
        rowView(page, row(page, "测试宋体")).performClick();

        final File file = new File(font.progress.filePath);
        waitFor(() -> font.progress.status == 4 && file.exists());
        assertTrue(Arrays.equals(ttf, Files.readAllBytes(file.toPath())));
        waitFor(() -> FontManager.getInstance().hasFont("测试宋体"));

        rowView(page, row(page, "测试宋体")).performClick();
        assertEquals("测试宋体", ConfigMgr.getInstance().getReadConfig().mFontFamily);
        // English follows Chinese unless it was given a font of its own.
        assertEquals("测试宋体", ConfigMgr.getInstance().getReadConfig().mFontEnFamily);

        // The font file is gone when the page comes back: reading falls back to the system font.
        assertTrue(file.delete());
        controller.pause().resume();
        assertEquals(ActivityAllFont.SYSTEM_FONT, ConfigMgr.getInstance().getReadConfig().mFontFamily);
    }
}
