package com.torbedor.iReader.ui.view.widget.editor.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import java.util.ArrayList;

import app.dallavo.BaseDao;
import app.db.BaseDbAdapter;

/**
 * The emoticons of the editor's packs, one row per emoticon id and pack, in the main database.
 */
public class ZyEditorEmotDAO extends BaseDao<EmotInfo> {

    public static final String TABLE_NAME = "editor_emot";
    public static final String KEY_EMOT_ID = "emotId";
    public static final String KEY_PACK_ID = "packId";
    public static final String KEY_NAME = "name";
    public static final String KEY_STICKER_URL = "stickerUrl";
    public static final String KEY_STICKER_STR = "stickerStr";

    public static ZyEditorEmotDAO INSTANCE = new ZyEditorEmotDAO();

    public static ZyEditorEmotDAO getInstance() {
        return INSTANCE;
    }

    @Override
    public BaseDbAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        ArrayList<ColumnDef> res = new ArrayList<ColumnDef>();
        res.add(new ColumnDef(KEY_ID, KEY_PRIMARY));
        res.add(new ColumnDef(KEY_EMOT_ID, "integer"));
        res.add(new ColumnDef(KEY_PACK_ID, "integer"));
        res.add(new ColumnDef(KEY_NAME, "text"));
        res.add(new ColumnDef(KEY_STICKER_URL, "text"));
        res.add(new ColumnDef(KEY_STICKER_STR, "text"));
        return res;
    }

    @Override
    public ContentValues getContentValue(EmotInfo bean) {
        ContentValues values = new ContentValues();
        values.put(KEY_EMOT_ID, bean.id);
        values.put(KEY_PACK_ID, bean.pack_id);
        values.put(KEY_NAME, bean.name);
        values.put(KEY_STICKER_URL, bean.sticker_url);
        values.put(KEY_STICKER_STR, bean.sticker_str);
        return values;
    }

    @Override
    public EmotInfo getBean(Cursor c) {
        try {
            EmotInfo bean = new EmotInfo();
            bean.id = c.getInt(c.getColumnIndex(KEY_EMOT_ID));
            bean.pack_id = c.getInt(c.getColumnIndex(KEY_PACK_ID));
            bean.name = c.getString(c.getColumnIndex(KEY_NAME));
            bean.sticker_url = c.getString(c.getColumnIndex(KEY_STICKER_URL));
            bean.sticker_str = c.getString(c.getColumnIndex(KEY_STICKER_STR));
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rows are matched by emoticon id and pack id.
     */
    @Override
    public long update(EmotInfo bean) {
        if (bean == null) {
            return 0;
        }
        return getDataBase().update(getTableName(), getContentValue(bean), KEY_EMOT_ID + "=? and " + KEY_PACK_ID + "=?",
                new String[]{String.valueOf(bean.id), String.valueOf(bean.pack_id)});
    }

    @Override
    public long delete(EmotInfo bean) {
        if (bean == null) {
            return 0;
        }
        return delete(KEY_EMOT_ID + "=? and " + KEY_PACK_ID + "=?",
                new String[]{String.valueOf(bean.id), String.valueOf(bean.pack_id)});
    }

    /**
     * Every stored emoticon in the order they were first stored; null when the table cannot be read.
     */
    public ArrayList<EmotInfo> queryAll() {
        Cursor c = null;
        try {
            c = getDataBase().query(getTableName(), null, null, null, null, null, KEY_ID);
            ArrayList<EmotInfo> list = new ArrayList<EmotInfo>();
            while (c != null && c.moveToNext()) {
                EmotInfo bean = getBean(c);
                if (bean != null) {
                    list.add(bean);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            Util.close(c);
        }
    }
}
