/*
 * Backs the "move to folder" page, reading the current folder id and three integer layout values
 * from the fragment arguments when it is created. Its listener maps adapter action types to
 * outcomes. Type 1 finishes with RESULT_OK and bookshelf_action 1, type 2 moves the selection to
 * group 1 under a fixed name, and type 3 moves it to the chosen item's group. Both move actions
 * close the page before calling BookShelfFolderHelper.moveToFolder.
 */
package app.bookshelf.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfFolderHelper;

import com.torbedor.iReader.bookshelf.ui.adapter.BookshelfMoveToAdapter;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfMoveToFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * 移动到指定分组页面 Presenter。
 *
 * <p>本类不继承书架基类 {@link BookShelfBasePresenter}，
 * 使用独立的 {@link BookshelfMoveToAdapter}。
 */
public class BookShelfMoveToPresenter extends FragmentPresenter<BookShelfMoveToFragment> {
    /** key of arguments, current folder id */
    public static final String KEY_CUR_FOLDER_ID = "cur_folder_id";
    /** key of arguments, book cover width */
    public static final String KEY_BOOKCOVER_WIDTH = "bookcover_width";
    /** key of arguments, book cover margin horizontal */
    public static final String KEY_BOOKCOVER_MARGIN_HOR = "bookcover_margin_hor";
    /** key of arguments, book item margin horizontal */
    public static final String KEY_BOOKCOVER_ITEM_MARGIN_HOR = "bookcover_item_margin_hor";
    /** id of current folder */
    public int curFolderId;
    /** book cover width */
    public int bookCoverWidth;
    /** book cover horizontal margin */
    public int bookCoverMarginHor;
    /** book cover item horizontal margin */
    public int bookCoverItemMarginHor;
    /** 移动到分组页面的动作监听 */
    public BookshelfMoveToAdapter.MoveToActionListener moveToListener = new BookshelfMoveToAdapter.MoveToActionListener() {

        @Override
        public void onAction(int type, BookShelfItem item) {
            // Action types other than 1, 2 and 3 are ignored.
            switch (type) {
                case 1:
                    confirmMove(BookShelfMoveToPresenter.this);
                    break;
                case 2:
                    /** 移到“全部图书” */
                    closeAfterSelect(BookShelfMoveToPresenter.this);
                    // Group id 1 is used together with a fixed display name.
                    BookShelfFolderHelper.moveToFolder(1, "\u5168\u90e8\u56fe\u4e66");
                    break;
                case 3:
                    /** 移到所选分组 */
                    if (item != null) {
                        closeAfterSelect(BookShelfMoveToPresenter.this);
                        BookShelfFolderHelper.moveToFolder(item.groupId, item.encoding);
                    }
                    break;
            }
        }
    };

    public BookShelfMoveToPresenter(BookShelfMoveToFragment view) {
        super(view);
    }

    /**
     * Static entry points let the anonymous listener reach the private finish methods through the
     * presenter instance.
     */
    public static void confirmMove(BookShelfMoveToPresenter p) {
        p.finishWithResult();
    }

    public static void closeAfterSelect(BookShelfMoveToPresenter p) {
        p.finishView();
    }

    private void finishView() {
        // Returns early when the view is detached, in which case the page is not finished.
        if (!isViewAttached())
            return;

        getView().finish();
    }

    /**
     * 关闭页面 + 返回 RESULT_OK，并携带 bookshelf_action = 1。
     */
    private void finishWithResult() {
        if (!isViewAttached())
            return;

        // The caller receives RESULT_OK with bookshelf_action set to 1.
        Intent intent = new Intent();
        intent.putExtra("bookshelf_action", 1);
        getView().setResult(Activity.RESULT_OK, intent);
        getView().finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getView().getArguments();
        // Without arguments every field keeps its default of 0, and Bundle.getInt also returns 0
        // for any missing key.
        if (bundle != null) {
            curFolderId = bundle.getInt(KEY_CUR_FOLDER_ID);
            bookCoverWidth = bundle.getInt(KEY_BOOKCOVER_WIDTH);
            bookCoverMarginHor = bundle.getInt(KEY_BOOKCOVER_MARGIN_HOR);
            bookCoverItemMarginHor = bundle.getInt(KEY_BOOKCOVER_ITEM_MARGIN_HOR);
        }
    }
}
