/*
 * Opens the application's book database, file "iReader.db" at schema version 10, through
 * SQLiteOpenHelper and a lazily created shared instance. When the file is first created, onCreate
 * runs each table's create statement, adds the book delete triggers, then copies selected rows
 * from an older database file named "iReader" in the data directory, if that file exists. During
 * migration each old row becomes a BookItem, its path is resolved against the current storage
 * root, and the item is written into the book list table through insertBook. Upgrades only pass
 * the database to the trigger helper's dropTriggers; downgrades do nothing.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import album.download.BatchDownloadTable;

import app.util.StorageUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.dallavo.ChapterStore;
import app.dallavo.ParagraphIdeaDao;

import java.io.File;

public class BookDbHelper extends SQLiteOpenHelper {

	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built helper to other
	 * threads.
	 */
	public static volatile BookDbHelper instance = null;

	public BookDbHelper() {
		super(IreaderApplication.getInstance(), "iReader.db", null, 10);
	}

	/**
	 * Prefixes the stored path with the first segment of the storage directory and keeps the
	 * result only if that file exists. Example: storage dir "/storage/emulated/0" gives
	 * "/storage", so a stored path "/emulated/0/a.txt" becomes "/storage/emulated/0/a.txt". A
	 * directory with no second slash makes substring throw, which is caught and leaves the path
	 * unchanged.
	 */
	private synchronized void resolveBookFile(BookItem book) {
		if (book != null) {
			try {
				String path = book.mFile;
				// get storage path
				String dir = StorageUtils.getStorageDir();
				String firstDir = dir.substring(0, dir.indexOf("/", 1));
				String tempPath = firstDir == null || firstDir.equals("") ? ""
						: firstDir;
				tempPath += path;
				File targetFile = new File(tempPath);
				if (targetFile.exists()) {
					book.mFile = tempPath;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static BookDbHelper getInstance() {
		if (instance == null) {
			synchronized (BookDbHelper.class) {
				if (instance == null) {
					instance = new BookDbHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Maps BookItem fields to book list columns by name and inserts one row through the database
	 * handed in by onCreate, since asking the helper for its own database from inside onCreate is
	 * not allowed.
	 */
	private synchronized void insertBook(SQLiteDatabase db, BookItem book) {
		ContentValues values = new ContentValues();

		values.put("name", book.mName);
		values.put("path", book.mFile);
		values.put("type", book.mType);
		values.put("coverpath", book.mCoverPath);

		values.put("coverusedef", book.mIsUserDefCover);
		values.put("charset", book.mCharset);
		values.put("pinyin", book.mPinYin);

		values.put("readposition", book.mReadPosition);
		values.put("readpercent", book.mReadPercent);
		values.put("readlasttime", book.mReadTime);
		values.put("readtotaltime", book.mReadPosition);
		values.put("readsummary", book.mReadSumary);

		values.put("readzoom", book.mReadZoom);
		values.put("readoffsetx", book.mReadOffsetX);
		values.put("readoffsety", book.mReadOffsetY);

		values.put("author", book.mAuthor);
		values.put("bookid", book.mBookID);
		values.put("isbn", book.mISBN);

		values.put("pubisher", book.mPublisher);
		values.put("publishdate", book.mDRMToken);
		values.put("class", book.mClass);
		values.put("tags", book.mTags);

		values.put("downstatus", book.mDownStatus);
		values.put("downtotalsize",
				book.mDownTotalSize);
		values.put("downurl", book.mDownUrl);

		values.put("shelfcandel", book.mIsDeleteable);
		values.put("shelfweight",
				book.mShelfOrderWeight);
		values.put("shelfhide", book.mShelfHide);

		values.put("newchapcount",
				book.mNewChapCount);
		values.put("autoorder", book.mAutoOrder);

		db.insert(DBAdapter.tableNameBookList(), null, values);
	}

	private synchronized void migrateOldDatabase(SQLiteDatabase db) {
		// The old file is opened read-only, and it and its cursor are closed in finally; an
		// exception mid-loop is caught, so rows inserted before it stay in the new database.
		String oldPath = PATH.getDataBaseDir() + "iReader";
		if (!FILE.isExist(oldPath)) {
			return;
		}

		Cursor cur = null;
		SQLiteDatabase oldDb = null;
		try {
			oldDb = SQLiteDatabase.openDatabase(oldPath, null,
					SQLiteDatabase.OPEN_READONLY);
			cur = oldDb.query(DBAdapter.tableNameBookList(), null, null, null,
					null, null, null);
			while (cur.moveToNext()) {
				BookItem book = new BookItem();
				book.mName = cur.getString(cur.getColumnIndex("name"));
				book.mFile = cur.getString(cur.getColumnIndex("path"));
				book.mCharset = cur.getString(cur.getColumnIndex("charset"));
				book.mCoverPath = cur.getString(cur.getColumnIndex("cover"));
				book.mReadPosition = cur.getString(cur.getColumnIndex("last_page"));
				book.mReadTime = cur.getLong(cur.getColumnIndex("last_date"));

				// Older schemas may lack this column, so its index is checked first; rows where it
				// holds a non-null, non-zero value are skipped.
				if (cur.getColumnIndex("long_data3") != -1) {
					boolean isNull = cur.isNull(cur.getColumnIndex("long_data3"));
					int val = cur.getInt(cur.getColumnIndex("long_data3"));
					if (!isNull && val != 0) {
						continue;
					}
				}

				resolveBookFile(book);
				int type = cur.getInt(cur.getColumnIndex("type"));

				// only books of old type 10 are migrated
				if (type != 10) {
					continue;
				}

				// Each row that passes both checks is stored with type 5, whatever type it had in
				// the old file.
				book.mType = 5;
				insertBook(db, book);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(cur);
			if (oldDb != null) {
				oldDb.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The book list table must exist before triggers can be attached to it, and migration runs
		// last so its inserts land in finished tables.
		db.execSQL(DBAdapter.getSQLCreateBookList());
		db.execSQL(DBAdapter.getSQLCreateShelfItem());
		db.execSQL(DBAdapter.getSQLCreateMarkList());
		db.execSQL(DBAdapter.getSQLCreateHighLightList());

		db.execSQL(DBAdapter.getSQLCreateDownloadList());
		db.execSQL(DBAdapter.getSQLCreateHistoryList());
		db.execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
		db.execSQL(ParagraphIdeaDao.getInstance().getTableSql());
		db.execSQL(ChapterStore.getInstance().getTableSql());
		db.execSQL(BatchDownloadTable.getInstance().getTableSql());
		BookTriggers.getInstance().createTriggers(db);

		migrateOldDatabase(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are left as they are on upgrade; only the trigger helper is called.
		BookTriggers.getInstance().dropTriggers(db);
	}

}
