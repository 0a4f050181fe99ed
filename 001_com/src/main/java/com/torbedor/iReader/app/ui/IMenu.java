/*
 * Holds the numeric ids that identify menu items, and builds the item lists for the shelf, note,
 * reader-bar and highlight-search menus. Each init method returns a fresh list and reads its
 * labels through APP.getString at call time. initReadHeadMoreMenu is the only builder that
 * consults TeenagerModeManager. It leaves out the bookstore-search and any-idea entries while that
 * mode is on.
 */
package com.torbedor.iReader.app.ui;

import android.text.Html;
import android.text.Spanned;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf.TextPosition;

/**
 * 菜单定义
 */
public final class IMenu {

    public static final int MENU_ID_CONTENT_READ_DETAIL = 1;
    public static final int MENU_ID_CONTENT_READ_DETAILALL = 2;

    /**
     * Byte ids for reader items. The values repeat in the int group below: 20 is also
     * MENU_ID_READ_SEARCH, and 21 and 23 are also MENU_ID_READ_BOOKMARK and
     * MENU_ID_READ_ADD2BOOKLIST. A value alone therefore does not tell these items apart.
     */
    public static final byte MENU_ID_READ_FONT = 1;
    public static final byte MENU_ID_READ_MARK = 5;
    public static final byte MENU_ID_READ_REMARK = 10;
    public static final byte MENU_ID_CHAPTER = 20;
    public static final byte MENU_ID_FONT = 22;

    public static final byte MENU_ID_SETTING = 21;
    public static final byte MENU_ID_REMARK = 23;

    /**
     * Ids for the reader top-bar overflow list built by initReadHeadMoreMenu. Play (32) and pause
     * (33) share one slot, chosen by the playback state.
     */
    public static final int MENU_ID_READ_SEARCH = 20;
    public static final int MENU_ID_READ_BOOKMARK = 21;
    public static final int MENU_ID_READ_ADD2BOOKLIST = 23;
    public static final int MENU_ID_READ_REWARD = 25;
    public static final int MENU_ID_PLAY_BG_MUSIC = 32;
    public static final int MENU_ID_PAUSE_BG_MUSIC = 33;
    public static final int MENU_ID_SHARE_BOOK = 34;
    public static final int MENU_ID_BOOKSTORE_SEARCH = 35;
    public static final int MENU_ID_ANY_IDEA = 37;
    public static final int MENU_ID_READ_DEL_BOOKMARK = 28;
    public static final int MENU_ID_READ_DETAIL = 29;
    public static final int MENU_ID_EDIT = 48;

    public static final int MENU_ID_FULL_SEARCH = 49;
    public static final int MENU_ID_SHARE_CHAP = 52;

    public static final int MENU_ID_RELATE_GROUP = 50;
    public static final int MENU_ID_DELETE = 40;
    public static final int MENU_ID_SHARE = 41;

    /**
     * 反馈纠错
     */
    public static final int MENU_ID_CORRECT_FEEDBACK = 51;


    public static final int ALIQUOT_DWONLOAD_UNINSTALL = 5;
    public static final int ALIQUOT_DWONLOAD_CANCEL = 6;

    /**
     * UPLOAD_ENTER (1) and UPLOAD_REELECT (0) equal the end values that initIconEditEnter and
     * initIconEditReelect put in their TextPosition.
     */
    public static final int UPLOAD_ICON_PHOTOGRAPH = 1;
    public static final int UPLOAD_ICON_PHOTOLOCAL = 2;
    public static final int UPLOAD_ICON_AVATAR_FRAME = 3;
    public static final int UPLOAD_ENTER = 1;
    public static final int UPLOAD_REELECT = 0;

    /**
     * Mutable statics that start at 0 and are shared by every user of IMenu. Their value is
     * whatever was last assigned.
     */
    public static int MENU_FOOT_HEI = 0;
    public static int MENU_HEAD_HEI = 0;

    public static final int MODULE_SAVE_PIC = 1;
    public static final int MODULE_SHARE_PIC = 2;

    /**
     * Formats first and then parses the result as HTML, so the format string can carry both
     * placeholders and markup tags. initIconEditEnter passes 0 together with a label wrapped in a
     * font tag.
     */
    public static final Spanned file2ShelfHTML(String format, int value) {
        String t = String.format(format, value);
        return Html.fromHtml(t);
    }

    public static final List<TextPosition> initIconEditEnter() {
        List<TextPosition> textPos = new ArrayList<>();

        // Builds a one-item list. start carries a drawable resource id, end carries 1 (the same
        // value as UPLOAD_ENTER), and the label is coloured through file2ShelfHTML.
        TextPosition second = new TextPosition();
        second.end = 1;
        second.start = R.drawable.btn_right_selector;
        second.text = file2ShelfHTML("<font color=\"#e8554d\">" + APP.getString(R.string.btn_ok) + "</font>", 0);
        textPos.add(second);
        return textPos;

    }

    public static final List<TextPosition> initIconEditReelect() {
        List<TextPosition> textPos = new ArrayList<>();
        // Counterpart to initIconEditEnter: end is 0 (UPLOAD_REELECT), and the label is plain text
        // with no HTML parsing.
        TextPosition first = new TextPosition();
        first.end = 0;
        first.start = R.drawable.btn_left_selector;
        first.text = APP.getString(R.string.upload_icon_edit_reelect);
        textPos.add(first);
        return textPos;
    }


    /**
     * @return 书架-书籍、笔记操作多按钮列表
     */
    public static final ArrayList<MenuItem> initBookLineMoreMenu() {
        // Two items, delete then share. The 0 argument sits where other builders pass a drawable
        // id.
        ArrayList<MenuItem> headFootItems = new ArrayList<MenuItem>();
        String title;
        title = APP.getString(R.string.delete);
        headFootItems.add(new MenuItem(title, 0, MENU_ID_DELETE));
        headFootItems.add(new MenuItem(APP.getString(R.string.share), 0, MENU_ID_SHARE));
        return headFootItems;
    }

    /**
     * @return 阅读器-笔记操作多按钮列表
     */
    public static final ArrayList<MenuItem> initBookNoteMoreMenu() {
        // Uses the same share and delete ids as the shelf menu, but share comes first and an edit
        // item follows.
        ArrayList<MenuItem> headFootItems = new ArrayList<MenuItem>();
        headFootItems.add(new MenuItem(APP.getString(R.string.share), 0, MENU_ID_SHARE));
        String title;
        title = APP.getString(R.string.delete);
        headFootItems.add(new MenuItem(title, 0, MENU_ID_DELETE));
        headFootItems.add(new MenuItem(APP.getString(R.string.edit), 0, MENU_ID_EDIT));
        return headFootItems;
    }

    /**
     * @return 阅读器-标注操作列表
     */
    public static final ArrayList<MenuItem> initBookMarkMoreMenu() {
        ArrayList<MenuItem> headFootItems = new ArrayList<MenuItem>();

        String title;
        title = APP.getString(R.string.delete);
        // This delete entry uses MENU_ID_READ_DEL_BOOKMARK rather than MENU_ID_DELETE.
        headFootItems.add(new MenuItem(title, 0, MENU_ID_READ_DEL_BOOKMARK));

        return headFootItems;
    }

    public static final ArrayList<MenuItem> initReadFooterMenu() {
        ArrayList<MenuItem> headFootItems = new ArrayList<MenuItem>();

        // Icon-only items: this MenuItem form takes a drawable and an id but no label. The ids are
        // the byte constants MENU_ID_CHAPTER, MENU_ID_SETTING and MENU_ID_REMARK.
        MenuItem menuChapter = new MenuItem(R.drawable.read_menu_chapter, MENU_ID_CHAPTER);
        MenuItem menuSetting = new MenuItem(R.drawable.read_menu_setting, MENU_ID_SETTING);
        MenuItem menuRemark = new MenuItem(R.drawable.read_menu_remark, MENU_ID_REMARK);
        headFootItems.add(menuChapter);
        headFootItems.add(menuSetting);
        headFootItems.add(menuRemark);
        return headFootItems;
    }

    /**
     * Returns between 5 and 9 items. For example, with music off, no mark, no relate,
     * isShuYuanQiKan false and teenager mode off, it gives 7: play music, share book, bookstore
     * search, read search, any idea, add bookmark and correct feedback. Turning teenager mode on
     * brings this to 5.
     */
    public static final ArrayList<MenuItem> initReadHeadMoreMenu(boolean isBgMusicPlaying, boolean hasMark, boolean isShowRelate, boolean isShuYuanQiKan) {
        ArrayList<MenuItem> headFootItems = new ArrayList<MenuItem>();
        String text;

        text = (isBgMusicPlaying) ?
                APP.getString(R.string.pause_bg_music) : APP.getString(R.string.play_bg_music);
        headFootItems.add(new MenuItem(text, 0, isBgMusicPlaying ? MENU_ID_PAUSE_BG_MUSIC : MENU_ID_PLAY_BG_MUSIC));
        // isShuYuanQiKan swaps the share label but keeps MENU_ID_SHARE_BOOK. It also adds a
        // separate share-chapter item with MENU_ID_SHARE_CHAP.
        headFootItems.add(new MenuItem(isShuYuanQiKan ? APP.getString(R.string.share_newspaper) : APP.getString(R.string.share_book), 0, MENU_ID_SHARE_BOOK));
        if (isShuYuanQiKan) {
            headFootItems.add(new MenuItem(APP.getString(R.string.share_chap), 0, MENU_ID_SHARE_CHAP));
        }
        if (isShowRelate) {
            headFootItems.add(new MenuItem(APP.getString(R.string.relate_group), 0, MENU_ID_RELATE_GROUP));
        }
        // The mode is read when the list is built, so a list built before changeMode keeps its old
        // entries until it is built again.
        if (!TeenagerModeManager.getInstance().isTeenagerMode()) {
            headFootItems.add(new MenuItem(APP.getString(R.string.bookstore_search), 0, MENU_ID_BOOKSTORE_SEARCH));
        }
        headFootItems.add(new MenuItem(APP.getString(R.string.read_search), 0, MENU_ID_READ_SEARCH));
        if (!TeenagerModeManager.getInstance().isTeenagerMode()) {
            headFootItems.add(new MenuItem(APP.getString(R.string.any_idea), 0, MENU_ID_ANY_IDEA));
        }
        // hasMark chooses between removing the bookmark (added icon, MENU_ID_READ_DEL_BOOKMARK)
        // and adding one (normal icon, MENU_ID_READ_BOOKMARK).
        if (hasMark) {
            headFootItems.add(new MenuItem(APP.getString(R.string.mark_delete), R.drawable.bookmark_added, MENU_ID_READ_DEL_BOOKMARK));
        } else {
            headFootItems.add(new MenuItem(APP.getString(R.string.menu_more_read_mark), R.drawable.bookmark_normal, MENU_ID_READ_BOOKMARK));
        }
        headFootItems.add(new MenuItem(APP.getString(R.string.read_correct_feedback), 0, MENU_ID_CORRECT_FEEDBACK));
        return headFootItems;
    }

    // 本地书籍阅读上栏右侧菜单
    @VersionCode(11500)
    public static final ArrayList<MenuItem> initReadHeadMoreMenuForLocalBook(boolean hasMark) {
        // Returns exactly three items: bookstore search, in-book search and the bookmark toggle.
        // Unlike initReadHeadMoreMenu, it adds bookstore search without checking
        // TeenagerModeManager.
        ArrayList<MenuItem> headFootItems = new ArrayList<MenuItem>();

        headFootItems.add(new MenuItem(APP.getString(R.string.bookstore_search), 0, MENU_ID_BOOKSTORE_SEARCH));
        headFootItems.add(new MenuItem(APP.getString(R.string.read_search), 0, MENU_ID_READ_SEARCH));

        if (hasMark) {
            headFootItems.add(new MenuItem(APP.getString(R.string.mark_delete), R.drawable.bookmark_added, MENU_ID_READ_DEL_BOOKMARK));
        } else {
            headFootItems.add(new MenuItem(APP.getString(R.string.menu_more_read_mark), R.drawable.bookmark_normal, MENU_ID_READ_BOOKMARK));
        }

        return headFootItems;
    }

    public static final ArrayList<MenuItem> initHighLightSearchMenu() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        // Both entries use the arrow_right_grey drawable. Id 35 is the same one the reader menus
        // use for bookstore search.
        menuItems.add(new MenuItem(APP.getString(R.string.bookstore_search), R.drawable.arrow_right_grey, MENU_ID_BOOKSTORE_SEARCH));
        menuItems.add(new MenuItem(APP.getString(R.string.full_search), R.drawable.arrow_right_grey, MENU_ID_FULL_SEARCH));
        return menuItems;
    }


}
