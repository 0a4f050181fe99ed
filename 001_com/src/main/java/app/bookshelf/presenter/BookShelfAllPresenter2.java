/*
 * Drives the "all books" shelf page and, through subclassing, folder pages, moving the shared
 * BookShelfManager singleton between normal, edit, search and filter modes and then refreshing the
 * attached view. Clicks and long clicks on cells either change the edit selection or open a book
 * or folder. Menu and back actions switch modes, and each switch is followed by a full or partial
 * list refresh. Entering edit mode through refreshShelf registers the view's refreshListener, and
 * leaving it through updateEditState unregisters it, so those two calls are meant to be used as a
 * pair. Most methods return early when no view is attached.
 */
package app.bookshelf.presenter;

import android.os.Bundle;
import android.view.View;

import bookshelf.cell.BookShelfCellView;
import app.chapter.ChapterUpdateManager;
import app.bookshelf.folder.FolderNameDialog;
import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfManager;

import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragmentBase;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfFolderFragment;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfMoveToFragment;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

/**
 * 书架“全部图书”页的 Presenter，同时作为 {@link BookShelfFolderPresenter} 的基类。
 *
 * <p>负责普通 / 编辑 / 搜索 / 筛选几种模式之间的切换、全选、打开分组、
 * 移动到分组以及新建 / 重命名分组弹窗。
 */
public class BookShelfAllPresenter2<V extends BookShelfAllFragmentBase> extends BookShelfBasePresenter<V> {

    public BookShelfAllPresenter2(V view) {
        super(view);
    }

    /**
     * Opens a folder page by passing the group id and name under "folder_id" and "folder_name",
     * the keys BookShelfFolderPresenter.onCreate reads back. The name arrives here as the cell
     * item's encoding field.
     */
    @VersionCode(10700)
    private void openFolder(int groupId, String version) {
        if (!isViewAttached())
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("folder_id", groupId);
        bundle.putString("folder_name", version);
        BookShelfFolderFragment fragment = new BookShelfFolderFragment();
        fragment.setArguments(bundle);
        getView().getCoverFragmentManager().startFragment(fragment);
    }

    @Override
    public boolean shouldLoadReadTime() {
        // Returns false when the view is detached; otherwise read time is loaded only in grid
        // mode.
        if (!isViewAttached())
            return false;

        return getView().gridMode;
    }

    @Override
    public void onBookChanged() {
        // Schedules the view's scroll restore 500 ms after a book change.
        getView().scheduleScrollRestore(500L);
    }

    public void handleBackPress() {
        // Back in normal mode, or with no view, does nothing. Search mode leaves through
        // exitEditMode, filter mode hides the filter bar and resets the shelf, and any other mode,
        // such as edit, is left unchanged.
        if (BookShelfManager.getInstance().isNormalMode() || !isViewAttached())
            return;

        if (BookShelfManager.getInstance().isSearchMode()) {
            exitEditMode();
        } else if (BookShelfManager.getInstance().isFilterMode()) {
            getView().getFilterLayout().hide();
            resetShelf();
        }
    }

    /**
     * Null cells, cells with no item and a detached view are ignored.
     */
    public void onItemClick2(BookShelfCellView bookCellView) {
        if (bookCellView == null)
            return;

        if (!isViewAttached())
            return;

        if (bookCellView.item == null)
            return;

        // In edit mode the item's isUpdated flag decides the toggle: when set, the book is
        // deselected and the cover shows unselected, otherwise it is selected. Each manager call
        // passes hasMultipleItems() so the right selection list is changed.
        if (BookShelfManager.getInstance().isEditMode()) {
            if (bookCellView.item.isUpdated) {
                BookShelfManager.getInstance().deselectBook(getView().hasMultipleItems(), bookCellView.item);
                bookCellView.cover.updateSelectStatus(true, false);
            } else {
                BookShelfManager.getInstance().selectBook(getView().hasMultipleItems(), bookCellView.item);
                bookCellView.cover.updateSelectStatus(true, true);
            }
        } else {
            // Outside edit mode, special items are folders and open a folder page, while all other
            // items open the book.
            if (bookCellView.item.isSpecial()) {
                openFolder(bookCellView.item.groupId, bookCellView.item.encoding);
            } else {
                openBook(bookCellView.item, bookCellView.cover);
            }
        }
    }

    /**
     * 全选 / 全不选 切换。
     */
    public void toggleSelectAll() {
        if (!isViewAttached())
            return;

        // The view is notified only when the manager reports that the select-all or unselect-all
        // call changed something, so an empty shelf causes no redraw.
        boolean update = false;
        if (BookShelfManager.getInstance().isAllSelected(getView().hasMultipleItems())) {
            update = BookShelfManager.getInstance().unselectAll(getView().hasMultipleItems());
        } else {
            update = BookShelfManager.getInstance().selectAll(getView().hasMultipleItems());
        }

        if (update) {
            getView().notifyDataSetChanged();
        }
    }

    /**
     * 返回：搜索中 → 退出搜索；否则 → 关闭页面。
     */
    public void onBackPressed() {
        // Unlike handleBackPress, this does not check that a view is attached.
        if (BookShelfManager.getInstance().isSearchMode()) {
            exitEditMode();
        } else {
            getView().finish();
        }
    }


    /**
     * 搜索按钮：编辑中点搜索 = 关闭编辑；搜索中点搜索 = 执行查询；
     * 否则进入编辑。
     */
    public void onSearchAction() {
        // Edit mode closes through updateEditState(false), which refreshes only the changed rows.
        // In search mode the keyboard is hidden before the current text is searched. Any other
        // mode falls through to refreshShelf, which enters edit mode.
        if (BookShelfManager.getInstance().isEditMode()) {
            updateEditState(false);
        } else if (BookShelfManager.getInstance().isSearchMode()) {
            /** 【搜索模式】搜索 */
            hideSearchKeyboard();
            searchBooks(getView().getSearchEditText().getText().toString());
        } else {
            refreshShelf();
        }
    }


    /**
     * 进入搜索模式：显示搜索栏 + 清空关键词 + 清空上一次搜索结果。
     */
    public void resetState() {
        // Returning early while already searching keeps the typed keyword and its results.
        if (BookShelfManager.getInstance().isSearchMode())
            return;
        getView().animateSearchBar();
        getView().showSearchMenu();
        getView().getSearchEditText().setText("");
        BookShelfManager.getInstance().enterSearchMode();
        /** 清除上一次搜索结果 */
        BookShelfManager.getInstance().clearSearchResults();
        getView().notifyDataSetChanged();
    }

    public void toggleEditMode() {
        // Ignored while the view's animating2 flag is set. The popup is passed the opposite of the
        // current grid mode.
        if (!isViewAttached() || getView().animating2)
            return;

        getView().showShelfPopup(!getView().gridMode);
    }

    public void clearSelection() {
        // Only switches the manager into filter mode; no selection is touched here.
        BookShelfManager.getInstance().enterFilterMode();
    }

    public void refreshShelf() {
        if (!isViewAttached())
            return;

        getView().showEditMenu();
        // The handler message is sent at once here, while updateEditState sends the same message
        // 150 ms later.
        if (getView().gridMode && !getView().hasMultipleItems())
            getView().getHandler().sendEmptyMessage(920044);
        // The header slides only outside search mode and only when hasMultipleItems() is false.
        if (!BookShelfManager.getInstance().isSearchMode() && !getView().hasMultipleItems())
            getView().animateHeaderSlide(BookShelfManager.getInstance().isFilterMode(), true);

        // The view's refreshListener is registered before edit mode is entered; updateEditState
        // removes it again.
        BookShelfManager.getInstance().addListener(getView().refreshListener);
        BookShelfManager.getInstance().notifyChanged();
        BookShelfManager.getInstance().enterEditMode(getView().hasMultipleItems());
        getView().showBottomMenu();

        // Refreshes only the changed rows, passing whether a search is active.
        getView().refreshItemsPartial(true, BookShelfManager.getInstance().isSearchActive());
    }


    /**
     * 退出编辑 —— 重置 BookShelfManager 的状态 + UI 复位。
     *
     * <p>分支：
     * <ul>
     *   <li>{@code searchActive && itemCount > 0} 回到搜索模式（保留关键词）</li>
     *   <li>{@code filterActive} 进入筛选栏</li>
     *   <li>{@code searchActive}（且空结果）退出搜索，回到普通模式</li>
     *   <li>否则 → 正常模式 + 恢复普通顶部菜单</li>
     * </ul>
     */
    public void updateEditState(boolean updateNow) {
        if (!isViewAttached())
            return;

        if (getView().gridMode && !getView().hasMultipleItems())
            getView().getHandler().sendEmptyMessageDelayed(920044, 150);

        // Unregisters the listener added in refreshShelf before the mode changes.
        BookShelfManager.getInstance().removeListener(getView().refreshListener);
        hideSearchKeyboard();

        // Branch order matters: a search with results is checked before an active filter, so a
        // filter never replaces a non-empty search. For example, with search active and 3 results
        // the page returns to search mode, but with 0 results and no filter it reaches
        // exitEditMode.
        if (BookShelfManager.getInstance().isSearchActive() && BookShelfManager.getInstance().getItemCount(getView().hasMultipleItems()) > 0) {
            BookShelfManager.getInstance().enterSearchMode();
            getView().showSearchMenu();
        } else if (BookShelfManager.getInstance().isFilterActive()) {
            getView().animateHeaderSlide(true, false);
            getView().setFilterBlankTips();
            BookShelfManager.getInstance().enterFilterMode();
        } else if (!BookShelfManager.getInstance().isSearchActive()) {
            if (!getView().hasMultipleItems())
                getView().animateHeaderSlide(BookShelfManager.getInstance().isFilterActive(), false);

            BookShelfManager.getInstance().enterNormalMode();
            getView().showNormalMenu();
        } else {
            exitEditMode();
        }

        // updateNow picks a full notifyDataSetChanged over a partial refresh of the changed rows.
        if (updateNow) {
            getView().notifyDataSetChanged();
        } else {
            /** 刷新Item，仅更新差量部分 **/
            getView().refreshItemsPartial(true, BookShelfManager.getInstance().isSearchActive());
        }
        // The selection of the edit list is cleared only after the new mode is chosen and the list
        // has been refreshed.
        BookShelfManager.getInstance().clearSelection(getView().hasMultipleItems());
    }

    public void resetShelf() {
        // Leaves filter mode by entering normal mode and dropping the category results before the
        // list is redrawn.
        BookShelfManager.getInstance().enterNormalMode();
        BookShelfManager.getInstance().clearCategoryResults();
        getView().showNormalMenu();
        getView().notifyDataSetChanged();
    }


    public void exitEditMode() {
        if (!isViewAttached())
            return;

        // The manager state is reset and invalidated before refreshShelfData and
        // notifyDataSetChanged, so the redraw uses the reloaded data.
        BookShelfManager.getInstance().enterNormalMode();
        BookShelfManager.getInstance().clearSearch();
        getView().showNormalMenu();
        getView().animateSearchBar();
        BookShelfManager.getInstance().invalidate();
        getView().refreshShelfData();
        getView().notifyDataSetChanged();
    }


    @VersionCode(10700)
    public void showNewFolderDialog() {
        if (!isViewAttached())
            return;

        // Uses -1 in place of the current shelf mode and an empty name, where the rename dialog
        // passes the view's shelf mode and default title.
        FolderNameDialog.show(getView().getActivity(), -1, "");
    }

    @VersionCode(10700)
    public void showRenameFolderDialog() {
        if (!isViewAttached())
            return;

        FolderNameDialog.show(getView().getActivity(), getView().getShelfMode(), getView().getDefaultTitle());
    }

    /**
     * 打开移动到指定分组页面。
     *
     * <p>没有分组时直接弹出新建分组弹窗。
     */
    @VersionCode(10700)
    public void openMoveToFragment() {
        if (!isViewAttached())
            return;

        // Rapid repeated taps are dropped by the quick-click guard.
        if (Util.inQuickClick())
            return;

        // With no folders there is nothing to move into, so the new-folder dialog is shown
        // instead.
        if (BookShelfManager.getInstance().getVolumes().size() == 0) {
            showNewFolderDialog();
        } else {
            // These keys are read back in BookShelfMoveToPresenter.onCreate.
            Bundle bundle = new Bundle();
            bundle.putInt(BookShelfMoveToPresenter.KEY_CUR_FOLDER_ID, getView().getShelfMode());
            bundle.putInt(BookShelfMoveToPresenter.KEY_BOOKCOVER_WIDTH, getView().getPendingCount());
            bundle.putInt(BookShelfMoveToPresenter.KEY_BOOKCOVER_MARGIN_HOR, getView().getRecyclerLeftMargin());
            bundle.putInt(BookShelfMoveToPresenter.KEY_BOOKCOVER_ITEM_MARGIN_HOR, getView().getSelectedCount());
            BookShelfMoveToFragment fragment = new BookShelfMoveToFragment();
            fragment.setArguments(bundle);
            getView().getCoverFragmentManager().startFragment(fragment);
        }
    }

    /**
     * 隐藏搜索输入法 + 清除焦点（仅在搜索模式下）。
     */
    public void hideSearchKeyboard() {
        // Does nothing outside search mode.
        if (!BookShelfManager.getInstance().isSearchMode())
            return;
        Util.hideSoftKeyboard(getView().getSearchEditText());
        getView().getSearchEditText().clearFocus();
    }

    /**
     * 长按书架条目：切到编辑模式 + 选中当前项。
     *
     * <p>注意点：
     * <ul>
     *   <li>已经在编辑模式 → 忽略（避免重复进入编辑）</li>
     *   <li>cell == null → 不处理</li>
     *   <li>{@code isNeedsReload()} 先刷新书架再选择</li>
     * </ul>
     */
    public boolean onItemLongClick(BookShelfCellView cellView) {
        // Returns false whenever the long click is ignored, so the caller can treat it as not
        // consumed.
        if (!isViewAttached())
            return false;

        if (Util.inQuickClick())
            return false;

        if (BookShelfManager.getInstance().isEditMode() || cellView == null)
            return false;
        if (cellView.item == null)
            return false;

        // Data is reloaded first when the manager asks for it, so the book is selected in a
        // current list.
        if (BookShelfManager.getInstance().isNeedsReload())
            getView().refreshShelfData();


        // refreshShelf enters edit mode before selectBook, so the book goes into the edit
        // selection.
        refreshShelf();
        BookShelfManager.getInstance().selectBook(getView().hasMultipleItems(), cellView.item);
        cellView.refreshSelectStatus();
        return true;
    }

    public void searchBooks(String query) {
        // The list is redrawn only when search reports a change.
        if (BookShelfManager.getInstance().search(query)) {
            getView().notifyDataSetChanged();
        }
    }

    public void setSortMode(int sortMode) {
        // Sets the category and redraws the list every time, even if the value did not change.
        BookShelfManager.getInstance().setCategory(sortMode);
        getView().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts in normal mode, whatever mode the shared manager was in before, and
        // then checks for chapter updates.
        BookShelfManager.getInstance().enterNormalMode();
        getView().notifyDataSetChanged();
        ChapterUpdateManager.getInstance().checkChapterUpdates();
    }

    @Override
    public BookShelfItem getSelectedBook() {
        // Returns null when detached; otherwise returns the manager's single selected book for the
        // current list.
        if (!isViewAttached()) {
            return null;
        }
        return BookShelfManager.getInstance().getSingleSelected(getView().hasMultipleItems());
    }
}
