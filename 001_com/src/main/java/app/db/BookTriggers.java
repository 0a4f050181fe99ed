/*
 * Holds the SQL for two triggers that, after a row is deleted from the book list table, delete
 * that book's rows from marklist and highlight by matching old.id, and runs both on a given
 * database. IF NOT EXISTS lets createTriggers run again without error.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.DB.DBAdapter;

public final class BookTriggers {

	/**
	 * Created on the first getInstance call, without locking.
	 */
	public static BookTriggers instance = null;
	public static String bookMarkTriggerName = "BookMarkTrigger";
	public static String bookHighlightTriggerName = "BookHightTrigger";
	public static String bookHighlightExtTriggerName = "BookHightEXTTrigger";
	
	
	public static String bookMarkTriggerSql = "CREATE TRIGGER IF NOT EXISTS "+bookMarkTriggerName+" AFTER DELETE ON " + DBAdapter.tableNameBookList()
			+ " FOR EACH ROW "
			+ " BEGIN "
			+ "DELETE FROM marklist WHERE markbookid= old.id ; "
			+ "END";
	
	public static String bookHighlightTriggerSql = "CREATE TRIGGER IF NOT EXISTS "+bookHighlightTriggerName+" AFTER DELETE ON " + DBAdapter.tableNameBookList()
			+ " FOR EACH ROW "
			+ " BEGIN "
			+ "DELETE FROM highlight WHERE bookid= old.id ; "
			+ "END";

	public static BookTriggers getInstance() {
		if (instance == null) {
			instance = new BookTriggers();
		}
		return instance;
	}

	public void dropTriggers(SQLiteDatabase db) {
	}

	public void createTriggers(SQLiteDatabase db) {
		db.execSQL(bookHighlightTriggerSql);
		db.execSQL(bookMarkTriggerSql);
	}
}
