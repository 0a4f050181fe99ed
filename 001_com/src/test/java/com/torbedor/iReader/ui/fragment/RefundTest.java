package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.bookshelf.presenter.BookShelfBasePresenter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

import static org.robolectric.Shadows.shadowOf;

/** Give back a purchased book: its refund page from the server, then refund or keep it. */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {

    static final int BOOK = 24601;
    static final String INFO = "/zybk/api/book/back";
    static final String STATUS = "/zyuc/api/asset/refundstatus";
    static final String REFUND = "/zyuc/api/asset/refund";
    static final String KEEP = "/zyuc/api/asset/keep";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;

    @Before
    public void signedIn() {
        FreshStart.reset();
        AppUi.onTop(ActivityContainer.class);
        Account.getInstance().accountInfo.userName = "u1001";
        RefundManager.refundBookIds = null;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private RefundFragment open(int bookId) {
        Intent intent = new Intent().putExtra("url", "page://main/RefundFragment").putExtra("refundBookId", bookId);
        controller = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
        AppUi.idle();
        return (RefundFragment) controller.get().getCoverFragmentManager().getTopFragment();
    }

    static MockResponse infoAnswer() {
        return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"bookInfo\":{\"displayBookName\":\"Night Train\","
                + "\"bookAuthor\":\"A. Writer\",\"picUrl\":\"\"},\"readInfo\":{\"readWordNum\":1200,\"rtTime\":3900,\"readingSpeed\":300},"
                + "\"noteInfo\":{\"totalNum\":2},\"noticeList\":[\"Refunds go back to your balance.\"]}}");
    }

    private RefundFragment openLoaded() throws Exception {
        server.enqueue(INFO, infoAnswer());
        final RefundFragment page = open(BOOK);
        assertNotNull(AppUi.awaitRequest(server, INFO));
        AppUi.await(() -> "Night Train".contentEquals(page.bookName.getText()));
        return page;
    }

    @Test
    public void refundFromTheShelfOpensThePageWithTheBookAndItsNotices() throws Exception {
        ShelfFixture.freshShelf();
        Account.getInstance().token = "tok";
        try {
            BookItem book = new BookItem(ShelfFixture.txt("Night Train.txt").getPath());
            book.mBookID = BOOK;
            book.mName = "Night Train";
            book.mType = 1;
            book.mCoverPath = "0";
            DBAdapter.getInstance().insertBook(book);
            final BookShelfAllFragment shelf = ShelfFixture.open(BookShelfAllFragment.class);
            ShelfFixture.pause();
            assertTrue(ShelfFixture.cells(shelf.recyclerView).get(0).performLongClick());
            shelf.moreButton.performClick();
            ListView menu = ((BookShelfBasePresenter) shelf.mPresenter).menuHelper.mListView;
            int refund = 0;
            while (menu.getAdapter().getItemId(refund) != BookShelfBasePresenter.ITEM_REFUND) {
                refund++;
            }
            server.enqueue(STATUS, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"status\":1}}"));
            server.enqueue(INFO, infoAnswer());
            ShelfFixture.pause();
            menu.performItemClick(null, refund, BookShelfBasePresenter.ITEM_REFUND);

            ShelfFixture.waitFor(() -> shelf.getCoverFragmentManager().getTopFragment() instanceof RefundFragment
                    && "Night Train".contentEquals(((RefundFragment) shelf.getCoverFragmentManager().getTopFragment()).bookName.getText()));
            RefundFragment page = (RefundFragment) shelf.getCoverFragmentManager().getTopFragment();
            assertEquals(String.valueOf(BOOK), TestServer.url(server.awaitRequest(STATUS)).queryParameter("bookId"));
            assertEquals("A. Writer", page.bookAuthor.getText().toString());
            assertEquals("Refunds go back to your balance.", ((TextView) page.noticeLayout.getChildAt(page.noticeLayout.getChildCount() - 1)).getText().toString());
        } finally {
            Account.getInstance().token = "";
        }
    }

    @Test
    public void refundedBookIsGivenBackAndThePageCloses() throws Exception {
        RefundFragment page = openLoaded();
        assertEquals(View.VISIBLE, page.contentRoot.getVisibility());
        assertEquals("A. Writer", page.bookAuthor.getText().toString());
        server.enqueue(REFUND, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        page.bottomRefundView.performClick();
        RecordedRequest refund = server.awaitRequest(REFUND);
        AppUi.await(() -> RefundManager.isRefund(BOOK));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(String.valueOf(BOOK), TestServer.url(refund).queryParameter("bookId"));
        assertTrue(RefundManager.isRefund(BOOK));
        assertEquals(page.getString(R.string.refund_refund_success), AppUi.awaitToast(toasts));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void refusedRefundSaysWhyAndKeepsThePage() throws Exception {
        RefundFragment page = openLoaded();
        server.enqueue(REFUND, new MockResponse().setBody("{\"code\":40001,\"msg\":\"read too much\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        page.bottomRefundView.performClick();
        assertNotNull(server.awaitRequest(REFUND));

        assertEquals("read too much", AppUi.awaitToast(toasts));
        assertFalse(RefundManager.isRefund(BOOK));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void keptBookStaysOwned() throws Exception {
        RefundFragment page = openLoaded();
        server.enqueue(KEEP, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        page.bottomLeftView.performClick();
        assertNotNull(server.awaitRequest(KEEP));

        assertEquals(page.getString(R.string.refund_left_success), AppUi.awaitToast(toasts));
        AppUi.await(() -> controller.get().isFinishing());
        assertTrue(controller.get().isFinishing());
        // The user keeps it: it is no longer offered for a refund.
        assertTrue(RefundManager.hasAsset(BOOK));
        assertFalse(RefundManager.canRefund(BOOK));
    }

    @Test
    public void pageWithoutABookOrInfoShowsItsErrorPage() throws Exception {
        int toasts = ShadowToast.shownToastCount();
        RefundFragment noBook = open(0);
        assertEquals(noBook.getString(R.string.error_data), AppUi.awaitToast(toasts));
        assertEquals(View.VISIBLE, noBook.defaultPage.getVisibility());
        controller.pause().stop().destroy();

        server.enqueue(INFO, new MockResponse().setBody("{\"code\":30001,\"msg\":\"not refundable\",\"body\":{}}"));
        toasts = ShadowToast.shownToastCount();
        RefundFragment refused = open(BOOK);
        assertEquals("not refundable", AppUi.awaitToast(toasts));
        assertEquals(View.VISIBLE, refused.defaultPage.getVisibility());
    }
}
