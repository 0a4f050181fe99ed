package com.torbedor.iReader.ui.view.widget.editor.bean;

/**
 * One emoticon of a pack, bound by fastjson from the pack list and kept in ZyEditorEmotDAO.
 * sticker_str is the text a character emoticon inserts; pack_id is set when the pack is stored.
 */
public class EmotInfo {
    public int id;
    public int pack_id;
    public String name;
    public String sticker_url;
    public String sticker_str;
}
