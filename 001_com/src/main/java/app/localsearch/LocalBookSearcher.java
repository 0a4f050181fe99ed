package app.localsearch;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfFolderHelper;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;

/**
 * Searches the books on the shelf by name or pinyin for the search plugin. updateKeyword takes a
 * fresh snapshot of the shelf whenever the keyword changes; search matches against that snapshot,
 * folders contributing their books.
 */
public class LocalBookSearcher {

    private static final LocalBookSearcher INSTANCE = new LocalBookSearcher();

    private String keyword;
    private List<BookShelfItem> books;

    public static LocalBookSearcher getInstance() {
        return INSTANCE;
    }

    public synchronized void updateKeyword(String keyword) {
        String normalized = normalize(keyword);
        if (books != null && normalized.equals(this.keyword)) {
            return;
        }
        this.keyword = normalized;
        BookShelfManager manager = BookShelfManager.getInstance();
        // The loaded shelf is used while it is current; otherwise the database is read.
        if (manager.books != null && !manager.isNeedsReload()) {
            books = new ArrayList<>(manager.books);
        } else {
            books = BookShelfFolderHelper.queryShelfBooks();
        }
    }

    /**
     * Returns the matching books, an empty list for an empty keyword.
     */
    public synchronized ArrayList<BookShelfItem> search(String keyword) {
        if (books == null) {
            updateKeyword(keyword);
        }
        return new ArrayList<>(BookUtils.filterByKeyword(books, normalize(keyword)));
    }

    private static String normalize(String keyword) {
        return keyword == null ? "" : keyword.trim();
    }
}
