/*
 * Stores per-user reading-time records in the readtime table, one row per type, book id, user name
 * and formatted date, reached through a single shared instance. Rows are mapped to ReadTimeInfo by
 * getBean and back by getContentValue, and the query, count and delete methods filter by type,
 * book and user, and sometimes also by date. Saving goes through insert, which first tries an
 * update by row id and inserts only when no row changed. Failures are caught: most methods then
 * return null, 0 or -1, and insert and update keep the error text in insertError and updateError.
 */
package app.readstat;

import android.content.ContentValues;
import android.database.Cursor;

import app.dallavo.BaseDao;
import app.db.BaseDbAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.read.statistic.bean.ReadTimeInfo;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 统计 阅读时长
 * */
public class ReadTimeDao extends BaseDao<ReadTimeInfo>{
	 public final static String ID ="id";
	 public final static String USERNAME="username";
	 public final static String TYPE ="type";
	 public final static String BOOK_ID="bookid";
	 public final static String FORMAT_DATE="formatdate";
	 public final static String DATA="data";

	 public final static String EXT1="ext1";
	 public final static String EXT2="ext2";
	 public final static String EXT3="ext3";
	
	 /**
	  * The nested holder creates INSTANCE when it is first touched, so both getInstance methods
	  * hand out the same object.
	  */
	 public static class Holder {
        public static final ReadTimeDao INSTANCE = new ReadTimeDao();

        public static ReadTimeDao getInstance() {
            return Holder.INSTANCE;
        }
	 }
	

	 public static ReadTimeDao getInstance() {
		 return Holder.getInstance();
	 }
		 
	 /**
	  * Type and book id are written into the clause as numbers; only the user name is a ?
	  * placeholder, so callers pass exactly one argument.
	  */
	 private String buildWhere(int type, int bookId) {
		 StringBuffer sb = new StringBuffer()
		 .append(TYPE).append("=").append(type).append(" and ")
		 .append(BOOK_ID).append("=").append(bookId).append(" and ")
		 .append(USERNAME).append("=?");
		 return sb.toString();
	 }
	 /**
	  * Adds a second placeholder for the date; arguments must be given as user name then date,
	  * matching the order of the ? marks.
	  */
	 private String buildWhereWithDate(int type, int bookId) {
		 StringBuffer sb = new StringBuffer()
		 .append(TYPE).append("=").append(type).append(" and ")
		 .append(BOOK_ID).append("=").append(bookId).append(" and ")
		 .append(USERNAME).append("=?").append(" and ")
		 .append(FORMAT_DATE).append("=?");
		 return sb.toString();
	 }
	 
	 /**
	  * Removes every row of that type, book and user and returns how many were removed; an
	  * exception is printed and yields 0.
	  */
	 public int deleteByBook(int type, int bookId, String userName){
		 int num = 0;
		 try {
			 num = getDataBase().delete(getTableName(), buildWhere(type, bookId), new String[]{userName});
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return num;
	 }
	 
	 
	 /**
	  * Deletes by row id alone; unlike deleteByBook, a failure returns -1 and prints nothing.
	  */
	 @Override
	 public long delete(ReadTimeInfo bean) {
		 long ret = -1;
		 try {
			 ret = getDataBase().delete(getTableName(), ID + "=?", new String[] { String.valueOf(bean.mId) });
		 } catch (Exception e) {
		 }
		 return ret;
	 }
	 
	 /**
	  * Columns are read by name, so their order in the table does not matter; any failure while
	  * reading yields null, and queryBeans skips such rows.
	  */
	 @Override
	 public ReadTimeInfo getBean(Cursor cursor) {
		 try {
			 ReadTimeInfo dt = new ReadTimeInfo();
			 dt.mId = cursor.getInt(cursor.getColumnIndex(ID));
			 dt.mType = cursor.getInt(cursor.getColumnIndex(TYPE));
			 dt.mUserName = cursor.getString(cursor.getColumnIndex(USERNAME));
			 dt.mBookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
			 dt.mFormatDate = cursor.getString(cursor.getColumnIndex(FORMAT_DATE));
			 dt.mData = cursor.getString(cursor.getColumnIndex(DATA));
			 return dt;
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 
		 return null;
	 }
	 /**
	  * ID is left out so the database assigns it on insert and update never rewrites it; the ext
	  * columns are not written either.
	  */
	 @Override
	 public ContentValues getContentValue(ReadTimeInfo bean) {
		 ContentValues cv = new ContentValues();
		 cv.put(TYPE, Integer.valueOf(bean.mType));
		 cv.put(USERNAME, bean.mUserName);
		 cv.put(BOOK_ID, Integer.valueOf(bean.mBookId));
		 cv.put(FORMAT_DATE, bean.mFormatDate);
		 cv.put(DATA, bean.mData);

		 return cv;
	 }

	/**
	 * Returns the number of matching rows, or -1 if the query fails or gives no row;
	 * String.valueOf turns a null user name into the text null, so the clause compares against
	 * that text rather than SQL NULL.
	 */
	public int countByBookType(int type, int bookId, String userName){
		// quotes in the user name are doubled so it stays one SQL literal
		String sql = new StringBuilder()
				.append("select count(*) from ")
				.append(getTableName())
				.append(" where ")
				.append(TYPE).append("=").append(type)
				.append(" and ")
				.append(BOOK_ID).append("=").append(bookId)
				.append(" and ")
				.append(USERNAME).append("=").append("'").append(String.valueOf(userName).replace("'", "''")).append("'")
				.toString();
		Cursor cursor = null;
		try {
			cursor = getDataBase().execRawQuery(sql);
			if (cursor != null && cursor.moveToNext()) {
				int count = cursor.getInt(0);
				return count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}
	
	/**
	 * Every instance method goes through this shared adapter, while the static queryBookIdsByType
	 * calls DBAdapter directly.
	 */
	@Override
	public BaseDbAdapter getDataBase() {
		return DBAdapter.getInstance();
	}

	/**
	 * Nine columns in all; ID is the autoincrement key that delete and update match on.
	 */
	@Override
	public ArrayList<ColumnDef> getTableColumn() {
		ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
		columns.add(new ColumnDef(ID, "integer primary key autoincrement"));
		columns.add(new ColumnDef(TYPE, "integer"));
		columns.add(new ColumnDef(USERNAME, "text"));
		columns.add(new ColumnDef(BOOK_ID, "integer"));
		columns.add(new ColumnDef(FORMAT_DATE, "text"));
		columns.add(new ColumnDef(DATA, "text"));
		columns.add(new ColumnDef(EXT1, "text"));
		columns.add(new ColumnDef(EXT2, "text"));
		columns.add(new ColumnDef(EXT3, "text"));
		return columns;
	}
	/**
	 * Returns null, not an empty list, when nothing matches or the query fails, so callers must
	 * check for null.
	 */
	public List<ReadTimeInfo> queryBeans(int type, int bookId, String userName) {
		Cursor cursor = null;
		List<ReadTimeInfo> datas = null;
		try {
			cursor = getDataBase().query(getTableName(),null,
					buildWhere(type, bookId),new String[] { userName },null,null,null);
			if (cursor != null && cursor.getCount() > 0) {
				datas = new ArrayList<ReadTimeInfo>();
				while (cursor.moveToNext()) {
					ReadTimeInfo dt = getBean(cursor);
					if (dt != null)
						datas.add(dt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return datas;
	}
	
	/**
	 * Only the first matching row is read; if several rows share type, book, user and date, the
	 * rest are ignored.
	 */
	public ReadTimeInfo queryBean(int type, int bookId, String userName, String formatDate) {
		ReadTimeInfo dt = null;
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(getTableName(),
					null,
					buildWhereWithDate(type, bookId),
					new String[] { userName, formatDate },
					null,null,null);
			if (cursor != null && cursor.moveToNext()) {
				dt = getBean(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dt;
	}
	
	/**
	 * @return -1 when an existing row was updated or the insert failed, otherwise the new row id.
	 * */
	@Override
	public long insert(ReadTimeInfo bean) {
		// Clearing the error first means insertError describes only this call. Example: a bean
		// whose mId matches an existing row updates that row and returns -1; a bean whose mId
		// matches no row makes update return 0, so a row is inserted and its new id returned.
		insertError = null;
		long ret = -1;
		try {
			// An update that throws also returns 0, so the insert is still tried.
			if (update(bean) == 0)
				ret = getDataBase().insert(getTableName(), null, getContentValue(bean));
		} catch (Exception e) {
			insertError = Util.getThrowableInfo(e);
		}
		return ret;
	}

	@Override
	public long update(ReadTimeInfo bean) {
		// A null bean returns 0 before updateError is cleared, so the previous error text stays.
		if (bean == null) return 0;
		updateError = null;
		long ret = 0;
		try {
			// Matches by mId only; the result is the number of rows changed.
			ret = getDataBase().update(getTableName(), getContentValue(bean), ID + "=?", new String[] { String.valueOf(bean.mId) });
		} catch (Exception e) {
			updateError = Util.getThrowableInfo(e);
		}
		return ret;
	}
	
	@Override
	public String getTableName() {
		return "readtime";
	}
	/**
	 * Both error fields are shared by every caller of the single instance and are overwritten by
	 * the next update or insert call respectively.
	 */
	public String updateError;
	
	public String insertError;

	/**
	 * Groups positive book ids by type for one user, from any table that has bookid, type and
	 * username columns. Example: rows (bookid 5, type 1), (7, 1), (0, 2), (5, 2) give {1: {5, 7},
	 * 2: {5}}, with the 0 row dropped. Returns null if no positive id is found, and on an
	 * exception returns whatever was built so far.
	 */
	public static Map<Integer, Set<Integer>> queryBookIdsByType(String tableName, String userName){
		Cursor cursor = null;
		Map<Integer, Set<Integer>> map = null;
		// quotes in the user name are doubled so it stays one SQL literal
		StringBuilder sb = new StringBuilder()
				.append("select ").append(BOOK_ID).append(", ").append(TYPE)
				.append(" from ").append(tableName).append(" where ").append(USERNAME)
				.append("=\'").append(String.valueOf(userName).replace("'", "''")).append("\'");
		try {
			cursor = DBAdapter.getInstance().execRawQuery(sb.toString());
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
						int bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
						int type = cursor.getInt(cursor.getColumnIndex(TYPE));
						//不插入bookId是0的数据
						if (bookId > 0) {
							if (map == null) {
								map = new HashMap<Integer, Set<Integer>>(3);
							}
							Set<Integer> bookIds = map.get(type);
							if (bookIds == null) {
								bookIds = new HashSet<Integer>();
							}
							bookIds.add(bookId);
							// put runs on every row so a newly created set gets stored; for an
							// existing set it just replaces the set with itself.
							map.put(type, bookIds);
						}
				}
			}
		} catch (Exception e){
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return map;
	}
}
