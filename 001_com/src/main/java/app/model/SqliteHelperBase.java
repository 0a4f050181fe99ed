package app.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Open helper whose getDatabase opens the database for writing, or read-only when it cannot be
 * written (for example a full disk).
 */
public abstract class SqliteHelperBase extends android.database.sqlite.SQLiteOpenHelper {

    public SqliteHelperBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public synchronized SQLiteDatabase getDatabase() {
        try {
            return getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return getReadableDatabase();
        }
    }
}
