/*
 * Opens the idea database file, placed under sdcardPath when one is given and using the plain name
 * otherwise. On first creation it builds the IdeaTable and IdeaStatTable tables with their
 * indexes.
 */
package app.dallavo;

import android.database.sqlite.SQLiteDatabase;

import app.model.SqliteHelperBase;
import app.util.StringUtil;
import com.torbedor.iReader.app.IreaderApplication;

public class DallaVoHelper extends SqliteHelperBase {

    public static final String DB_NAME = "idea.db";
    public static final int DB_VERSION = 3;

    public DallaVoHelper(String sdcardPath) {
        super(IreaderApplication.getInstance(), StringUtil
                .isEmpty(sdcardPath) ? DB_NAME : (sdcardPath + DB_NAME), null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(IdeaTable.getInstance().getTableSql());
        db.execSQL(IdeaTable.getInstance().getIndexSql());

        db.execSQL(IdeaStatTable.getInstance().getTableSql());
        db.execSQL(IdeaStatTable.getInstance().getIndexSql());
    }

    /**
     * Version changes leave the existing schema untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
