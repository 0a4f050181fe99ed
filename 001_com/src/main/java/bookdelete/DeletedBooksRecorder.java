package bookdelete;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.util.LinkedHashSet;

/**
 * Keeps the online ids of books deleted from the shelf, as one comma list in SPHelperTemp. Each
 * record adds the new ids once, after those already kept.
 */
public class DeletedBooksRecorder {

    public static final String KEY_DELETED_BOOK_IDS = "KEY_DELETED_BOOK_IDS";

    private static final DeletedBooksRecorder INSTANCE = new DeletedBooksRecorder();

    public static DeletedBooksRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * @param bookIds ids joined by commas, such as "12,34"; ids of 0 or less are not kept.
     */
    public synchronized void record(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        addIds(ids, SPHelperTemp.getInstance().getString(KEY_DELETED_BOOK_IDS, ""));
        addIds(ids, bookIds);
        SPHelperTemp.getInstance().setString(KEY_DELETED_BOOK_IDS, TextUtils.join(",", ids));
    }

    private static void addIds(LinkedHashSet<String> ids, String joined) {
        if (TextUtils.isEmpty(joined)) {
            return;
        }
        for (String id : joined.split(",")) {
            String trimmed = id.trim();
            try {
                if (Integer.parseInt(trimmed) > 0) {
                    ids.add(trimmed);
                }
            } catch (NumberFormatException e) {
                // not a book id
            }
        }
    }
}
