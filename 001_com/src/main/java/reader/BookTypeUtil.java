package reader;

import app.reader.ReadCoverHelper;

/**
 * Book kind checks for the reader menus. The zero type is a local book: its online id is 0.
 */
public class BookTypeUtil {

    public static boolean isZeroType(int bookId) {
        return ReadCoverHelper.isZeroType(bookId);
    }
}
