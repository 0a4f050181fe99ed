/*
 * Stores the positions of paragraph-level ideas, one row per note id, in the paragrahIdea table of
 * the DBAdapter database. Rows are looked up, updated and deleted by noteid. BaseDao's insert
 * calls update first, so saving a NoteIdea whose noteid already has a row rewrites that row
 * instead of adding another. getContentValue never writes the ideaid key, so SQLite assigns it on
 * insert.
 */
package app.dallavo;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.BaseDbAdapter;
import app.model.NoteIdea;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ParagraphIdeaDao extends BaseDao<NoteIdea> {

    // 段沦想法数据表
    public static final String TABLE_NAME = "paragrahIdea";
    public static final String KEY_IDEA_ID = "ideaid";
    public static final String KEY_NOTE_ID = "noteid";
    public static final String KEY_CHAPTER_ID = "chapterId";
    public static final String KEY_PARAGRAPH_ID = "paragraphId";
    public static final String KEY_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String KEY_BOOK_ID = "ideaBookId";
    public static final String KEY_VERSION = "version";
    public static final String KEY_EXT2 = "ext2";
    public static final String KEY_EXT3 = "ext3";
    /**
     * Eagerly created single instance, returned by getInstance.
     */
    public static ParagraphIdeaDao INSTANCE = new ParagraphIdeaDao();

    public static ParagraphIdeaDao getInstance() {
        return INSTANCE;
    }

    @Override
    public long delete(NoteIdea bean) {
        // Returns the number of deleted rows, or -1 if the delete throws.
        long long_ret = -1;

        try {
            long_ret = getDataBase().delete(getTableName(), KEY_NOTE_ID + "=?",
                    new String[]{String.valueOf(bean.noteId)});
        } catch (Exception e) {
        }

        return long_ret;
    }

    @Override
    public NoteIdea getBean(Cursor c) {
        // Any exception while reading columns makes this return null rather than a partly filled
        // bean.
        NoteIdea bean = null;
        try {
            bean = new NoteIdea();
            bean.bookId = c.getLong(c.getColumnIndex(KEY_BOOK_ID));
            bean.noteId = c.getLong(c.getColumnIndex(KEY_NOTE_ID));
            bean.chapterId = c.getInt(c.getColumnIndex(KEY_CHAPTER_ID));
            bean.paragraphId = c.getDouble(c.getColumnIndex(KEY_PARAGRAPH_ID));
            bean.paragraphOffset = c
                    .getInt(c.getColumnIndex(KEY_PARAGRAPH_OFFSET));
            bean.version = c.getInt(c.getColumnIndex(KEY_VERSION));
            // floor is kept in the ext2 column, matching how getContentValue writes it.
            bean.floor = c.getInt(c.getColumnIndex(KEY_EXT2));
            LOG.I("ParagraphIdeaBean", "ParagraphIdeaBean idea.floor:"
                    + bean.floor);
        } catch (Exception e) {
            e.printStackTrace();
            bean = null;
        }
        return bean;
    }

    @Override
    public ContentValues getContentValue(NoteIdea bean) {
        ContentValues initialValues = new ContentValues();
        // noteid is the match key for update and delete, so it must be set on the bean before
        // saving.
        initialValues.put(KEY_NOTE_ID, bean.noteId);
        initialValues.put(KEY_BOOK_ID, bean.bookId);
        initialValues.put(KEY_CHAPTER_ID, bean.chapterId);
        initialValues.put(KEY_PARAGRAPH_ID, bean.paragraphId);
        initialValues.put(KEY_PARAGRAPH_OFFSET, bean.paragraphOffset);
        initialValues.put(KEY_VERSION, bean.version);
        initialValues.put(KEY_EXT2, bean.floor);
        return initialValues;
    }

    @Override
    public BaseDbAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    public NoteIdea getByNoteId(long noteId) {
        BaseDbAdapter db = null;
        Cursor c = null;
        NoteIdea bean = null;

        try {
            db = getDataBase();
            // Returns the bean for the first row matching noteId, or null when nothing matches or
            // the query fails; the cursor goes to Util.close in the finally block.
            c = db.query(getTableName(), null, KEY_NOTE_ID + "=?",
                    new String[]{String.valueOf(noteId)}, null, null, null);

            if (c.moveToFirst())
                bean = getBean(c);
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }
        return bean;
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        // The first definition, ideaid with KEY_PRIMARY, is an autoincrementing integer key.
        ArrayList<ColumnDef> res = new ArrayList<ColumnDef>();
        // 增加表的预置字段
        res.add(new ColumnDef(KEY_IDEA_ID, KEY_PRIMARY));
        res.add(new ColumnDef(KEY_NOTE_ID, "integer"));
        res.add(new ColumnDef(KEY_CHAPTER_ID, "integer"));
        res.add(new ColumnDef(KEY_PARAGRAPH_ID, "integer"));
        res.add(new ColumnDef(KEY_PARAGRAPH_OFFSET, "integer"));
        res.add(new ColumnDef(KEY_BOOK_ID, "text"));
        res.add(new ColumnDef(KEY_VERSION, "integer"));
        res.add(new ColumnDef(KEY_EXT2, "text"));
        res.add(new ColumnDef(KEY_EXT3, "text"));
        return res;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public long update(NoteIdea bean) {
        // Returns the number of rows whose noteid matched; a result of 0 is what makes
        // BaseDao.insert add a new row.
        long long_ret = 0;

        if (bean == null)
            return 0;

        try {
            BaseDbAdapter db = getDataBase();
            long_ret = db.update(getTableName(), getContentValue(bean),
                    KEY_NOTE_ID + "=?",
                    new String[]{String.valueOf(bean.noteId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return long_ret;
    }
}
