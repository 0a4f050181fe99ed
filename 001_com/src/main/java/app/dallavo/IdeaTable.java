package app.dallavo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.db.BaseDbAdapter;
import app.model.IdeaItem;

/**
 * Ideas of other readers as the idea lists returned them, kept in idea.db so a paragraph or percent
 * position shows them before the server answers. One row per idea and position (book, percent or
 * paragraph kind, chapter, percent or paragraph id); the idea itself is kept as its JSON.
 */
public class IdeaTable extends BaseDao<IdeaItem> {

    public static final String TABLE_NAME = "serverIdea";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_IS_PERCENT = "isPercent";
    public static final String KEY_CHAPTER_ID = "chapterId";
    public static final String KEY_PERCENT = "percent";
    public static final String KEY_UNIQUE_ID = "uniqueId";
    public static final String KEY_TOPIC_ID = "topicId";
    public static final String KEY_JSON = "json";

    public static IdeaTable INSTANCE = new IdeaTable();

    public static IdeaTable getInstance() {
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
        res.add(new ColumnDef(KEY_PERCENT, "real"));
        res.add(new ColumnDef(KEY_UNIQUE_ID, "text"));
        res.add(new ColumnDef(KEY_TOPIC_ID, "text"));
        res.add(new ColumnDef(KEY_JSON, "text"));
        return res;
    }

    @Override
    public String getIndexSql() {
        return "create index if not exists " + TABLE_NAME + "_pos on " + TABLE_NAME + " ("
                + KEY_BOOK_ID + "," + KEY_CHAPTER_ID + "," + KEY_PERCENT + ");";
    }

    @Override
    public ContentValues getContentValue(IdeaItem bean) {
        ContentValues values = new ContentValues();
        values.put(KEY_BOOK_ID, bean.bookId);
        values.put(KEY_IS_PERCENT, bean.isPercent ? 1 : 0);
        values.put(KEY_CHAPTER_ID, bean.chapterId);
        values.put(KEY_PERCENT, bean.percent);
        values.put(KEY_UNIQUE_ID, bean.uniqueId);
        values.put(KEY_TOPIC_ID, bean.topic_id);
        values.put(KEY_JSON, bean.toJson());
        return values;
    }

    @Override
    public IdeaItem getBean(Cursor c) {
        try {
            IdeaItem item = IdeaItem.fromJson(c.getString(c.getColumnIndex(KEY_JSON)));
            item.bookId = c.getInt(c.getColumnIndex(KEY_BOOK_ID));
            item.isPercent = c.getInt(c.getColumnIndex(KEY_IS_PERCENT)) == 1;
            item.chapterId = c.getInt(c.getColumnIndex(KEY_CHAPTER_ID));
            item.percent = c.getDouble(c.getColumnIndex(KEY_PERCENT));
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String[] positionArgs(IdeaItem bean) {
        return new String[]{String.valueOf(bean.bookId), bean.isPercent ? "1" : "0",
                String.valueOf(bean.chapterId), String.valueOf(bean.percent), bean.uniqueId};
    }

    private static final String WHERE_POSITION = KEY_BOOK_ID + "=? and " + KEY_IS_PERCENT + "=? and "
            + KEY_CHAPTER_ID + "=? and " + KEY_PERCENT + "=?";
    private static final String WHERE_IDEA = WHERE_POSITION + " and " + KEY_UNIQUE_ID + "=?";

    /**
     * The same idea at the same position is replaced; an idea without a unique id is always added.
     */
    @Override
    public long update(IdeaItem bean) {
        if (bean == null || TextUtils.isEmpty(bean.uniqueId) || getDataBase() == null) {
            return 0;
        }
        return getDataBase().update(getTableName(), getContentValue(bean), WHERE_IDEA, positionArgs(bean));
    }

    @Override
    public long delete(IdeaItem bean) {
        if (bean == null || TextUtils.isEmpty(bean.uniqueId)) {
            return 0;
        }
        return delete(WHERE_IDEA, positionArgs(bean));
    }

    /**
     * The paragraph ideas stored for one paragraph.
     */
    public ArrayList<IdeaItem> queryIdeas(int bookId, int chapterId, Double percent) {
        return queryIdeas(bookId, false, chapterId, percent);
    }

    public ArrayList<IdeaItem> queryIdeas(int bookId, boolean isPercent, int chapterId, Double percent) {
        ArrayList<IdeaItem> list = new ArrayList<IdeaItem>();
        BaseDbAdapter db = getDataBase();
        if (db == null || percent == null) {
            return list;
        }
        Cursor c = null;
        try {
            c = db.query(getTableName(), null, WHERE_POSITION, new String[]{String.valueOf(bookId),
                    isPercent ? "1" : "0", String.valueOf(chapterId), String.valueOf(percent.doubleValue())},
                    null, null, KEY_ID);
            while (c != null && c.moveToNext()) {
                IdeaItem item = getBean(c);
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }
        return list;
    }

    /**
     * The stored ideas of a chapter whose position lies between from and to (both included).
     */
    public ArrayList<IdeaItem> queryIdeas(int bookId, boolean isPercent, int chapterId, double from, double to) {
        ArrayList<IdeaItem> list = new ArrayList<IdeaItem>();
        BaseDbAdapter db = getDataBase();
        if (db == null) {
            return list;
        }
        Cursor c = null;
        try {
            c = db.query(getTableName(), null, KEY_BOOK_ID + "=? and " + KEY_IS_PERCENT + "=? and "
                            + KEY_CHAPTER_ID + "=? and " + KEY_PERCENT + ">=? and " + KEY_PERCENT + "<=?",
                    new String[]{String.valueOf(bookId), isPercent ? "1" : "0", String.valueOf(chapterId),
                            String.valueOf(from), String.valueOf(to)}, null, null, KEY_PERCENT + "," + KEY_ID);
            while (c != null && c.moveToNext()) {
                IdeaItem item = getBean(c);
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }
        return list;
    }

    /**
     * Drops the stored ideas of one position, before a fresh first page is stored.
     */
    public long deleteIdeas(int bookId, boolean isPercent, int chapterId, Double percent) {
        if (percent == null) {
            return 0;
        }
        return delete(WHERE_POSITION, new String[]{String.valueOf(bookId), isPercent ? "1" : "0",
                String.valueOf(chapterId), String.valueOf(percent.doubleValue())});
    }
}
