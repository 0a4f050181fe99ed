/*
 * Wraps a SQLiteDatabase held in mDB, which a subclass fills in from init(), with helpers for
 * queries, writes, transactions and building create-table statements. open() calls init() only
 * while isOpen() is false, so repeated opens reuse the same handle. Helpers that test mDB for null
 * return null, 0 or -1 when there is no database; the transaction and execSQL helpers instead
 * catch what the call throws and only print it. Transactions follow the platform order:
 * beginTransaction, work, setTransactionSuccessful, then endTransaction, which commits only if the
 * success mark was set.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.util.StringUtil;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public abstract class BaseDbAdapter {

	/**
	 * Null until a subclass's init() assigns it; every helper reads it directly.
	 */
	public SQLiteDatabase mDB;

	public void beginTransaction() {
		try {
			mDB.beginTransaction();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public synchronized void close() {
		if (mDB != null)
			mDB.close();
	}

	public SQLiteStatement compileStatement(String sql)
			throws SQLException {
		// Returns null rather than throwing when no database is set, so callers must check the
		// statement before binding to it.
		return mDB != null ? mDB.compileStatement(sql) : null;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		if (mDB == null) {
			return 0;
		}

		try {
			return mDB.delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public void endTransaction() {
		try {
			mDB.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * There is no null check on mDB here: a missing database raises a NullPointerException that is
	 * caught, giving null, the same result as a failed query.
	 */
	public Cursor execRawQuery(String sql) {
		try {
			return mDB.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The boolean reports only whether execSQL threw; callers get no other error detail.
	 */
	public boolean execSQL(String sql) {
		try {
			mDB.execSQL(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			mDB.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class ColumnDef {
		public String name;
		public String type;

		public ColumnDef(String colName, String colType) {
			name = colName;
			type = colType;
		}
	}

	/**
	 * Null entries are skipped. Example: table "t" with columns (id, integer) and (name, text)
	 * gives "create table if not exists t (id integer,name text);".
	 */
	public String generateCreateTableSql(String tbName, List<ColumnDef> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append(tbName);
		sb.append(" (");

		ColumnDef colDef;
		int end = list.size();
		for (int i = 0; i < end; i++) {
			colDef = list.get(i);
			if (colDef != null) {
				sb.append(colDef.name);
				sb.append(" ");
				sb.append(colDef.type);
				if (i != end - 1)
					sb.append(",");
			}
		}

		sb.append(");");
		return sb.toString();
	}

	/**
	 * Builds the same column text as the overload above, then a table-level key when key names are
	 * passed. Example: columns (id integer),(name text) with keys "id","name" give "... (id
	 * integer,name text,primary key (id,name));".
	 */
	public String generateCreateTableSql(String tbName, List<ColumnDef> list,
			String... key) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append(tbName);
		sb.append(" (");

		ColumnDef colDef;
		int end = list.size();
		for (int i = 0; i < end; i++) {
			colDef = list.get(i);
			if (colDef != null) {
				sb.append(colDef.name);
				sb.append(" ");
				sb.append(colDef.type);
				if (i != end - 1)
					sb.append(",");
			}
		}

		// With no key arguments the varargs array is empty, not null, so the result matches the
		// two-argument overload.
		if (key.length > 0) {
			sb.append(",");
			sb.append("primary key (");
			for (int i = 0; i < key.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(key[i]);
			}
			sb.append(")");
		}

		sb.append(");");
		return sb.toString();
	}

	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		if (mDB != null) {
			return mDB.insert(table, nullColumnHack, values);
		}
		return -1;
	}

	public boolean isOpen() {
		return mDB != null && mDB.isOpen();
	}

	/**
	 * count starts at -1, so any failure, including a null cursor when mDB is null, leaves it
	 * non-positive and the method answers false; an exception message is logged only when it is
	 * non-empty.
	 */
	public boolean isTBExist(String tableName) {
		boolean isExist = true;
		Cursor cursor = null;
		int count = -1;

		try {
			// sqlite_master lists all schema objects; filtering on type "table" keeps an index,
			// view or trigger of the same name from counting.
			cursor = rawQuery(
					"select count(*) from sqlite_master where type == ? and name == ?",
					new String[] { "table", tableName });
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			if (StringUtil.isEmpty(e.getMessage()) == false)
				LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}

		if (count <= 0) {
			isExist = false;
		}
		return isExist;
	}

	public abstract void init();

	/**
	 * Locks the same monitor as close(), so an open and a close cannot interleave; init() errors
	 * are logged, and mDB may stay null afterwards.
	 */
	public synchronized void open() {
		if (!isOpen()) {
			try {
				init();
			} catch (Throwable e) {
				LOG.E("AbsDBAdapter", e.getMessage(), e);
			}
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		if (mDB != null) {
			return mDB.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
		}

		return null;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		if (mDB != null) {
			return mDB.rawQuery(sql, selectionArgs);
		}

		return null;
	}

	public void setTransactionSuccessful() {
		try {
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		if (mDB != null) {
			return mDB.update(table, values, whereClause, whereArgs);
		}

		return 0;
	}
}
