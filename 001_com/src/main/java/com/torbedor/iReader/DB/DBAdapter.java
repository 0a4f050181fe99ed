/*
 * Gives the app one shared SQLite adapter and defines the table names, column names and SQL for
 * shelf books, shelf positions and folders, book metadata, bookmarks, highlights with their
 * paragraph ideas, history and downloads. Writes pass through the overridden insert, update and
 * delete. These turn any thrown error into a result of 0, and for the book-list, shelf-item and
 * extra tables they invalidate the BookShelfManager cache. The book-list, shelf-item and extra
 * names switch to separate teenager tables while TeenagerModeManager reports that mode, and
 * methods look the name up on every call. Shelf placement is kept as an order number plus an order
 * inside a folder, which the query and push methods read and shift by one to move items forward.
 * Most single-book reads first delete book-list rows whose path is null.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import app.backup.HistoryRecord;
import app.bookshelf.BookShelfItem;
import app.bookshelf.BookState2;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;
import app.cloudsync.CloudUtils;
import app.db.BaseDbAdapter;
import app.db.BookDbHelper;
import app.db.TmpBookPrefs;
import app.download.DownloadInfo2;
import app.jump.BookEntry;
import app.launch.WeixinLinkHandler;
import book.BookManager;
import app.model.IdeaBucket;
import app.dallavo.ParagraphIdeaDao;
import app.reader.ReadCoverHelper;
import app.util.StorageUtils;
import app.util.StringUtil;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Inherits mDB and the query, rawQuery, compileStatement and transaction helpers used throughout.
 * The overrides below add error swallowing and shelf cache invalidation on top of the base writes,
 * and every other method builds its SQL strings or ContentValues and routes them through these.
 */
public class DBAdapter extends BaseDbAdapter
{
    public static final int DATABASE_VER = 10;
    public static final String DATABASE_NAME = "iReader.db";
    public static final String DATABASE_NAME_OLD = "iReader";
    public static final int WEIGHT_BOOK_NET = -1000;
    
    /**
     * Pairs a column name with its SQL type text. The getSQLCreate builders join a list of these
     * into one CREATE TABLE statement, so the type string may also carry constraints such as
     * primary key, autoincrement or UNIQUE.
     */
    public static class ColumnDef
    {
        public String columnName;
        public String columnType;
        public ColumnDef(String name, String type)
        {
            super();
            columnName = name;
            this.columnType = type;
        }
    }
    // table name
    public static final String TABLENAME_BOOKLIST = "booklist";
    public static final String TABLENAME_MARKLIST = "marklist";
    
    public static final String TABLENAME_HIGHLIGHT = "highlight";
    public static final String TABLENAME_HISTORY = "history";
    public static final String TABLENAME_DOWNLOAD = "download";
    public static final String TABLENAME_READ_COUNT = "readcount";
    public static final String TABLENAME_READ_TIME = "readtime";
    public static final String TABLENAME_READ_CHAPTER_TIME = "read_chapter_time";
    public static final String TABLENAME_BATCHDOWNLOAD ="batchdownload";

    public static final String TABLENAME_SHELFITEM ="shelfitem";
    public static final String TABLENAME_EDITOR_PACK ="zyeditorpack";
    public static final String TABLENAME_EDITOR_EMOT ="zyeditoremot";
    
    /**
     * Row id column of the book-list, mark and highlight tables; shelf items refer to a book
     * through this value as shelfItemId, and highlights store it in their bookid column.
     */
    public static final String KEY_ID = "id";
    // Column name and type   Table bookList
    public static final String KEY_BOOK_NAME = "name";
    /**
     * Book file path; it is UNIQUE in the book list, and several lookups below take it under the
     * parameter name uuid.
     */
    public static final String KEY_BOOK_PATH = "path";
    /**
     * The book id column is not unique in the book list, so several rows may share one value;
     * deleteDuplicateBooks and insertUpdateBook remove the extra rows that share it.
     */
    public static final String KEY_BOOK_ID = "bookid";
    public static final String KEY_BOOK_TYPE = "type";
    public static final String KEY_BOOK_CHARSET = "charset";
    public static final String KEY_BOOK_COVER_PATH = "coverpath";
    public static final String KEY_BOOK_COVER_USE_DEF = "coverusedef";
    public static final String KEY_BOOK_PINYIN = "pinyin";
    public static final String KEY_BOOK_READ_POSITION = "readposition";
    public static final String KEY_BOOK_READ_PERCENT = "readpercent";
    public static final String KEY_BOOK_READ_LAST_TIME = "readlasttime";
    public static final String KEY_BOOK_READ_TOTAL_TIME = "readtotaltime";
    public static final String KEY_BOOK_READ_SUMMARY = "readsummary";
    public static final String KEY_BOOK_READ_ZOOM = "readzoom";
    public static final String KEY_BOOK_READ_OFFSET_X = "readoffsetx";
    public static final String KEY_BOOK_READ_OFFSET_Y = "readoffsety";
    public static final String KEY_BOOK_AUTHOR = "author";
    public static final String KEY_BOOK_ISBN = "isbn";
    /**
     * The stored column name is spelled pubisher; changing the string would stop matching the
     * column in tables already created with it.
     */
    public static final String KEY_BOOK_PUBLISHER = "pubisher";
    /**
     * Although named for a publish date, the book-list code here writes BookItem.mDRMToken into
     * this column and fillBookItem reads it back into the same field.
     */
    public static final String KEY_BOOK_PUBLISH_Date = "publishdate";
    public static final String KEY_BOOK_CLASS = "class";
    public static final String KEY_BOOK_TAGS = "tags";
    public static final String KEY_BOOK_PLAYER = "player";
    public static final String KEY_BOOK_DOWN_URL = "downurl";
    public static final String KEY_BOOK_SHELF_HIDE = "shelfhide";
    public static final String KEY_BOOK_SHELF_CAN_DEL = "shelfcandel";
    public static final String KEY_BOOK_DOWN_TOTAL_SIZE = "downtotalsize";
    public static final String KEY_BOOK_SHELF_WEIGHT = "shelfweight";
    public static final String KEY_BOOK_DOWN_STATUS = "downstatus";
    public static final String KEY_BOOK_NEW_CHAP_COUNT = "newchapcount";
    public static final String KEY_BOOK_AUTO_ORDER = "autoorder";
    public static final String KEY_BOOK_STATUS = "bookstatus";
    
    // Column name and type   Table highlight
    public static final String KEY_HIGHLIGHT_SUMMARY = "summary";
    public static final String KEY_HIGHLIGHT_REMARK = "remark";
    public static final String KEY_HIGHLIGHT_STYLE = "style";
    public static final String KEY_HIGHLIGHT_COLOR = "color";
    public static final String KEY_HIGHLIGHT_NOTES_TYPE = "notesType";
    public static final String KEY_HIGHLIGHT_CHAPTERNAME = "chaptername";
    public static final String KEY_HIGHLIGHT_POSITION_S = "positionstart";
    public static final String KEY_HIGHLIGHT_POSITION_E = "positionend";
    public static final String KEY_HIGHLIGHT_POSITION_S_LONG = "positionstartL";
    public static final String KEY_HIGHLIGHT_POSITION_E_LONG = "positionendL";
    public static final String KEY_HIGHLIGHT_START_CHAPTER_INDEX = "startChapterIndex";
    public static final String KEY_HIGHLIGHT_END_CHAPTER_INDEX = "endChapterIndex";
    public static final String KEY_HIGHLIGHT_START_PERCENT_IN_CHAPTER = "startPercentInChapter";
    public static final String KEY_HIGHLIGHT_END_PERCENT_IN_CHAPTER = "endPercentInChapter";

    // Column name and type   Table mark
    public static final String KEY_MARK_UNIQUECHECK = "uniquecheck";
    public static final String KEY_MARK_BOOK_ID = "markbookid";
    public static final String KEY_MARK_CHAPTER_ID = "mark_chapter_id";
    public static final String KEY_MARK_CHAPTER_NAME = "mark_chapter_name";
    public static final String KEY_MARK_SUMMARY = "marksummary";
    public static final String KEY_MARK_READ_POSITION = "markposition";
    public static final String KEY_MARK_READ_PERCENT = "markpercent";
    public static final String KEY_MARK_STYLE = "markstyle";
    public static final String KEY_MARK_TIME = "marktime";

    // Column name and type   Table extra
    public static final String KEY_EXTRA_EXT_EXT1 = "item_ext_txt1";
    public static final String KEY_EXTRA_EXT_EXT2 = "item_ext_txt2";
    public static final String KEY_EXTRA_EXT_EXT3 = "item_ext_txt3";
    public static final String KEY_EXTRA_EXT_EXT4 = "item_ext_txt4";
    
    // Column name and type   Table history
    public static final String KEY_HISTORY_ID = "_id";
    public static final String KEY_HISTORY_INFO = "info";
    
    // Column name and type   Table download
    public static final String KEY_DOWNLOAD_ID = "_id";
    public static final String KEY_DOWNLOAD_PATH_NAME = "path";
    public static final String KEY_DOWNLOAD_SHOW_NAME = "name";
    public static final String KEY_DOWNLOAD_TYPE = "type";
    public static final String KEY_DOWNLOAD_SIZE_STR = "size_str";
    public static final String KEY_DOWNLOAD_FILE_SIZE = "file_size";
    public static final String KEY_DOWNLOAD_URL = "url";
    public static final String KEY_DOWNLOAD_IMAGE_URL = "image_url";
    public static final String KEY_DOWNLOAD_STATUS = "status";
    /**
     * Generic extension columns reused by the book list: ext_txt2 holds the picture URL, ext_txt3
     * the full pinyin, ext_int1 the chapter total, ext_int2 the fee unit and ext_int3 the folder
     * id that fillBookItem reads into mFolderId.
     */
    public static final String KEY_EXT_TXT1 = "ext_txt1";
    public static final String KEY_EXT_TXT2 = "ext_txt2";
    public static final String KEY_EXT_TXT3 = "ext_txt3";
    public static final String KEY_EXT_INT1 = "ext_int1";
    public static final String KEY_EXT_INT2 = "ext_int2";
    public static final String KEY_EXT_INT3 = "ext_int3";
    public static final String KEY_EXT_DATE = "time";
    public static final String KEY_EXT_PARAMS1 = "params1";
    public static final String KEY_EXT_PARAMS2 = "params2";
    public static final String KEY_EXT_PARAMS3 = "params3";
    public static final String KEY_EXT_PARAMS4 = "params4";
    public static final String KEY_EXT_PARAMS5 = "params5";
    public static final String KEY_EXT_PARAMS6 = "params6";
    public static final String KEY_EXT_PARAMS7 = "params7";
    public static final String KEY_EXT_PARAMS8 = "params8";
    public static final String KEY_EXT_PARAMS9 = "params9";
    public static final String KEY_EXT_PARAMS10 = "params10";
    /**
     * Same column name as KEY_MARK_UNIQUECHECK; in the highlight table it is UNIQUE and carries
     * the id built by BookHighLight.generateHighLightUniqueId.
     */
    public static final String KEY_EXT_UNIQUECHECK = "uniquecheck";
    
    public static final String KEY_IDEASWITCH_BOOKID = "bookId";
    public static final String KEY_IDEASWITCH_SWITCH = "switch";
    public static final String KEY_IDEASWITCH_EXT1 = "ext1";
    public static final String KEY_IDEASWITCH_EXT2 = "ext2";
    
    /**
     * Alias the book-holder queries give to the book-list id column, which creatHolder reads back
     * as the cache id.
     */
    public static final String KEY_ID_AS = "_id";
    public static final String KEY_OLD_TYPE = "type";
    public static final String KEY_OLD_PATH = "path";
    public static final String KEY_OLD_NAME = "name";
    public static final String KEY_OLD_COVER = "cover";
    
    public static final String KEY_OLD_DL_BOOKID = "downLoadBookId";
    public static final String KEY_OLD_DL_FILENAME = "downLoadFileName";
    public static final String KEY_OLD_DL_FILELENGTH = "downLoadFileLength";
    public static final String KEY_OLD_DL_URL = "downLoadUrl";
    public static final String KEY_OLD_DL_SHOWNAME = "downLoadShowName";
    
    public static final String KEY_OLD_FLOAT_DATA = "float_data";
    public static final String KEY_OLD_CHARSET = "charset";
    public static final String KEY_OLD_FLOAT_DATA1 = "float_data1";
    public static final String KEY_OLD_FLOAT_DATA2 = "float_data2";
    public static final String KEY_OLD_LONG_DATA = "long_data";
    public static final String KEY_OLD_LONG_DATA1 = "long_data1";
    public static final String KEY_OLD_LONG_DATA2 = "long_data2";
    public static final String KEY_OLD_IS_DOWNLOAD = "long_data3";
    public static final String KEY_OLD_LAST_STR_DATA = "last_str_data";
    public static final String KEY_OLD_EXTRA_STRING_DATA = "extra_string_data";
    public static final String KEY_OLD_CLASS = "class";
    public static final String KEY_OLD_AUTHOR = "author";
    public static final String KEY_OLD_LAST_PAGE = "last_page";
    public static final String KEY_OLD_LAST_PAGE_TITLE = "last_page_title";
    public static final String KEY_OLD_LONG_DATA5 = "long_data5";
    public static final String KEY_OLD_FLOAT_DATA3 = "float_data3";
    public static final String KEY_OLD_LAST_DATE = "last_date";
    public static final String KEY_OLD_LONG_DATA4 = "long_data4";
    public static final String KEY_OLD_LONG_DATA6 = "long_data6";
    public static final String KEY_OLD_ID = "id";
    public static final String KEY_OLD_ENABLE_SETTING = "enable_setting";
        
    /**
     * Taken from BookDbHelper.getInstance the first time init runs and kept afterwards, so later
     * init calls reuse the same helper.
     */
    public BookDbHelper dbHelper;
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built adapter; close
     * sets it back to null so the next getInstance constructs a new one.
     */
    public static volatile DBAdapter sInstance;
    
    /**
     * Creates the adapter on first use under the class lock, checking again inside the lock so two
     * threads racing here build only one instance; the constructor runs init, so the returned
     * adapter already holds a writable database unless opening failed.
     */
    public static DBAdapter getInstance()
    {
        if (sInstance == null)
        {
            synchronized (DBAdapter.class)
            {
                if (sInstance == null)
                {
                    sInstance = new DBAdapter();
                }
            }            
        }
        return sInstance;
    }
    
    /**
     * Opening happens at construction; a failed open is printed inside init and leaves mDB null
     * rather than throwing out of the constructor.
     */
    public DBAdapter(){
        init();
    }
    
    // Create table statement
    public static String getSQLCreateBookList()
    {
        // Builds the book-list CREATE TABLE for whichever table tableNameBookList picks at call
        // time, so running it in teenager mode creates the teenager table instead.
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        
        // The autoincrement id is the book's row id, used as shelfItemId in the shelf table and as
        // the highlight table's bookid.
        columnList.add(new ColumnDef(KEY_ID ,"integer primary key autoincrement"));
        // UNIQUE path means two rows can never share a file path; insertUpdateBook deletes
        // conflicting rows before writing, and fixBookListFromSdToSelf uses random UUIDs to stay
        // within this rule.
        columnList.add(new ColumnDef(KEY_BOOK_PATH ,"text UNIQUE"));
        columnList.add(new ColumnDef(KEY_BOOK_NAME ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_TYPE ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_COVER_PATH ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_COVER_USE_DEF ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_CHARSET ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_PINYIN ,"text"));
        
        columnList.add(new ColumnDef(KEY_BOOK_READ_POSITION ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_PERCENT ,"real"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_LAST_TIME ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_TOTAL_TIME ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_SUMMARY ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_ZOOM ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_OFFSET_X ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_READ_OFFSET_Y ,"text"));
        
        columnList.add(new ColumnDef(KEY_BOOK_AUTHOR ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_ID ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_ISBN ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_PUBLISHER ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_PUBLISH_Date ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_CLASS ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_TAGS ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_DOWN_URL ,"text"));
        columnList.add(new ColumnDef(KEY_BOOK_DOWN_TOTAL_SIZE ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_SHELF_WEIGHT ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_SHELF_CAN_DEL ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_SHELF_HIDE ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_DOWN_STATUS ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_NEW_CHAP_COUNT ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_AUTO_ORDER ,"integer"));
        columnList.add(new ColumnDef(KEY_BOOK_STATUS ,"integer"));
        columnList.add(new ColumnDef(KEY_EXT_TXT1 ,"text"));
        columnList.add(new ColumnDef(KEY_EXT_TXT2 ,"text"));
        columnList.add(new ColumnDef(KEY_EXT_TXT3 ,"text"));
        columnList.add(new ColumnDef(KEY_EXT_INT1 ,"integer"));
        columnList.add(new ColumnDef(KEY_EXT_INT2 ,"integer"));
        columnList.add(new ColumnDef(KEY_EXT_INT3 ,"integer"));
      
        
        // Joins the definitions as "name type" separated by commas, with no comma after the last
        // index; for example two columns give create table if not exists X (id integer primary key
        // autoincrement,path text UNIQUE); and the other builders join the same way.
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(tableNameBookList());
        sb.append(" (");
        int N = columnList.size();
        for(int i = 0; i < N ; i++)
        {
            ColumnDef def = columnList.get(i);
            // A null definition is skipped; none of the lists in this class add one.
            if(def != null)
            {
                sb.append(def.columnName);
                sb.append(" ");
                sb.append(def.columnType);
                if(i != N - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }
    
    /**
     * The mark table keeps one fixed name in both modes; its UNIQUE uniquecheck column is what
     * rejects a second bookmark at the same key.
     */
    public static String getSQLCreateMarkList()
    {
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        
        columnList.add(new ColumnDef(KEY_ID,"integer primary key autoincrement"));
        // UNIQUE here makes a duplicate insert fail instead of adding a second row with the same
        // book and position key.
        columnList.add(new ColumnDef(KEY_MARK_UNIQUECHECK,"text UNIQUE"));
        columnList.add(new ColumnDef(KEY_MARK_BOOK_ID,"integer"));
        columnList.add(new ColumnDef(KEY_MARK_CHAPTER_ID,"integer"));
        columnList.add(new ColumnDef(KEY_MARK_CHAPTER_NAME,"text"));
        columnList.add(new ColumnDef(KEY_MARK_SUMMARY,"text"));
        columnList.add(new ColumnDef(KEY_MARK_READ_POSITION,"text"));
        columnList.add(new ColumnDef(KEY_MARK_READ_PERCENT,"text"));
        columnList.add(new ColumnDef(KEY_MARK_STYLE,"integer"));
        columnList.add(new ColumnDef(KEY_MARK_TIME,"text"));
        
        
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLENAME_MARKLIST);
        sb.append(" (");
        int N = columnList.size();
        for(int i = 0; i < N ; i++)
        {
            ColumnDef def = columnList.get(i);
            if(def != null)
            {
                sb.append(def.columnName);
                sb.append(" ");
                sb.append(def.columnType);
                if(i != N - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }
    
    /**
     * Download table keyed by an autoincrement _id with a UNIQUE file path, which deleteDownload
     * matches on to remove a record.
     */
    public static String getSQLCreateDownloadList()
    {
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        columnList.add(new ColumnDef(KEY_DOWNLOAD_ID ,"integer primary key autoincrement"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_TYPE ,"integer"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_PATH_NAME ,"text UNIQUE"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_SHOW_NAME ,"text"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_URL ,"text"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_IMAGE_URL ,"text"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_FILE_SIZE ,"integer"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_STATUS ,"integer"));
        columnList.add(new ColumnDef(KEY_DOWNLOAD_SIZE_STR ,"text"));
        
        
        
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLENAME_DOWNLOAD);
        sb.append(" (");
        int N = columnList.size();
        for(int i = 0; i < N ; i++)
        {
            ColumnDef def = columnList.get(i);
            if(def != null)
            {
                sb.append(def.columnName);
                sb.append(" ");
                sb.append(def.columnType);
                if(i != N - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }
    /**
     * History rows hold only an autoincrement _id and a text info; queryHistory sorts on _id, so
     * insertion order is the only ordering available.
     */
    public static String getSQLCreateHistoryList()
    {
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        columnList.add(new ColumnDef(KEY_HISTORY_ID ,"integer primary key autoincrement"));
        columnList.add(new ColumnDef(KEY_HISTORY_INFO ,"text"));
        
        
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLENAME_HISTORY);
        sb.append(" (");
        int N = columnList.size();
        for(int i = 0; i < N ; i++)
        {
            ColumnDef def = columnList.get(i);
            if(def != null)
            {
                sb.append(def.columnName);
                sb.append(" ");
                sb.append(def.columnType);
                if(i != N - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }
    
    /**
     * The highlight table name is fixed across modes. Its bookid column holds the book-list row id
     * (queryHighLightByUnique joins x.bookid to y.id), and uniquecheck is UNIQUE so two highlights
     * with the same generated id cannot coexist.
     */
    public static String getSQLCreateHighLightList()
    {
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        
        columnList.add(new ColumnDef(KEY_ID,"integer primary key autoincrement"));
        columnList.add(new ColumnDef(KEY_BOOK_ID,"integer"));
        columnList.add(new ColumnDef(KEY_EXT_UNIQUECHECK,"text UNIQUE"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_SUMMARY,"text"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_REMARK,"text"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_CHAPTERNAME,"text"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_STYLE,"integer"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_COLOR,"integer"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_NOTES_TYPE,"integer"));
        // Positions are stored twice, as text that the delete and lookup methods compare in where
        // clauses and as integers in the two L columns.
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S,"text"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E,"text"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S_LONG,"integer"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E_LONG,"integer"));
        
        // Chapter index and percent-in-chapter columns for both ends of the highlight, written by
        // toHighLightValues and read back in queryHighLight.
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_START_CHAPTER_INDEX, "integer"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_END_CHAPTER_INDEX, "integer"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_START_PERCENT_IN_CHAPTER, "real"));
        columnList.add(new ColumnDef(KEY_HIGHLIGHT_END_PERCENT_IN_CHAPTER, "real"));
        
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLENAME_HIGHLIGHT);
        sb.append(" (");
        int N = columnList.size();
        for(int i = 0; i < N ; i++)
        {
            ColumnDef def = columnList.get(i);
            if(def != null)
            {
                sb.append(def.columnName);
                sb.append(" ");
                sb.append(def.columnType);
                if(i != N - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }
    
    /**
     * Batch download rows are matched by bookId plus chapterId in deleteBatchDownload; the column
     * names here are literal strings rather than KEY constants, so they must be kept in step by
     * hand.
     */
    public static String getSQLCreateBatchDownloadList()
    {
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        columnList.add(new ColumnDef("id" ,"integer primary key autoincrement"));
        columnList.add(new ColumnDef("type" ,"integer"));
        columnList.add(new ColumnDef("bookId" ,"integer"));
        columnList.add(new ColumnDef("bookName" ,"text"));
        columnList.add(new ColumnDef("chapterId" ,"integer"));
        columnList.add(new ColumnDef("chapterName" ,"text"));
        columnList.add(new ColumnDef("status" ,"integer"));
        columnList.add(new ColumnDef("progress" ,"integer"));
        columnList.add(new ColumnDef("mediaFilePath" ,"text"));
        columnList.add(new ColumnDef("mediaUrl" ,"text"));
        columnList.add(new ColumnDef("mediaToken" ,"text"));
        columnList.add(new ColumnDef("tokenFilePath" ,"text"));
        columnList.add(new ColumnDef("fileSize" ,"integer"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLENAME_BATCHDOWNLOAD);
        sb.append(" (");
        // Same comma join as the other builders, written with continue for a null entry instead of
        // an if block.
        final int SIZE_COLUMN_LIST = columnList.size();
        ColumnDef columnDef = null;
        for(int i = 0; i < SIZE_COLUMN_LIST ; i++)
        {
            columnDef = columnList.get(i);
            if(columnDef == null)
            {
                continue;
            }
            sb.append(columnDef.columnName);
            sb.append(" ");
            sb.append(columnDef.columnType);
            if(i != SIZE_COLUMN_LIST - 1)
            {
                sb.append(",");
            }
        }
        sb.append(");");
        
        return sb.toString();
    }
    
    private ContentValues toContentValues(BookItem item)
    {
        ContentValues value = new ContentValues();
        
        value.put(KEY_BOOK_NAME, item.mName);
        value.put(KEY_BOOK_PATH, item.mFile);
        value.put(KEY_BOOK_TYPE, item.mType);
        value.put(KEY_BOOK_COVER_PATH, item.mCoverPath);
        value.put(KEY_BOOK_COVER_USE_DEF, item.mIsUserDefCover);
        value.put(KEY_BOOK_CHARSET, item.mCharset);
        value.put(KEY_BOOK_PINYIN, item.getPinYin());
        value.put(KEY_BOOK_READ_POSITION, item.mReadPosition);
        value.put(KEY_BOOK_READ_PERCENT, item.mReadPercent);
        value.put(KEY_BOOK_READ_LAST_TIME, item.mReadTime);
        value.put(KEY_BOOK_READ_TOTAL_TIME, item.mReadTotalTime);
        value.put(KEY_BOOK_READ_SUMMARY, item.mReadSumary);
        value.put(KEY_BOOK_READ_ZOOM, item.mReadZoom);
        value.put(KEY_BOOK_READ_OFFSET_X, item.mReadOffsetX);
        value.put(KEY_BOOK_READ_OFFSET_Y, item.mReadOffsetY);
        value.put(KEY_BOOK_AUTHOR, item.mAuthor);
        value.put(KEY_BOOK_ID, item.mBookID);
        value.put(KEY_BOOK_ISBN, item.mISBN);
        value.put(KEY_BOOK_PUBLISHER, item.mPublisher);
        // The publish-date column stores the DRM token; fillBookItem reads it back into mDRMToken,
        // so the two must stay paired.
        value.put(KEY_BOOK_PUBLISH_Date, item.mDRMToken);
        value.put(KEY_BOOK_CLASS, item.mClass);
        value.put(KEY_BOOK_TAGS, item.mTags);
        value.put(KEY_BOOK_DOWN_STATUS, item.mDownStatus);
        value.put(KEY_BOOK_DOWN_TOTAL_SIZE, item.mDownTotalSize);
        value.put(KEY_BOOK_DOWN_URL, item.mDownUrl);
        value.put(KEY_BOOK_SHELF_CAN_DEL, item.mIsDeleteable);
        value.put(KEY_BOOK_SHELF_WEIGHT, item.mShelfOrderWeight);
        value.put(KEY_BOOK_SHELF_HIDE, item.mShelfHide);
        value.put(KEY_BOOK_NEW_CHAP_COUNT,item.mNewChapCount);
        value.put(KEY_BOOK_AUTO_ORDER,item.mAutoOrder);
        value.put(KEY_BOOK_STATUS,item.mBookOverStatus);
        value.put(KEY_EXT_TXT3,item.getPinYinALL());
        value.put(KEY_EXT_TXT2,item.mPicUrl);
        value.put(KEY_EXT_INT1,item.mChapterTotalCount);
        value.put(KEY_EXT_INT2, item.mFeeUnit);
        
        return value;
    }

    /**
     * 重排文件夹内书籍的 orderInFolder
     */
    private void reorderShelfItemInFolder(Cursor cursor)
    {
        // Reads the cursor's rows in their given order into parallel arrays of shelf item ids and
        // in-folder orders, then makes the orders strictly increasing. The cursor must start
        // before its first row and hold at least one row, since orders[0] is read below.
        int count = cursor.getCount();
        long[] itemIds = new long[count];
        int[] orders = new int[count];
        int index = 0;
        while (cursor.moveToNext())
        {
            itemIds[index] = cursor.getLong(cursor.getColumnIndex(KEY_SHELF_ITEM_ID));
            orders[index] = cursor.getInt(cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER_IN_FOLDER));
            index++;
        }
        // The running target starts one below the first row's order. If that is 10000 or less the
        // whole folder is renumbered from 1000000; otherwise existing gaps are kept and only
        // collisions are pushed up.
        int order = orders[0] - 1;
        boolean renumber = true;
        if (order <= 10000)
        {
            order = 1000000;
        }
        else
        {
            renumber = false;
        }
        // Example without renumbering: orders 20000, 20000, 20005 start at 19999; row one adopts
        // 20000, row two collides and is written as 20001, row three keeps 20005. Example with
        // renumbering: orders 5, 7 become 1000000 and 1000001.
        for (int i = 0; i < count; i++)
        {
            // An in-folder order of -1 marks an item with no in-folder position; it keeps that
            // value and does not take a number from the sequence.
            if (orders[i] == -1)
            {
                continue;
            }
            if (renumber)
            {
                // Only rows whose order actually changes are written, so a folder that is already
                // sequential from 1000000 causes no updates.
                if (orders[i] != order)
                {
                    updateShelfOrderInFolderById(itemIds[i], order);
                }
                order++;
            }
            else if (orders[i] <= order)
            {
                order++;
                updateShelfOrderInFolderById(itemIds[i], order);
            }
            else
            {
                order = orders[i];
            }
        }
    }

    private ContentValues toHighLightValues(BookHighLight high)
    {
        ContentValues value = new ContentValues();
        
        value.put(KEY_HIGHLIGHT_SUMMARY, high.summary);
        value.put(KEY_HIGHLIGHT_REMARK, high.remark);
        value.put(KEY_HIGHLIGHT_STYLE, high.style);
        value.put(KEY_HIGHLIGHT_COLOR, high.color);
        value.put(KEY_HIGHLIGHT_NOTES_TYPE, high.notesType);
        value.put(KEY_BOOK_ID, high.bookId);
        value.put(KEY_HIGHLIGHT_POSITION_S, high.positionS);
        value.put(KEY_HIGHLIGHT_POSITION_E, high.positionE);
        value.put(KEY_HIGHLIGHT_POSITION_S_LONG, high.positionSL);
        value.put(KEY_HIGHLIGHT_POSITION_E_LONG, high.positionEL);
        value.put(KEY_HIGHLIGHT_CHAPTERNAME, high.chapterName);
        
        value.put(KEY_HIGHLIGHT_START_CHAPTER_INDEX, high.startChapterIndex);
        value.put(KEY_HIGHLIGHT_END_CHAPTER_INDEX, high.endChapterIndex);
        value.put(KEY_HIGHLIGHT_START_PERCENT_IN_CHAPTER, high.startPercentInChapter);
        value.put(KEY_HIGHLIGHT_END_PERCENT_IN_CHAPTER, high.endPercentInChapter);
        
        // This assignment must happen before updateHighLightByPostion builds its where clause,
        // which reads item.unique only after calling this method.
        high.unique = high.generateHighLightUniqueId();
        value.put(KEY_EXT_UNIQUECHECK, high.unique);

        return value;
    }
    
    /**
     * True for a null or empty class name and for the three built-in names 全部分类, 全部图书 and 书架;
     * every other name returns false.
     */
    public static boolean isFolderTypeBookShelf(String className)
    {
        if(TextUtils.isEmpty(className) || "全部分类".equals(className) || "全部图书".equals(className) || "书架".equals(className))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Resolved on every call from TeenagerModeManager, so a mode change sends all later book-list
     * reads and writes to the other table without reopening the database.
     */
    public static String tableNameBookList()
    {
        if(TeenagerModeManager.getInstance().isTeenagerMode())
        {
            return TABLENAME_BOOKLIST_TEENAGERS;
        }else{
            return TABLENAME_BOOKLIST;
        }
    }
    
    /**
     * Same mode switch for the extra metadata table, choosing between extra and extra_teenagers.
     */
    public static String tableNameExtra()
    {
        if(TeenagerModeManager.getInstance().isTeenagerMode())
        {
            return TABLENAME_BOOK_EXT_TEENAGERS;
        }else{
            return TABLENAME_EXTRA;
        }
    }

    /**
     * Same mode switch for the shelf item table, choosing between shelfitem and shelfitemteenages.
     */
    public static String tableNameShelfItem()
    {
        if(TeenagerModeManager.getInstance().isTeenagerMode())
        {
            return TABLENAME_SHELFITEM_TEENAGERS;
        }else{
            return TABLENAME_SHELFITEM;
        }
    }
    
    public static final String TABLENAME_SHELFITEM_TEENAGERS ="shelfitemteenages";
    
    // 书籍基本信息
    public static final String TABLENAME_EXTRA = "extra";
    public static final String KEY_BOOK_PUBLISHERID = "publisherId";
    public static final String KEY_BOOK_CATEGORYID = "categoryId";
    public static final String KEY_BOOK_CATEGORYNAME = "categoryName";
    public static final String KEY_BOOK_TRANSLATOR_JSON = "translatorJson";
    
    public static final String TABLENAME_BOOK_EXT = "book_ext";
    public static final String KEY_BOOK_EXT_ITEM_ID = "book_list_id";
    public static final String KEY_BOOK_EXT_EXT1 = "item_ext_txt1";
    public static final String KEY_BOOK_EXT_EXT2 = "item_ext_txt2";
    public static final String KEY_BOOK_EXT_EXT3 = "item_ext_txt3";
    public static final String KEY_BOOK_EXT_EXT4 = "item_ext_txt4";
    public static final String KEY_BOOK_EXT_EXT5 = "item_ext_txt5";
    public static final String KEY_BOOK_EXT_EXT6 = "item_ext_txt6";
    public static final String KEY_BOOK_EXT_EXT7 = "item_ext_txt7";
    public static final String KEY_BOOK_EXT_EXT8 = "item_ext_txt8";
    public static final String KEY_BOOK_EXT_EXT9 = "item_ext_txt9";
    public static final String KEY_BOOK_EXT_EXT10 = "item_ext_txt10";
    public static final String KEY_BOOK_EXT_ID = "resource_id";
    public static final String KEY_BOOK_EXT_NAME = "resource_name";
    public static final String KEY_BOOK_EXT_TYPE = "resource_type";
    public static final String KEY_BOOK_EXT_VERSION = "resource_version";
    
    /**
     * Teenager-mode counterparts returned by tableNameBookList and tableNameExtra while that mode
     * is on.
     */
    public static final String TABLENAME_BOOKLIST_TEENAGERS = "booklistteenagers";
    public static final String TABLENAME_BOOK_EXT_TEENAGERS = "extra_teenagers";
    
    // Column name and type   Table shelfitem
    public static final String KEY_SHELF_ITEM_ID = "shelfItemId";
    public static final String KEY_SHELF_ITEM_TYPE = "shelfItemType";
    public static final String KEY_SHELF_ITEM_ORDER = "shelfItemOrder";
    public static final String KEY_SHELF_ITEM_ORDER_IN_FOLDER = "shelfItemOrderInFolder";
    public static final String KEY_SHELF_ITEM_CLASS = "shelfItemClass";
    /**
     * item_ext_txt1 receives the new class string in updateShelfItemFolderQuanPin, and
     * item_ext_txt2 holds the folder id that every folder and in-folder query matches on.
     */
    public static final String KEY_SHELF_ITEM_EXT1 = "item_ext_txt1";
    public static final String KEY_SHELF_ITEM_EXT2 = "item_ext_txt2";
    public static final String KEY_SHELF_ITEM_EXT3 = "item_ext_txt3";
    public static final String KEY_SHELF_ITEM_EXT4 = "item_ext_txt4";
    public static final String KEY_SHELF_ITEM_EXT5 = "item_ext_txt5";
    public static final String KEY_SHELF_ITEM_EXT6 = "item_ext_txt6";
    public static final String KEY_SHELF_ITEM_EXT7 = "item_ext_txt7";
    
    // Create table statement
    public String getSQLCreateExtraTable()
    {
        // Unlike the other create builders this is an instance method that writes the column list
        // by hand, for the current mode's extra table; the author column later receives
        // BookExtraInfo.authorJson.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableNameExtra());
        sb.append(" (");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("bookid Integer,");
        sb.append("type Integer,");
        sb.append("name varchar(300),");
        sb.append(KEY_BOOK_PUBLISHERID +" Integer,");
        sb.append(KEY_BOOK_PUBLISHER +" varchar(300),");
        sb.append(KEY_BOOK_CATEGORYID +" Integer,");
        sb.append(KEY_BOOK_CATEGORYNAME +" varchar(300),");
        sb.append(KEY_BOOK_AUTHOR +" varchar(300),");
        sb.append(KEY_BOOK_TRANSLATOR_JSON +" varchar(300),");
        sb.append(KEY_BOOK_PLAYER +" varchar(300),");
     
        sb.append(KEY_BOOK_EXT_EXT1 +" text,");
        sb.append(KEY_BOOK_EXT_EXT2 +" text,");
        sb.append(KEY_BOOK_EXT_EXT3 +" text,");
        sb.append(KEY_BOOK_EXT_EXT4 +" text");
        sb.append(" );");
        return sb.toString();
    }
    
    
    public static String getSQLCreateShelfItem()
    {
        ArrayList<ColumnDef> columnList = new ArrayList<ColumnDef>();
        
        
        // No primary key: shelfItemId is a plain integer, so keeping one row per book depends on
        // callers such as insertUpdateShelfItem, which updates before it inserts.
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_ID,"integer "));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_TYPE,"integer"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_ORDER,"integer"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_ORDER_IN_FOLDER,"integer"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_CLASS,"text"));
        
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT1,"text"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT2,"text"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT3,"text"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT4,"text"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT5,"text"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT6,"text"));
        columnList.add(new ColumnDef(KEY_SHELF_ITEM_EXT7,"text"));
        
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        // Table name follows teenager mode like the book list, so the shelf can be created
        // separately for each mode.
        sb.append(tableNameShelfItem());
        sb.append(" (");
        int N = columnList.size();
        for(int i = 0; i < N ; i++)
        {
            ColumnDef def = columnList.get(i);
            if(def != null)
            {
                sb.append(def.columnName);
                sb.append(" ");
                sb.append(def.columnType);
                if(i != N - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }

    private void putHistoryValues(ContentValues value, HistoryRecord record)
    {     
        value.put(KEY_HISTORY_INFO, record.info);
    }
    
    /**
     * Takes the shared BookDbHelper and opens a writable database, each step only when its field
     * is null, so calling init again after a successful open does nothing. An open failure is
     * printed and leaves mDB null; execRawQuery and execSQL then fall into their own catch blocks
     * instead of propagating.
     */
    @Override
    public void init()
    {
        if (dbHelper == null)
        {
            dbHelper = BookDbHelper.getInstance();
        }
        
        if(mDB == null) try
        {
            mDB = dbHelper.getWritableDatabase();
        }
        catch (Throwable e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Closes the database and clears sInstance so the next getInstance constructs and opens a new
     * adapter; synchronized with open so the two do not interleave.
     */
    @Override
    public synchronized void close()
    {
        if (mDB != null)
        {
            mDB.close();
            sInstance = null;
        }
    }
        
    /**
     * Calls init only when isOpen reports the database closed; synchronized with close.
     */
    @Override
    public synchronized void open()
    {
        if(!isOpen())
        {
            init();
        }
    }
    
    /**
     * Wraps the base insert: any Throwable is printed and reported as 0, so callers test for a
     * positive row id. The finally block runs on both paths and invalidates the BookShelfManager
     * cache when the table is the current mode's book-list, shelf-item or extra table.
     */
    @Override
    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        long ret = 0;
        try {
            ret = super.insert(table, nullColumnHack, values);
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
        finally {
            // Names are compared with the mode-dependent names at call time, so a write to the
            // other mode's table does not invalidate the cache.
            if ((tableNameBookList().equals(table)) || (tableNameShelfItem().equals(table))
            		|| (tableNameExtra().equals(table))) {
                BookShelfManager.getInstance().invalidate();
            }
        }

        return ret;
    }
    
    /**
     * Same wrapping as insert: errors become 0 changed rows, and the shelf-related tables
     * invalidate the BookShelfManager cache whether the update succeeded or not.
     */
    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int ret = 0;
        try {
            ret = super.update(table, values, whereClause, whereArgs);
        } catch (Throwable e) {
            e.printStackTrace();
            return 0; 
        } finally {
            if ((tableNameBookList().equals(table)) || (tableNameShelfItem().equals(table))
            		|| (tableNameExtra().equals(table))) {
                BookShelfManager.getInstance().invalidate();
            }
        }

        return ret;
    }
    
    /**
     * Same wrapping as insert and update; clearBookShelfTable and truncateTable go through here,
     * so clearing a shelf table also invalidates the cache.
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        int ret = 0;
        try {
            ret = super.delete(table, whereClause, whereArgs);
        } catch (Throwable e) {
            e.printStackTrace();
            return 0; 
        } finally {
            if ((tableNameBookList().equals(table)) || (tableNameShelfItem().equals(table))
            		|| (tableNameExtra().equals(table))) {
                BookShelfManager.getInstance().invalidate();
            }
        }

        return ret;
    }
    
    /**
     * @param chapterTotal
     * @param readPosition
     * @param id  书籍在数据库中的id
     */
    public int updateBookChapterMessage(int chapterTotal,int readPosition,long id)
    {
        // Shortcut that passes 0 for total reading time and -1 for the percent, so the total time
        // column is reset to 0 while the stored percent keeps its value.
        return updateBookChapterMessage(chapterTotal, readPosition, 0, -1, id);
    }
    
    /**
     * @param chapterTotal
     * @param readPosition
     * @param readTotalTime
     * @param readpercent
     * @param id  书籍在数据库中的id
     */
    public int updateBookChapterMessage(int chapterTotal , int readPosition,int readTotalTime, long readpercent, long id)
    {
        // Writes the chapter total into ext_int1 and the total reading time on every call; -1 for
        // readpercent or readPosition leaves that column as stored. Example: (120, -1, 300, 45, 9)
        // sets ext_int1 120, readtotaltime 300 and readpercent 45 on row 9 and keeps its position.
        int ret = -1;
        ContentValues values = new ContentValues();  
        values.put(KEY_EXT_INT1, chapterTotal);  
        values.put(KEY_BOOK_READ_TOTAL_TIME, readTotalTime);
        if(readpercent != -1){
            values.put(KEY_BOOK_READ_PERCENT, readpercent);
        }
        if(readPosition != -1){
            values.put(KEY_BOOK_READ_POSITION, readPosition);
        }
        // Returns the row count from the wrapped update, so 0 means either no row with that id or
        // a swallowed error.
        ret = update(tableNameBookList(), values, KEY_ID + "=" + id, null);
        
        return ret;
    } 
    
    /**
     * Inserts a book row, then places it first on the shelf as a type 1 shelf item. Returns -1 for
     * a null item or empty path and otherwise the wrapped insert result, which is 0 when the
     * insert threw. Synchronized so concurrent inserts read the first order one at a time.
     */
    public synchronized long insertBook(BookItem book){
        
        if (book == null || TextUtils.isEmpty(book.mFile))
        {
            return -1;
        }
        
        // Title brackets 《 and 》 are stripped before storing; updateBook and the other insert
        // paths strip them too, so names compare the same whichever path wrote them.
        if(book.mName != null)
            book.mName = book.mName.replace("《", "").replace("》", "");
        
        // One-shot preference flag keyed by book id: when it is set the stored chapter total is
        // forced to 5 and the flag removed, so later inserts of the same book are not affected.
        if(TmpBookPrefs.getInstance().getBoolean("sp_key_bk_wd_origin_" + book.mBookID,false)){
            book.mChapterTotalCount = 5;
            TmpBookPrefs.getInstance().removeValue("sp_key_bk_wd_origin_" + book.mBookID);
        }
        // Every book stored through insertBook gets bookstatus 1, replacing whatever the caller
        // had set on the item.
        book.mBookOverStatus = 1;
        long ret = insert(tableNameBookList(), null, toContentValues(book));
        if (ret > 0)
        {//insert into shelf item
            // Places the new item one below the current smallest shelf order so it sorts first.
            // Example: smallest order 999990 gives 999989; an empty shelf gives 1000000 minus 1,
            // 999999, and so does a smallest order of 100000000, which is first reset to 1000000.
            int order = queryFirstOrder();
            if (100000000 == order)
            {
                order = 1000000;
            }
            order -= 1;
            insertShelfItem(ret, 1, order, -1, "书架");
        }
                
        // These steps run whether or not the insert succeeded: the metadata fetch, duplicate
        // pruning (which returns early for a non-positive id), the share report and the refund log
        // clearing.
        reportBookStat(book);
        // Must follow the insert so ret is the row to keep; other rows carrying the same book id
        // are then removed by path.
        deleteDuplicateBooks(ret, book.mBookID);

        WeixinLinkHandler.reportShareJoin(book.mBookID, book.mName);
        
        RefundManager.clearRefundLog(book.mBookID);
        
        return ret;
    }
    
    
    /**
     * 插入书籍并添加到书架
     * @param book
     * @param order
     * @param shelfType
     * @return
     */
    public long insertBookFirst(BookItem book,int order,int shelfType)
    {
        // Like insertBook, but the caller picks the shelf order and shelf item type, bookstatus is
        // kept from the item, no metadata fetch, share report or refund clearing runs, and
        // ext_txt2 is not written. Returns -1 for a null item or empty path.
        long ret = -1;
        if (book == null || TextUtils.isEmpty(book.mFile))
        {
            return ret;
        }
        if(book.mName != null)
            book.mName = book.mName.replace("《", "").replace("》", "");
        ContentValues value = new ContentValues();  
        
        value.put(KEY_BOOK_NAME, book.mName);
        value.put(KEY_BOOK_PATH, book.mFile);
        value.put(KEY_BOOK_TYPE, book.mType);
        value.put(KEY_BOOK_COVER_PATH, book.mCoverPath);
        value.put(KEY_BOOK_COVER_USE_DEF, book.mIsUserDefCover);
        value.put(KEY_BOOK_CHARSET, book.mCharset);
        value.put(KEY_BOOK_PINYIN, book.getPinYin());
        value.put(KEY_BOOK_READ_POSITION, book.mReadPosition);
        value.put(KEY_BOOK_READ_PERCENT, book.mReadPercent);
        value.put(KEY_BOOK_READ_LAST_TIME, book.mReadTime);
        value.put(KEY_BOOK_READ_TOTAL_TIME, book.mReadTotalTime);
        value.put(KEY_BOOK_READ_SUMMARY, book.mReadSumary);
        value.put(KEY_BOOK_READ_ZOOM, book.mReadZoom);
        value.put(KEY_BOOK_READ_OFFSET_X, book.mReadOffsetX);
        value.put(KEY_BOOK_READ_OFFSET_Y, book.mReadOffsetY);
        value.put(KEY_BOOK_AUTHOR, book.mAuthor);
        value.put(KEY_BOOK_ID, book.mBookID);
        value.put(KEY_BOOK_ISBN, book.mISBN);
        value.put(KEY_BOOK_PUBLISHER, book.mPublisher);
        value.put(KEY_BOOK_PUBLISH_Date, book.mDRMToken);
        value.put(KEY_BOOK_CLASS, book.mClass);
        value.put(KEY_BOOK_TAGS, book.mTags);
        value.put(KEY_BOOK_DOWN_STATUS, book.mDownStatus);
        value.put(KEY_BOOK_DOWN_TOTAL_SIZE, book.mDownTotalSize);
        value.put(KEY_BOOK_DOWN_URL, book.mDownUrl);
        value.put(KEY_BOOK_SHELF_CAN_DEL, book.mIsDeleteable);
        value.put(KEY_BOOK_SHELF_WEIGHT, book.mShelfOrderWeight);
        value.put(KEY_BOOK_SHELF_HIDE, book.mShelfHide);
        value.put(KEY_BOOK_NEW_CHAP_COUNT,book.mNewChapCount);
        value.put(KEY_BOOK_AUTO_ORDER,book.mAutoOrder);
        value.put(KEY_BOOK_STATUS,book.mBookOverStatus);
        value.put(KEY_EXT_TXT3, book.getPinYinALL());
        value.put(KEY_EXT_INT1,book.mChapterTotalCount);
        value.put(KEY_EXT_INT2, book.mFeeUnit);
        ret = insert(tableNameBookList(), null, value);

        // The shelf item is added only for a positive row id, so a failed insert does not leave a
        // shelf entry pointing at no book.
        if (ret > 0)
        {//insert into shelf item
            insertShelfItem(ret, shelfType, order, -1, "书架");
        }
        deleteDuplicateBooks(ret, book.mBookID);
        return ret;
    }
    
    /**
     * 删除重复书籍
     * @param dbId
     * @param bookId
     */
    private void deleteDuplicateBooks(long dbId, int bookId) 
	{
    	// Returns early when the kept row id or the book id is not positive, so a failed insert or
    	// a book without an id removes nothing.
    	if (dbId <= 0 || bookId <= 0) 
    	{
			return;
		}
    	// Maps row id to path for every row carrying this book id; the map is filled and the
    	// cursor closed before any row is deleted. Query errors are ignored and leave the map with
    	// what was read.
    	HashMap<Long, String> deleteBookList = new HashMap<Long, String>();
    	Cursor cursor = null;
    	try
    	{
      	cursor = query(tableNameBookList(), new String[] { KEY_ID, KEY_BOOK_ID, KEY_BOOK_CLASS, KEY_BOOK_PATH },KEY_BOOK_ID + "= " + bookId,
 		           null, null, null, null);  
    		while (cursor.moveToNext()) 
    		{
				long id = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_ID));
				String path = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_BOOK_PATH));
				deleteBookList.put(id, path);
			}
    		
    	}
    	catch (Exception err)
    	{
    	}
    	finally {
			if(cursor != null)
			{
				cursor.close();
			}
		}
    	
    	// Removes the row just inserted so it survives; the long argument boxes to a Long that
    	// matches the keys. Each remaining path goes through deleteBook(String), which also clears
    	// its shelf item, empty folder and extra info, except paths under
    	// StorageUtils.getStorageDir, which are kept.
    	deleteBookList.remove(dbId);
    	for (String path : deleteBookList.values()) 
    	{
    		if(!path.startsWith(StorageUtils.getStorageDir()))
                deleteBook(path);
        }
	}

	/***
     * 插入书籍（不添加书架项）
     * 
     * @param item
     * @param shelfType
     * @return
     */
    public long localInsertBook(BookItem item,int shelfType)
    {
        // Inserts only the book row, with no shelf item, duplicate pruning or metadata fetch; the
        // caller must add a shelf item itself for the book to appear on the shelf. Returns -1 for
        // a null item or empty path.
        long ret = -1;
        if (item == null || TextUtils.isEmpty(item.mFile))
        {
            return ret;
        }
        String mClass = item.mClass;
        // Class names longer than 12 characters are cut to their first 12, and the item is changed
        // too so the caller sees the stored value; a 15-character class keeps characters 0 to 11.
        if (mClass.length() > 12)
        {
            mClass = mClass.substring(0, 12);
            item.mClass = mClass;
        }
        if(item.mName != null)
            item.mName = item.mName.replace("《", "").replace("》", "");
        ContentValues value = new ContentValues();  
        
        value.put(KEY_BOOK_NAME, item.mName);
        value.put(KEY_BOOK_PATH, item.mFile);
        value.put(KEY_BOOK_TYPE, item.mType);
        value.put(KEY_BOOK_COVER_PATH, item.mCoverPath);
        value.put(KEY_BOOK_COVER_USE_DEF, item.mIsUserDefCover);
        value.put(KEY_BOOK_CHARSET, item.mCharset);
        value.put(KEY_BOOK_PINYIN, item.getPinYin());
        value.put(KEY_BOOK_READ_POSITION, item.mReadPosition);
        value.put(KEY_BOOK_READ_PERCENT, item.mReadPercent);
        value.put(KEY_BOOK_READ_LAST_TIME, item.mReadTime);
        value.put(KEY_BOOK_READ_TOTAL_TIME, item.mReadTotalTime);
        value.put(KEY_BOOK_READ_SUMMARY, item.mReadSumary);
        value.put(KEY_BOOK_READ_ZOOM, item.mReadZoom);
        value.put(KEY_BOOK_READ_OFFSET_X, item.mReadOffsetX);
        value.put(KEY_BOOK_READ_OFFSET_Y, item.mReadOffsetY);
        value.put(KEY_BOOK_AUTHOR, item.mAuthor);
        value.put(KEY_BOOK_ID, item.mBookID);
        value.put(KEY_BOOK_ISBN, item.mISBN);
        value.put(KEY_BOOK_PUBLISHER, item.mPublisher);
        value.put(KEY_BOOK_PUBLISH_Date, item.mDRMToken);
        value.put(KEY_BOOK_CLASS, item.mClass);
        value.put(KEY_BOOK_TAGS, item.mTags);
        value.put(KEY_BOOK_DOWN_STATUS, item.mDownStatus);
        value.put(KEY_BOOK_DOWN_TOTAL_SIZE, item.mDownTotalSize);
        value.put(KEY_BOOK_DOWN_URL, item.mDownUrl);
        value.put(KEY_BOOK_SHELF_CAN_DEL, item.mIsDeleteable);
        value.put(KEY_BOOK_SHELF_WEIGHT, item.mShelfOrderWeight);
        value.put(KEY_BOOK_SHELF_HIDE, item.mShelfHide);
        value.put(KEY_BOOK_NEW_CHAP_COUNT,item.mNewChapCount);
        value.put(KEY_BOOK_AUTO_ORDER,item.mAutoOrder);
        value.put(KEY_BOOK_STATUS, item.mBookOverStatus);
        value.put(KEY_EXT_TXT3, item.getPinYinALL());
        value.put(KEY_EXT_INT1, item.mChapterTotalCount);
        value.put(KEY_EXT_INT2, item.mFeeUnit);
        ret = insert(tableNameBookList(), null, value);

        return ret;
    }
    
    /**
     * 获取指定类型的所有书籍id
     * @param type
     * @return
     */
    @VersionCode(11500)
    public ArrayList<Integer> getAllBookId(int type,boolean withFiction)
    {
        // Collects the book id of every book-list row of the given type. With withFiction false,
        // ids for which ReadCoverHelper.isZeroType holds are left out. Returns null when the query
        // gives no cursor or throws, and an empty list when no rows match.
        Cursor cursor = null;
        ArrayList<Integer> idList = null;
        try {
        	String where = KEY_BOOK_TYPE + "=" + type;
            cursor = query(tableNameBookList(), null, where, null, null, null, null);
            if (cursor == null) {
				return null;
    		}
            idList = new ArrayList<Integer>();
            final int INDEX_BOOK_ID = cursor.getColumnIndex(KEY_BOOK_ID);
            // moveToFirst followed by the isAfterLast test ends at once on an empty cursor, so no
            // row is read and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	int bookId = cursor.getInt(INDEX_BOOK_ID);
            	if(!withFiction)
            	{
            		if(!ReadCoverHelper.isZeroType(bookId))
            		{
            			idList.add(bookId);
            		}
            	}
            	else
            	{
            		idList.add(bookId);
            	}
            	
                cursor.moveToNext();
            }
        } catch(Exception err) {
            err.printStackTrace();
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return idList;
    }
    
    /**
     * Convenience form that keeps every id, including those isZeroType would otherwise filter out.
     */
    public ArrayList<Integer> getAllBookid(int type)
    {
    	return getAllBookId(type, true);
    }
    
    /**
     * 获取书籍信息表中指定类型的所有书籍id
     * @param type
     * @return
     */
    @VersionCode(11500)
    public ArrayList<Integer> getAllExtraBookId(int type,boolean withFiction)
    {
        // Same as getAllBookId but reads the current mode's extra table, with the same null and
        // empty results.
        Cursor cursor = null;
        ArrayList<Integer> idList = null;
        try {
        	String where = KEY_BOOK_TYPE + "=" + type;
            cursor = query(tableNameExtra(), null, where, null, null, null, null);
            if (cursor == null) {
				return null;
    		}
            idList = new ArrayList<Integer>();
            final int INDEX_BOOK_ID = cursor.getColumnIndex(KEY_BOOK_ID);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	int bookId = cursor.getInt(INDEX_BOOK_ID);
            	if(!withFiction)
            	{
            		if(!ReadCoverHelper.isZeroType(bookId))
            		{
            			idList.add(bookId);
            		}
            	}
            	else
            	{
            		idList.add(bookId);
            	}
                cursor.moveToNext();
            }
        } catch(Exception err) {
            err.printStackTrace();
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return idList;
    }
    
    /**
     * Convenience form of getAllExtraBookId that keeps every id.
     */
    public ArrayList<Integer> getAllExtraBookid(int type)
    {
    	return getAllExtraBookId(type, true);
    }
    
    /**
     * 获取所有PDF书籍的Path
     * @return
     */
    @VersionCode(11800)
    public List<String> queryPDFBookPath()
    {
    	// Returns the path of every book-list row whose type is 12, queried through the shared
    	// adapter's execRawQuery; errors are printed and the list gathered so far, possibly empty,
    	// is returned.
    	ArrayList<String> pathList = new ArrayList<String>();
		String sql = "select " + KEY_BOOK_PATH + " from " + tableNameBookList() + " where type = 12";
    	Cursor resultLimit = null;
    	try {
    		resultLimit = DBAdapter.getInstance().execRawQuery(sql);
    		if(resultLimit != null && resultLimit.getCount() > 0)
    		{
    			while (resultLimit.moveToNext()){
    				String name = resultLimit.getString(0);
    				pathList.add(name);
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(resultLimit != null){
				resultLimit.close();
			}
		}
		
		return pathList;
    }

    // 批量写入
    public void batchExtraTable(List<BookExtraInfo> extraList)
    {
        // Each entry goes through updateOrinsertExtraTable, which skips books that are not on the
        // book list; a null or empty list does nothing.
        if(extraList != null && extraList.size() > 0)
        {
            for(BookExtraInfo extra : extraList)
                updateOrinsertExtraTable(extra);
        }
    }
  
    
    /**
     * 更新书籍的全拼
     * 
     * @param item
     */
    public int updateBookQuanPin(BookItem item)
    {
        // Rewrites only the full-pinyin column of the row whose id is item.mID; returns the row
        // count, 0 when no row matched or the update failed.
        int ret = -1;
        
        ContentValues value = new ContentValues();  
        
        value.put(KEY_EXT_TXT3, item.getPinYinALL());
        
        ret = update(tableNameBookList(), value, KEY_ID + "=" + item.mID, null);
        
        return ret;
    }
    
    
    
    /**
     * 更新书籍信息
     * 
     * @param item
     */
    public int updateBook(BookItem item)
    {
        // Writes every stored field of the item over the row whose id is item.mID. When a row
        // changed, it asks reportBookStat to fetch metadata if the extra table lacks it. ext_txt2
        // and the folder column are not in the values, so their stored contents stay as they were.
        int ret = -1;
        LOG.I("LOG", "UpdateBook:" + item.mDownStatus + " BookId:" + item.mBookID + " Path:" + item.mFile);
        
        // 将书名中的《》去掉
        if(item.mName != null)
        	item.mName = item.mName.replace("《", "").replace("》", "");
        
        ContentValues value = new ContentValues();  
        
        value.put(KEY_BOOK_NAME, item.mName);
        value.put(KEY_BOOK_PATH, item.mFile);
        value.put(KEY_BOOK_TYPE, item.mType);
        value.put(KEY_BOOK_COVER_PATH, item.mCoverPath);
        value.put(KEY_BOOK_COVER_USE_DEF, item.mIsUserDefCover);
        value.put(KEY_BOOK_CHARSET, item.mCharset);
        value.put(KEY_BOOK_PINYIN, item.getPinYin());
        value.put(KEY_BOOK_READ_POSITION, item.mReadPosition);
        value.put(KEY_BOOK_READ_PERCENT, item.mReadPercent);
        value.put(KEY_BOOK_READ_LAST_TIME, item.mReadTime);
        // updateBook writes mReadTotalTime, as the insert paths do.
        value.put(KEY_BOOK_READ_TOTAL_TIME, item.mReadTotalTime);
        value.put(KEY_BOOK_READ_SUMMARY, item.mReadSumary);
        value.put(KEY_BOOK_READ_ZOOM, item.mReadZoom);
        value.put(KEY_BOOK_READ_OFFSET_X, item.mReadOffsetX);
        value.put(KEY_BOOK_READ_OFFSET_Y, item.mReadOffsetY);
        value.put(KEY_BOOK_AUTHOR, item.mAuthor);
        value.put(KEY_BOOK_ID, item.mBookID);
        value.put(KEY_BOOK_ISBN, item.mISBN);
        value.put(KEY_BOOK_PUBLISHER, item.mPublisher);
        value.put(KEY_BOOK_PUBLISH_Date, item.mDRMToken);
        value.put(KEY_BOOK_CLASS, item.mClass);
        value.put(KEY_BOOK_TAGS, item.mTags);
        value.put(KEY_BOOK_DOWN_STATUS, item.mDownStatus);
        value.put(KEY_BOOK_DOWN_TOTAL_SIZE, item.mDownTotalSize);
        value.put(KEY_BOOK_DOWN_URL, item.mDownUrl);
        value.put(KEY_BOOK_SHELF_CAN_DEL, item.mIsDeleteable);
        value.put(KEY_BOOK_SHELF_WEIGHT, item.mShelfOrderWeight);
        value.put(KEY_BOOK_SHELF_HIDE, item.mShelfHide);
        value.put(KEY_BOOK_NEW_CHAP_COUNT,item.mNewChapCount);
        value.put(KEY_BOOK_AUTO_ORDER,item.mAutoOrder);
        value.put(KEY_BOOK_STATUS, item.mBookOverStatus);
        value.put(KEY_EXT_TXT3, item.getPinYinALL());
        value.put(KEY_EXT_INT1, item.mChapterTotalCount);
        value.put(KEY_EXT_INT2, item.mFeeUnit);
        // The wrapped update already returns 0 on failure; this catch only covers something else
        // thrown while issuing it, and ret then stays -1.
        try { ret = update(tableNameBookList(), value, KEY_ID + "=" + item.mID, null);} catch(Exception e) {e.printStackTrace();}
        if(ret > 0)
        {
            reportBookStat(item);
        }
        return ret;
    }
    
    /**
     * @return -1 失败, 0 新插入, 1 已存在并更新
     */
    public synchronized int insertUpdateBook(BookItem newItem){
        
        // Upserts a book matched by book id or path. Returns 0 after a fresh insert, 1 after
        // updating an existing row, and -1 when the item is null, has an empty path or ends
        // without a positive row id. Synchronized with insertBook.
        if (newItem == null || TextUtils.isEmpty(newItem.mFile))
        {
            return -1;
        }       
        int ret = -1;
        long bookDBId = -1;
        BookItem item;
        HashMap<Long, String> deleteBookList = new HashMap<Long, String>();
        // Matches rows by a non-zero book id or by the same path. The path column is UNIQUE, so any row
        // holding the new path must go before insertBook can add it.
        Cursor cursor  = query(tableNameBookList(), new String[] { KEY_ID, KEY_BOOK_ID, KEY_BOOK_CLASS, KEY_BOOK_PATH },(newItem.mBookID != 0 ? KEY_BOOK_ID + "= " + newItem.mBookID +" or " : "") + KEY_BOOK_PATH +"=?",
                new String[] { newItem.mFile }, null, null, null);  
        if(cursor != null)
        {
            // bookDBId ends as the last row whose book id equals the new one. With a zero new id
            // only path matches come back, and such a row with book id 0 also counts as a match.
            while(cursor.moveToNext()){
                long index = cursor.getInt(cursor.getColumnIndex(KEY_ID)); 
                long bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID));
                String path = cursor.getString(cursor.getColumnIndex(KEY_BOOK_PATH));
                if(bookId == newItem.mBookID){
                    bookDBId = index;
                }
                deleteBookList.put(index, path);
            }
            cursor.close();
        }
        
        // Example: new item book 42 at /a, with rows 3 (book 42, /b) and 5 (book 7, /a), gives
        // bookDBId 3. Row 5 is deleted by path, which frees /a, and row 3 is then updated to /a
        // and the call returns 1.
        deleteBookList.remove(bookDBId);
        for (String path : deleteBookList.values()) {
                 deleteBook(path);
        }

        int retStatus = 0;
        if (bookDBId <= 0)
        {
            retStatus = 0;
            long insertId = insertBook(newItem);
            newItem.mID = insertId;
        }
        else
        {
            // The stored cover path is copied onto the new item before the full update, so an
            // existing cover is not replaced by the incoming value.
            item = queryBook(bookDBId);
            retStatus = 1;
            newItem.mID = bookDBId;
            if(item != null)
            newItem.mCoverPath = item.mCoverPath;
            updateBook(newItem);
        }
        return newItem.mID > 0 ? retStatus : ret;
    }
    
    /**
     * Writes the new class string into item_ext_txt1 of every type 2 row whose class equals the
     * old one; the class column itself is not changed. Returns the changed row count.
     */
    public int updateShelfItemFolderQuanPin(String shelfItemClassOld, String shelfItemClassNew)
    {
        int ret = -1;
        
        ContentValues value = new ContentValues();  
        
        value.put(KEY_SHELF_ITEM_EXT1, shelfItemClassNew);
        
        ret = update(tableNameShelfItem(), value, KEY_SHELF_ITEM_CLASS + " = ? " + " and " + KEY_SHELF_ITEM_TYPE + "  = ? ", new String[]{shelfItemClassOld, "2"});
        
        return ret;
    }

    /**
     * Deletes by row id and also removes the book's highlights, their ideas and its bookmarks.
     */
    public boolean deleteBook(long deleteID)
    {
        return deleteBook(deleteID, false);
    }
    
    /**
     * Reads the row before deleting it, because the folder id and book id needed for cleanup are
     * gone afterwards. On a successful delete it removes the shelf item, the folder if now empty
     * and the extra info; unless bDontDeleteAll is set it also removes highlights and marks.
     */
    public boolean deleteBook(long deleteID, boolean bDontDeleteAll)
    {
        BookItem item = queryBook(deleteID);
        boolean ret = delete(tableNameBookList(), KEY_ID + "=" + deleteID, null) >0 ? true : false;
        if(ret)
        {
            // delete in shelf item
            deleteShelfItemBookById(deleteID);
            // 尝试删除对应的空文件夹
            clearFolderNull(item.mFolderId);
            // delete extra info
            deleteBookExtraInfoByBookId(item.mBookID);
            
            if (!bDontDeleteAll)
            {
                // 删除这本书的笔记和书签
                int bookIdForReadInternal = (int) (ReadCoverHelper.isZeroType(item.mBookID) ? ReadCoverHelper.resolveId(item.mBookID, item.mID) : item.mBookID);
                // Reading data is keyed by the book id, or, when ReadCoverHelper.isZeroType holds
                // for it, by the id ReadCoverHelper.resolveId derives from the book id and the row
                // id.
                deleteBookReadData(bookIdForReadInternal);
            }
        }
        
        return ret;
    }
    
    /**
     * Deletes every row with this book id but reads only the first match's row id and folder, so
     * the shelf item and empty-folder cleanup cover that first row; extra info is removed for the
     * whole book id. Highlights and marks are kept.
     */
    public boolean deleteBookByBookId(int bookId)
    {
        boolean ret = false;
        Cursor cursor = query(tableNameBookList(), null, KEY_BOOK_ID + "=" + bookId, null, null, null, null);
        long bookDBId;
        int folderId;
        if(cursor != null && cursor.moveToNext()){
            bookDBId = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            folderId = cursor.getInt(cursor.getColumnIndex(KEY_EXT_INT3));
        }else{
            bookDBId = -1;
            folderId = 0;
        }
        Util.close(cursor);
        try {
            if(delete(tableNameBookList(), KEY_BOOK_ID + "=" + bookId, null) > 0){
                ret = true;
            }
        } catch (Exception e) {
        }
        if(ret)
        {
            deleteShelfItemBookById(bookDBId);
            clearFolderNull(folderId);
            deleteBookExtraInfoByBookId(bookId);
        }
        return ret;
    }
    
    /**
     * Deletes the row with this path; since path is UNIQUE at most one row matches. Its row id,
     * book id and folder are read first for the shelf item, empty folder and extra info cleanup,
     * which runs only if a row was removed. Highlights and marks are kept.
     */
    public boolean deleteBook(String path)
    {
        boolean ret = false;
        Cursor cursor = query(tableNameBookList(), null, KEY_BOOK_PATH + " =?" , new String[] {path}, null, null, null);
        long bookDBId = -1;
        int bookId = 0;
        int folderId = 0;
        try {            
           if(cursor != null && cursor.moveToNext()){
               bookDBId = cursor.getInt(cursor.getColumnIndex(KEY_ID)); 
               bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID)); 
               folderId = cursor.getInt(cursor.getColumnIndex(KEY_EXT_INT3));  
           }  
        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
        int num = delete(tableNameBookList(), KEY_BOOK_PATH + " =?",
                new String[] { path });
        ret = (num > 0 ? true : false);
        
        if(ret)
        {
            // delete in shelf item
            deleteShelfItemBookById(bookDBId);
            clearFolderNull(folderId);
            // delete extra info
            deleteBookExtraInfoByBookId(bookId);
        }
        return ret;
    }
    
    /**
     * Removes the download record for this UNIQUE file path; true when a row went.
     */
    public boolean deleteDownload(String path)
    {
        int num = delete(TABLENAME_DOWNLOAD, KEY_DOWNLOAD_PATH_NAME + " =?",
                new String[] { path });
        return (num > 0 ? true : false);
    }
    
    /**
     * Removes the highlight row and any paragraph idea whose noteid is this id. A failing idea
     * delete is ignored, and the result reflects only the highlight delete.
     */
    public boolean deleteHighLight(long deleteID)
    {
       boolean ret = delete(TABLENAME_HIGHLIGHT, KEY_ID + "=" + deleteID, null) >0 ? true : false;
       try{
           ParagraphIdeaDao.getInstance().delete("noteid=?",new String[]{String.valueOf(deleteID)});
       }catch(Exception e){
       }
       return ret;
    }
    
    /**
     * Looks the highlight up by its unique id and deletes it by row id so its ideas go with it;
     * false when no highlight has that id.
     */
    public boolean deleteHighLight(String uniqueCheck)
    {
        BookHighLight highLight = queryHighLight(uniqueCheck);
        return highLight != null ? deleteHighLight(highLight.id) : false;
    }
    
    /**
     * Clears every highlight row; paragraph ideas are left in place.
     */
    public boolean deleteHighLightAll()
    {
        return delete(TABLENAME_HIGHLIGHT, null, null) > 0;
    }
    
    /**
     * Deletes highlights by book id and paragraph ideas by ideaBookId; errors from the idea delete
     * are ignored and the result reflects only the highlights.
     */
    public boolean deleteHighLightByBookId(long bookId){
        boolean ret = delete(TABLENAME_HIGHLIGHT, KEY_BOOK_ID + "=" + bookId, null) >0 ? true : false;
        try {
        	  delete("paragrahIdea", "ideaBookId=" + bookId, null);
		} catch (Exception e) {
		}
        return ret;
     }
    
    /**
     * Deletes every highlight whose notesType is 3 together with its paragraph ideas. The ids are
     * joined into one IN list, so ids 4 and 9 give " IN (4,9)", and both deletes run in one
     * transaction.
     */
    public void deletePublicNote() {
		ArrayList<Integer> noteIdList = queryHighLightByType(3);
		if (noteIdList == null || noteIdList.size() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder(" IN (");
		for (Integer item : noteIdList) {
			sb.append(item.intValue());
			sb.append(",");
		}
		// Drops the comma after the last id; the list is non-empty here because of the early
		// return above.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		beginTransaction();
		try {
			execSQL("DELETE" + " FROM " + DBAdapter.TABLENAME_HIGHLIGHT
					+ " WHERE " + DBAdapter.KEY_ID + sb.toString());
			execSQL("DELETE FROM paragrahIdea WHERE noteid" + sb.toString());
			setTransactionSuccessful();
		} catch (Exception e) {
			LOG.e(e);
		}
		endTransaction();
	}
    
    public boolean deleteBookMarkByBookId(long bookId){
        // Removes every mark whose markbookid equals the id; true when at least one row went.
        return delete(TABLENAME_MARKLIST, KEY_MARK_BOOK_ID + "=" + bookId, null) >0 ? true : false;
    }
    
    /**
     * Removes highlights with their ideas and bookmarks for the id the reader stores them under,
     * which deleteBook resolves before calling.
     */
    public void deleteBookReadData(int bookId) {
		deleteHighLightByBookId(bookId);
		deleteBookMarkByBookId(bookId);
	}
    
    /**
     * Returns false without touching the table for a non-positive id, so extra rows stored with id
     * 0 are never deleted here.
     */
    public boolean deleteBookExtraInfoByBookId(int bookId){
    	boolean ret = false;
    	try {
			if (bookId <= 0) {
				return false;
			}
			String where = KEY_BOOK_ID + "=" + bookId;
			ret = delete(tableNameExtra(), where, null) > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
      
    /**
     * Delete Mark
     * @param deleteID
     * @return
     */
    public boolean deleteBookMark(long deleteID)
    {        
        // Deletes one mark by row id; true when it existed.
        return delete(TABLENAME_MARKLIST, KEY_ID + "=" + deleteID, null) >0 ? true : false;    
    }
    
    /**
     * Deletes by the UNIQUE key, so the caller must pass the same form insertBookMark built with
     * CloudUtils.joinKey.
     */
    public boolean deleteBookMark(String uniqueCheck)
    {        
       return delete(TABLENAME_MARKLIST, KEY_MARK_UNIQUECHECK + "=?", new String[] { uniqueCheck }) >0 ? true : false;    
    }
    /**
     * Delete Mark
     * @param bookId
     * @param position
     * @return
     */
    public boolean deleteBookMark(long bookId,String position)
    {
       // Removes every mark of the book whose stored position text equals position, bound as an
       // argument.
       return delete(TABLENAME_MARKLIST, KEY_MARK_BOOK_ID + "=" + bookId + " and "+ KEY_MARK_READ_POSITION +" = ?", 
               new String[] { position }) > 0;    
    }
        
    public boolean deleteHighLight(long bookId,String position_s,String position_e)
    {
       // Removes the book's highlights whose start and end position texts both match exactly.
       return delete(TABLENAME_HIGHLIGHT, KEY_BOOK_ID + "=" + bookId + " and "+ KEY_HIGHLIGHT_POSITION_S +" = ? and " + KEY_HIGHLIGHT_POSITION_E + " = ?",  new String[] { position_s,position_e }) > 0;    
    }
    
    /**
     * update class Name  in book
     * @param oldName
     * @param newName
     */
    public void updateClass(String oldName , String newName)
    {
        // Renames a class on every book-list row of the current mode, binding both names as
        // arguments; errors are printed by execSQL and not reported back.
        StringBuilder sb = new StringBuilder();
        sb.append("update ");
        sb.append(tableNameBookList());
        sb.append(  " set " );
        sb.append(KEY_BOOK_CLASS);
        sb.append( " = ?");
        sb.append(  " where " );
        sb.append(KEY_BOOK_CLASS);
        sb.append( " = ?");

        Object[] objs = new Object[2];
        objs[0] = newName;
        objs[1] = oldName;
        
        execSQL(sb.toString(), objs);
    }
    
    
    /**
     * update book mark
     * @param item
     * @return
     */
    public int updateBookMark(BookMark item)
    {
    	// Updates the mark row by id; chapter id, chapter name and uniquecheck keep their stored
    	// values, so changing the position here does not change the unique key.
    	int ret = -1;
        
        ContentValues value = new ContentValues();  
        
        value.put(KEY_MARK_BOOK_ID, item.mBookID);
        value.put(KEY_MARK_SUMMARY, item.mSummary);
        value.put(KEY_MARK_READ_POSITION, item.mPositon);
        value.put(KEY_MARK_READ_PERCENT, item.mPercent);
        value.put(KEY_MARK_STYLE, item.mStyle);
        value.put(KEY_MARK_TIME, item.mDate);
       
        ret = update(TABLENAME_MARKLIST, value, KEY_ID + "=" + item.mID, null);
        
        return ret;
    }
    /**
     * update high light
     * @param item
     * @return
     */
    public int updateHighLight(BookHighLight item){
        // Stamps style with the current time in milliseconds before saving.
        return updateHighLight(item, System.currentTimeMillis());
    }
    
    public int updateHighLight(BookHighLight item,long style){
        // Passes -1 so the book id is never resolved.
        return updateHighLight(item, style, -1);
    }
   
    
    /**
     * Saves the highlight by row id. A color of 0 is replaced by the fixed value -36352. When
     * readStatusBookId is given and ReadCoverHelper.isZeroId holds for the stored book id, the
     * book id is replaced by resolveIdLong of the two.
     */
    public int updateHighLight(BookHighLight item,long style,long readStatusBookId)
    {
        item.style = style;   
        item.color = item.color == 0 ? -36352 : item.color;
        if(readStatusBookId != -1 && (ReadCoverHelper.isZeroId(item.bookId)) )
        {
            item.bookId = ReadCoverHelper.resolveIdLong(item.bookId, readStatusBookId);
        }
        int ret = 0;
        try {
        	// The lock covers building the values, which also rewrites item.unique, and the
        	// update, matching the lock insertHighLight takes around its insert.
        	synchronized (this) {
				ContentValues value = toHighLightValues(item);
				ret = update(TABLENAME_HIGHLIGHT, value, KEY_ID + "=" + item.id,
						null);
			}
            // An attached idea is inserted, not updated, with noteId set to the highlight's row
            // id.
            if(item.mIdea != null){
            	item.mIdea.noteId = item.id;
            	ParagraphIdeaDao.getInstance().insert(item.mIdea);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return ret;
    }
    
    /**
     * Refreshes the style timestamp by default.
     */
    public int updateHighLightByPostion(BookHighLight item){
        return updateHighLightByPostion(item, true);
    }
    
    /***
     * 根据唯一标识更新笔记
     * @param item
     * @param refreshStyle 是否将时间戳更新为当前时间
     * @return
     */
    public int updateHighLightByPostion(BookHighLight item,boolean refreshStyle){
    	
    	// Matches the row by uniquecheck rather than by id. toHighLightValues regenerates
    	// item.unique first, so the where clause uses the freshly generated value, and the stored
    	// row must already carry that same value to be found.
    	if(refreshStyle){
    		item.style = System.currentTimeMillis();   
    	}
    	item.color = item.color == 0 ? -36352 : item.color;//颜色为0时使用默认颜色
        int ret = 0;
        try {
			ContentValues value = toHighLightValues(item);
			
			ret = update(TABLENAME_HIGHLIGHT, value, KEY_EXT_UNIQUECHECK + "=?",
			    new String[]{item.unique});
			
			// The idea needs the highlight's row id, which this path does not have, so the
			// highlight is read back by its unique id before the idea is updated.
			if(item.mIdea != null){
			    BookHighLight highlight = queryHighLight(item.unique);
			    if(highlight != null){
	    		   item.mIdea.noteId = highlight.id;
	    		   ParagraphIdeaDao.getInstance().update(item.mIdea);
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return ret;
    
    }
    
    /**
     * Smallest order among type 1 and type 2 shelf rows, that is, the shelf's first item. Returns
     * 1000000 when there are none and -1 when the query fails.
     */
    public int queryFirstOrder()
    {
        int order = 1000000;
        String sql = "select " + KEY_SHELF_ITEM_ORDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_TYPE + " == 1" + 
            " or " + KEY_SHELF_ITEM_TYPE + " == 2" +
            " order by " + KEY_SHELF_ITEM_ORDER ;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
            if(cursor.moveToNext())
            {
                order = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
            return -1;
        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }

    /**
     * @return 书架最后一项的order, 没有或出错时为-1
     */
    public int queryLastOrder()
    {
        // Largest order among type 1 and type 2 shelf rows, or -1 when there are none or the query
        // fails.
        int order = -1;
        String sql = "select " + KEY_SHELF_ITEM_ORDER + " from " + tableNameShelfItem() + 
        " where " + KEY_SHELF_ITEM_TYPE + " == 1" + 
        " or " + KEY_SHELF_ITEM_TYPE + " == 2" +
        " order by " + KEY_SHELF_ITEM_ORDER + " desc ";
        Cursor cursor = null;
        try
        {
        	cursor = rawQuery(sql, null);
            if(cursor.moveToNext())
            {
                order = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }    

    /**
     * @return [0]order [1]orderInFolder
     */
    @VersionCode(10700)
    public int[] queryOrderById(long bookId)
    {
    	// Returns {order, orderInFolder} of the shelf item with this id, defaulting to {1000000,
    	// -1} when none exists or the query fails.
    	int[] order = new int[]{1000000, -1};
        String sql = "select " + KEY_SHELF_ITEM_ORDER + ", " + KEY_SHELF_ITEM_ORDER_IN_FOLDER +
        " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_ID + "==" + bookId ;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
            if(cursor.moveToNext())
            {
                order[0] = cursor.getInt(0);
                order[1] = cursor.getInt(1);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }    
    
    /**
     * 查询shelfOrder顺序的第一个orderInFolder
     */
    @VersionCode(10700)
    public int queryMinValidSecOrder(int shelfOrder){
    	// Lowest in-folder order among type 1 rows that share this shelf order, or 1000000 when
    	// there are none.
    	String sql = "select shelfItemOrderInFolder from " + tableNameShelfItem() + " where shelfItemOrder == ? and " 
    	 			+ "shelfItemType == 1 order by shelfItemOrderInFolder";
    	Cursor cursor = null;
    	int secOrder = 1000000;
    	try
    	{
    		cursor = rawQuery(sql, new String[]{String.valueOf(shelfOrder)});
    		if(cursor.moveToNext())
    		{
    			secOrder = cursor.getInt(0); 
    		}
    	}
    	catch(Exception err)
    	{
    		LOG.E("SQL", err.getMessage());
    	}
    	finally
    	{
    		Util.close(cursor);
    	}
    	return secOrder;
    }

    /**
     * 查询shelfOrder下大于firstSecOrder的第一个orderInFolder
     */
    @VersionCode(10700)
    public int queryMinValidSecOrder(int shelfOrder, int firstSecOrder){
    	// Same search limited to values above firstSecOrder, so repeated calls step through the
    	// next larger value; 1000000 when none. Example: values 3, 5 and 8 with firstSecOrder 5
    	// give 8.
    	String sql = "select shelfItemOrderInFolder from " + tableNameShelfItem() + " where shelfItemOrder == ? and " 
    	 			+ "shelfItemType == 1 and shelfItemOrderInFolder > " + firstSecOrder + " order by shelfItemOrderInFolder";
    	Cursor cursor = null;
    	int secOrder = 1000000;
    	try
    	{
    		cursor = rawQuery(sql, new String[]{String.valueOf(shelfOrder)});
    		if(cursor.moveToNext())
    		{
    			secOrder = cursor.getInt(0); 
    		}
    	}
    	catch(Exception err)
    	{
    		LOG.E("SQL", err.getMessage());
    	}
    	finally
    	{
    		Util.close(cursor);
    	}
    	return secOrder;
    } 
    
    /**
     * @return [0]order [1]orderInFolder
     */
    @VersionCode(10700)
    public int[] queryOrderOfFolder(int folderId)
    {
    	// Order pair of the type 2 folder row whose item_ext_txt2 equals the folder id, defaulting
    	// to {1000000, -1}.
    	int[] order = new int[]{1000000, -1};
        String sql = "select " + KEY_SHELF_ITEM_ORDER + ", "+ KEY_SHELF_ITEM_ORDER_IN_FOLDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_EXT2 + "==? and " + KEY_SHELF_ITEM_TYPE + " == 2";
        Cursor cursor = null;
        try
        {
        	cursor = rawQuery(sql, new String[]{String.valueOf(folderId)});
            if(cursor.moveToNext())
            {
                order[0] = cursor.getInt(0);
                order[1] = cursor.getInt(1);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }
    
    /**
     * Shelf order of the item with this id, or -1 when absent or on error.
     */
    public int queryShelfOrderById(long bookId)
    {
        String sql = "select " + KEY_SHELF_ITEM_ORDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_ID + "==" + bookId ;
        Cursor cursor = null;
        int order = -1;
        try
        {
            cursor = rawQuery(sql, null);
            if(cursor.moveToNext())
            {
                order = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());

        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }
    
    /**
     * In-folder order of the item with this id, or -1 when absent or on error.
     */
    public int queryShelfOrderInFolderById(long bookId)
    {
        String sql = "select " + KEY_SHELF_ITEM_ORDER_IN_FOLDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_ID + "==" + bookId ;
        Cursor cursor = null;
        int order = -1;
        try
        {
            cursor = rawQuery(sql, null);
            if(cursor.moveToNext())
            {
                order = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());

        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }
    
    /**
     * Shelf order of the folder's type 2 row; -1 when missing, which pushBookToFirstOrder treats
     * as nothing to move.
     */
    @VersionCode(10700)
    public int queryShelfOrderOfFolder(int folderId)
    {
        String sql = "select " + KEY_SHELF_ITEM_ORDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_EXT2 + "==? and " + KEY_SHELF_ITEM_TYPE + " == 2";
        Cursor cursor = null;
        int order = -1;
        try
        {
        	cursor = rawQuery(sql, new String[]{String.valueOf(folderId)});
            if(cursor.moveToNext())
            {
                order = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        
        return order;
    }    
    
    /**
     * Runs a raw query on mDB directly and returns null instead of throwing, so every caller must
     * check for null before moving the cursor.
     */
    @Override
    public Cursor execRawQuery(String sql)
    {
        try
        {
            return mDB.rawQuery(sql, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Synchronized single statement; returns false after printing any error, so a caller that
     * ignores the result sees no failure.
     */
    @Override
    public synchronized boolean execSQL(String sql)
    {
        try
        {
            mDB.execSQL(sql);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;       
        }
        
        return true;
    }    
    
    /**
     * Bound-argument form; errors are printed and no result is returned.
     */
    @Override
    public synchronized void execSQL(String sql, Object[] bindArgs)
    {
        try
        {
            mDB.execSQL(sql, bindArgs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
        
    /**
     * Deletes every row through the wrapped delete, then removes the table's sqlite_sequence entry
     * so the AUTOINCREMENT counter starts again from 1.
     */
    public void truncateTable(String tableName)
    {
        delete(tableName, null, null);
        execSQL("DELETE FROM sqlite_sequence WHERE name = ?", new Object[] { tableName });
    }
    
    /**
     * 将路径位于指定存储目录下的书籍路径替换为随机值并清空封面路径
     */
    public void fixBookListFromSdToSelf()
    {
        // Finds book rows whose path starts with the SD card directory and gives each a random
        // UUID path and an empty cover path, in one transaction.
        String sdPath = StorageUtils.getSdCardDir();
        ArrayList<Integer> idList = new ArrayList<Integer>();
        Cursor cursor = null;
        try
        {
            // Prefix match built into the SQL text: a path such as the SD directory followed by
            // /books/a.txt matches.
            String where = KEY_BOOK_PATH + " like '" + sdPath + "%'";
            cursor = query(tableNameBookList(), null, where, null, null, null, null);
            if (cursor == null)
            {
                return;
            }
            final int INDEX_ID = cursor.getColumnIndex(KEY_ID);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                idList.add(cursor.getInt(INDEX_ID));
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // No ids means nothing to change, and no transaction is opened.
        if (idList.size() == 0)
        {
            return;
        }
        beginTransaction();
        try
        {
            // One compiled statement is rebound per row; a random UUID keeps each new path
            // distinct under the UNIQUE constraint.
            SQLiteStatement statement = compileStatement("update " + tableNameBookList()
                    + " set path=?, coverpath='' where id = ?;");
            int size = idList.size();
            for (int i = 0; i < size; i++)
            {
                statement.clearBindings();
                statement.bindString(1, UUID.randomUUID().toString());
                statement.bindLong(2, idList.get(i).intValue());
                statement.executeUpdateDelete();
            }
            setTransactionSuccessful();
            // The compiled statement bypasses the overridden update, so the shelf cache is
            // invalidated here by hand.
            BookShelfManager.getInstance().invalidate();
        }
        catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        }
        // endTransaction runs on both paths; after an exception setTransactionSuccessful was not
        // reached, so the updates are rolled back.
        endTransaction();
    }
    
    /**
     * Joins every positive book id on the current mode's book list with commas, so ids 12 and 34
     * give "12,34". Returns an empty string when there are none or the query throws, and null when
     * the query gives no cursor.
     */
    public String getBookShelfIds(){
        Cursor cursor = null;
        String ids ="";
        
        try{
            cursor = query(tableNameBookList(), null, null, null, null, null, null);

            
            if (cursor == null)
            {
                return null;
            }
            StringBuffer strbuf = new StringBuffer();
            final int INDEX_BOOK_ID = cursor.getColumnIndex(KEY_BOOK_ID);
            while (cursor.moveToNext()){
            	int bookId = cursor.getInt(INDEX_BOOK_ID);
            	if(bookId > 0){
            		strbuf.append(bookId+",");
            	}
            }
            if(strbuf.length()>0){
                ids = strbuf.substring(0, strbuf.length()-1);
            }
        }catch (Exception err){
            err.printStackTrace();
            ids = "";
            return ids;
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ids;
    }
    
    //ext字段更新
    public void updateOrinsertExtraTable(BookExtraInfo extra)
    {
        // Stores metadata only for books present on the book list, as decided by queryBookID,
        // which also purges null-path rows. It updates the extra row matched by book id and
        // inserts a new one only when no row changed.
        try {
            BookItem item =  queryBookID(extra.bookId);
            
            if(item == null)
                return;
            
            String sql = null;
            
            ContentValues value = new ContentValues();
            value.put(KEY_BOOK_ID, extra.bookId);
            value.put(KEY_BOOK_TYPE, extra.bookType);
            value.put(KEY_BOOK_NAME, extra.bookName);
            value.put(KEY_BOOK_PUBLISHERID, extra.publisherId);
            value.put(KEY_BOOK_PUBLISHER, extra.publisher);
            value.put(KEY_BOOK_CATEGORYID, extra.categoryId);
            value.put(KEY_BOOK_CATEGORYNAME, extra.categoryName);
            value.put(KEY_BOOK_AUTHOR, extra.authorJson);
            value.put(KEY_BOOK_TRANSLATOR_JSON, extra.translatorJson);
            value.put(KEY_BOOK_PLAYER, extra.player);
            
            sql = KEY_BOOK_ID + " =" +extra.bookId;
            if(update(tableNameExtra(), value, sql, null) <= 0){
            	insert(tableNameExtra(), null, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
         
    }
    
    
    /**
     * 按书名或者作者模糊查找，返回匹配书籍的出版社和分类信息
     */
    public String getBookExtraSortInfosByFuzzyKey(String key) {
    	Cursor cursor = null;
        boolean tmpbool = false;
    	
    	try {
    		// Single quotes are doubled because the key is placed in the SQL text; String.valueOf
    		// turns a null key into text so this line does not fail, and the filter is dropped
    		// below when StringUtil.isEmpty(key) holds.
    		String safeKey = String.valueOf(key).replace("'", "''");
    		String selectionStr = " WHERE (" + KEY_BOOK_NAME + " like '%"
					+ safeKey
					+ "%' OR " + KEY_BOOK_AUTHOR + " like '%"
					+ safeKey
					+ "%' )";
    		
    		tmpbool = StringUtil.isEmpty(key);
			selectionStr = tmpbool ? "" :selectionStr ;
			
			String sql = "select * from " + tableNameExtra() + selectionStr;
			
            cursor = execRawQuery(sql);
            
            if (cursor == null)
            {
                return null;
            }
            StringBuilder sbPublisher = new StringBuilder();
            StringBuilder sbCategory = new StringBuilder();
            final int INDEX_PUBLISHER = cursor.getColumnIndex(KEY_BOOK_PUBLISHER);
            final int INDEX_CATEGORY = cursor.getColumnIndex(KEY_BOOK_CATEGORYNAME);
            String publisher = "";
            String category = "";
            // Each non-empty value is followed by a comma unless its row is the last; rows (A, x)
            // and (B, y) give {'publishers':'A,B','categorys':'x,y'}.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            	publisher = cursor.getString(INDEX_PUBLISHER);
            	category = cursor.getString(INDEX_CATEGORY);
            	if(!StringUtil.isEmpty(publisher))
            	{
            		if(cursor.isLast())
            		{
            			sbPublisher.append(publisher);
            		}
            		else
            		{
            			sbPublisher.append(publisher);
            			sbPublisher.append(",");
            		}
            	}
            	if(!StringUtil.isEmpty(category))
            	{
            		if(cursor.isLast())
            		{
            			sbCategory.append(category);
            		}
            		else
            		{
            			sbCategory.append(category);
            			sbCategory.append(",");
            		}
            	}
            }
            return "{\'publishers\':\'" + sbPublisher.toString() + "\',\'categorys\':\'" + sbCategory.toString() + "\'}";
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    	
    	
    	return null;
    }
    
    /**
     * 根据书籍id,bookType 查作者信息
     * @param bookId
     * @param bookType
     * @return
     */
    @VersionCode(10900)
    public String queryBookAuthor(int bookId, int bookType)
    {
    	// Author text of the extra row matching both book id and type, or an empty string when
    	// none matches or the query fails.
    	String result = "";
    	Cursor cursor = null;
        String sql = "";
        sql = "select " + KEY_BOOK_AUTHOR + " from " + tableNameExtra() +" where " + KEY_BOOK_ID + "="+bookId+" and "+KEY_BOOK_TYPE+"="+bookType;
        try {
            cursor = execRawQuery(sql);
            if (cursor.moveToNext())
            {
             result = cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
        	Util.close(cursor);
        }
        return result;
    }
    
    public BookEntry queryShelfItemById(long bookId)
    {
        // Copies the shelf row's type, order, in-folder order and class into a BookEntry's type,
        // newChapterCount, pinyinIndex and name fields; null when no row matches.
        String sql = "select * from " + tableNameShelfItem() + " where " + KEY_SHELF_ITEM_ID + "==" + bookId;
        Cursor cursor = null;
        BookEntry ret = null;
        try
        {
            cursor = rawQuery(sql, null);
            if(cursor != null && cursor.moveToNext())
            {
                ret = new BookEntry();
                // Column indexes are resolved once and cached in static fields for all later
                // calls, which holds because every call selects * from a table of the same layout.
                if(STATIC_KEY_SHELF_ITEM_ID == -1) STATIC_KEY_SHELF_ITEM_ID = cursor.getColumnIndex(KEY_SHELF_ITEM_ID);
                if(STATIC_KEY_SHELF_ITEM_TYPE == -1) STATIC_KEY_SHELF_ITEM_TYPE = cursor.getColumnIndex(KEY_SHELF_ITEM_TYPE);
                if(STATIC_KEY_SHELF_ITEM_ORDER == -1) STATIC_KEY_SHELF_ITEM_ORDER = cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER);
                if(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER == -1) STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER_IN_FOLDER);
                if(STATIC_KEY_SHELF_ITEM_CLASS == -1) STATIC_KEY_SHELF_ITEM_CLASS = cursor.getColumnIndex(KEY_SHELF_ITEM_CLASS);
                
                ret.type = cursor.getInt(STATIC_KEY_SHELF_ITEM_ID);
                ret.type = cursor.getInt(STATIC_KEY_SHELF_ITEM_TYPE);
                ret.newChapterCount = cursor.getInt(STATIC_KEY_SHELF_ITEM_ORDER);
                ret.pinyinIndex = cursor.getInt(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER);
                ret.name = cursor.getString(STATIC_KEY_SHELF_ITEM_CLASS);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        
        return ret;
    }
    /**
     * Process-wide index caches for queryShelfItemById, -1 until the first lookup and never reset
     * afterwards.
     */
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;
    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;
    
    /**
     * True when any shelf row has this id; false also when the query fails.
     */
    public boolean queryShelfItemIsExistById(long bookId)
    {
        String sql = "select * from " + tableNameShelfItem() + " where " + KEY_SHELF_ITEM_ID + "==" + bookId;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
            if(cursor != null && cursor.moveToNext())
            {
                return true;
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        
        return false;
    }
    
    /**
     * 查询所有的分类名
     */
    public LinkedList<String> queryAllClassfy(){
        // Class names of every type 2 row in the current shelf table, in the order SQLite returns
        // them; errors leave the list with what was read.
        String sql = "select " + KEY_SHELF_ITEM_CLASS + " from " + tableNameShelfItem() +
                " where " + KEY_SHELF_ITEM_TYPE + " == 2";
        LinkedList<String> tempList = new LinkedList<String>();
        Cursor cursor = rawQuery(sql, null);
        try
        {
            while (cursor != null && cursor.moveToNext())
            {
            	tempList.add(cursor.getString(0));
            }
        }
        catch(Exception err)
        {
        }
        finally
        {
            Util.close(cursor);
        }

        return tempList;
    }
    
    /**
     * Counts sqlite_master entries of type table with the trimmed name; a null name gives false
     * without querying.
     */
    public boolean tableIsExist(String tabName){
        boolean isTableExist = false;
        if(tabName == null){
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            cursor = rawQuery(sql, new String[] { tabName.trim() });
            if (cursor != null) {
                if (cursor.moveToNext() && cursor.getInt(0) > 0)
                {
                    isTableExist = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return isTableExist;
    }
    
    /**
     * Clears the book list, the shelf items and the extra table.
     */
    public void clearBookShelfTable()
    {
        clearBookShelfTable(true);
    }
    
    /**
     * Creates the current mode's shelf table if absent; false when the statement fails.
     */
    public boolean createShelfItem()
    {
        return execSQL(getSQLCreateShelfItem());
    }
    
    /**
     * Removes every book and shelf row of the current mode, and the extra table only when
     * clearExtra is set; each delete goes through the wrapped delete and invalidates the shelf
     * cache.
     */
    @VersionCode(10700)
    public void clearBookShelfTable(boolean clearExtra)
    {
        delete(tableNameBookList(), null, null);
        delete(tableNameShelfItem(), null, null);
        if(clearExtra){
        	delete(tableNameExtra(), null, null);
        }
    }
    
    /**
     * Creates the current mode's extra table if absent; false when the statement fails.
     */
    public boolean createTableBookExt()
    {
        return execSQL(getSQLCreateExtraTable());
    }
    
    /**
     * Creates the current mode's book list if absent; false when the statement fails.
     */
    public boolean createTableBookList()
    {
    	return execSQL(getSQLCreateBookList());
    }
    
    /**
     * 找到书架中，文件夹为空的数据并删除
     */
    @VersionCode(10700)
    public void clearFolderNull()
    {
    	// Runs clearFolderNull(int) for every folder row, so each folder with no books is deleted;
    	// errors stop the scan silently.
    	String sql = "select " + KEY_SHELF_ITEM_EXT2 + " from " + tableNameShelfItem() + " where " + KEY_SHELF_ITEM_TYPE + " == 2";
    	Cursor cursor = null;
    	try
    	{
    		cursor = execRawQuery(sql);
    		if(cursor == null)
    			return;
    		while(cursor.moveToNext())
    		{
    			clearFolderNull(cursor.getInt(0));
    		}
    	}catch(Exception err)
    	{
    	}
    	finally
    	{
    		Util.close(cursor);
    	}
    }
    
    @VersionCode(10700)
    public void clearFolderNull(List<Integer> folderList)
    {
    	// Applies the empty-folder check to each listed id; a null or empty list does nothing.
    	if(folderList != null && folderList.size() > 0)
    	{
    		for(Integer item : folderList)
    		{
    			clearFolderNull(item.intValue());
    		}
    	}
    }
    
    /**
     * Deletes the type 2 folder row for this id when no type 3 row points at it. Ids of 1 and
     * below are never removed, so folders 0 and 1 remain even when empty.
     */
    @VersionCode(10700)
    public void clearFolderNull(int folderId)
    {
    	if(folderId > 1 && getBookCountInFolder(folderId) == 0)
    	{
    		delete(tableNameShelfItem(), KEY_SHELF_ITEM_EXT2 + "=?" + " and " + KEY_SHELF_ITEM_TYPE + " == 2", new String[]{String.valueOf(folderId)});
    	}
    }
    
    /**
     * Number of type 3 rows whose item_ext_txt2 equals the folder id; 0 on error.
     */
    @VersionCode(10700)
    public int getBookCountInFolder(int folderId)
    {
    	int bookCount = 0;
    	String sql = "select count(*) from " + tableNameShelfItem() + " where " + KEY_SHELF_ITEM_EXT2 + "== ? and " + KEY_SHELF_ITEM_TYPE + " == 3";
        Cursor cursor = rawQuery(sql, new String[]{String.valueOf(folderId)});
        try
        {
            if(cursor != null && cursor.moveToNext())
            {
            	bookCount = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
        }
        finally
        {
            Util.close(cursor);
        }
    	return bookCount;
    }
    
    /**
     * Largest in-folder order among the folder's books, or 1000000 when the folder is empty or the
     * query fails.
     */
    @VersionCode(10700)
    public int queryLastOrderInFolder(int folderId)
    {
    	int firstOrderInFolder = 1000000;
        String sql = "select " + KEY_SHELF_ITEM_ORDER_IN_FOLDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_EXT2 + " == ? and " + KEY_SHELF_ITEM_TYPE + " == 3" + 
            " order by " + KEY_SHELF_ITEM_ORDER_IN_FOLDER + " desc" ;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, new String[]{String.valueOf(folderId)});
            if(cursor != null && cursor.moveToNext())
            {
            	firstOrderInFolder = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
    	return firstOrderInFolder;
    }
    
    /**
     * Smallest in-folder order among the folder's books, or 1000000 when empty;
     * pushBookToFirstOrder places a book one below it.
     */
    @VersionCode(10700)
    public int queryFirstOrderInFolder(int folderId)
    {
    	int firstOrderInFolder = 1000000;
        String sql = "select " + KEY_SHELF_ITEM_ORDER_IN_FOLDER + " from " + tableNameShelfItem() + 
            " where " + KEY_SHELF_ITEM_EXT2 + " == ? and " + KEY_SHELF_ITEM_TYPE + " == 3" + 
            " order by " + KEY_SHELF_ITEM_ORDER_IN_FOLDER ;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, new String[]{String.valueOf(folderId)});
            if(cursor.moveToNext())
            {
            	firstOrderInFolder = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
    	return firstOrderInFolder;
    }
    
    /**
     * Sets the shelf order and resets the in-folder order to -1, the value
     * reorderShelfItemInFolder skips, so the item no longer holds an in-folder place.
     */
    public int updateShelfOrderById(long itemId, int itemOrder)
    {
        ContentValues value = new ContentValues(); 
        value.put(KEY_SHELF_ITEM_ORDER, itemOrder);
        value.put(KEY_SHELF_ITEM_ORDER_IN_FOLDER,-1);
        return update(tableNameShelfItem(),value,KEY_SHELF_ITEM_ID + "=" + itemId,null);
    }
    
    /**
     * Changes only the in-folder order of the item with this id.
     */
    public int updateShelfOrderInFolderById(long itemId, int orderInFolder)
    {//update order in folder
        ContentValues value = new ContentValues(); 
        value.put(KEY_SHELF_ITEM_ORDER_IN_FOLDER, orderInFolder);
        return update(tableNameShelfItem(),value,KEY_SHELF_ITEM_ID + "=" + itemId,null);
    }
    
    /**
     * Same update as updateShelfOrderInFolderById.
     */
    public int updateShelfOrderInFolder(long itemId, int orderInFolder)
    {//update order in folder
        ContentValues value = new ContentValues(); 
        value.put(KEY_SHELF_ITEM_ORDER_IN_FOLDER, orderInFolder);
        return update(tableNameShelfItem(),value,KEY_SHELF_ITEM_ID + "=" + itemId,null);
    }
    
  /**
   * Moves a folder by setting the order of its type 2 row and resetting that row's in-folder order
   * to -1.
   */
  @VersionCode(10700)
    public int updateFolderShelfOrder(int folderId, int shelfItemOrder)
    {
        ContentValues value = new ContentValues(); 
        value.put(KEY_SHELF_ITEM_ORDER, shelfItemOrder);
        value.put(KEY_SHELF_ITEM_ORDER_IN_FOLDER, -1);
        return update(tableNameShelfItem(),value,KEY_SHELF_ITEM_TYPE + " == 2" + " and " + KEY_SHELF_ITEM_EXT2 + " == ?" ,new String[]{String.valueOf(folderId)});
    }

    /**
     * Adds a shelf row without checking for an existing one with the same id;
     * insertUpdateShelfItem is the form that avoids a second row.
     */
    public void insertShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder, String shelfItemClass)
    {
        ContentValues value = new ContentValues(); 
        
        value.put(KEY_SHELF_ITEM_ID, shelfItemId);
        value.put(KEY_SHELF_ITEM_TYPE, shelfItemType);
        value.put(KEY_SHELF_ITEM_ORDER, shelfItemOrder);
        value.put(KEY_SHELF_ITEM_ORDER_IN_FOLDER, shelfItemOrderInFolder);
        value.put(KEY_SHELF_ITEM_CLASS, shelfItemClass);

        insert(tableNameShelfItem(), null, value);
    }
    
    /**
     * Updates every row with this shelfItemId and inserts only when none changed, so an id with no
     * row gets exactly one.
     */
    public void insertUpdateShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder, String shelfItemClass)
    {
        ContentValues value = new ContentValues(); 
        
        value.put(KEY_SHELF_ITEM_ID, shelfItemId);
        value.put(KEY_SHELF_ITEM_TYPE, shelfItemType);
        value.put(KEY_SHELF_ITEM_ORDER, shelfItemOrder);
        value.put(KEY_SHELF_ITEM_ORDER_IN_FOLDER, shelfItemOrderInFolder);
        value.put(KEY_SHELF_ITEM_CLASS, shelfItemClass);
       

        int updateNum = update(tableNameShelfItem(), value,  KEY_SHELF_ITEM_ID + "=?", new String[] { String.valueOf(shelfItemId) });
        if(updateNum <= 0)
        {
        	insert(tableNameShelfItem(), null, value);
        }
    }
    
    /**
     * Deletes every shelf row with this id; true when at least one went.
     */
    public boolean deleteShelfItemBookById(long id)
    {
        boolean ret = false;
        Cursor cursor = null;
        try
        {
            ret = delete(tableNameShelfItem(), KEY_SHELF_ITEM_ID + "=" +id, null) > 0;
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        return ret;
    }
    
    /**
     * Whether the current mode's shelf table exists; false when the count cannot be read.
     */
    public boolean queryShelfItemTableExist()
    {
        String sql = "select count(*) from sqlite_master where type == ? and name == ?";
        Cursor cursor = null;
        int ret = -1;
        String tableType = "table";
        try
        {
            cursor = rawQuery(sql, new String[]{tableType,tableNameShelfItem()});
            if(cursor.moveToNext())
            {
                ret = cursor.getInt(0);
            }
        }
        catch(Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        return ret > 0;
    }

    /**
     * Purges book rows whose path is null, then returns the first row with this book id as a
     * filled BookItem, or null when none matches or the query fails.
     */
    @Deprecated
	public BookItem queryBookID(int bookId) {
        // Issued through getInstance() rather than this, so it runs on the current shared adapter.
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        Cursor cursor = null;
        BookItem ret = null;
        try {
            cursor = query(tableNameBookList(), null, KEY_BOOK_ID + "=" + bookId,
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return ret;
    }
	
    /**
     * Same purge, then reports whether any row has this book id.
     */
    public boolean queryBookIDIsExist(int bookId)
    {
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        boolean ret = false;
        Cursor cursor = null;
        try
        {
            cursor = query(tableNameBookList(), null, DBAdapter.KEY_BOOK_ID + "=" + bookId, null, null,
                    null, null);
            if (cursor.moveToFirst())
            {
                ret = true;
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Same purge and check, but the row must also have the given type.
     */
    @VersionCode(780)
	public boolean queryBookIDIsExist(int bookid, int type) {
		String sql = "delete from " + tableNameBookList() + " where path is null";
		getInstance().execSQL(sql);
		boolean ret = false;
		Cursor cursor = null;
		try {
            cursor = query(tableNameBookList(), null, DBAdapter.KEY_BOOK_ID + "=" + bookid + " and " + DBAdapter.KEY_BOOK_TYPE + "=" + type, 
                            null, null, null, null);
            if (cursor.moveToFirst()) {
                ret = true;
            }
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
    
    /**
     * First row matching both book id and type after the purge, or null.
     */
    public BookItem queryBookID(int bookId, int type) {
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        BookItem ret = null;
        Cursor cursor = null;
        try {
            cursor = query(tableNameBookList(), null, KEY_BOOK_ID + "=" + bookId
                    + " and " + KEY_BOOK_TYPE + "=" + type, null, null, null,
                    null);
            if (cursor.moveToFirst()) {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * First row with this ISBN after the purge, with the ISBN bound as an argument.
     */
    public BookItem queryBookByISBN(String isbn)
    {
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        BookItem ret = null;
        Cursor cursor = null;
        try
        {
            cursor = query(tableNameBookList(), null, KEY_BOOK_ISBN + "=?", new String[] { isbn }, null,
                    null, null);
            if (cursor.moveToFirst())
            {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }


    /**
     * Book by row id after the purge; deleteBook and insertUpdateBook call it to read a row before
     * changing it.
     */
    public BookItem queryBook(long id)
    {
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        Cursor cursor = null;
        BookItem ret = null;
        try
        {
            cursor = query(tableNameBookList(), null, KEY_ID + "=" + id, null, null, null, null);
            if (cursor.moveToFirst())
            {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Book by path after the purge; path is UNIQUE, so at most one row matches.
     */
    public BookItem queryBook(String uuid)
    {
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        Cursor cursor = null;
        BookItem ret = null;
        try
        {
            cursor = query(tableNameBookList(), null, KEY_BOOK_PATH + "=?", new String[] {uuid}, null, null, null);
            if (cursor.moveToFirst())
            {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * First row matching either the path or the book id string; when they match different rows,
     * SQLite decides which comes first.
     */
    public BookItem queryBook(String uuid, String bookIdStr)
    {
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        Cursor cursor = null;
        BookItem ret = null;
        try
        {
            cursor = query(tableNameBookList(), null, KEY_BOOK_PATH + "=? or " + KEY_BOOK_ID + "=?", new String[] {uuid, bookIdStr}, null, null, null);
            if (cursor.moveToFirst())
            {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Finds another copy of the book, with the same book id but a different path. Returns null at
     * once for book id 0 or an empty path.
     */
    public BookItem queryBookIDWithoutPath(int bookId, String uuid)
    {
        if (bookId == 0 || TextUtils.isEmpty(uuid))
        {
            return null;
        }
        String sql = "delete from " + tableNameBookList() + " where path is null";
        getInstance().execSQL(sql);
        Cursor cursor = null;
        BookItem ret = null;
        try
        {
            cursor = query(tableNameBookList(), null, KEY_BOOK_ID + "=" + bookId + " and " + KEY_BOOK_PATH + "!=?",
                    new String[] { uuid }, null, null, null);
            if (cursor.moveToFirst())
            {
                ret = new BookItem("");
                fillBookItem(ret, cursor);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Class of the book-list row with this path, or an empty string when none matches.
     */
    public String queryBookListClassById(String path)
    {
        String result = "";
        String sql = "select " + KEY_BOOK_CLASS + " from " + tableNameBookList() + " where " + KEY_BOOK_PATH + "=?";
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, new String[]{path});
            if (cursor.moveToNext())
            {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return result;
    }
   
    /**
     * Like tableIsExist but without trimming; the highlight queries call it to decide whether to
     * join paragrahIdea.
     */
    @Override
    public boolean isTBExist(String dbTbl) {
        int ret = -1;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select count(*) from sqlite_master where type == ? and name == ?", new String[] { "table",dbTbl });
            if (cursor.moveToNext()){
                ret = cursor.getInt(0);
            }
        } catch (Exception err) {
            LOG.E("SQL", err.getMessage());
        } finally {
            Util.close(cursor);
        }
        return ret > 0;
    }

    /**
     * 将书籍（或其所在文件夹）移到书架最前
     * @param bookDBId
     */
	public void pushBookToFirstOrder(long bookDBId){
	    
	    // Moves a book to the front of the shelf. A type 1 row gets order firstOrder minus 1
	    // unless it already sits at firstOrder with in-folder order -1. A type 3 row moves to the
	    // front of its folder, and its folder moves to the front of the shelf. Example: first
	    // order 999990 and a type 1 book at 1000003 give 999989.
	    int firstOrder = queryFirstOrder();
	    String sql = "select * from " + DBAdapter.tableNameShelfItem() + 
                " where " + DBAdapter.KEY_SHELF_ITEM_ID + " = " + bookDBId + 
                " order by " + DBAdapter.KEY_SHELF_ITEM_ORDER;
	    Cursor cursor = null;
	    try {
	        cursor = DBAdapter.getInstance().execRawQuery(sql);
	        
	        if(cursor != null && cursor.moveToNext()){
	            int shelfItemType = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_TYPE));
	            int shelfItemOrder = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_ORDER));
	            int shelfItemOrderInFolder = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_ORDER_IN_FOLDER));
	            int itemFolderId = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_EXT2));
	            
	            // 只需要处理shelfItemType =1 与 3 的情况
	            if(shelfItemType == 1){
	                if(shelfItemOrder != firstOrder || shelfItemOrderInFolder != -1){
	                    updateShelfOrderById(bookDBId, firstOrder - 1);                    
	                }
	            }else if(shelfItemType == 3){
                    int firstSecOrder = queryFirstOrderInFolder(itemFolderId);
                    int firstFolderOrder = queryShelfOrderOfFolder(itemFolderId);
                    // order in folder
                    if(firstSecOrder != shelfItemOrderInFolder){
                        // Within the folder the book goes one below the smallest in-folder order,
                        // unless it already holds that order.
                        updateShelfOrderInFolder(bookDBId, firstSecOrder - 1);
                    }
                    
                    //order
                    if(firstFolderOrder != firstOrder && firstFolderOrder != -1){
                        // The folder row moves one below the shelf's first order; -1 means the
                        // folder row was not found and nothing moves.
                        updateFolderShelfOrder(itemFolderId, firstOrder - 1);
                    }
	                
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        Util.close(cursor);
	    }
	}
	
    /**
     * Builds a BookShelfItem from a cursor positioned on a row shaped like the
     * QUERY_BOOK_WITH_HOLDER output. Column indexes are cached in static fields on first use, so
     * every cursor passed in must share that column layout.
     */
    public BookShelfItem creatHolder(Cursor cursor)
    {
        BookShelfItem item = null;
        try
        {
            item = new BookShelfItem();
            if(idColumnIndex == -1) idColumnIndex = cursor.getColumnIndex(KEY_ID_AS);
            if(nameColumnIndex == -1) nameColumnIndex = cursor.getColumnIndex(KEY_BOOK_NAME);
            if(typeColumnIndex == -1) typeColumnIndex = cursor.getColumnIndex(KEY_BOOK_TYPE);
            if(coverUseDefColumnIndex == -1) coverUseDefColumnIndex = cursor.getColumnIndex(KEY_BOOK_COVER_USE_DEF);
            if(coverPathColumnIndex == -1) coverPathColumnIndex = cursor.getColumnIndex(KEY_BOOK_COVER_PATH);
            if(pathColumnIndex == -1) pathColumnIndex = cursor.getColumnIndex(KEY_BOOK_PATH);
            if(bookIdColumnIndex == -1) bookIdColumnIndex = cursor.getColumnIndex(KEY_BOOK_ID);
            if(newChapCountColumnIndex == -1) newChapCountColumnIndex = cursor.getColumnIndex(KEY_BOOK_NEW_CHAP_COUNT);
            if(authorColumnIndex == -1) authorColumnIndex = cursor.getColumnIndex(KEY_BOOK_AUTHOR);
            if(readSummaryColumnIndex == -1) readSummaryColumnIndex = cursor.getColumnIndex(KEY_BOOK_READ_SUMMARY);
            if(readPositionColumnIndex == -1) readPositionColumnIndex = cursor.getColumnIndex(KEY_BOOK_READ_POSITION);
            if(readPercentColumnIndex == -1) readPercentColumnIndex = cursor.getColumnIndex(KEY_BOOK_READ_PERCENT);
            if(classColumnIndex == -1) classColumnIndex = cursor.getColumnIndex(KEY_BOOK_CLASS);
            if(shelfItemOrderColumnIndex == -1) shelfItemOrderColumnIndex = cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER);
            if(shelfItemOrderInFolderColumnIndex == -1) shelfItemOrderInFolderColumnIndex = cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER_IN_FOLDER);
            if(downTotalSizeColumnIndex == -1) downTotalSizeColumnIndex = cursor.getColumnIndex(KEY_BOOK_DOWN_TOTAL_SIZE);
            item.cacheId = cursor.getInt(idColumnIndex);
            item.bookName = cursor.getString(nameColumnIndex);
            item.bookType = cursor.getInt(typeColumnIndex);
            // isSelected is true when coverusedef is 0.
            item.isSelected = cursor.getInt(coverUseDefColumnIndex) == 0;
            item.nameKey = cursor.getString(coverPathColumnIndex);
            item.uuid = cursor.getString(pathColumnIndex);
            item.bookId = cursor.getInt(bookIdColumnIndex);
            item.isOnline = false;
            // isOnline is set only when the new-chapter count is positive.
            if (cursor.getInt(newChapCountColumnIndex) > 0)
            {
                item.isOnline = true;
            }

            item.author = cursor.getString(authorColumnIndex);
            item.authorKey = cursor.getString(readSummaryColumnIndex);
            item.mediaUrl = cursor.getString(readPositionColumnIndex);
            item.progressRatio = cursor.getString(readPercentColumnIndex);
            item.encoding = cursor.getString(classColumnIndex);
            item.cacheMaxSize = cursor.getLong(shelfItemOrderColumnIndex);
            item.cacheMinSize = cursor.getLong(shelfItemOrderInFolderColumnIndex);
            item.pageSize = cursor.getInt(downTotalSizeColumnIndex);
            // An empty stored cover path falls back to the name PATH.getCoverPathName gives for
            // the type and book id.
            if (TextUtils.isEmpty(item.nameKey))
            {
                item.nameKey = PATH.getCoverPathName(item.bookType, item.bookId);
            }
        } catch (Exception e){
            e.printStackTrace();
        } 
        
        // Runs after the try, so even a partly filled item gets a state: a non-zero book id reads
        // download progress by path, any other gets a fresh BookState2.
        if (item.bookId != 0)
        {
            item.weixinSource = initState(item.uuid);
        }
        else
        {
            item.weixinSource = new BookState2();
        }
        return item;
    }

    public BookShelfItem queryBookWithHolder(long bookDBId)
    {
        // QUERY_BOOK_WITH_HOLDER ends with "x.id == ", so appending the row id completes the where
        // clause.
        String sql = QUERY_BOOK_WITH_HOLDER() + bookDBId;
        Cursor cursor = null;
        BookShelfItem item = null;

        try
        {
            cursor = execRawQuery(sql);

            if (cursor.moveToNext())
            {
                item = creatHolder(cursor);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
        return item;
    }
    
    /**
     * Builds a download state keyed by the path's hashCode. Without download info the state is
     * returned as constructed; otherwise progress is loaded over total as a float, 0 for a zero
     * total, so 250 of 1000 gives 0.25, and the status is copied.
     */
    public BookState2 initState(String uuid) {
        int key = uuid.hashCode();
        BookState2 state = new BookState2(key);
        
        DownloadInfo2 info = BookManager.getInstance().getDownloadInfo(uuid);
        if (info == null) 
        {
            return state;
        }
        
        if (info.totalSize == 0) 
        {
            state.progress = 0;
        }
        else
        {
            state.progress = (float) info.loadedSize / (float) info.totalSize;
        }
        state.status = info.status;
        return state;
    }
    
    /**
     * Asks BookUtils.fetchExtraBookInfo for metadata only for a positive book id with no extra row
     * of the same type. Types 24, 26 and 27 put the id into the basic, text and info parameter
     * respectively; any other type sends three empty strings.
     */
    private void reportBookStat(BookItem item)
    {
        if (item.mBookID > 0 && !hasExtraRecord(item.mBookID, item.mType))
        {
            String basicParam = "", infoParam = "", textParam = "";
            if (24 == item.mType) {
                basicParam = String.valueOf(item.mBookID);
            }
            else if (26 == item.mType) {
                textParam = String.valueOf(item.mBookID);
            }
            else if (27 == item.mType) {
                infoParam = String.valueOf(item.mBookID);
            }
            
            BookUtils.fetchExtraBookInfo(basicParam, textParam, infoParam);
        }        
    }
    
    /**
     * True when the extra table has a row with this book id and type; false when there is none,
     * the cursor is null or the query fails.
     */
    private boolean hasExtraRecord(int bookId, int type)
    {
        Cursor cursor = null;
        try
        {
            String sql = KEY_BOOK_ID + "=" + bookId + " and " + KEY_BOOK_TYPE + "=" + type;
            cursor = query(tableNameExtra(), null, sql, null, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToNext()) {
                    return true;
                }
                else {
                    return false;                  
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();         
        }
        finally {
            if (cursor != null)
            {
                cursor.close();              
            }
        }
        
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                        //
    //                                  Book FileList                                         //
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void fillBookItem(BookItem item, Cursor cursor)
    {
        // Copies every book-list column into the item; the cursor must be on a row and include all
        // the columns read, as a select * does. ext_int3 supplies mFolderId, which deleteBook uses
        // for empty-folder cleanup.
        item.mID = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        item.mName = cursor.getString(cursor.getColumnIndex(KEY_BOOK_NAME));
        item.mFile = cursor.getString(cursor.getColumnIndex(KEY_BOOK_PATH));
        item.mType = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_TYPE));
        item.mCoverPath = cursor.getString(cursor.getColumnIndex(KEY_BOOK_COVER_PATH));
        // Stored integers become booleans by testing for a value above 0.
        item.mIsUserDefCover = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_COVER_USE_DEF)) > 0;
        item.mCharset = cursor.getString(cursor.getColumnIndex(KEY_BOOK_CHARSET));
        item.mPinYin = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_PINYIN));
        item.mReadPosition = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_READ_POSITION));
        item.mReadPercent = cursor.getFloat(cursor
                .getColumnIndex(KEY_BOOK_READ_PERCENT));
        item.mReadSumary = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_READ_SUMMARY));
        item.mReadTime = cursor.getLong(cursor
                .getColumnIndex(KEY_BOOK_READ_LAST_TIME));
        item.mReadTotalTime = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_READ_TOTAL_TIME));
        item.mReadZoom = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_READ_ZOOM));
        item.mReadOffsetX = cursor.getFloat(cursor
                .getColumnIndex(KEY_BOOK_READ_OFFSET_X));
        item.mReadOffsetY = cursor.getFloat(cursor
                .getColumnIndex(KEY_BOOK_READ_OFFSET_Y));
        item.mAuthor = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_AUTHOR));
        item.mISBN = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_ISBN));
        item.mBookID = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_ID));
        item.mPublisher = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_PUBLISHER));
        item.mDRMToken = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_PUBLISH_Date));
        item.mClass = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_CLASS));
        item.mTags = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_TAGS));
        item.mDownStatus = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_DOWN_STATUS));
        item.mDownTotalSize = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_DOWN_TOTAL_SIZE));
        item.mDownUrl = cursor.getString(cursor
                .getColumnIndex(KEY_BOOK_DOWN_URL));
        item.mIsDeleteable = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_SHELF_CAN_DEL)) > 0;
        item.mShelfOrderWeight = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_SHELF_WEIGHT));
        item.mShelfHide = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_SHELF_HIDE)) > 0;
        item.mNewChapCount = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_NEW_CHAP_COUNT));
        item.mAutoOrder = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_AUTO_ORDER));
        item.mBookOverStatus=cursor.getInt(cursor.getColumnIndex(KEY_BOOK_STATUS));
        item.mPinYinAll= cursor.getString(cursor.getColumnIndex(KEY_EXT_TXT3));
        item.mChapterTotalCount = cursor.getInt(cursor.getColumnIndex(KEY_EXT_INT1));
        item.mFeeUnit = cursor.getInt(cursor.getColumnIndex(KEY_EXT_INT2));
        item.mPicUrl=cursor.getString(cursor.getColumnIndex(KEY_EXT_TXT2));
        item.mFolderId = cursor.getInt(cursor.getColumnIndex(KEY_EXT_INT3));
    }
    
    /**
     * Every book-list row of the current mode as BookItems; errors leave the list with what was
     * read.
     */
    public ArrayList<BookItem> queryALLBook()
    {
        ArrayList<BookItem> bookList = new ArrayList<BookItem>();
        String sql = "select * from " + tableNameBookList();
        Cursor cursor = null;
        try {
            cursor = getInstance().execRawQuery(sql);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    BookItem item = new BookItem("");
                    fillBookItem(item, cursor);
                    bookList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookList;
    }
    
    /**
     * Row count of the current mode's book list, 0 when the query fails.
     */
    public int queryALLBookCount()
    {
        String sql = "select count(*) from " + tableNameBookList();
        int count = 0;
        Cursor cursor = null;
        try
        {
            cursor = execRawQuery(sql);
            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
        }
        catch (Exception err)
        {
            LOG.E("SQL", err.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        return count;
    }
    
    /**
     * When the stored iReader_version differs from Device.APP_UPDATE_VERSION, every book row is
     * read and written back through updateBook, which rewrites the pinyin columns with the item's
     * getPinYin and getPinYinALL values and may start metadata fetches.
     */
    public void tryUpdateBookSortField()
    {
        if (!SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION))
        {
            Cursor cursor = query(tableNameBookList(), null, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                BookItem item = new BookItem("");
                fillBookItem(item, cursor);
                updateBook(item);
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Select for one book joined to its shelf item, with id aliased to _id and both order columns
     * taken from the shelf row; the string ends open at "x.id == " for the caller to append a row
     * id.
     */
    public static String QUERY_BOOK_WITH_HOLDER()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("select id AS _id,");
        sb.append("name,");
        sb.append("path,");
        sb.append("coverpath,");
        sb.append("bookid,");
        sb.append("coverusedef,");
        sb.append("type,");
        sb.append("downstatus,");
        sb.append("downurl,");
        sb.append("downtotalsize,");
        sb.append("shelfweight,");
        sb.append("shelfcandel,");
        sb.append("shelfhide,");
        sb.append("newchapcount,");
        sb.append("autoorder,");
        sb.append("readlasttime,");
        sb.append("readpercent,");
        sb.append("class,");
        sb.append("bookstatus,");
        sb.append("author,");
        sb.append("readsummary,");
        sb.append("pinyin,");
        sb.append("readposition,");
        sb.append("ext_txt3,");
        sb.append("ext_int1, y." + KEY_SHELF_ITEM_ORDER + ", y." + KEY_SHELF_ITEM_ORDER_IN_FOLDER + " from ");
        sb.append(tableNameBookList());
        sb.append(" x,");
        sb.append(tableNameShelfItem());
        sb.append(" y").append(" where ").append(" x.").append(KEY_ID).append(" == y.").append(KEY_SHELF_ITEM_ID)
                .append(" and ").append("x.").append(KEY_ID).append(" == ");
        return sb.toString();
    }
    
    /**
     * Shelf books whose class is null or one of six bound values, excluding type 13, ordered by
     * shelf order; queryAllBookWithoutCategory supplies the six values.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("select id AS _id,");
        sb.append("name,");
        sb.append("path,");
        sb.append("coverpath,");
        sb.append("bookid,");
        sb.append("coverusedef,");
        sb.append("type,");
        sb.append("downstatus,");
        sb.append("downurl,");
        sb.append("downtotalsize,");
        sb.append("shelfweight,");
        sb.append("shelfcandel,");
        sb.append("shelfhide,");
        sb.append("newchapcount,");
        sb.append("autoorder,");
        sb.append("readlasttime,");
        sb.append("readpercent,");
        sb.append("class,");
        sb.append("bookstatus,");
        sb.append("author,");
        sb.append("readsummary,");
        sb.append("pinyin,");
        sb.append("readposition,");
        sb.append("ext_txt3,");
        sb.append("ext_int1,");
        sb.append("shelfItemOrder,");
        sb.append("shelfItemOrderInFolder from ");
        sb.append(tableNameBookList());
        sb.append(" x,");
        sb.append(tableNameShelfItem());
        sb.append(" y where type <> ").append(13)
                .append(" and  ").append( 
                         "( class in (?,?,?,?,?,?) or class is null" )
                .append(" ) and x.").append(KEY_ID).append(" == y.").append(KEY_SHELF_ITEM_ID)
                .append(" order by shelfItemOrder");
        
        return sb.toString();
    }
    
    /**
     * Books of one class, bound as the single argument, that sit in a folder as type 3 shelf rows,
     * ordered by in-folder order.
     */
    public static String QUERY_SHELFITEM_BOOKS()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("select id AS _id,");
        sb.append("name,");
        sb.append("path,");
        sb.append("coverpath,");
        sb.append("bookid,");
        sb.append("coverusedef,");
        sb.append("type,");
        sb.append("downstatus,");
        sb.append("downurl,");
        sb.append("downtotalsize,");
        sb.append("shelfweight,");
        sb.append("shelfcandel,");
        sb.append("shelfhide,");
        sb.append("newchapcount,");
        sb.append("autoorder,");
        sb.append("readlasttime,");
        sb.append("readpercent,");
        sb.append("class,");
        sb.append("bookstatus,");
        sb.append("author,");
        sb.append("readsummary,");
        sb.append("pinyin,");
        sb.append("readposition,");
        sb.append("ext_txt3,");
        sb.append("ext_int1,");
        sb.append("shelfItemOrder,");
        sb.append("shelfItemOrderInFolder from ");

        sb.append(tableNameBookList());
        sb.append(" x,");
        sb.append(tableNameShelfItem());
        sb.append(" y where ").append(KEY_BOOK_CLASS).append(" == ? and ").append(KEY_SHELF_ITEM_TYPE).append(" == ").append(3).append(" and ").append("x.").append(KEY_ID).append(" = y.").append(KEY_SHELF_ITEM_ID);
        // Grouping by id keeps one result row per book when several shelf rows join to it.
        sb.append(" group by ").append(KEY_ID);
        sb.append(" order by ").append(KEY_SHELF_ITEM_ORDER_IN_FOLDER);
        
        return sb.toString();
    }
    
    /**
     * Process-wide column index cache for creatHolder, -1 until first use and never reset
     * afterwards.
     */
    public static int idColumnIndex = -1;
    public static int nameColumnIndex = -1;
    public static int typeColumnIndex = -1;
    public static int coverUseDefColumnIndex = -1;
    public static int coverPathColumnIndex = -1;
    public static int pathColumnIndex = -1;
    public static int bookIdColumnIndex = -1;
    public static int newChapCountColumnIndex = -1;
    public static int authorColumnIndex = -1;
    public static int readSummaryColumnIndex = -1;
    public static int readPositionColumnIndex = -1;
    public static int readPercentColumnIndex = -1;
    public static int classColumnIndex = -1;
    public static int shelfItemOrderColumnIndex = -1;
    public static int shelfItemOrderInFolderColumnIndex = -1;
    public static int downTotalSizeColumnIndex = -1;
    /**
     * 查询未分类的书籍 #see #QUERY_ALL_BOOK_WITHOUT_CATEGORY()
     * @return
     */
    public Cursor queryAllBookWithoutCategory()
    {
        // Binds the three built-in shelf names plus an empty string, -1 and 0 as the six class
        // values.
        String sql = QUERY_ALL_BOOK_WITHOUT_CATEGORY();
        String[] selectionArgs = new String[]{
                "全部图书", "书架", "全部分类", "", "-1", "0"
        };
        return rawQuery(sql, selectionArgs);
    }
    /**
     * 查询分类下书籍
     * @return
     */
    public Cursor queryShelfItemBooks(String shelfItemName, String Selection, String[] selectionArgs){
        // The Selection and selectionArgs passed in are replaced; only shelfItemName is bound, as
        // the class to match.
        String sql = QUERY_SHELFITEM_BOOKS();
        selectionArgs = new String[]{shelfItemName};
        
        return rawQuery(sql, selectionArgs);
    }
    
    public Cursor queryShelfFolderBooks(String sql, String[] selectionArgs){
        // Runs caller-supplied SQL as given; the caller closes the cursor.
        return rawQuery(sql, selectionArgs);
    }
    
    public Cursor queryAllBooks(String selection, String orderBy, String[] selectionArgs)
    {

        // Returns a cursor over the book list with a fixed projection, ordered by last read time
        // newest first unless orderBy is given; the caller closes it.
        String[] projection = new String[] {"id AS _id","name","bookid", "path","coverpath" , "type",  "coverusedef", KEY_BOOK_READ_POSITION, KEY_BOOK_READ_PERCENT};
        if(orderBy == null) orderBy = KEY_BOOK_READ_LAST_TIME + " desc";
        return query(tableNameBookList(), projection, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs)
    {

        // Wider projection than queryAllBooks, including ISBN, with the same default order;
        // returns null instead of throwing on error.
        String[] projection = new String[] {"id AS _id", KEY_BOOK_NAME, KEY_BOOK_PATH, KEY_BOOK_COVER_PATH, KEY_BOOK_ID, KEY_BOOK_COVER_USE_DEF, KEY_BOOK_TYPE, KEY_BOOK_DOWN_STATUS, KEY_BOOK_DOWN_URL
            , KEY_BOOK_DOWN_TOTAL_SIZE, KEY_BOOK_SHELF_WEIGHT, KEY_BOOK_SHELF_CAN_DEL, KEY_BOOK_SHELF_HIDE, KEY_BOOK_NEW_CHAP_COUNT, KEY_BOOK_AUTO_ORDER, KEY_BOOK_READ_LAST_TIME, KEY_BOOK_READ_PERCENT, KEY_BOOK_CLASS, KEY_BOOK_STATUS
            , KEY_BOOK_AUTHOR, KEY_BOOK_READ_SUMMARY, KEY_BOOK_PINYIN, KEY_BOOK_READ_POSITION, KEY_EXT_TXT3, KEY_EXT_INT1, KEY_BOOK_ISBN};
        if(orderBy == null) orderBy = KEY_BOOK_READ_LAST_TIME + " desc";
        try
        {
            return query(tableNameBookList(), projection, selection, selectionArgs, null, null, orderBy);
        }
        catch(Exception err)
        {
            err.printStackTrace();
            return null;
        }
    }
    
    public Cursor queryAllShelfFolder()
    {
        Cursor cursor = null;
        try
        {
            // SQL comes from BookSHUtil.getType2ShelfSql; null on error, and the caller closes the
            // cursor.
            cursor = rawQuery(BookSHUtil.getType2ShelfSql(), null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cursor;
    }
    
    public Cursor queryShelfAllBooks()
    {
        // SQL comes from BookSHUtil.getType1ShelfSql; the caller closes the cursor.
        Cursor cursor = rawQuery(BookSHUtil.getType1ShelfSql(), null);
        return cursor;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //                                                                               //
    //   read mark info   书签
    //   
    ///////////////////////////////////////////////////////////////////////////////////
    public synchronized long insertBookMark(BookMark item)
    {
        // Inserts a bookmark with uniquecheck set to CloudUtils.joinKey of book id and position; a
        // second mark with the same key breaks the UNIQUE column and is not stored. Synchronized
        // so two inserts of the same mark do not interleave.
        ContentValues value = new ContentValues();  
        value.put(KEY_MARK_BOOK_ID, item.mBookID);
        value.put(KEY_MARK_SUMMARY, item.mSummary);
        value.put(KEY_MARK_READ_POSITION, item.mPositon);
        value.put(KEY_MARK_READ_PERCENT, item.mPercent);
        value.put(KEY_MARK_STYLE, item.mStyle);
        value.put(KEY_MARK_TIME, item.mDate);
        value.put(KEY_MARK_CHAPTER_ID, item.mChapterId);
        value.put(KEY_MARK_CHAPTER_NAME, item.mChapterName);
        String joinKey = CloudUtils.joinKey(String.valueOf(item.mBookID), item.mPositon);
        value.put(KEY_MARK_UNIQUECHECK, joinKey);
        return insert(TABLENAME_MARKLIST, null, value);
    }
    
    public ArrayList<BookMark> queryBookMarksA(long bookId){
        // Marks of one book ordered by marktime descending, each copied into a BookMark.
        ArrayList<BookMark> markList = new ArrayList<BookMark>();
        Cursor cursor = query(TABLENAME_MARKLIST, null, KEY_MARK_BOOK_ID + "=" + bookId, null, null, 
                null, KEY_MARK_TIME + " DESC");
        try
        {
            while (cursor.moveToNext())
            {
                BookMark book = new BookMark();
                book.mID = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                book.mBookID =  cursor.getLong(cursor.getColumnIndex(KEY_MARK_BOOK_ID));                
                book.mPositon = cursor.getString(cursor.getColumnIndex(KEY_MARK_READ_POSITION));
                book.mPercent = cursor.getFloat(cursor.getColumnIndex(KEY_MARK_READ_PERCENT));
                book.mSummary = cursor.getString(cursor.getColumnIndex(KEY_MARK_SUMMARY));
                book.mStyle = cursor.getInt(cursor.getColumnIndex(KEY_MARK_STYLE));
                book.mDate = cursor.getLong(cursor.getColumnIndex(KEY_MARK_TIME));
                book.mChapterId = cursor.getInt(cursor.getColumnIndex(KEY_MARK_CHAPTER_ID));
                book.mChapterName = cursor.getString(cursor.getColumnIndex(KEY_MARK_CHAPTER_NAME));
               
                markList.add(book);
            }
            
            if (cursor != null)
            {
                cursor.close();
            }

        }catch (Exception err)
        {
            err.printStackTrace();
        }
        return markList;
    }
    
    public Cursor queryBookMarks(long bookId){
        // Unordered cursor over one book's marks; the caller closes it.
        Cursor orderByCursor = query(TABLENAME_MARKLIST, null, KEY_MARK_BOOK_ID + "=" + bookId, null, null, 
                null, null);
        return orderByCursor;
    }
    
   
    public BookMark queryBookMarksByKeyId(long markDBKey){
        // Mark by row id, or null when absent.
        BookMark ret = null;
        Cursor cursor = query(TABLENAME_MARKLIST, null, KEY_ID + "=" + markDBKey, null, null, 
                null, null);
        if (cursor.moveToFirst())
        {
            ret = new BookMark();
            ret.mID = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            ret.mBookID = cursor.getLong(cursor.getColumnIndex(KEY_MARK_BOOK_ID));
            ret.mPositon = cursor.getString(cursor.getColumnIndex(KEY_MARK_READ_POSITION));    
            ret.mPercent = cursor.getFloat(cursor.getColumnIndex(KEY_MARK_READ_PERCENT));
            ret.mSummary = cursor.getString(cursor.getColumnIndex(KEY_MARK_SUMMARY));
            ret.mStyle = cursor.getInt(cursor.getColumnIndex(KEY_MARK_STYLE));
            ret.mDate = cursor.getLong(cursor.getColumnIndex(KEY_MARK_TIME));
            ret.mChapterName = cursor.getString(cursor.getColumnIndex(KEY_MARK_CHAPTER_NAME));           
            ret.mChapterId = cursor.getInt(cursor.getColumnIndex(KEY_MARK_CHAPTER_ID));           
            
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return ret;
    }
    
    public boolean queryByUniQuecheckBookMarkExsit(long bookId, String position){
        // Checks for a uniquecheck equal to the book id followed directly by the position text, so
        // book 7 and position 120 give 7120.
        Cursor cursor = query(TABLENAME_MARKLIST, null, KEY_MARK_UNIQUECHECK +" =?" ,
                new String[]{bookId+position},
                null, null, null);
        if(cursor != null){
            boolean exist = cursor.getCount() > 0;
            cursor.close();
            return exist;
        }else{
            return false;
        }
    }
    
    public boolean deleteBookMarkAll(){
    	// Clears every bookmark; true when any existed.
    	return delete(TABLENAME_MARKLIST, null, null)>0;
    }
    
    
    public boolean deleteBookMarks(ArrayList<BookMark> marks){
        // Deletes marks by joining their row ids into one IN list, so ids 3 and 8 give id in
        // (3,8); true when any row went.
        boolean ret = false;
        StringBuilder deleteSql = new StringBuilder();
        for (BookMark item : marks) {
        	deleteSql.append(item.mID).append(",");
		}
        if(deleteSql.length() > 0){
        	deleteSql.deleteCharAt(deleteSql.length() - 1);
        }
        
        
        ret = delete(TABLENAME_MARKLIST, KEY_ID +" in ("+deleteSql.toString()+")" ,null)>0;    
        return ret;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //                                                                               //
    //   Highlight                                                                   //
    //                                                                               //
    ///////////////////////////////////////////////////////////////////////////////////
    public long insertHighLight(BookHighLight highlight)
    {
    	// Fills a zero style with the current time and a zero color with -36352, inserts under the
    	// adapter lock (which also regenerates the unique id), then stores an attached idea with
    	// noteId set to the new row id.
    	long ret = -1;
        highlight.style = highlight.style == 0 ? System.currentTimeMillis()
                : highlight.style;
        highlight.color = highlight.color == 0 ? -36352 : highlight.color;
        synchronized (this) {
			ret = insert(TABLENAME_HIGHLIGHT, null, toHighLightValues(highlight));
		}
        if(ret != -1 && highlight != null && highlight.mIdea != null){
        	highlight.mIdea.noteId = ret;
        	ParagraphIdeaDao.getInstance().insert(highlight.mIdea);
        }
        return ret;        
    }

    public Cursor queryHighLights(long bookId)
    {
    	try {
			// Cursor over one book's highlights, or null on error; the caller closes it.
			return query(TABLENAME_HIGHLIGHT, null, KEY_BOOK_ID + "=" + bookId, null, null, null, null);
		} catch (Exception e) {
		}
    	return null;
    }
    
    public ArrayList<BookHighLight> queryHighLightsList(long bookId) {
    	// All highlights of one book row, joined to their ideas when the paragrahIdea table
    	// exists.
    	return queryHighLightsList(" where " + KEY_BOOK_ID + "=" + bookId, null);
    }
    
    /**
     * 查询没有段落章节信息的笔记
     */
    public ArrayList<BookHighLight> queryOldHighLightList(long bookId) {
    	// With paragrahIdea present, left-joins the book's highlights to their ideas and keeps
    	// rows whose chapterId is null or 0, sorted by chapterId and paragraphId; without it,
    	// returns every highlight of the book. Returns null if the query throws before the list is
    	// made.
    	BookHighLight high = null;
        Cursor cursor = null;
        ArrayList<BookHighLight> markList = null;
        String where = " where " + KEY_BOOK_ID + "=" + bookId;
        try
        {
        	String sql = "";
        	
        	if(isTBExist("paragrahIdea"))
        	{
        		sql = "select * from (select * from "+TABLENAME_HIGHLIGHT+" "+
        				where+") "+
        				"a left join paragrahIdea "+
        				"b on a.id=b.noteid where chapterId is null or chapterId=0 order by chapterId,paragraphId";
        	}
        	else
        	{
        		sql = "select * from "+TABLENAME_HIGHLIGHT+" "+where;
        	}
            
            cursor = rawQuery(sql, null);
            markList = new ArrayList<BookHighLight>();
            while (cursor.moveToNext()) {
            	high = new BookHighLight();
            	queryHighLight(high, cursor);
                markList.add(high);
            }
            
        }catch (Exception err) {
            err.printStackTrace();
        } finally
        {
            Util.close(cursor);
        }
   	 return markList;
    }
    
    public ArrayList<BookHighLight> queryHighLightsList(long bookId, boolean isOnlyRemark,int chapterIndex, int pIndex){
        // Highlights of one book, optionally only those with a remark, whose joined idea has the
        // given chapter and paragraph index; the chapter and paragraph filter applies only when
        // paragrahIdea exists.
        String where = " where bookid=" + bookId;
        where += (isOnlyRemark ? " and remark!=\"" + "\"" : "");
    	return queryHighLightsList(where, " where chapterId=" + chapterIndex + " and paragraphId=" + pIndex);
    }
    
    /**
     * 带条件的笔记查询
     * @param whereStr
     * @param joinStr 关联段落想法表后的条件
     * @return
     */
    public ArrayList<BookHighLight> queryHighLightsList(String whereStr, String joinStr){
    	// Same query without bound arguments.
    	return queryHighLightsList(whereStr, joinStr, null);
    }
    
    private ArrayList<BookHighLight> queryHighLightsList(String whereStr, String joinStr, String[] selectionArgs){
    	// Shared query: whereStr filters the highlight table inside a subquery, and joinStr is
    	// appended after the left join with paragrahIdea so it can test idea columns. Null or
    	// empty parts become empty strings, and any Throwable leaves the list with what was read.
    	if(TextUtils.isEmpty(whereStr)){
    		whereStr = "";
    	}
    	if(TextUtils.isEmpty(joinStr)){
    		joinStr = "";
    	}
    	BookHighLight high = null;
        Cursor cursor = null;
        ArrayList<BookHighLight> markList = new ArrayList<BookHighLight>();
        try
        {
        	String sql = "";
        	
        	if(isTBExist("paragrahIdea"))
        	{
        		sql = "select * from (select * from "+TABLENAME_HIGHLIGHT+" "+
        				whereStr+") a "+
        				"left join paragrahIdea b "+
        				"on a.id=b.noteid"+joinStr;
        	}
        	else
        	{
        		sql = "select * from "+TABLENAME_HIGHLIGHT+" "+whereStr;
        	}
            
            cursor = rawQuery(sql, selectionArgs);

            while (cursor.moveToNext()) {
            	high = new BookHighLight();
            	queryHighLight(high, cursor);
                markList.add(high);
            }
            
        }catch (Throwable err) {
            err.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
   	 return markList;
    }
    
    public ArrayList<Integer> queryHighLightByType(int type) {
    	// Row ids of every highlight with this notesType; empty on error.
    	ArrayList<Integer> idList = new ArrayList<Integer>();
    	StringBuilder sb = new StringBuilder();
    	sb.append("select id from ");
    	sb.append(TABLENAME_HIGHLIGHT);
    	sb.append(" where ");
    	sb.append(KEY_HIGHLIGHT_NOTES_TYPE);
    	sb.append("=");
    	sb.append(type);
        String sql = sb.toString();
        Cursor cursor = null;
        try {
        	cursor = getInstance().execRawQuery(sql);
            if (cursor != null && cursor.getCount() > 0) {
            	while (cursor.moveToNext()) {
            		int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            		idList.add(id);
    			}
    			
    		}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    	
    	return idList;
    }
    
    public BookHighLight queryHighLight(String uniqueCheck){
    	// Highlight with this uniquecheck, or null; errors are ignored.
    	Cursor cursor = null;
        try {
        	String sql = KEY_EXT_UNIQUECHECK+"=?";
        	cursor = query(TABLENAME_HIGHLIGHT, null, sql, new String[]{uniqueCheck}, null, null, null);
        	if(cursor.moveToNext()){
        		BookHighLight highLight = new BookHighLight();
        		queryHighLight(highLight, cursor);
        		return highLight;
        	}
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    public long queryNoteIdByUnique(String start,String end){
    	// Finds the first highlight with these start and end positions, joined to its idea, and
    	// returns the idea's noteId; 0 when no highlight or no idea is found.
    	BookHighLight highLight = null;
        String sql = "select * from (select * from "+TABLENAME_HIGHLIGHT+" where "+KEY_HIGHLIGHT_POSITION_S+" = ? and "+
        		KEY_HIGHLIGHT_POSITION_E+ " = ?) a left join paragrahIdea b on a.id=b.noteid";
        Cursor cursor =  rawQuery(sql, new String[]{start, end});
        if(cursor.moveToFirst()){
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        if(highLight != null && highLight.mIdea != null){
        	return highLight.mIdea.noteId;
        }else{
        	return 0;
        }
    	
    }
    
    public BookHighLight queryHighLightByUnique(int bookId,String uniqueCheck){
        // Matches a highlight whose bookid column equals the book-list row id of book bookId, by
        // comparing bookId and an underscore followed by positionstart and positionend with
        // uniqueCheck. Example: book 7, start a and end b match the uniqueCheck 7_ab.
        String prefix = bookId+"_";
        
        String sql = "select * from "+TABLENAME_HIGHLIGHT+" x, "+tableNameBookList()+" y "+
                " where "+"y.bookid="+bookId+" and "+"x.bookid="+"y."+KEY_ID+" and "+
                "?||"+KEY_HIGHLIGHT_POSITION_S+"||"+KEY_HIGHLIGHT_POSITION_E+"=?";
        String[] selectionArgs = new String[]{prefix, uniqueCheck};
        
        BookHighLight highLight = null;
        Cursor cursor = null;
        //判断 paragrahIdea 表是否存在
        if(isTBExist("paragrahIdea")){
        	// Wraps the query in a left join so the idea columns are on the row when the table
        	// exists.
        	cursor = rawQuery("select * from ("+sql+") "+
			      " a left join paragrahIdea b "+
			      " on a."+KEY_ID+"="+ "b.noteid", selectionArgs);
        }else{
            cursor = rawQuery(sql, selectionArgs);
        }
        
        if(cursor.moveToFirst()){
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return highLight;
    }
    
    public BookHighLight queryHighLightByKeyID(long notesDBKey,boolean hasIdea){
    	// With hasIdea set and the paragrahIdea table present, the highlight is joined to its
    	// idea; otherwise only the highlight table is read. Returns null when nothing matches or
    	// the cursor is null.
    	Cursor cursor = null;
        if(isTBExist("paragrahIdea") && hasIdea){
        	cursor = rawQuery("select * from (select * from "+TABLENAME_HIGHLIGHT+" where "+ KEY_ID +"="+notesDBKey+")"+
			      " a left join paragrahIdea b"+
			      " on a."+KEY_ID+"="+ "b.noteid", null);
        }else{
        	cursor =  query(TABLENAME_HIGHLIGHT, null, KEY_ID+"="+notesDBKey, null, null, 
                    null, KEY_HIGHLIGHT_STYLE+" DESC");
        }
        
        if(cursor == null){
        	return null;
        }
        
        BookHighLight hl = null;
        if(cursor.moveToFirst()){
            hl = new BookHighLight();
            queryHighLight(hl, cursor);
        }
        cursor.close();
        return hl;
    }
    
    public BookHighLight queryHighLightByKeyID(long notesDBKey){
    	// Joins the idea by default.
    	return queryHighLightByKeyID(notesDBKey, true);
    }
    
    public Cursor queryHighLightByKeyIds(long[] notesDBKeys){
    	// Builds an IN list from the ids, so {4, 9} gives id in (4,9), and returns the open cursor
    	// for the caller to close.
    	StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        sb.append("(");
        for (int i = 0; i < notesDBKeys.length; i++) {
        	   if(isFirst){
        		 isFirst = false;
        	   }else{
        		 sb.append(",");  
        	   }
        	   
        	   sb.append(notesDBKeys[i]);
		}
    	return query(TABLENAME_HIGHLIGHT, null, KEY_ID+" in "+sb.append(")").toString(), null, null, 
                    null, null);
    }
    
    public List<BookHighLight> queryHighLightByKeyIds(String ids){
    	// ids is a comma-separated list placed into the IN clause as given; an empty string
    	// returns an empty list without querying.
    	List<BookHighLight> noteList = new ArrayList<BookHighLight>();
    	if(StringUtil.isEmpty(ids)){
    		return noteList;
    	}
    	Cursor cursor = null;
        try
        {
        	String where = "("+ids+")";
        	cursor =  query(TABLENAME_HIGHLIGHT, null, KEY_ID+" in "+where, null, null, 
                    null, null);
        	 while (cursor.moveToNext())
             {
        		  BookHighLight highlight = new BookHighLight();
                  queryHighLight(highlight,cursor);   
                  noteList.add(highlight);
             }        
        }catch (Throwable err)
        {
            err.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }        
        return noteList;
    }
    
    public ArrayList<BookHighLight> queryHighLightNoteList(long bookDBId,String start,String end) {
    	// Notes of types 2 and 3 at exactly these positions in the given book row, with the
    	// positions bound as arguments.
    	return queryHighLightsList(" where "+KEY_BOOK_ID+"="+bookDBId+" and "+
    			KEY_HIGHLIGHT_POSITION_S+" = ?"+
    			" and "+KEY_HIGHLIGHT_POSITION_E+" = ?"+
    			" and "+KEY_HIGHLIGHT_NOTES_TYPE+" in (2,3)", null, new String[]{start, end});
    }
    
    /**
     * 1、删除 bookid、positionstart、positionend 相同的重复笔记，只保留id最大的一条
     * 2、为uniquecheck为空的笔记补上 uniquecheck 和 style
     */
    public void updateHighLightTable()
    {
    	// First keeps, for each bookid, start and end group, only the row with the largest id, so
    	// rows 4 and 9 sharing those three values leave row 9. Then every row without a
    	// uniquecheck gets bookid, positionstart and positionend concatenated as its key and the
    	// current time as its style.
    	try {
        	StringBuilder stringBuilder = new StringBuilder();
        	stringBuilder.append("delete ");
        	stringBuilder.append("from ");
        	stringBuilder.append(TABLENAME_HIGHLIGHT);
        	stringBuilder.append(" where ");
        	stringBuilder.append(KEY_ID);
        	stringBuilder.append(" not in");
        	stringBuilder.append("(");
        	stringBuilder.append("select maxid ");
        	stringBuilder.append("from ");
        	stringBuilder.append("(") ;
        	stringBuilder.append("select ");
        	stringBuilder.append("max(id) as maxid,");
        	stringBuilder.append(KEY_BOOK_ID +",");
        	stringBuilder.append(KEY_HIGHLIGHT_POSITION_S +",");
        	stringBuilder.append(KEY_HIGHLIGHT_POSITION_E);
        	stringBuilder.append(" from ");
        	stringBuilder.append(TABLENAME_HIGHLIGHT);
        	stringBuilder.append(" group by ");
        	stringBuilder.append(KEY_BOOK_ID +",");
        	stringBuilder.append(KEY_HIGHLIGHT_POSITION_S+",");
        	stringBuilder.append(KEY_HIGHLIGHT_POSITION_E);
        	stringBuilder.append(")");
        	stringBuilder.append(" b");
        	stringBuilder.append(")");
	        execSQL(stringBuilder.toString());
	        
	        StringBuilder withUniqueCheck = new StringBuilder();
	        withUniqueCheck.append("update ").append(TABLENAME_HIGHLIGHT);
	        withUniqueCheck.append(" set ").append(KEY_EXT_UNIQUECHECK).append(" = ")
	        .append(KEY_BOOK_ID).append(" || ").append(KEY_HIGHLIGHT_POSITION_S).append(" || ") .append(KEY_HIGHLIGHT_POSITION_E)
	        .append(" ,").append(KEY_HIGHLIGHT_STYLE).append(" = ").append(System.currentTimeMillis())
	        .append(" where ").append(KEY_EXT_UNIQUECHECK).append(" is NULL");
	        
			execSQL(withUniqueCheck.toString());

		} catch (Exception e) {
		}
    }
    
    public void queryHighLight(BookHighLight highlight, Cursor cursor){
        // Fills a highlight from the current cursor row, giving a zero style the current time and
        // a zero color -36352. The idea comes from ParagraphIdeaDao.getBean on the same row, so
        // joined cursors carry it and plain ones get whatever getBean returns for them.
        highlight.id = cursor.getLong(cursor
                .getColumnIndex(KEY_ID));
        highlight.bookId = cursor.getInt(cursor
                .getColumnIndex(KEY_BOOK_ID));    
        highlight.style = cursor.getLong(cursor
                .getColumnIndex(KEY_HIGHLIGHT_STYLE));
        highlight.color = cursor.getInt(cursor
                .getColumnIndex(KEY_HIGHLIGHT_COLOR));
        highlight.notesType = cursor.getInt(cursor
                .getColumnIndex(KEY_HIGHLIGHT_NOTES_TYPE));
        highlight.positionSL = cursor.getLong(cursor
                .getColumnIndex(KEY_HIGHLIGHT_POSITION_S_LONG));
        highlight.positionEL = cursor.getLong(cursor
                .getColumnIndex(KEY_HIGHLIGHT_POSITION_E_LONG));
        highlight.summary = cursor.getString(cursor
                .getColumnIndex(KEY_HIGHLIGHT_SUMMARY));
        highlight.remark = cursor.getString(cursor
                .getColumnIndex(KEY_HIGHLIGHT_REMARK));
        highlight.positionS = cursor.getString(cursor
                .getColumnIndex(KEY_HIGHLIGHT_POSITION_S));
        highlight.positionE = cursor.getString(cursor
                .getColumnIndex(KEY_HIGHLIGHT_POSITION_E));
        highlight.unique = cursor.getString(cursor
                .getColumnIndex(KEY_EXT_UNIQUECHECK));
        
        highlight.chapterName = cursor.getString(cursor
                .getColumnIndex(KEY_HIGHLIGHT_CHAPTERNAME));
        highlight.startChapterIndex = cursor.getInt(cursor
                .getColumnIndex(KEY_HIGHLIGHT_START_CHAPTER_INDEX));
        highlight.endChapterIndex = cursor.getInt(cursor
                .getColumnIndex(KEY_HIGHLIGHT_END_CHAPTER_INDEX));
        highlight.startPercentInChapter = cursor.getFloat(cursor
                .getColumnIndex(KEY_HIGHLIGHT_START_PERCENT_IN_CHAPTER));
        highlight.endPercentInChapter = cursor.getFloat(cursor
                .getColumnIndex(KEY_HIGHLIGHT_END_PERCENT_IN_CHAPTER));
        
        highlight.style = highlight.style == 0 ? System.currentTimeMillis()
                : highlight.style;
        highlight.color = highlight.color == 0 ? -36352 : highlight.color;
        highlight.mIdea = ParagraphIdeaDao.getInstance().getBean(cursor);
    }
    
    /**
     * 按章节、段落分组查询书籍的笔记
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, HashMap<Double, IdeaBucket>> queryHighLightMap(long bookDBId) {
    	// Groups a book's highlights by idea chapter id, then by paragraph id. Returns null when
    	// paragrahIdea is missing; rows without an idea or with chapter 0 are skipped.
    	HashMap<Integer, HashMap<Double, IdeaBucket>> all = null;
    	String selection = " where bookid="+bookDBId;
    	String leftjoinSql = "";
    	ArrayList<BookHighLight> markList = new ArrayList<BookHighLight>();
        Cursor cursor = null;
        try
        {
        	if(!isTBExist("paragrahIdea")){
        		return all;
        	}
        	String where = selection;
        	leftjoinSql = "select * from ("+
        			"select * from "+TABLENAME_HIGHLIGHT+" "+where+
        			") a left join " +
        			"paragrahIdea b "+
        			"on a.id=b.noteid"+
        			" where chapterId !=0 "+
        			" order by chapterId,paragraphId";
        	// The order by chapterId, paragraphId makes each chapter and paragraph arrive as one
        	// run, which the loop relies on by comparing only with the previous row.
        	cursor = rawQuery(leftjoinSql, null);
        	all = new HashMap<Integer, HashMap<Double,IdeaBucket>>();
        	BookHighLight high = null;
        	int lastCha = -1;
        	double lastPar = 0;
        	HashMap<Double, IdeaBucket> chapterMap = null;
        	IdeaBucket bucket = null;
        	while (cursor.moveToNext()) {
        		high = new BookHighLight();
        		queryHighLight(high, cursor);
        		if(high.mIdea == null || high.mIdea.chapterId == 0){
        			continue;
        		}
        		// A new chapter starts a new map and clears the bucket; lastPar is kept, so a
        		// first paragraph equal to it falls to the null-bucket check below.
        		if(lastCha != high.mIdea.chapterId){
        			lastCha = high.mIdea.chapterId;
        			chapterMap = new HashMap<Double, IdeaBucket>();
        			all.put(lastCha, chapterMap);
        			bucket = null;
        		}
        		// Example: rows (1, 1.0), (1, 1.0), (1, 2.0), (2, 2.0) give chapter 1 {1.0: two
        		// rows, 2.0: one row} and chapter 2 {2.0: one row}, the last created by the
        		// null-bucket branch.
        		if(lastPar != high.mIdea.paragraphId){
        			lastPar = high.mIdea.paragraphId;
                	bucket = new IdeaBucket();
                	chapterMap.put(lastPar,bucket);
        		}
        		// Covers the first row of the result, or of a new chapter, when its paragraphId
        		// equals the previous value.
        		if(bucket == null){
        			bucket = new IdeaBucket();
                	chapterMap.put(high.mIdea.paragraphId,bucket);
        		}
        		bucket.add(high);
            }        	
        }catch (Throwable err) {
        	err.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    	return all;
    }
    
    public Cursor queryHistory(String selection, String orderBy)
    {
        // Newest first by _id unless orderBy is given; the caller closes the cursor.
        String[] projection = new String[] {KEY_HISTORY_ID,KEY_HISTORY_INFO};
        if(orderBy == null) orderBy = KEY_HISTORY_ID + " desc";
        return query(TABLENAME_HISTORY, projection, selection, null, null, null, orderBy);
    }
    
    public long insertHistory(HistoryRecord item)
    {
        // Adds one history row holding only the record's info text and returns its row id, or 0
        // when the insert threw.
        ContentValues value = new ContentValues();  
        
        putHistoryValues(value, item);
        
        return insert(TABLENAME_HISTORY, null, value);
    }
    
    
    public boolean deleteHistory(long deleteID)
    {
        // Deletes one history row by _id.
        return delete(TABLENAME_HISTORY, KEY_HISTORY_ID + "=" + deleteID, null) >0 ? true : false;    
    }
    
    public boolean deleteHistory(String info)
    {
        // Deletes every history row whose info text equals the argument.
        return delete(TABLENAME_HISTORY, KEY_HISTORY_INFO + " =?", new String[] { info }) >0 ? true : false;    
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //                                                                               //
    //   download info     download table
    //   
    ///////////////////////////////////////////////////////////////////////////////////

    public Cursor queryDownload(String selection, String orderBy)
    {
        // Download records ordered by _id unless orderBy is given; the caller closes the cursor.
        String[] projection = new String[] {KEY_DOWNLOAD_ID, KEY_DOWNLOAD_TYPE, KEY_DOWNLOAD_PATH_NAME,
                KEY_DOWNLOAD_SHOW_NAME, KEY_DOWNLOAD_URL, KEY_DOWNLOAD_IMAGE_URL, KEY_DOWNLOAD_FILE_SIZE,
                KEY_DOWNLOAD_STATUS,KEY_DOWNLOAD_SIZE_STR};
        if(orderBy == null) orderBy = KEY_DOWNLOAD_ID;
        return query(TABLENAME_DOWNLOAD, projection, selection, null, null, null, orderBy);
    }
 
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //        Batch Download Table
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean deleteBatchDownload(int bookId,int chapterId)
    {
        // Deletes the batch download record of one chapter of one book; true when a row went.
        return delete(TABLENAME_BATCHDOWNLOAD, "bookId =? AND chapterId = ?",
                new String[] {String.valueOf(bookId), String.valueOf(chapterId)}) > 0 ? true : false;
    }
}
