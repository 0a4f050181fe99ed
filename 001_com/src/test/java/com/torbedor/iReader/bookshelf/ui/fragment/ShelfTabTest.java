package com.torbedor.iReader.bookshelf.ui.fragment;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;
import static testsupport.FreshStart.onTop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import org.robolectric.shadows.ShadowDialog;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.MainTabs;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfTabTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    /** The main screen on its shelf tab, as the user reaches it. */
    static AbsBookShelfFragment shelfTab() throws Exception {
        onTop(ActivityBookShelf.class);
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle();
        pause();
        main.mainTabFragment.tabLayout.getTabView(MainTabs.TAB_SHELF).performClick();
        idle();
        return (AbsBookShelfFragment) main.mainTabFragment.tabEntries[MainTabs.TAB_SHELF].fragment;
    }

    @Test
    public void theShelfTabListsTheBooksAndThisWeeksReadingTime() throws Exception {
        server.enqueue("/zybk/api/bookstore/info", new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":{\"readTimeTips\":\"本周已读 42 分钟\",\"exchangeCoinsPercent\":45,\"welfareUrl\":\"https://ir.bookhub.example/welfare\"}}"));
        importBook(txt("Alpha.txt"));
        importBook(txt("Beta.txt"));

        final BookShelfAllFragment shelf = (BookShelfAllFragment) shelfTab();
        assertTrue(shelf.gridMode);
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(shelf.recyclerView));

        RecordedRequest request = server.awaitRequest("/zybk/api/bookstore/info");
        assertNotNull(request);
        waitFor(() -> shelf.readTimeDesc != null && "本周已读 42 分钟".equals(shelf.readTimeDesc.getText().toString()));
        assertEquals(View.VISIBLE, shelf.readTimeView.getVisibility());
    }

    @Test
    public void theBigCoverShelfShowsTheLatestBookAndOpensTheWholeShelf() throws Exception {
        // The grid asks first, then the big-cover page.
        for (int i = 0; i < 2; i++) {
            server.enqueue("/zybk/api/bookstore/info", new MockResponse().setBody(
                    "{\"code\":0,\"msg\":\"\",\"body\":{\"readTimeTips\":\"本周已读 7 分钟\",\"exchangeCoinsPercent\":10}}"));
        }
        importBook(txt("Alpha.txt"));
        importBook(txt("Beta.txt"));
        AbsBookShelfFragment grid = shelfTab();
        MainTabFragment tabs = (MainTabFragment) grid.getCoverFragmentManager().getTopFragment();

        pause();
        ((BookShelfAllFragmentBase) grid).getMoreMenuButton().performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.layout_one_book).performClick();
        idle();

        final BookShelfFragment big = (BookShelfFragment) tabs.tabEntries[MainTabs.TAB_SHELF].fragment;
        assertFalse(SPHelperTemp.getInstance().getBoolean("KEY_SHELF_ALL_BOOK", true));
        assertEquals("Beta", big.bookNameView.getText().toString());
        assertEquals(View.GONE, big.blankLayout.getVisibility());
        waitFor(() -> "本周已读 7 分钟".equals(big.readTimeDescView.getText().toString()));

        pause();
        textView(big.mToolbar, APP.getString(R.string.bookshelf_all_title)).performClick();
        Intent all = shadowOf(big.getActivity()).getNextStartedActivity();
        assertEquals(ActivityContainer.class.getName(), all.getComponent().getClassName());
        assertTrue(all.getStringExtra("url").contains(BookShelfAllFragment.class.getName()));
    }
}
