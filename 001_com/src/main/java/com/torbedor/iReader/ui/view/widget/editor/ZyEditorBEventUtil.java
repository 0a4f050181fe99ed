package com.torbedor.iReader.ui.view.widget.editor;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import event.EventTracker;

/**
 * Reports what is done in the rich-text editor. Events that depend on where the editor is open
 * carry the entrance (ZyEditorHelper.ENTRANCE_*) and whether it is an idea written in a book.
 */
public class ZyEditorBEventUtil {

    private static void track(String reportType, String resType, String resName, String resId,
                              int entrance, boolean ideaInBook, boolean withEntrance) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = reportType;
        eventInfo.res_type = resType;
        eventInfo.res_name = resName;
        eventInfo.res_id = resId;
        if (withEntrance) {
            eventInfo.addExtInfo("entrance", String.valueOf(entrance));
            eventInfo.addExtInfo("idea_in_book", ideaInBook ? "1" : "0");
        }
        EventTracker.track(eventInfo);
    }

    private static void click(String resType, String resName) {
        track(EventInfo.TYPE_CLICK, resType, resName, null, 0, false, false);
    }

    public static void showEntrace(int entrance, boolean ideaInBook) {
        track(EventInfo.TYPE_SHOW, "editor", "编辑器", null, entrance, ideaInBook, true);
    }

    public static void clickSwitchToEmot(int entrance, boolean ideaInBook) {
        track(EventInfo.TYPE_CLICK, "editor_emot_switch", "表情", null, entrance, ideaInBook, true);
    }

    public static void clickSubmit(int entrance, boolean ideaInBook) {
        track(EventInfo.TYPE_CLICK, "editor_submit", "发布", null, entrance, ideaInBook, true);
    }

    public static void clickEmotPack(int entrance, boolean ideaInBook, EmotPackInfo pack) {
        track(EventInfo.TYPE_CLICK, "editor_emot_pack", pack == null ? null : pack.name,
                pack == null ? null : String.valueOf(pack.id), entrance, ideaInBook, true);
    }

    public static void clickEmot(int entrance, boolean ideaInBook, EmotInfo emot) {
        track(EventInfo.TYPE_CLICK, "editor_emot", emot == null ? null : emot.name,
                emot == null ? null : String.valueOf(emot.id), entrance, ideaInBook, true);
    }

    public static void clickBtnInsertImg() {
        click("editor_insert_img", "插入图片");
    }

    public static void clickBtnInsertBook() {
        click("editor_insert_book", "插入书籍");
    }

    public static void clickBtnStyle() {
        click("editor_style", "文字风格");
    }

    public static void clickBtnRed() {
        click("editor_style_red", "红色");
    }

    public static void clickBtnBold() {
        click("editor_style_bold", "加粗");
    }
}
