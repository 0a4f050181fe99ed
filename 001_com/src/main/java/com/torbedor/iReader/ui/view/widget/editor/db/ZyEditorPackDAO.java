package com.torbedor.iReader.ui.view.widget.editor.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;

import app.dallavo.BaseDao;
import app.db.BaseDbAdapter;

/**
 * The editor's emoticon packs (without their emoticons, see ZyEditorEmotDAO), one row per pack id,
 * in the main database.
 */
public class ZyEditorPackDAO extends BaseDao<EmotPackInfo> {

    public static final String TABLE_NAME = "editor_emot_pack";
    public static final String KEY_PACK_ID = "packId";
    public static final String KEY_NAME = "name";
    public static final String KEY_ICON = "icon";
    public static final String KEY_PACK_URL = "packUrl";
    public static final String KEY_TYPE = "type";
    public static final String KEY_IS_FREE = "isFree";
    public static final String KEY_OWN = "own";
    public static final String KEY_SHOW_WIDTH = "showWidth";
    public static final String KEY_SHOW_HEIGHT = "showHeight";
    public static final String KEY_EDIT_WIDTH = "editWidth";
    public static final String KEY_EDIT_HEIGHT = "editHeight";
    public static final String KEY_SUPPORT_ENTRANCE = "supportEntrance";

    public static ZyEditorPackDAO INSTANCE = new ZyEditorPackDAO();

    public static ZyEditorPackDAO getInstance() {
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
        res.add(new ColumnDef(KEY_PACK_ID, "integer"));
        res.add(new ColumnDef(KEY_NAME, "text"));
        res.add(new ColumnDef(KEY_ICON, "text"));
        res.add(new ColumnDef(KEY_PACK_URL, "text"));
        res.add(new ColumnDef(KEY_TYPE, "integer"));
        res.add(new ColumnDef(KEY_IS_FREE, "integer"));
        res.add(new ColumnDef(KEY_OWN, "integer"));
        res.add(new ColumnDef(KEY_SHOW_WIDTH, "integer"));
        res.add(new ColumnDef(KEY_SHOW_HEIGHT, "integer"));
        res.add(new ColumnDef(KEY_EDIT_WIDTH, "integer"));
        res.add(new ColumnDef(KEY_EDIT_HEIGHT, "integer"));
        res.add(new ColumnDef(KEY_SUPPORT_ENTRANCE, "text"));
        return res;
    }

    @Override
    public ContentValues getContentValue(EmotPackInfo bean) {
        ContentValues values = new ContentValues();
        values.put(KEY_PACK_ID, bean.id);
        values.put(KEY_NAME, bean.name);
        values.put(KEY_ICON, bean.icon);
        values.put(KEY_PACK_URL, bean.pack_url);
        values.put(KEY_TYPE, bean.type);
        values.put(KEY_IS_FREE, bean.is_free);
        values.put(KEY_OWN, bean.own);
        values.put(KEY_SHOW_WIDTH, bean.show_width);
        values.put(KEY_SHOW_HEIGHT, bean.show_height);
        values.put(KEY_EDIT_WIDTH, bean.edit_width);
        values.put(KEY_EDIT_HEIGHT, bean.edit_height);
        values.put(KEY_SUPPORT_ENTRANCE, bean.support_entrace);
        return values;
    }

    @Override
    public EmotPackInfo getBean(Cursor c) {
        try {
            EmotPackInfo bean = new EmotPackInfo();
            bean.id = c.getInt(c.getColumnIndex(KEY_PACK_ID));
            bean.name = c.getString(c.getColumnIndex(KEY_NAME));
            bean.icon = c.getString(c.getColumnIndex(KEY_ICON));
            bean.pack_url = c.getString(c.getColumnIndex(KEY_PACK_URL));
            bean.type = c.getInt(c.getColumnIndex(KEY_TYPE));
            bean.is_free = c.getInt(c.getColumnIndex(KEY_IS_FREE));
            bean.own = c.getInt(c.getColumnIndex(KEY_OWN));
            bean.show_width = c.getInt(c.getColumnIndex(KEY_SHOW_WIDTH));
            bean.show_height = c.getInt(c.getColumnIndex(KEY_SHOW_HEIGHT));
            bean.edit_width = c.getInt(c.getColumnIndex(KEY_EDIT_WIDTH));
            bean.edit_height = c.getInt(c.getColumnIndex(KEY_EDIT_HEIGHT));
            bean.support_entrace = c.getString(c.getColumnIndex(KEY_SUPPORT_ENTRANCE));
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rows are matched by pack id.
     */
    @Override
    public long update(EmotPackInfo bean) {
        if (bean == null) {
            return 0;
        }
        return getDataBase().update(getTableName(), getContentValue(bean), KEY_PACK_ID + "=?",
                new String[]{String.valueOf(bean.id)});
    }

    @Override
    public long delete(EmotPackInfo bean) {
        if (bean == null) {
            return 0;
        }
        return delete(KEY_PACK_ID + "=?", new String[]{String.valueOf(bean.id)});
    }

    /**
     * Every stored pack in the order they were first stored; null when the table cannot be read.
     */
    public ArrayList<EmotPackInfo> queryAll() {
        Cursor c = null;
        try {
            c = getDataBase().query(getTableName(), null, null, null, null, null, KEY_ID);
            ArrayList<EmotPackInfo> list = new ArrayList<EmotPackInfo>();
            while (c != null && c.moveToNext()) {
                EmotPackInfo bean = getBean(c);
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
