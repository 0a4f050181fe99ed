package app.dallavo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.db.BaseDbAdapter;
import app.model.ScaleNote;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * Table of the notes a reader leaves at a percent of a chapter (ScaleNote). Rows live in the shared
 * DBAdapter database, one per note, keyed by the row id and by the note's unique string.
 */
public class ChapterStore extends BaseDao<ScaleNote> {

    public static final String TABLE_NAME = "percentIdea";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_UNIQUE = "uniquecheck";
    public static final String KEY_POSITION_S = "positionstart";
    public static final String KEY_POSITION_E = "positionend";
    public static final String KEY_CHAPTER_INDEX = "chapterIndex";
    public static final String KEY_CHAPTER_NAME = "chaptername";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_REMARK = "remark";
    public static final String KEY_STYLE = "style";
    public static final String KEY_UPDATE_TIME = "updateTime";
    public static final String KEY_EXT1 = "ext1";
    public static final String KEY_EXT2 = "ext2";

    public static ChapterStore INSTANCE = new ChapterStore();

    public static ChapterStore getInstance() {
        return INSTANCE;
    }

    /**
     * A note with a row id is deleted by id; one read from elsewhere, which knows only its unique
     * string, by that string. Returns the rows removed, or -1 if the delete throws.
     */
    @Override
    public long delete(ScaleNote bean) {
        if (bean == null) {
            return 0;
        }
        if (bean.id > 0) {
            return deleteScaleNote(bean.id);
        }
        if (TextUtils.isEmpty(bean.unique)) {
            return 0;
        }
        try {
            return getDataBase().delete(getTableName(), KEY_UNIQUE + "=?", new String[]{bean.unique});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public long deleteScaleNote(long id) {
        try {
            return getDataBase().delete(getTableName(), KEY_ID + "=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public ScaleNote getBean(Cursor c) {
        ScaleNote bean = null;
        try {
            bean = new ScaleNote();
            bean.id = c.getLong(c.getColumnIndex(KEY_ID));
            bean.bookId = c.getLong(c.getColumnIndex(KEY_BOOK_ID));
            bean.unique = c.getString(c.getColumnIndex(KEY_UNIQUE));
            bean.positionS = c.getString(c.getColumnIndex(KEY_POSITION_S));
            bean.positionE = c.getString(c.getColumnIndex(KEY_POSITION_E));
            bean.chapterIndex = c.getInt(c.getColumnIndex(KEY_CHAPTER_INDEX));
            bean.chapterName = c.getString(c.getColumnIndex(KEY_CHAPTER_NAME));
            bean.summary = c.getString(c.getColumnIndex(KEY_SUMMARY));
            bean.remark = c.getString(c.getColumnIndex(KEY_REMARK));
            bean.style = c.getLong(c.getColumnIndex(KEY_STYLE));
            bean.updateTime = c.getLong(c.getColumnIndex(KEY_UPDATE_TIME));
        } catch (Exception e) {
            // A missing column or read error gives null rather than a partly filled note.
            e.printStackTrace();
            bean = null;
        }
        return bean;
    }

    /**
     * The row id is left out, so inserts get a new one.
     */
    @Override
    public ContentValues getContentValue(ScaleNote bean) {
        ContentValues values = new ContentValues();
        values.put(KEY_BOOK_ID, bean.bookId);
        values.put(KEY_UNIQUE, bean.unique);
        values.put(KEY_POSITION_S, bean.positionS);
        values.put(KEY_POSITION_E, bean.positionE);
        values.put(KEY_CHAPTER_INDEX, bean.chapterIndex);
        values.put(KEY_CHAPTER_NAME, bean.chapterName);
        values.put(KEY_SUMMARY, bean.summary);
        values.put(KEY_REMARK, bean.remark);
        values.put(KEY_STYLE, bean.style);
        values.put(KEY_UPDATE_TIME, bean.updateTime);
        return values;
    }

    @Override
    public BaseDbAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getIndexSql() {
        return "create index if not exists " + TABLE_NAME + "_book on " + TABLE_NAME + " (" + KEY_BOOK_ID + ");";
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        ArrayList<ColumnDef> res = new ArrayList<ColumnDef>();
        res.add(new ColumnDef(KEY_ID, KEY_PRIMARY));
        res.add(new ColumnDef(KEY_BOOK_ID, "integer"));
        res.add(new ColumnDef(KEY_UNIQUE, "text"));
        res.add(new ColumnDef(KEY_POSITION_S, "text"));
        res.add(new ColumnDef(KEY_POSITION_E, "text"));
        res.add(new ColumnDef(KEY_CHAPTER_INDEX, "integer"));
        res.add(new ColumnDef(KEY_CHAPTER_NAME, "text"));
        res.add(new ColumnDef(KEY_SUMMARY, "text"));
        res.add(new ColumnDef(KEY_REMARK, "text"));
        res.add(new ColumnDef(KEY_STYLE, "integer"));
        res.add(new ColumnDef(KEY_UPDATE_TIME, "integer"));
        res.add(new ColumnDef(KEY_EXT1, "text"));
        res.add(new ColumnDef(KEY_EXT2, "text"));
        return res;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Upsert as in BaseDao; a newly inserted note takes its row id.
     */
    @Override
    public long insert(ScaleNote bean) {
        long rowId = super.insert(bean);
        if (rowId > 0) {
            bean.id = rowId;
        }
        return rowId;
    }

    /**
     * Matches by row id when the note has one, otherwise by its unique string. The count drives
     * the upsert in insert; a null note gives 0.
     */
    @Override
    public long update(ScaleNote bean) {
        if (bean == null) {
            return 0;
        }
        long count = 0;
        try {
            if (bean.id > 0) {
                count = getDataBase().update(getTableName(), getContentValue(bean), KEY_ID + "=?",
                        new String[]{String.valueOf(bean.id)});
            } else if (!TextUtils.isEmpty(bean.unique)) {
                count = getDataBase().update(getTableName(), getContentValue(bean), KEY_UNIQUE + "=?",
                        new String[]{bean.unique});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Every note of the book, oldest first by style (the time it was written).
     */
    public ArrayList<ScaleNote> queryByBookId(long bookId) {
        return queryList(KEY_BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
    }

    public ArrayList<ScaleNote> queryScaleNotes(long bookId) {
        return queryByBookId(bookId);
    }

    public ArrayList<ScaleNote> queryNotes(long bookId) {
        return queryByBookId(bookId);
    }

    /**
     * The note with this row id, or null.
     */
    public ScaleNote queryNoteByKeyId(long id) {
        ArrayList<ScaleNote> list = queryList(KEY_ID + "=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<ScaleNote> queryList(String where, String[] args) {
        ArrayList<ScaleNote> list = new ArrayList<ScaleNote>();
        Cursor c = null;
        try {
            c = getDataBase().query(getTableName(), null, where, args, null, null, KEY_STYLE);
            while (c != null && c.moveToNext()) {
                ScaleNote bean = getBean(c);
                if (bean != null) {
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }
        return list;
    }
}
