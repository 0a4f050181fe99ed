package com.torbedor.iReader.ui.view.widget.editor.bean;

import java.util.ArrayList;

/**
 * An emoticon pack as the pack list returns it (fastjson binds the public fields) and
 * ZyEditorPackDAO keeps it. type 0 packs hold character emoticons, others pictures; the sizes are
 * in px at 3x (show_* in the text, edit_* in the panel); is_free and own use
 * ZyEditorHelper.PACK_FREE_* and PACK_OWN_*; support_entrace lists the editor entrances (comma
 * separated) the pack is offered in.
 */
public class EmotPackInfo {
    public int id;
    public String name;
    public String icon;
    public String pack_url;
    public int type;
    public int is_free;
    public int own;
    public int show_width;
    public int show_height;
    public int edit_width;
    public int edit_height;
    public String support_entrace;
    public ArrayList<EmotInfo> sticker_info;

    /**
     * The same pack at the same download address: a pack already loaded is not downloaded again.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EmotPackInfo)) {
            return false;
        }
        EmotPackInfo other = (EmotPackInfo) o;
        return id == other.id && (pack_url == null ? other.pack_url == null : pack_url.equals(other.pack_url));
    }

    @Override
    public int hashCode() {
        return 31 * id + (pack_url == null ? 0 : pack_url.hashCode());
    }
}
