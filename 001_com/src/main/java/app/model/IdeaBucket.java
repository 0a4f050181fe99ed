package app.model;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.LinkedHashMap;

import app.reader.ReadCoverHelper;

/**
 * The reader's own highlights on one paragraph of a chapter (HighLightIndex keeps one bucket per
 * chapter and paragraph), keyed by their row id in insertion order.
 */
public class IdeaBucket {

    public LinkedHashMap<Long, BookHighLight> lights = new LinkedHashMap<Long, BookHighLight>();

    public void add(BookHighLight highLight) {
        if (highLight != null) {
            lights.put(highLight.id, highLight);
        }
    }

    /**
     * Replaces the stored highlight with the same id; a highlight not in the bucket is ignored.
     */
    public void update(BookHighLight highLight) {
        if (highLight != null && lights.containsKey(highLight.id)) {
            lights.put(highLight.id, highLight);
        }
    }

    public void removeById(long id) {
        lights.remove(id);
    }

    public BookHighLight findById(long id) {
        return lights.get(id);
    }

    /**
     * The highlight whose unique id is ideaId; with a book given, only one of that book.
     */
    public BookHighLight findHighLight(BookItem book, String ideaId) {
        if (TextUtils.isEmpty(ideaId)) {
            return null;
        }
        long bookId = book == null ? 0 : ReadCoverHelper.resolveId(book.mBookID, book.mID);
        for (BookHighLight highLight : lights.values()) {
            if (ideaId.equals(highLight.unique) && (book == null || highLight.bookId == bookId)) {
                return highLight;
            }
        }
        return null;
    }

    public boolean containsLight(BookHighLight highLight) {
        return highLight != null && lights.containsKey(highLight.id);
    }

    public LinkedHashMap<Long, BookHighLight> getLights() {
        return lights;
    }

    /**
     * Number of highlights in the paragraph.
     */
    public int getSize() {
        return lights.size();
    }

    /**
     * Number of the reader's ideas in the paragraph: highlights that carry a remark.
     */
    public int getCount() {
        int count = 0;
        for (BookHighLight highLight : lights.values()) {
            if (!TextUtils.isEmpty(highLight.remark)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of those ideas the reader kept private.
     */
    public int getPrivateCount() {
        int count = 0;
        for (BookHighLight highLight : lights.values()) {
            if (!TextUtils.isEmpty(highLight.remark) && highLight.isPrivate()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The remark of the newest idea in the paragraph, or null when none has one.
     */
    public String getContent() {
        BookHighLight newest = null;
        for (BookHighLight highLight : lights.values()) {
            if (!TextUtils.isEmpty(highLight.remark) && (newest == null || highLight.style >= newest.style)) {
                newest = highLight;
            }
        }
        return newest == null ? null : newest.remark;
    }
}
