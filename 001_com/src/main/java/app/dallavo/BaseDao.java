/*
 * Base for table-backed DAOs. Subclasses name the table, list its columns, convert between beans
 * and rows, and choose the database adapter. On top of those hooks this class builds the CREATE
 * TABLE statement and supplies delete, insert and batch operations. A single insert always tries
 * update first and inserts only when no row changed. The list versions run the single-row calls
 * inside one transaction.
 */
package app.dallavo;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.BaseDbAdapter;
import app.util.StringUtil;
import com.torbedor.iReader.DB.DBAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T> {

    public final static String KEY_ID = "_id";
    public final static String KEY_PRIMARY = "integer primary key autoincrement";
    public static final int TRUE = 0;
    public static final int FALSE = 1;

    /**
     * Deletes the rows matching the where clause; returns 0 when there is no database or the
     * delete throws.
     */
    public long delete(String where, String[] para) {
        BaseDbAdapter db = getDataBase();
        long long_ret = 0;

        if (db == null)
            return 0;

        try {
            long_ret = db.delete(getTableName(), where, para);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return long_ret;
    }

    public abstract long delete(T bean);

    public abstract T getBean(Cursor c);

    public abstract ContentValues getContentValue(T bean);

    public abstract BaseDbAdapter getDataBase();

    public String getIndexSql() {
        return null;
    }

    public abstract ArrayList<DBAdapter.ColumnDef> getTableColumn();

    /**
     * The index statement runs only when getIndexSql returns non-empty text; errors from either
     * statement are printed and swallowed.
     */
    public void createTable() {

        try {
            BaseDbAdapter dba = getDataBase();
            dba.execSQL(getTableSql());
            String index = getIndexSql();
            if (!StringUtil.isEmpty(index))
                dba.execSQL(index);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public abstract String getTableName();

    /**
     * Returns null when the subclass has no columns. Otherwise, for a table t with columns _id and
     * noteid, the result is "create table if not exists t (_id integer primary key
     * autoincrement,noteid integer);".
     */
    public String getTableSql() {
        final ArrayList<DBAdapter.ColumnDef> cs = getTableColumn();
        if (cs == null)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(getTableName()).append(" (");
        int len = cs.size();
        for (int i = 0; i < len; i++) {
            DBAdapter.ColumnDef def = cs.get(i);
            // Null column definitions are skipped.
            if (def != null) {
                sb.append(def.columnName).append(" ").append(def.columnType);
                if (i != len - 1)
                    sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public long insert(ArrayList<T> list) {
        BaseDbAdapter db = getDataBase();
        long long_ret = -1;
        if (list != null && list.size() != 0 && db != null) {
            try {
                db.beginTransaction(); // 开始一个事务
                for (int i = 0; i < list.size(); i++) {
                    insert(list.get(i));
                }
                // The transaction is marked successful only if the loop finishes without an
                // exception escaping it.
                db.setTransactionSuccessful(); // 设置成功
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return long_ret;
    }

    public long insert(T bean) {
        long long_ret = -1;

        try {
            // An update that touches zero rows means the bean is new, so it is inserted. When the
            // update does change a row, no insert happens and -1 is returned.
            if (update(bean) == 0) {
                BaseDbAdapter db = getDataBase();
                ContentValues initialValues = getContentValue(bean);
                long_ret = db.insert(getTableName(), null, initialValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return long_ret;
    }

    public long update(List<T> list) {
        BaseDbAdapter db = getDataBase();
        long long_ret = -1;

        if (list != null && list.size() != 0 && db != null) {
            try {
                db.beginTransaction(); // 开始一个事务
                for (int i = 0; i < list.size(); i++) {
                    update(list.get(i));
                }
                db.setTransactionSuccessful(); // 设置成功
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        return long_ret;
    }

    public abstract long update(T bean);

}
