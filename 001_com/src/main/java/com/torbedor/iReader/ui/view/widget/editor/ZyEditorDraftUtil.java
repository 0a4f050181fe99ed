package com.torbedor.iReader.ui.view.widget.editor;

import android.os.Parcel;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

/**
 * Unsent editor text kept per kind of editor (type) and key (for example the topic being answered),
 * one file per draft in the editor draft folder, written as the draft's parcel form.
 */
public class ZyEditorDraftUtil {

    private static String getDraftPath(int type, String key) {
        return PATH.getEditorDraftDir() + type + "_" + Integer.toHexString(key.hashCode());
    }

    public static void saveDraft(int type, String key, ParserResultInfo info) {
        if (key == null || info == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            info.writeToParcel(parcel, 0);
            FILE.createDir(PATH.getEditorDraftDir());
            FILE.writeFile(parcel.marshall(), getDraftPath(type, key));
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The draft saved under type and key, or null when there is none or it cannot be read.
     */
    public static ParserResultInfo getDraft(int type, String key) {
        if (key == null) {
            return null;
        }
        byte[] data = FILE.readToByte(getDraftPath(type, key));
        if (data == null || data.length == 0) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return new ParserResultInfo(parcel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public static void deleteDraft(int type, String key) {
        if (key != null) {
            FILE.delete(getDraftPath(type, key));
        }
    }
}
