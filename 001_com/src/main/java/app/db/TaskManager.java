/*
 * Stores daily feature flags in the featuretask table of task.db, one row per date with four
 * feature columns. upsertFeature merges a record's feature values into the row for its date with a
 * bitwise OR, or inserts a new row for a new date. getFeatureFlags ORs the feature columns of all
 * rows into four longs. The single shared instance opens the database through TaskDbHelper when it
 * is constructed, and the database methods are synchronized on it.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import feature.FeatureRecord;

import java.util.ArrayList;
import java.util.List;

public class TaskManager extends BaseDbAdapter {
  public static final String DB_NAME = "task.db";
  /**
   * TaskDbHelper opens the database with this version, so raising it runs onUpgrade and lowering
   * it runs onDowngrade.
   */
  public static final int DB_VERSION = 4;
  public static final String TABLE_NAME = "featuretask";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_FEATURE1 = "feature1";
  public static final String COLUMN_FEATURE2 = "feature2";
  public static final String COLUMN_FEATURE3 = "feature3";
  public static final String COLUMN_FEATURE4 = "feature4";
  public static final String COLUMN_PARAMS1 = "params1";
  public static final String COLUMN_PARAMS2 = "params2";
  public static final String COLUMN_PARAMS3 = "params3";
  public static final String COLUMN_PARAMS4 = "params4";
  public static final String COLUMN_DATE = "date";
  /**
   * Feature index i of a record is stored in FEATURE_COLUMNS[i], and the length of this array caps
   * the number of stored features at four.
   */
  public static final String[] FEATURE_COLUMNS = {
      COLUMN_FEATURE1, COLUMN_FEATURE2, COLUMN_FEATURE3, COLUMN_FEATURE4
  };
  public static final String TAG = "TaskMgr";
  public static volatile TaskManager instance;
  public TaskDbHelper dbHelper;

  public TaskManager() {
    init();
  }

  public static TaskManager getInstance() {
    if (instance == null) {
      synchronized (TaskManager.class) {
        if (instance == null) {
          instance = new TaskManager();
        }
      }
    }
    return instance;
  }

  private List<ColumnDef> createColumns() {
    List<ColumnDef> cols = new ArrayList<>();
    cols.add(new ColumnDef(COLUMN_ID, "integer primary key autoincrement"));
    cols.add(new ColumnDef(COLUMN_DATE, "text"));

    cols.add(new ColumnDef(COLUMN_FEATURE1, "text"));
    cols.add(new ColumnDef(COLUMN_FEATURE2, "text"));
    cols.add(new ColumnDef(COLUMN_FEATURE3, "text"));
    cols.add(new ColumnDef(COLUMN_FEATURE4, "text"));

    cols.add(new ColumnDef(COLUMN_PARAMS1, "text"));
    cols.add(new ColumnDef(COLUMN_PARAMS2, "text"));
    cols.add(new ColumnDef(COLUMN_PARAMS3, "text"));
    cols.add(new ColumnDef(COLUMN_PARAMS4, "text"));
    return cols;
  }

  public synchronized String createTableSql() {
    return generateCreateTableSql(TABLE_NAME, createColumns());
  }

  @Override
  public synchronized void close() {
    super.close();
    // Clearing the singleton makes the next getInstance build a new manager, whose constructor
    // opens the database again.
    instance = null;
  }

  public synchronized void upsertFeature(FeatureRecord record) throws IndexOutOfBoundsException {
    if (record == null) return;
    int featureCount = record.getFeatureCount();
    // Features past the fourth are dropped, so a record with 6 features writes only indexes 0 to
    // 3.
    if (featureCount > FEATURE_COLUMNS.length) featureCount = FEATURE_COLUMNS.length;

    Cursor c = null;
    try {
      c = query(TABLE_NAME, new String[] { COLUMN_ID }, COLUMN_DATE + "=?",
          new String[] { record.getDate() }, null, null, null);
      if (c != null && c.getCount() > 0) {
        // The OR update keeps bits already stored: with 5 in feature1 and a new value of 2, the
        // column becomes 7. The arguments are the feature values in column order followed by the
        // date for the where clause, so two features give three arguments.
        Object[] args = new Object[featureCount + 1];
        StringBuilder sql = new StringBuilder("update ");
        sql.append(TABLE_NAME).append(" set ");
        for (int i = 0; i < featureCount; i++) {
          sql.append(FEATURE_COLUMNS[i])
              .append("=(")
              .append(FEATURE_COLUMNS[i])
              .append("|?)");
          if (i != featureCount - 1) {
            sql.append(" , ");
          }
        }
        //update featuretask set feature1=(feature1|?) , ... where date=?
        sql.append(" where ")
            .append(COLUMN_DATE)
            .append("=? ");
        String sqlStr = sql.toString();
        LOG.I("LOG", "UPDATE FEATURE SQL:" + sqlStr);

        for (int i = 0; i < featureCount; i++) {
          args[i] = record.getFeature(i);
        }
        args[featureCount] = record.getDate();
        execSQL(sqlStr, args);
      } else {
        // A new date gets an insert, and feature columns past featureCount are left unset.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATE, record.getDate());
        for (int i = 0; i < featureCount; i++) {
          cv.put(FEATURE_COLUMNS[i], record.getFeature(i));
        }
        insert(TABLE_NAME, null, cv);
      }
    } catch (Throwable e) {
      LOG.E(TAG, e.getMessage(), e);
    } finally {
      Util.close(c);
    }
  }

  public synchronized long[] getFeatureFlags() {
    int arrSize = FEATURE_COLUMNS.length;
    Cursor c = null;
    int[] cols = new int[arrSize];
    long[] flags = new long[arrSize];
    try {
      c = query(TABLE_NAME, null, null, null, null, null, null);
      // The flags stay all zero when the table is empty or when any feature column is missing from
      // the cursor.
      boolean hasFlags = c != null && c.getCount() > 0;

      if (hasFlags) {
        for (int i = 0; i < arrSize; i++) {
          cols[i] = c.getColumnIndex(FEATURE_COLUMNS[i]);
          hasFlags &= cols[i] != -1;
        }
      }
      while (hasFlags && c.moveToNext()) {
        for (int i = 0; i < arrSize; i++) {
          // ORs every row together, so rows holding 1 and 4 in feature1 give 5 in flags[0].
          flags[i] |= c.getLong(cols[i]);
        }
      }
    } catch (Throwable e) {
      LOG.E(TAG, e.getMessage(), e);
    } finally {
      Util.close(c);
    }
    return flags;
  }

  @Override public synchronized void init() {
    if (dbHelper == null) {
      dbHelper = TaskDbHelper.getInstance();
    }
    try {
      // The writable database is opened only once. If opening fails, the error is logged and mDB
      // stays null.
      if (mDB == null) {
        mDB = dbHelper.getWritableDatabase();
      }
    } catch (Throwable e) {
      LOG.E(TAG, e.getMessage(), e);
    }
  }
}
