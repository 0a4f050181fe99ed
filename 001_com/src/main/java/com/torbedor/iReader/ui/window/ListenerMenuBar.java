/*
 * Callback interface for menu bar actions, with the action id passed as the first argument of
 * onMenuBar.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerMenuBar {
    /**
     * Ids are distinct but not contiguous, so a new id has to avoid every value already listed
     * rather than take the next number.
     */
    public static final int MENU_BAR_BACK = 1;
    public static final int MENU_BAR_SEARCH = 2;

    public static final int MENU_BAR_MARK = 3;

    public static final int MENU_BAR_MORE = 4;

    public static final int MENU_BAR_PACKAGE = 6;

    public static final int MENU_BAR_REWARD = 12;

    public static final int MENU_BAR_DEL_MARK = 16;//删除原有书摘
    public static final int MENU_BAR_READ_DETAIL = 17;//打开书籍详情页面
    public static final int MENU_BAR_ADD_BOOKSHELF = 18;//加入书架

    public static final int MENU_ID_SHARE_BOOK = 23;//分享书籍

    public static final int MENU_ID_ANY_IDEA = 24;

    public static final int MENU_ID_BOOKSTORE_SEARCH = 25;

    public static final int MENU_ID_PLAY_BG_MUSIC = 32;//播放书籍背景音乐

    public static final int MENU_ID_PAUSE_BG_MUSIC = 33;//暂停书籍播放音乐

    public static final int MENU_ID_COMMON_READ = 34;//普通阅读

    public static final int MENU_ID_TTS_ENTRANCE = 35;//听书入口

    public static final int MENU_ID_RELATE_GROUP = 36;//书籍关联阅读圈 --入口

    public static final int MENU_ID_CORRECT_FEEDBACK = 37;//纠错反馈页面入口 --入口

    public static final int MENU_ID_SHARE_CHAP = 38;//分享章节
    /*
     * id--menu id ,num -- index
     */
    public void onMenuBar(int id, int num, int status, int toolbarType);

}
