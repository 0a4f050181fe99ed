package main;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Answers where a shelf book's file lives.
 */
public class LoginSuccessHelper {

    public static LoginSuccessHelper instance;

    public static synchronized LoginSuccessHelper getInstance() {
        if (instance == null) {
            instance = new LoginSuccessHelper();
        }
        return instance;
    }

    /**
     * Whether the book with this id is stored in the app's internal storage; false for a book
     * that is not on the shelf.
     */
    public boolean isInternalBook(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        return item != null && PATH.isInternalBook(item.mFile);
    }
}
