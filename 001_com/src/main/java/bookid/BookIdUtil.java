package bookid;

import app.reader.ReadCoverHelper;

/**
 * Book id checks of the reader. A special book is one without an online id, i.e. a book the user
 * imported; it has no cloud copy and no store features.
 */
public class BookIdUtil {

    public static boolean isSpecialBook(int bookId) {
        return ReadCoverHelper.isZeroType(bookId);
    }
}
