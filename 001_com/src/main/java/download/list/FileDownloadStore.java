/*
 * Persists file download records in a single SQLite table, keyed uniquely by file path. The stored
 * record is a JSON snapshot of the task plus columns for status, size, URL, plugin id,
 * auto-download flag and start time. putDownload writes through a per-path status cache so that
 * repeated updates with an unchanged status skip the database, while saveDownload always writes.
 * loadAll opens the connection and rebuilds FileDownload objects from every row into a
 * caller-supplied map keyed by save path. The public store methods are synchronized on the store,
 * and the inner connection lazily creates its helper and reopens the database when it is needed.
 */
package download.list;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;

import app.download.DownloadInfo2;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class FileDownloadStore {

    /**
     * 表字段定义
     */
    public static final class ColumnDef {
        /**
         * Column name and SQL type fragment used only when building the create statement.
         */
        public String name;
        public String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Also used as the database file name by DatabaseHelper.
     */
    public static final String TABLE_NAME = "TBFileDownload";
    public static final int DB_VERSION = 1;

    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_ID = "id";
    /**
     * 文件路径，作为下载任务的唯一标识
     */
    public static final String KEY_FILE_PATH = "FilePath";
    /**
     * 文件基本信息
     */
    public static final String KEY_BASE = "Base";
    /**
     * 文件的扩展信息
     */
    public static final String KEY_EXT = "Ext";
    /**
     * 下载状态
     */
    public static final String KEY_DOWNLOAD_STATUS = "DownloadStatus";
    /**
     * 插件ID
     */
    public static final String KEY_FILE_NAME = "DownloadFileName";
    /**
     * 下载文件大小
     */
    public static final String KEY_FILE_SIZE = "DownloadFileSize";
    /**
     * 下载地址
     */
    public static final String KEY_URL = "DownloadURL";
    /**
     * 是否自动下载
     */
    public static final String KEY_AUTO_STATUS = "AutoStatus";
    /**
     * 下载开始时间
     */
    public static final String KEY_EXT2 = "Ext2";
    /**
     * 备用字段
     */
    public static final String KEY_EXT3 = "Ext3";
    /**
     * 备用字段
     */
    public static final String KEY_EXT4 = "Ext4";
    /**
     * 备用字段
     */
    public static final String KEY_EXT5 = "Ext5";
    /**
     * 备用字段
     */
    public static final String KEY_EXT6 = "Ext6";

    // 建表语句
    public static final String buildCreateTableSql() {
        // Produces "create table if not exists TBFileDownload (id integer primary key
        // autoincrement,FilePath text UNIQUE,...);" with commas placed by index. The UNIQUE
        // constraint on FilePath allows only one row per path.
        ArrayList<ColumnDef> columncreator = new ArrayList<>();
        columncreator.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        columncreator.add(new ColumnDef(KEY_FILE_PATH, "text UNIQUE"));
        columncreator.add(new ColumnDef(KEY_BASE, "text"));
        columncreator.add(new ColumnDef(KEY_EXT, "text"));
        columncreator.add(new ColumnDef(KEY_DOWNLOAD_STATUS, "integer"));
        columncreator.add(new ColumnDef(KEY_FILE_NAME, "text"));
        columncreator.add(new ColumnDef(KEY_FILE_SIZE, "integer"));
        columncreator.add(new ColumnDef(KEY_URL, "text"));
        columncreator.add(new ColumnDef(KEY_AUTO_STATUS, "integer"));
        columncreator.add(new ColumnDef(KEY_EXT2, "text"));
        columncreator.add(new ColumnDef(KEY_EXT3, "text"));
        columncreator.add(new ColumnDef(KEY_EXT4, "text"));
        columncreator.add(new ColumnDef(KEY_EXT5, "text"));
        columncreator.add(new ColumnDef(KEY_EXT6, "text"));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("create table if not exists ").append(TABLE_NAME).append(" (");
        final int size = columncreator.size();
        ColumnDef ccd = null;
        for (int i = 0; i < size; i++) {
            ccd = columncreator.get(i);

            // A null entry is skipped. The comma decision is based on the index, so a null in last
            // place would leave a trailing comma.
            if (ccd == null) {
                continue;
            }
            stringBuilder.append(ccd.name).append(" ").append(ccd.type);
            if (i != size - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(");");
        return stringBuilder.toString();

    }

    /**
     * database helper
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper() {
            // Uses the application context and version 1, with the database file named after the
            // table.
            super(IreaderApplication.getInstance(), TABLE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(buildCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * 数据库操作类
     *
     */
    public class DatabaseConnection {
        public DatabaseHelper helper;
        public SQLiteDatabase database;

        public DatabaseConnection() {
        }

        /**
         * The argument is matched against the file path column, not the row id. Returns true only
         * if at least one row was removed; it returns false when the database is closed or SQLite
         * throws.
         */
        private boolean deleteRow(String id) {
            boolean ret = false;
            int rets = 0;
            try {
                if (database != null && database.isOpen()) {
                    rets = database.delete(TABLE_NAME, KEY_FILE_PATH + " =?",
                            new String[]{id});
                    if (rets > 0) {
                        ret = true;
                    }
                }
            } catch (SQLiteException e) {
                ret = false;
            }
            return ret;
        }

        private boolean exists(String path) {
            return queryByPath(path) != null;
        }

        /**
         * Returns the first row for the path, or null when the database is closed, when nothing
         * matches, or when the query throws. The cursor is closed in every case.
         */
        private FileDownload queryByPath(String path) {
            if (!isOpen()) {
                return null;
            }
            Cursor c = null;
            try {
                c = database.query(TABLE_NAME, null, KEY_FILE_PATH + "=?",
                        new String[]{path}, null, null, null);
                if (c.moveToFirst()) {
                    FileDownload fileDownload = readFromCursor(c);
                    return fileDownload;
                }
            } catch (SQLException e) {

            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Returns null when closed. Otherwise the caller owns the cursor and must close it, as
         * loadAll does.
         */
        private Cursor queryAllRaw() {
            Cursor c = null;
            if (isOpen()) {
                String sql = "select * from " + TABLE_NAME;
                c = database.rawQuery(sql, null);
            }

            return c;
        }

        /**
         * A new path inserts the full snapshot: base JSON, extras, plugin id, URL, start time,
         * status and size. An existing path updates only extras, the auto flag, status and size,
         * so base JSON, URL and start time keep their first-written values.
         */
        private void upsert(FileDownload fileDownload) {
            try {
                if (!isOpen()) {
                    return;
                }
                if (fileDownload != null) {
                    ContentValues val = new ContentValues();
                    String ext = "";

                    if (fileDownload.mFileProperty.extra == null) {
                        ext = "";
                    } else {
                        ext = fileDownload.mFileProperty.extra.toJsonObject().toString();
                    }

                    // Existence is checked with a separate query before the insert or update, so
                    // each upsert costs two statements.
                    if (!exists(fileDownload.mDownloadInfo.filePath)) {
                        val.put(KEY_FILE_PATH, fileDownload.mDownloadInfo.filePath);
                        val.put(KEY_BASE, fileDownload.mFileProperty.toJsonString());
                        val.put(KEY_EXT, ext);
                        // The silent flag is stored as 1 or 0, and readFromCursor treats only 1 as
                        // silent.
                        int status = fileDownload.mFileProperty.silent ? 1 : 0;
                        val.put(KEY_AUTO_STATUS, status);
                        //startTime
                        val.put(KEY_EXT2, fileDownload.mFileProperty.startTime);
                        val.put(KEY_FILE_NAME, fileDownload.mFileProperty.pluginId);
                        val.put(KEY_DOWNLOAD_STATUS, fileDownload.mFileProperty.progress.status);
                        val.put(KEY_FILE_SIZE, fileDownload.mFileProperty.progress.totalSize);
                        val.put(KEY_URL, fileDownload.mFileProperty.url);
                        database.insert(TABLE_NAME, null, val);
                    } else {
                        val.put(KEY_EXT, ext);
                        int status = fileDownload.mFileProperty.silent ? 1 : 0;
                        val.put(KEY_AUTO_STATUS, status);
                        val.put(KEY_DOWNLOAD_STATUS, fileDownload.mFileProperty.progress.status);
                        val.put(KEY_FILE_SIZE, fileDownload.mFileProperty.progress.totalSize);
                        database.update(TABLE_NAME, val, KEY_FILE_PATH + "= ?",
                                new String[]{fileDownload.mDownloadInfo.filePath});
                    }
                }
            } catch (Exception e) {
                // On failure, the path is dropped from the status cache so that the next
                // putDownload with the same status is not skipped and retries the write.
                if (fileDownload != null && fileDownload.mFileProperty != null
                        && fileDownload.mFileProperty.progress != null) {
                    statusCache.remove(fileDownload.mFileProperty.progress.filePath);
                }
            }
        }

        public synchronized void close() {
            if (isOpen()) {
                database.close();
            }
        }

        /**
         * The helper is created on first use. Failures to open are printed and swallowed, so
         * callers must rely on isOpen or on the null and closed checks inside each query.
         */
        public synchronized void open() {
            if (helper == null) {
                helper = new DatabaseHelper();
            }
            try {
                if (database == null || !database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
                ensureOpen();
            } catch (Throwable th) {
                th.printStackTrace();
            }

        }

        public synchronized boolean isOpen() {
            return (database != null && database.isOpen());
        }

        public synchronized void ensureOpen() {
            if (!isOpen()) {
                open();
            }
        }
    }

    /**
     * Last status written per file path, used by putDownload to suppress writes that would not
     * change the stored status.
     */
    public LinkedHashMap<String, Integer> statusCache = new LinkedHashMap<>();
    public DatabaseConnection connection = new DatabaseConnection();

    /**
     * Builds the task from the Base JSON, then overrides plugin id, URL, size, status, silent flag
     * and start time from their own columns. Any exception, such as malformed JSON, returns null
     * and the row is skipped.
     */
    private final FileDownload readFromCursor(Cursor cursor) {
        String base = "";
        String ext = "";
        String ext2 = "";
        boolean silent = false;
        try {
            base = cursor.getString(cursor.getColumnIndex(KEY_BASE));
            ext = cursor.getString(cursor.getColumnIndex(KEY_EXT));
            silent = (cursor.getInt(cursor.getColumnIndex(KEY_AUTO_STATUS)) == 1)
                    ? true : false;
            ext2 = cursor.getString(cursor.getColumnIndex(KEY_EXT2));
            JSONObject jsonObject = new JSONObject(base);
            DownloadTask downloadTask = DownloadTask.parseFromJson(jsonObject);
            downloadTask.silent = silent;

            JSONObject jsonData;
            /**
             * 解析扩展
             */
            if (StringUtil.isNullOrEmpty(ext)) {
                jsonData = new JSONObject();
            } else {
                jsonData = new JSONObject(ext);
            }

            downloadTask.pluginId = cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME));
            downloadTask.url = cursor.getString(cursor.getColumnIndex(KEY_URL));
            int totalSize = cursor.getInt(cursor.getColumnIndex(KEY_FILE_SIZE));
            int status = cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_STATUS));

            String filePath = cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH));
            // Rows without a stored path fall back to the configured download path derived from
            // the plugin id.
            if (StringUtil.isNullOrEmpty(filePath)) {
                filePath = FileDownloadConfig.getDownloadFullPath(downloadTask.pluginId);
            }

            DownloadExtra extra = DownloadExtra.parseFromJson(jsonData);
            DownloadInfo2 downloadInfo = new DownloadInfo2(filePath, downloadTask.url, totalSize, downloadTask.isRange, true);
            // a task stored as downloading is restored as paused
            downloadInfo.status = (status == 1)
                    ? 2 : status;
            downloadTask.progress = downloadInfo;
            downloadTask.extra = extra;

            // Ext2 holds the start time as a millisecond string. An empty or null value makes the
            // task look as if it started now.
            long startTime = System.currentTimeMillis();

            if (ext2 != null && !ext2.equals("")) {
                startTime = Long.parseLong(ext2);
            }
            downloadTask.startTime = startTime;

            return new FileDownload(downloadTask);
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Skips the database when the cached status for this path equals the new one. For example, a
     * task reporting status 1 repeatedly while progress bytes change is written once, until its
     * status moves on.
     */
    public synchronized void putDownload(FileDownload fileDownload) {
        String filePath;
        if (fileDownload != null) {
            filePath = fileDownload.mFileProperty.progress.filePath;
            if (statusCache.containsKey(filePath)
                    && statusCache.get(filePath) == fileDownload.mFileProperty.progress.status) {
                return;
            }
            statusCache.put(filePath, fileDownload.mFileProperty.progress.status);
            this.connection.upsert(fileDownload);
        }
    }

    /**
     * The cache entry is removed as well, so a later putDownload for the same path is written
     * again even with an unchanged status.
     */
    public final synchronized boolean deleteByPath(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        statusCache.remove(path);

        if (connection != null) {
            return connection.deleteRow(path);
        }

        return false;
    }

    /**
     * Each readable row is put into the caller's map under its save path, replacing any entry
     * already there. Unreadable rows are dropped, and errors stop the loop but still close the
     * cursor.
     */
    public synchronized void loadAll(LinkedHashMap<String, FileDownload> cache) {
        FileDownload fileDownload;
        Cursor cursor = null;
        try {
            connection.open();
            cursor = connection.queryAllRaw();
            if (cursor == null) {
                return;
            }

            while (cursor.moveToNext()) {
                fileDownload = readFromCursor(cursor);
                if (fileDownload != null) {
                    cache.put(fileDownload.mFileProperty.getSavePath(), fileDownload);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public synchronized void closeConnection() {
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
    }

    /**
     * Writes unconditionally without consulting or updating the status cache, so it also persists
     * changes that do not alter the status, such as extras.
     */
    public synchronized void saveDownload(FileDownload fileDownload) {
        if (fileDownload != null && connection != null) {
            connection.upsert(fileDownload);
        }
    }
}
