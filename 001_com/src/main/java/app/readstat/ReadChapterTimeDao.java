/*
 * Stores per-chapter reading-time records in the read_chapter_time table through one shared
 * instance obtained from getInstance. Each record is keyed by type, book id, chapter id, user name
 * and a formatted date. getContentValue and getBean convert between ReadChapterTimeInfo fields and
 * columns, and the query and delete methods build their where clauses with the two private
 * builders. Every database call goes through getDataBase, and each method catches its own failures
 * and turns them into a null, 0 or -1 result instead of throwing.
 */
package app.readstat;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.statistic.bean.ReadChapterTimeInfo;

import app.db.BaseDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReadChapterTimeDao extends app.dallavo.BaseDao<ReadChapterTimeInfo> {


    /**
     * The holder's INSTANCE is created when the holder class is first initialized, so both
     * getInstance methods hand back the same object.
     */
    public static class ReadChapterTimeDaoHolder {
        public static final ReadChapterTimeDao INSTANCE = new ReadChapterTimeDao();

        public static ReadChapterTimeDao getInstance() {
            return ReadChapterTimeDaoHolder.INSTANCE;
        }
    }

    public static ReadChapterTimeDao getInstance() {
        return ReadChapterTimeDaoHolder.getInstance();
    }

    public static final String ID_COLUMN = "id";
    public static final String USERNAME_COLUMN = "username";
    public static final String TYPE_COLUMN = "type";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String CHAP_ID_COLUMN = "chapid";
    public static final String FORMAT_DATE_COLUMN = "formatdate";
    public static final String DATA_COLUMN = "data";
    public static final String EXT1_COLUMN = "ext1";
    public static final String EXT2_COLUMN = "ext2";
    public static final String EXT3_COLUMN = "ext3";

    /**
     * Type and book id are written into the SQL text as numbers, while the user name stays a ?
     * placeholder. For type 1 and book 42 this yields "type=1 and bookid=42 and username=?", so
     * exactly one selection argument must be passed.
     */
    private String buildTypeBookWhere(int type, int bookid) {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPE_COLUMN).append("=").append(type).append(" and ").append(BOOK_ID_COLUMN).append("=").append(bookid).append(" and ").append(USERNAME_COLUMN).append("=?");
        return sb.toString();
    }


    /**
     * Follows the same pattern with the chapter id also written inline and two placeholders, user
     * name first and format date second, which is the order queryChapter binds them in.
     */
    private String buildChapterWhere(int type, int bookid, int chapid) {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPE_COLUMN).append("=").append(type).append(" and ").append(BOOK_ID_COLUMN).append("=").append(bookid).append(" and ").append(CHAP_ID_COLUMN).append("=").append(chapid).append(" and ").append(USERNAME_COLUMN).append("=?").append(" and ").append(FORMAT_DATE_COLUMN).append("=?");
        return sb.toString();
    }

    /**
     * Returns the number of rows removed, or 0 after printing the stack trace if the delete
     * throws.
     */
    public int deleteByTypeAndBook(int type, int bookId, String userName) {

        int deleteCount = 0;
        try {

            deleteCount = getDataBase().delete(getTableName(), buildTypeBookWhere(type, bookId),
                    new String[]{userName});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteCount;
    }

    @Override
    public long delete(ReadChapterTimeInfo obj) {
        // Stays -1 when the delete throws, for example for a null obj, and in that case nothing is
        // printed.
        long count = -1;
        try {

            count = getDataBase().delete(getTableName(), "id=?",
                    new String[]{String.valueOf(obj.mId)});
        } catch (Exception e) {
        }
        return count;
    }


    public List<ReadChapterTimeInfo> queryList(int type, int bookId, String userName) {
        Cursor cursor = null;
        ArrayList<ReadChapterTimeInfo> arrayList = null;
        try {
            // Rows come back sorted by chapter id.
            cursor = getDataBase().query(getTableName(), null,
                    buildTypeBookWhere(type, bookId),
                    new String[]{userName},
                    null, null, CHAP_ID_COLUMN);
            // The list is created only when rows exist, so the caller gets null rather than an
            // empty list when nothing matches or the query fails. Rows that getBean cannot read
            // are skipped.
            if (cursor != null && cursor.getCount() > 0) {
                arrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ReadChapterTimeInfo obj = getBean(cursor);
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


    public ReadChapterTimeInfo queryChapter(int type, int bookId, int chapId, String userName, String formatDate) {
        Cursor cursor = null;
        ReadChapterTimeInfo info = null;
        try {
            cursor = getDataBase().query(getTableName(), null,
                    buildChapterWhere(type, bookId, chapId),
                    new String[]{userName, formatDate},
                    null, null, null);
            // Only the first matching row is read; any further rows with the same type, book,
            // chapter, user and date are ignored.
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
    public ContentValues getContentValue(ReadChapterTimeInfo mInfo) {
        // The id column is left out, so an insert lets the autoincrement key assign it and an
        // update by id never changes it. The ext columns are not written here.
        ContentValues value = new ContentValues();
        value.put(TYPE_COLUMN, mInfo.mType);
        value.put(USERNAME_COLUMN, mInfo.mUserName);
        value.put(BOOK_ID_COLUMN, mInfo.mBookId);
        value.put(CHAP_ID_COLUMN, mInfo.mChapterId);
        value.put(FORMAT_DATE_COLUMN, mInfo.mFormatDate);
        value.put(DATA_COLUMN, mInfo.mData);
        return value;
    }

    @Override
    public ReadChapterTimeInfo getBean(Cursor c) {
        try {
            ReadChapterTimeInfo info = new ReadChapterTimeInfo();
            // Any exception while reading the columns lands in the catch and yields null, which
            // queryList skips and queryChapter returns as is.
            info.mId = c.getInt(c.getColumnIndex(ID_COLUMN));
            info.mType = c.getInt(c.getColumnIndex(TYPE_COLUMN));
            info.mUserName = c.getString(c.getColumnIndex(USERNAME_COLUMN));
            info.mBookId = c.getInt(c.getColumnIndex(BOOK_ID_COLUMN));
            info.mChapterId = c.getInt(c.getColumnIndex(CHAP_ID_COLUMN));
            info.mFormatDate = c.getString(c.getColumnIndex(FORMAT_DATE_COLUMN));
            info.mData = c.getString(c.getColumnIndex(DATA_COLUMN));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        ArrayList<DBAdapter.ColumnDef> list = new ArrayList<>();
        // id is the autoincrement primary key; ext1 to ext3 are declared but never read or written
        // by this class.
        list.add(new DBAdapter.ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
        list.add(new DBAdapter.ColumnDef(TYPE_COLUMN, "integer"));
        list.add(new DBAdapter.ColumnDef(USERNAME_COLUMN, "text"));
        list.add(new DBAdapter.ColumnDef(BOOK_ID_COLUMN, "integer"));
        list.add(new DBAdapter.ColumnDef(CHAP_ID_COLUMN, "integer"));
        list.add(new DBAdapter.ColumnDef(FORMAT_DATE_COLUMN, "text"));
        list.add(new DBAdapter.ColumnDef(DATA_COLUMN, "text"));
        list.add(new DBAdapter.ColumnDef(EXT1_COLUMN, "text"));
        list.add(new DBAdapter.ColumnDef(EXT2_COLUMN, "text"));
        list.add(new DBAdapter.ColumnDef(EXT3_COLUMN, "text"));
        return list;
    }

    @Override
    public String getTableName() {
        return "read_chapter_time";
    }

    @Override
    public BaseDbAdapter getDataBase() {
        return DBAdapter.getInstance();
    }


    @Override
    public long update(ReadChapterTimeInfo obj) {
        long count = 0;
        // A null obj returns 0 without touching the database. Otherwise the row whose id equals
        // obj.mId gets all the other columns overwritten, and 0 also comes back when the update
        // throws.
        if (obj == null) {
            return count;
        }
        try {
            count = getDataBase().update(getTableName(), getContentValue(obj), "id=?", new String[]{String.valueOf(obj.mId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
