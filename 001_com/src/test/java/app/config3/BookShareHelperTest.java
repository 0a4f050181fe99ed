package app.config3;

import static com.torbedor.iReader.bookshelf.ui.fragment.ShelfFixture.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReaderFree.R;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bookshelf.presenter.BookShelfBasePresenter;
import bookshelf.cell.BookShelfCellView;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BookShareHelperTest {

    private static final String SHARE_INFO = "/zybk/api/book/share";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        freshShelf();
    }

    private static BookShelfCellView cell(BookShelfAllFragment page, String title) {
        for (BookShelfCellView cell : cells(page.recyclerView)) {
            if (title.equals(cell.title.getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    /** Selects the book on the shelf and opens its "more" menu; returns the menu's list. */
    private static ListView bookMenu(BookShelfAllFragment page, String title) throws Exception {
        pause();
        assertTrue(cell(page, title).performLongClick());
        page.moreButton.performClick();
        return ((BookShelfBasePresenter) page.mPresenter).menuHelper.mListView;
    }

    private static int position(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void sharingAStoreBookFetchesItsCardAndSendsItToWeChatWhichIsNotInstalled() throws Exception {
        File file = txt("Store.txt");
        BookItem item = new BookItem(file.getPath());
        item.mBookID = 1001;
        item.mName = "Store";
        item.mType = 1;
        item.mCoverPath = "0";
        DBAdapter.getInstance().insertBook(item);
        server.enqueue(SHARE_INFO, new MockResponse().setBody("{\"code\":0,\"body\":{\"book\":{\"isPresent\":false}}}"));
        BookShelfAllFragment page = open(BookShelfAllFragment.class);

        ListView menu = bookMenu(page, "Store");
        int share = position(menu, BookShelfBasePresenter.ITEM_SHARE);
        pause();
        assertTrue(menu.performItemClick(null, share, BookShelfBasePresenter.ITEM_SHARE));

        RecordedRequest request = server.awaitRequest(SHARE_INFO);
        assertTrue(request.getBody().readUtf8().contains("bookId=1001"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_share_mode_wx) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Store", ((TextView) card.findViewById(R.id.bookshelf_share_bookname)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.bookshelf_share_mode_present).getVisibility());

        card.findViewById(R.id.bookshelf_share_mode_wx).performClick();
        idle();
        assertFalse(card.isShowing());
        assertEquals(APP.getString(R.string.WXAppInstalled_noSpace), toastText());
    }

    @Test
    public void aLocalBookCannotBeShared() throws Exception {
        importBook(txt("Mine.txt"));
        BookShelfAllFragment page = open(BookShelfAllFragment.class);

        ListView menu = bookMenu(page, "Mine");
        int share = position(menu, BookShelfBasePresenter.ITEM_SHARE);
        View row = menu.getAdapter().getView(share, null, menu);
        assertTrue("a disabled row takes the tap itself", row.isClickable());
        View other = menu.getAdapter().getView(position(menu, BookShelfBasePresenter.ITEM_CANCEL), null, menu);
        assertFalse(other.isClickable());
    }
}
