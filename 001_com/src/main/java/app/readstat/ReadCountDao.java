/*
 * Keeps per-chapter read-count records, including a chapter word count, in the readcount table
 * through one shared instance from getInstance. getContentValue and getBean map ReadCountInfo
 * fields to and from columns, and the query and delete methods filter by type, book id, user name
 * and, for a single chapter, chapter id. insert calls update first and falls back to a real insert
 * only when no row matched by id, so the two calls share the updateError and insertError fields
 * that hold the last failure text. Other failures are caught and turned into null, 0 or -1
 * results.
 */
package app.readstat;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.statistic.bean.ReadCountInfo;
import com.torbedor.iReader.tools.Util;

import app.db.BaseDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReadCountDao extends app.dallavo.BaseDao<ReadCountInfo> {
	public static class ReadCountDaoHolder  {
		public static final ReadCountDao INSTANCE = new ReadCountDao();

		public static ReadCountDao getInstance() {
			return ReadCountDao.ReadCountDaoHolder.INSTANCE;
		}
	}

	public static ReadCountDao getInstance() {
		return ReadCountDaoHolder.getInstance();
	}

	public static final String ID_COLUMN = "id";
	public static final String USERNAME_COLUMN = "username";
	public static final String TYPE_COLUMN = "type";
	public static final String BOOK_ID_COLUMN = "bookid";
	public static final String CHAP_ID_COLUMN = "chapid";
	public static final String CHAP_WORD_COUNT_COLUMN = "chap_wordcount";
	public static final String DATA_COLUMN = "data";
	public static final String EXT1_COLUMN = "ext1";
	public static final String EXT2_COLUMN = "ext2";
	public static final String EXT3_COLUMN = "ext3";

	/**
	 * Both fields are public and reset to null at the start of an update or insert call, then set
	 * to Util.getThrowableInfo text if that call throws. Because the instance is shared, they
	 * reflect the most recent call from any caller.
	 */
	public String updateError ;
	public String insertError ;

	/**
	 * For type 2 and book 7 this produces "type=2 and bookid=7 and username=?", which takes a
	 * single bound argument.
	 */
	private String buildTypeBookWhere(int type, int bookid) {
		StringBuilder sb = new StringBuilder();
		sb.append(TYPE_COLUMN).append("=").append(type).append(" and ")
			.append(BOOK_ID_COLUMN).append("=").append(bookid).append(" and ")
			.append(USERNAME_COLUMN).append("=?");
		return sb.toString();
	}


	/**
	 * There is no date filter here. The chapter id is appended as a number after the username
	 * placeholder, so one bound argument still suffices.
	 */
	private String buildChapterWhere(int type, int bookid,int chapid) {
		StringBuilder sb = new StringBuilder();
		sb.append(TYPE_COLUMN).append("=").append(type).append(" and ")
				.append(BOOK_ID_COLUMN).append("=").append(bookid).append(" and ")
				.append(USERNAME_COLUMN).append("=?")
				.append(" and ").append(CHAP_ID_COLUMN).append("=").append(chapid)
		;
		return sb.toString();
	}



	/**
	 * Returns the number of rows removed, or 0 after printing the stack trace if the delete
	 * throws.
	 */
	public int deleteByTypeAndBook(int type , int bookId , String userName) {

		int deleteCount = 0;
		try {

			deleteCount = getDataBase().delete(getTableName(), buildTypeBookWhere(type, bookId),
					new String[] { userName });

		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleteCount;
	}

	@Override
	public long delete(ReadCountInfo obj) {
		// Stays -1 when the delete throws, for example for a null obj.
		long count = -1;
		try {

			count = getDataBase().delete(getTableName(), "id=?",
					new String[] { String.valueOf(obj.mId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}


	public List<ReadCountInfo> queryList(int type , int bookId , String userName) {
		Cursor cursor = null;
		ArrayList<ReadCountInfo> arrayList = null;
		try {
			cursor = getDataBase().query(getTableName(), null,
					buildTypeBookWhere(type, bookId),
					new String[] { userName },
					null, null, null);
			// Null rather than an empty list comes back when nothing matches or the query fails,
			// and no sort order is requested.
			if (cursor != null && cursor.getCount() > 0) {
				arrayList = new ArrayList<>();
				while (cursor.moveToNext()) {
					ReadCountInfo obj = getBean(cursor);
					if (obj != null)
						arrayList.add(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayList;
	}



	/**
	 * The user name comes before the chapter id in this signature. Only the first matching row is
	 * returned, or null.
	 */
	public ReadCountInfo queryChapter(int type , int bookId , String userName ,int chapId) {
		Cursor cursor = null;
		ReadCountInfo info = null;
		try {
			cursor = getDataBase().query(getTableName(), null,
					buildChapterWhere(type, bookId,chapId),
					new String[] { userName },
					null, null, null);
			if (cursor != null && cursor.moveToNext()) {
					info = getBean(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}


	@Override
	public ContentValues getContentValue(ReadCountInfo mInfo) {
		// The id is not included, so inserts get a new autoincrement id and updates by id leave it
		// unchanged.
		ContentValues value = new ContentValues();
		value.put(TYPE_COLUMN, mInfo.mType);
		value.put(USERNAME_COLUMN, mInfo.mUserName);
		value.put(BOOK_ID_COLUMN, mInfo.mBookId);
		value.put(CHAP_ID_COLUMN, mInfo.mChapId);
		value.put(CHAP_WORD_COUNT_COLUMN, mInfo.mChapWordCount);
		value.put(DATA_COLUMN, mInfo.mData);
		return value;
	}

	@Override
	public ReadCountInfo getBean(Cursor c) {
		// Any exception while reading the columns is printed and yields null, which queryList
		// drops.
		try {
			ReadCountInfo info = new ReadCountInfo();
			info.mId = c.getInt(c.getColumnIndex(ID_COLUMN));
			info.mType = c.getInt(c.getColumnIndex(TYPE_COLUMN));
			info.mUserName = c.getString(c.getColumnIndex(USERNAME_COLUMN));
			info.mBookId = c.getInt(c.getColumnIndex(BOOK_ID_COLUMN));
			info.mChapId = c.getInt(c.getColumnIndex(CHAP_ID_COLUMN));
			info.mChapWordCount = c.getInt(c.getColumnIndex(CHAP_WORD_COUNT_COLUMN));
			info.mData = c.getString(c.getColumnIndex(DATA_COLUMN));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// Tries to update the row by id first and inserts only when nothing was updated.
	@Override
	public long insert(ReadCountInfo obj) {
		// Returns the new row id only when the insert runs; when update changes at least one row,
		// the result stays -1. Since update swallows its own exceptions and returns 0, a failed
		// update also leads to an insert attempt, with that failure kept in updateError. A null
		// obj passes update as 0 and then fails in getContentValue, which leaves insertError set.
		insertError = null;
		long count = -1;
		try {
			if(update(obj) == 0) {
				count = getDataBase().insert(getTableName(), null, getContentValue(obj));
			}
		} catch (Exception e) {
			insertError = Util.getThrowableInfo(e);
		}
		return count;
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
		ArrayList<DBAdapter.ColumnDef> list = new ArrayList<DBAdapter.ColumnDef>();
		// ext1 to ext3 are declared but never read or written by this class.
		list.add(new DBAdapter.ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
		list.add(new DBAdapter.ColumnDef(TYPE_COLUMN, "integer"));
		list.add(new DBAdapter.ColumnDef(USERNAME_COLUMN, "text"));
		list.add(new DBAdapter.ColumnDef(BOOK_ID_COLUMN, "integer"));
		list.add(new DBAdapter.ColumnDef(CHAP_ID_COLUMN, "integer"));
		list.add(new DBAdapter.ColumnDef(CHAP_WORD_COUNT_COLUMN, "integer"));
		list.add(new DBAdapter.ColumnDef(DATA_COLUMN, "text"));
		list.add(new DBAdapter.ColumnDef(EXT1_COLUMN, "text"));
		list.add(new DBAdapter.ColumnDef(EXT2_COLUMN, "text"));
		list.add(new DBAdapter.ColumnDef(EXT3_COLUMN, "text"));
		return list;
	}

	@Override
	public String getTableName() {
		return "readcount";
	}

	@Override
	public BaseDbAdapter getDataBase() {
		return DBAdapter.getInstance();
	}

	@Override
	public long update(ReadCountInfo obj) {
		long count = 0;
		// A null obj returns 0 before updateError is reset, so any earlier error text remains.
		if (obj == null) {
            return count;
        }
		updateError = null;
		try {
			count = getDataBase().update(getTableName(),
					getContentValue(obj), "id=?",
					new String[] { String.valueOf(obj.mId)});
		} catch (Exception e) {
			updateError = Util.getThrowableInfo(e);
		}
		return count;
	}

}
