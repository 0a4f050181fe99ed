package app.dallavo;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.db.BaseDbAdapter;

/**
 * The idea counts of each chapter (percent or paragraph id to number of ideas) as the count API
 * last returned them, kept in idea.db so a reopened book shows its idea marks before it syncs.
 */
public class IdeaStatTable extends BaseDao<IdeaStatTable.ChapterCounts> {

    public static final String TABLE_NAME = "serverIdeaNum";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_IS_PERCENT = "isPercent";
    public static final String KEY_CHAPTER_ID = "chapterId";
    public static final String KEY_COUNTS = "counts";
    public static final String KEY_UPDATE_TIME = "updateTime";

    /**
     * One row: counts is a JSON object from percent (as text) to count.
     */
    public static class ChapterCounts {
        public int bookId;
        public boolean isPercent;
        public int chapterId;
        public String counts;
        public long updateTime;
    }

    public static IdeaStatTable INSTANCE = new IdeaStatTable();

    public static IdeaStatTable getInstance() {
        return INSTANCE;
    }

    @Override
    public BaseDbAdapter getDataBase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        ArrayList<ColumnDef> res = new ArrayList<ColumnDef>();
        res.add(new ColumnDef(KEY_ID, KEY_PRIMARY));
        res.add(new ColumnDef(KEY_BOOK_ID, "integer"));
        res.add(new ColumnDef(KEY_IS_PERCENT, "integer"));
        res.add(new ColumnDef(KEY_CHAPTER_ID, "integer"));
        res.add(new ColumnDef(KEY_COUNTS, "text"));
        res.add(new ColumnDef(KEY_UPDATE_TIME, "integer"));
        return res;
    }

    @Override
    public String getIndexSql() {
        return "create index if not exists " + TABLE_NAME + "_chapter on " + TABLE_NAME + " ("
                + KEY_BOOK_ID + "," + KEY_CHAPTER_ID + ");";
    }

    @Override
    public ContentValues getContentValue(ChapterCounts bean) {
        ContentValues values = new ContentValues();
        values.put(KEY_BOOK_ID, bean.bookId);
        values.put(KEY_IS_PERCENT, bean.isPercent ? 1 : 0);
        values.put(KEY_CHAPTER_ID, bean.chapterId);
        values.put(KEY_COUNTS, bean.counts);
        values.put(KEY_UPDATE_TIME, bean.updateTime);
        return values;
    }

    @Override
    public ChapterCounts getBean(Cursor c) {
        try {
            ChapterCounts bean = new ChapterCounts();
            bean.bookId = c.getInt(c.getColumnIndex(KEY_BOOK_ID));
            bean.isPercent = c.getInt(c.getColumnIndex(KEY_IS_PERCENT)) == 1;
            bean.chapterId = c.getInt(c.getColumnIndex(KEY_CHAPTER_ID));
            bean.counts = c.getString(c.getColumnIndex(KEY_COUNTS));
            bean.updateTime = c.getLong(c.getColumnIndex(KEY_UPDATE_TIME));
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String WHERE_CHAPTER = KEY_BOOK_ID + "=? and " + KEY_IS_PERCENT + "=? and "
            + KEY_CHAPTER_ID + "=?";

    private static String[] chapterArgs(int bookId, boolean isPercent, int chapterId) {
        return new String[]{String.valueOf(bookId), isPercent ? "1" : "0", String.valueOf(chapterId)};
    }

    @Override
    public long update(ChapterCounts bean) {
        if (bean == null || getDataBase() == null) {
            return 0;
        }
        return getDataBase().update(getTableName(), getContentValue(bean), WHERE_CHAPTER,
                chapterArgs(bean.bookId, bean.isPercent, bean.chapterId));
    }

    @Override
    public long delete(ChapterCounts bean) {
        if (bean == null) {
            return 0;
        }
        return delete(WHERE_CHAPTER, chapterArgs(bean.bookId, bean.isPercent, bean.chapterId));
    }

    public void saveCounts(int bookId, boolean isPercent, int chapterId, ConcurrentHashMap<Double, Integer> counts) {
        ChapterCounts bean = new ChapterCounts();
        bean.bookId = bookId;
        bean.isPercent = isPercent;
        bean.chapterId = chapterId;
        JSONObject json = new JSONObject();
        try {
            for (Double percent : counts.keySet()) {
                json.put(String.valueOf(percent), counts.get(percent));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bean.counts = json.toString();
        bean.updateTime = System.currentTimeMillis();
        insert(bean);
    }

    /**
     * The stored counts of a chapter, or null when none were stored.
     */
    public ConcurrentHashMap<Double, Integer> queryCounts(int bookId, boolean isPercent, int chapterId) {
        BaseDbAdapter db = getDataBase();
        if (db == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.query(getTableName(), null, WHERE_CHAPTER, chapterArgs(bookId, isPercent, chapterId),
                    null, null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ChapterCounts bean = getBean(c);
            if (bean == null || bean.counts == null) {
                return null;
            }
            ConcurrentHashMap<Double, Integer> counts = new ConcurrentHashMap<Double, Integer>();
            JSONObject json = new JSONObject(bean.counts);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                counts.put(Double.parseDouble(key), json.optInt(key));
            }
            return counts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            Util.close(c);
        }
    }
}
