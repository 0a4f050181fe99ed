/*
 * Persists chapter download tasks in the batchdownload table of the app database, one row per book
 * and chapter pair. getContentValue and getBean are the two halves of the row mapping. delete and
 * update find rows by bookId and chapterId rather than by the _id key. Every operation swallows
 * exceptions and reports 0, null or a partial list instead of throwing.
 */
package album.download;

import android.content.ContentValues;
import android.database.Cursor;

import app.dallavo.BaseDao;
import app.db.BaseDbAdapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量下载表
 */
public class BatchDownloadTable extends BaseDao<ChapterDownloadTask> {
    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_BOOK_ID = "bookId";

    public static final String COLUMN_BOOK_NAME = "bookName";

    public static final String COLUMN_CHAPTER_ID = "chapterId";

    public static final String COLUMN_CHAPTER_NAME = "chapterName";

    public static final String COLUMN_STATUS = "status";

    public static final String COLUMN_PROGRESS = "progress";

    public static final String COLUMN_MEDIA_FILE_PATH = "mediaFilePath";

    public static final String COLUMN_MEDIA_URL = "mediaUrl";

    public static final String COLUMN_MEDIA_TOKEN = "mediaToken";

    public static final String COLUMN_TOKEN_FILE_PATH = "tokenFilePath";

    public static final String COLUMN_FILE_SIZE = "fileSize";

    /**
     * Shared single instance. The field is public and not final, so callers can reach it directly
     * as well as through getInstance.
     */
    public static BatchDownloadTable INSTANCE = new BatchDownloadTable();

    public static BatchDownloadTable getInstance() {
        return INSTANCE;
    }

    @Override
    public long delete(ChapterDownloadTask item) {
        long result = 0;
        try {
            BaseDbAdapter db = getDataBase();
            // Matches on bookId and chapterId only and returns the number of rows removed, or 0 on
            // a failure.
            result = db.delete(getTableName(), "bookId=? AND chapterId=?", new String[]{String.valueOf(item.bookId),
                    String.valueOf(item.chapterId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long deleteAll() {
        long result = 0;
        try {
            BaseDbAdapter db = getDataBase();
            // A null where clause and null arguments delete every row in the table.
            result = db.delete(getTableName(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public ChapterDownloadTask getBean(Cursor cursor) {
        ChapterDownloadTask task = null;
        try {
            int typeValue = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            int bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
            String bookName = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_NAME));
            int chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
            String chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));

            // Goes through the constructor, which resolves a loader from type and computes default
            // paths. The stored media and token paths then overwrite those defaults.
            task = new ChapterDownloadTask(bookId, bookName, chapterId, chapterName, typeValue);
            // Restores the numeric status code, which also sets status2 through setStatus.
            task.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
            task.progress = cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS));
            task.mediaFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_FILE_PATH));
            task.mediaUrl = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_URL));
            task.mediaToken = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_TOKEN));
            task.tokenFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN_FILE_PATH));
            task.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
        } catch (Exception e) {
            // Any failure, such as a column missing from the cursor, leaves null or a task with
            // only some fields set.
            e.printStackTrace();
        }
        return task;
    }


    @Override
    public ContentValues getContentValue(ChapterDownloadTask task) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TYPE, task.type);
        contentValues.put(COLUMN_BOOK_ID, task.bookId);
        contentValues.put(COLUMN_BOOK_NAME, task.bookName);
        contentValues.put(COLUMN_CHAPTER_ID, task.chapterId);
        contentValues.put(COLUMN_CHAPTER_NAME, task.chapterName);
        // getStatus yields -1 when the task has no download info, so such a task is stored with
        // the ERROR code.
        contentValues.put(COLUMN_STATUS, task.getStatus());
        contentValues.put(COLUMN_PROGRESS, task.progress);
        contentValues.put(COLUMN_MEDIA_FILE_PATH, task.mediaFilePath);
        contentValues.put(COLUMN_MEDIA_URL, task.mediaUrl);
        contentValues.put(COLUMN_MEDIA_TOKEN, task.mediaToken);
        contentValues.put(COLUMN_TOKEN_FILE_PATH, task.tokenFilePath);
        contentValues.put(COLUMN_FILE_SIZE, task.fileSize);
        return contentValues;
    }

    public List<ChapterDownloadTask> queryAll() {
        List<ChapterDownloadTask> books = new ArrayList<>();

        Cursor cursor = null;
        try {
            BaseDbAdapter db = getDataBase();

            cursor = db.query(getTableName(), null, null, null, null, null, null);
            // A row that getBean cannot map is still added, as null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final ChapterDownloadTask bean = getBean(cursor);
                    books.add(bean);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed even when reading fails, and what was collected before the
            // failure is returned.
            Util.close(cursor);
        }

        return books;

    }

    @Override
    public long update(ChapterDownloadTask task) {
        // A null task returns 0 without touching the database. Otherwise every column of the rows
        // matching bookId and chapterId is rewritten.
        if (task == null) return 0;
        long value = 0;
        try {
            BaseDbAdapter db = getDataBase();
            value = db.update(getTableName(), getContentValue(task), "bookId=? AND chapterId=?", new String[]{String.valueOf(task.bookId), String.valueOf(task
                    .chapterId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * @return 数据库适配对象
     */
    @Override
    public BaseDbAdapter getDataBase() {
        return DBAdapter.getInstance();
    }


    /**
     * @return 表名
     */
    @Override
    public String getTableName() {
        return "batchdownload";
    }

    /**
     * @return 数据表中所有的数据列
     */
    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        ArrayList<DBAdapter.ColumnDef> result = new ArrayList<>();
        // Every column but _id is declared text, so numbers are stored as text and getInt and
        // getLong convert them back when read.
        result.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        result.add(new DBAdapter.ColumnDef(COLUMN_TYPE, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_BOOK_NAME, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_ID, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_STATUS, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_PROGRESS, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_FILE_PATH, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_URL, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_TOKEN, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_TOKEN_FILE_PATH, "text"));
        result.add(new DBAdapter.ColumnDef(COLUMN_FILE_SIZE, "text"));

        return result;
    }

    //将状态不为 -1 的记录更新为指定状态
    public long updateAllStatus(int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        long value = 0;
        try {
            BaseDbAdapter db = getDataBase();
            // -1 is the ERROR code in ChapterDownloadTask.setStatus, so failed tasks keep their
            // status. For example, updateAllStatus(2) marks every other row 2, which maps to STOP.
            value = db.update(getTableName(), values, "status !=?", new String[]{String.valueOf(-1)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
