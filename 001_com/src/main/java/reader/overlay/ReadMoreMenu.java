/*
 * Builds and shows the reader's "more" drop-down list. showMoreMenu creates a WindowListSite sized
 * and placed from the caller's values, fills it with either the local-book item set or the regular
 * one based on the book's id, and shows it through the window control. Picking an item closes the
 * windows and passes a fixed code to the ListenerMenuBar stored in menuBar. A constructor must
 * leave bookItem non-null before showing, since the item set is chosen from its mBookID.
 */
package reader.overlay;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerSite;
import com.torbedor.iReader.ui.window.WindowListSite;

import app.reader.notes.BookSession;
import app.reader.AudioPlayHelper;
import reader.BookTypeUtil;

/**
 * 阅读菜单
 */
public class ReadMoreMenu
{
    /**
     * Stored by showWithBitmap only after the menu is shown; nothing here reads it.
     */
    public Bitmap bitmap;
    public ListenerMenuBar menuBar;
    public BookItem bookItem;
    public BookSession dataProvider;
    public Activity activity;

    /**
     * Only the BookSession constructor sets dataProvider. showMoreMenu reads the book from
     * bookItem to pick the item set.
     */
    public ReadMoreMenu(BookItem bookItem)
    {
        this.bookItem = bookItem;
    }

    /**
     * With a null session, both dataProvider and bookItem stay null.
     */
    public ReadMoreMenu(BookSession dataProvider)
    {
        this.dataProvider = dataProvider;
        if (dataProvider != null)
        {
            bookItem = dataProvider.getBookItem();
        }
    }

    /**
     * Loads the book record for this id from the database adapter.
     */
    public ReadMoreMenu(int bookId)
    {
        bookItem = DBAdapter.getInstance().queryBookID(bookId);
    }

    /**
     * The item listener reads menuBar through this accessor when an item is picked, so it gets the
     * menu bar stored by the latest showMoreMenu call.
     */
    public static ListenerMenuBar getMenuBar(ReadMoreMenu readMoreMenu)
    {
        return readMoreMenu.menuBar;
    }

    /**
     * The menu is shown first and the bitmap stored afterwards.
     */
    public void showWithBitmap(final Activity activity, final IWindowControl control, final ListenerMenuBar menuBar,
                               int topMargin, int width, Bitmap bitmap, boolean isNight)
    {
        show(activity, control, menuBar, topMargin, width, isNight);
        this.bitmap = bitmap;
    }

    /**
     * Shows the menu as non-TXT, with both AI flags false.
     */
    public void show(final Activity activity, final IWindowControl control, final ListenerMenuBar menuBar,
                     int topMargin, int width, boolean isNight)
    {
        showMoreMenu(activity, control, menuBar, topMargin, width, isNight, false, false, false);
    }

    public void showMoreMenu(final Activity activity, final IWindowControl control, final ListenerMenuBar menuBar,
                             int topMargin, int width, boolean isNight,
                             boolean isTXT, boolean isCanAILocal, boolean isAISupport)
    {
        // Both fields are replaced on every call.
        this.menuBar = menuBar;
        this.activity = activity;
        final WindowListSite menu = new WindowListSite(APP.getAppContext());
        menu.setWidth(width);
        menu.setIsTXT(isTXT);
        // Net offset is 6 dp: topMargin - 10 dp + 4 dp.
        menu.setTopMargin(topMargin - Util.dipToPixel(10) + Util.dipToPixel(4));
        menu.setRightMargin(Util.dipToPixel(activity, 10));
        menu.setItemHeight(Util.dipToPixel(44));
        menu.setBackgroundBody(R.drawable.read_more_list_bg);
        // The regular set also reflects whether audio is playing and the two AI flags; the
        // local-book set depends only on night mode.
        menu.setItems(BookTypeUtil.isZeroType(bookItem.mBookID)
                ? IMenu.initReadHeadMoreMenuForLocalBook(isNight)
                : IMenu.initReadHeadMoreMenu(AudioPlayHelper.isPlaying(), isNight, isCanAILocal, isAISupport));
        // The night icon color is set only when isNight is false.
        if (!isNight)
        {
            menu.setNightIconColor(ContextCompat.getColor(activity, R.color.nightReadIcon));
        }
        menu.setListenerSite(new ListenerSite()
        {
            @Override
            public void onSite(MenuItem item)
            {
                // Both window ids are dismissed and the list closed without animation before the
                // menu bar action runs.
                control.dissmiss(900000001);
                control.dissmiss(900000000);
                menu.closeWithoutAnimation();
                // 菜单项 id 映射为菜单栏事件
                switch (item.mId)
                {
                    // Each listed item id maps to one menu bar code passed as the second argument,
                    // for example 20 to 2 and 34 to 23. Any other id only closes the menu.
                    case 20:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 2, 0, 0);
                        break;
                    case 21:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 3, 0, 0);
                        break;
                    case 25:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 12, 0, 0);
                        break;
                    case 37:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 24, 0, 0);
                        break;
                    case 28:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 16, 0, 0);
                        break;
                    case 29:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 17, 0, 0);
                        break;
                    case 32:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 32, 0, 0);
                        break;
                    case 33:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 33, 0, 0);
                        break;
                    case 34:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 23, 0, 0);
                        break;
                    case 35:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 25, 0, 0);
                        break;
                    case 50:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 36, 0, 0);
                        break;
                    case 51:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 37, 0, 0);
                        break;
                    case 52:
                        getMenuBar(ReadMoreMenu.this).onMenuBar(0, 38, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        });
        // Shown under the same id that an item pick dismisses first.
        control.show(900000001, menu);
    }

}
