/*
 * Returns a cursor over the books whose shelfhide value is not 1, with the remaining query
 * arguments left null.
 */
package app.jump;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class HiddenBookQuery {
    public Cursor queryShelfBooks() {
        StringBuilder where = new StringBuilder().append("shelfhide<>1");
        return DBAdapter.getInstance().queryBooks(where.toString(), null, null);
    }
}
