package com.torbedor.iReader.batch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.adapter.DownloadPagerAdapter;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;

import album.download.DownloadFactory;
import album.download.PathProvider;
import app.voice3.AudioFixture;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The downloads of an album. From the batch download page the bubble opens the download
 * manager; its downloaded tab lists the album, whose row opens the album's detail page, where a
 * chapter is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDetailFragmentTest {

    @Rule public final TestServer server = new TestServer();

    private PathProvider paths;

    @Before
    public void setUp() {
        FreshStart.reset();
        new AudioFixture(server);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        paths = DownloadFactory.getInstance().createPathProvider(26);
    }

    /** The view of the row at position, the list laid out on a phone's screen. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    private DownloadFragment downloads;

    /**
     * Opens the detail page of an album whose chapters 1..downloaded were downloaded before: the
     * batch download page (which saves the album's info), its bubble, the downloaded tab's row.
     */
    private DownloadDetailFragment openDetail(int album, int downloaded) throws Exception {
        for (int i = 1; i <= downloaded; i++) {
            FILE.writeFile(("audio" + i).getBytes(), paths.getAudioFilePath(String.valueOf(album), i));
        }
        server.enqueue("/zybk/api/ting/detail/batchprogram", new MockResponse().setBody(SelectionsFragmentTest.chapterList(3)));
        server.enqueue("/zybk/api/ting/detail/play", new MockResponse().setBody(SelectionsFragmentTest.albumInfo(album, 3)));
        final SelectionsFragment selections = MiscFixture.open("page://main/SelectionsFragment?id=" + album + "&reqType=26&name=Album", null);
        MiscFixture.waitFor(() -> selections.downloadAdapter.getItemCount() == 3
                && new File(paths.getBookPackPath(String.valueOf(album))).length() > 0);
        // The downloaded chapters can't be picked again.
        assertEquals(2, selections.downloadAdapter.getData().get(0).mCheckStatus);

        AppUi.tap(selections.bubbleView);
        MiscFixture.idle();
        downloads = (DownloadFragment) MiscFixture.container.get().getCoverFragmentManager().getTopFragment();
        MiscFixture.waitFor(() -> position(album) >= 0);
        downloads.viewPager.setCurrentItem(DownloadPagerAdapter.TAB_DOWNLOADED);
        MiscFixture.idle();
        AppUi.tap(row(downloads.downloadedPanel.getRecyclerView(), position(album)).itemView);
        MiscFixture.idle();
        final DownloadDetailFragment detail = (DownloadDetailFragment) MiscFixture.container.get().getCoverFragmentManager().getTopFragment();
        MiscFixture.waitFor(() -> detail.adapter.getItemCount() == downloaded);
        return detail;
    }

    /** Where the album is in the downloaded tab's list, -1 when it's not listed. */
    private int position(int album) {
        for (int i = 0; i < downloads.downloadedAdapter.getItemCount(); i++) {
            if (String.valueOf(album).equals(downloads.downloadedAdapter.items.get(i).getBookId())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theDownloadedAlbumOpensItsChaptersAndADeletedChapterLeavesDiskAndList() throws Exception {
        final DownloadDetailFragment detail = openDetail(7201, 2);
        assertEquals("Album", detail.getPresenter().getTitle());

        ChapterBean first = (ChapterBean) detail.adapter.items.get(0);
        int deleted = first.mChapterId;
        AppUi.tap(((app.download2.DownloadViewHolder) row(detail.recyclerView, 0)).arrowView);
        MiscFixture.idle();
        MiscFixture.clickInDialog("Delete");
        MiscFixture.waitFor(() -> detail.adapter.getItemCount() == 1);
        assertFalse(new File(paths.getAudioFilePath("7201", deleted)).exists());
        assertTrue(new File(paths.getAudioFilePath("7201", 3 - deleted)).exists());
    }

    @Test
    public void anAlbumWhosePackFileWasCutShortLeavesTheOthersListed() throws Exception {
        FILE.writeFile("audio1".getBytes(), paths.getAudioFilePath("7299", 1));
        FILE.writeFile("{\"bookInfo\":{\"bookId\":72".getBytes(), paths.getBookPackPath("7299"));
        openDetail(7203, 1);
        assertEquals(-1, position(7299));
    }

    @Test
    public void deletingEveryChapterInManageModeClosesTheAlbum() throws Exception {
        final DownloadDetailFragment detail = openDetail(7202, 2);
        MiscFixture.layout(MiscFixture.container.get());
        AppUi.tap(detail.manageView.manageText);
        MiscFixture.idle();
        MiscFixture.waitFor(() -> detail.deleteView.getVisibility() == View.VISIBLE && detail.adapter.editMode);
        AppUi.tap(detail.deleteView.selectAllText);
        assertEquals(2, detail.adapter.getCheckedItems().size());
        AppUi.tap(detail.deleteView.deleteButton);
        MiscFixture.idle();
        MiscFixture.clickInDialog("Delete");

        // The emptied page slides away (its close animation runs as the screen is drawn).
        final android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        MiscFixture.waitFor(() -> {
            MiscFixture.container.get().getWindow().getDecorView().draw(screen);
            return MiscFixture.container.get().getCoverFragmentManager().getTopFragment() == downloads;
        });
        assertFalse(new File(paths.getAudioFilePath("7202", 1)).exists());
        assertFalse(new File(paths.getAudioFilePath("7202", 2)).exists());
        // The album leaves the downloaded list.
        MiscFixture.waitFor(() -> position(7202) == -1);
    }
}
