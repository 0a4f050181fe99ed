package com.torbedor.iReader.fileDownload.UI;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;
import static testsupport.FreshStart.onTop;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.ThemeListRecyclerAdapter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.vellelor.iReaderFree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySkinTest {

    private static final String LIST_PATH = "/zyapi/bookstore/gettheme";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    /** A skin archive: a values file that recolours the theme's font colour. */
    static byte[] skin(String color) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("values.xml"));
        zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources><color name=\"theme_color_font\">" + color
                + "</color></resources>").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static String list(String name, String file) {
        return "{\"Result\":[{\"Type\":2,\"ShowName\":\"" + name + "\",\"FileName\":\"" + file + "\","
                + "\"DownloadUrl\":\"https://ir.bookhub.example/skin/" + file + "\",\"Size\":\"1K\",\"Category\":\"Dark\"}]}";
    }

    /** Taps the cell of the skin named name in the list; false while it is not shown. */
    private static boolean tapSkin(ActivitySkin page, String name) {
        RecyclerView list = page.recyclerView;
        cells(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ThemeListRecyclerAdapter.ThemeItemViewHolder) {
                ThemeListRecyclerAdapter.ThemeItemViewHolder item = (ThemeListRecyclerAdapter.ThemeItemViewHolder) holder;
                if (name.equals(item.titleView.getText().toString())) {
                    return item.skinView.performClick();
                }
            }
        }
        return false;
    }

    @Test
    public void aSkinFromTheListDownloadsAndIsWorn() throws Exception {
        server.enqueue(LIST_PATH, new MockResponse().setBody(list("Night Blue", "nightblue.zip")));
        // The archive comes once the tap has been handled, as over a real network.
        CountDownLatch tapped = new CountDownLatch(1);
        server.enqueue("/skin/nightblue.zip", new MockResponse().setBody(new Buffer().write(skin("#FF112233"))), tapped);
        onTop(ActivitySkin.class);
        final ActivitySkin page = Robolectric.buildActivity(ActivitySkin.class).setup().get();

        waitFor(() -> tapSkin(page, "Night Blue"));
        idle();
        ThemeDetailFragment detail = page.detailFragment;
        assertSame(detail, page.getCoverFragmentManager().getTopFragment());
        View button = detail.getView().findViewById(R.id.tv_download_item_Status);
        button.performClick();
        tapped.countDown();

        final File worn = new File(FileDownloadConfig.getSkinUnzipDstPath("Night Blue") + File.separator + "zy.skin");
        waitFor(() -> "Night Blue".equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
        assertTrue(worn.exists());
        assertEquals(0xFF112233, ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }
}
