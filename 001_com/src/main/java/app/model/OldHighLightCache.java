/*
 * Loads a book's highlights from the database once, at construction, and lets callers take single
 * entries out by id.
 */
package app.model;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * 本地笔记缓存
 */

public class OldHighLightCache {
    public BookItem book;
    public ArrayList<BookHighLight> highLights;

    public OldHighLightCache(BookItem book) {
        this.book = book;
        loadHighLights();
    }

    public void loadHighLights() {
        highLights = DBAdapter.getInstance().queryOldHighLightList(book.mID);
    }

    public BookHighLight removeHighLight(long id) {
        if (highLights == null) return null;

        // Linear search that removes and returns only the first entry with the id; it returns null
        // when there is no match or nothing was loaded.
        for (int i = 0; i < highLights.size(); i++) {
            BookHighLight bookHighLight = highLights.get(i);
            if (bookHighLight.id == id) {
                highLights.remove(i);
                return bookHighLight;
            }
        }

        return null;
    }
}
