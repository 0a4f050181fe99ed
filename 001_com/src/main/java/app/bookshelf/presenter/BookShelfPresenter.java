/*
 * Presenter for the main shelf page, which opens the full shelf page and shows the menu for the
 * view's book. The selected book and the current book both come from the view's book item.
 */
package app.bookshelf.presenter;

import app.bookshelf.BookShelfItem;
import app.page.PageRouter;

import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfFragment;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 书架主页 Presenter —— 继承 {@link BookShelfBasePresenter}。
 *
 * <p>{@link #shouldLoadReadTime()} 恒返回 {@code true}。
 */
public class BookShelfPresenter extends BookShelfBasePresenter<BookShelfFragment> {

    public BookShelfPresenter(BookShelfFragment view) {
        super(view);
    }

    public void openBookShelfAll() {
        // Ignored when detached or during a quick repeated click.
        if (!isViewAttached() || Util.inQuickClick())
            return;

        // Routes to the full shelf page by the class URL of BookShelfAllFragment.
        PageRouter.openUrlFromPage(getView().getActivity(), PluginUtil.makeClassUrl(BookShelfAllFragment.class), null, 0, true);
    }

    public void onShelfRefresh() {
        showBookMenu(getView().getBookItem(), false);
    }

    @Override
    public BookShelfItem getSelectedBook() {
        // Returns null when detached, while getCurrentBook reads the view without this check.
        if (!isViewAttached()) {
            return null;
        }
        return getView().getBookItem();
    }

    @Override
    public BookShelfItem getCurrentBook() {
        return getView().getBookItem();
    }

    @Override
    public boolean shouldLoadReadTime() {
        return true;
    }

}
