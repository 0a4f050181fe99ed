/*
 * Holds the int codes used when starting activities and reading their results, grouped by feature:
 * small decimals 1 to 24, a 0x1000 block for fee and online codes, 0x1101 to 0x1109 for book
 * lists, a 0x2100 range for later features, and separate blocks from 0x5000 to 0x9002. No two
 * constants here share a value, so a result handler can switch on them without ambiguity; any new
 * code must be checked against every block, not just its neighbours.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.reject.VersionCode;

/**
 * the application internal code ( activity start return code )
 *
 * @see {@link VersionCode}
 **/
public final class CODE {
    public static final int CODE_BOOKBROWER_RESULT2FONT = 5;

    public static final int CODE_ONLINE_2_BOOKSHELF = 8;

    /**
     * 4098 to 4100 are 0x1002 to 0x1004, directly after the fee codes 4096 and 4097 declared
     * further down; a new value in this block must avoid all five.
     */
    public static final int CODE_ONLINE_RESPONSE = 4098;
    public static final int CODE_ONLINE_SHARE_RESULT = 4099;
    public static final int CODE_ONLINE_CLOSE_AC = 4100;

    /**
     * 4353 to 4361 are 0x1101 to 0x1109, a separate run above the 0x1000 block.
     */
    public static final int CODE_BOOKLIST_DETAIL = 4353;
    public static final int CODE_BOOKLIST_EDIT = 4354;
    public static final int CODE_BOOKLIST_COMMENT = 4355;
    public static final int CODE_BOOKLIST_COMMENT_DETAIL_FROM_COMMENT = 4356;
    public static final int CODE_BOOKLIST_COMMENT_DETAIL_FROM_DETAIL = 4357;
    public static final int CODE_BOOKLIST_DETAIL_FROM_DETAIL_EDITS = 4358;
    public static final int CODE_BOOKLIST_DETAIL_FROM_DETAIL_SELF = 4359;
    public static final int CODE_BOOKLIST_CREATE = 4360;
    public static final int CODE_BOOKLIST_DETAIL_FROM_DETAIL_SELF_PRIVATE = 4361;
    public static final int CODE_REQUEST_START_FEE_INTENT = 4096;
    public static final int CODE_REQUEST_START_REFEE_INTENT = 4097;

    public static final int CODE_BOOKSHELF_2_SETTING = 7;
    public static final int CODE_SETTING_DEFAULT_2_READ = 1;
    public static final int CODE_SETTING_DEFAULT_2_GESTURE = 2;
    public static final int CODE_SETTING_SKIN_MORE = 3;

    public static final int CODE_LOCAL_APPLY_IMAGE = 9;
    public static final int CODE_LOCAL_ADD_BOOK = 19;

    public static final int CODE_BOOKSHELF_OPEN_BOOK_NONE = 6;
    public static final int CODE_BOOKSHELF_OPEN_BOOK = 4;
    public static final int CODE_BOOKSHELF_2_SELECT_BOOK = 16;
    public static final int CODE_BOOKSHELF_UPDATE_USER_GUIDE = 22;
    public static final int CODE_BOOKSHELF_OPEN_BOOK_JUMP = 23;

    public static final int CODE_READ_SETTING = 17;
    public static final int CODE_READ_FONT = 18;

    public static final int CODE_SETTING_AUTO_BUY = 21;

    /**
     * Kept distinct from CODE_BOOKSHELF_OPEN_BOOK_JUMP (23), so a result handler can tell the
     * two apart by value.
     */
    public static final int CODE_UPDATE_USER_GUIDE_BOOK_CLUB = 24;

    /**
     * The hex blocks from here on all sit far above the small decimal codes, so the two schemes
     * cannot overlap.
     */
    public static final int CODE_RESP_ACTIVITY_RESULT_ORDER = 0x00006000;

    public static final int CODE_MESSAGE_RESULT_COMPLETE = 0x00002100;

    public static final int CODE_VIDEO_RESULT_COMPLETE = 0x00002101;

    public static final int CODE_WEB_SAFE_RESULT_COMPLETE = 0x00002102;

    public static final int CODE_LOGIN_ACTIVITY_NEW = 0x00002103;

    public static final int CODE_VOICE_ACTIVITY = 0x00002104;

    public static final int CODE_REQUEST_SHELF_TO_READTIME = 0x00002105;

    public static final int CODE_REQUEST_EMOT_FEE = 0x00002106;

    // 修改idea
    public static final int CODE_REQUEST_MODIFY_IDEA = 0x00002107;
    // JS
    public static final int CODE_REQUEST_JS_EDIT_TOPIC = 0x00002108;

    public static final int CODE_PUBLISHER_ANNO_READ_MENU = 0x00002111;
    public static final int CODE_PUBLISHER_ANNO_READ_POPUP = 0x00002112;

    /**
     * 0x2114 is declared before 0x2113; only the values matter, not the order of declaration.
     */
    public static final int CODE_REQUEST_PUBLISHER_SHORT = 0x00002114;
    // 退款
    public static final int CODE_REQUEST_REFUND = 0x00002113;

    // 阅读报告
    public static final int CODE_REQUEST_READ_REPORT = 0x00002115;

    /**
     * 0x2117 is taken by CODE_REQUEST_SHOW_ORDER (8471) further down, which fills the gap between
     * this value and 0x2118.
     */
    public static final int CODE_REQUEST_PIC_SELECT_MULTI = 0x00002116;
    // 注释详情
    public static final int CODE_REQUEST_SHOW_NOTE_DETAIL = 0x00002118;

    //////////////// CLOUD //////////////////////////////

    public static final int CODE_REQUEST_START_CLOUD = 0x00009000;
    public static final int CODE_REQUEST_FOR_RESULT_OPEN_NOTEBOOK = 0x00009100;

    /**
     * 0x5000, 0x6000, 0x7000, 0x8000 and the 0x9000 codes each open their own range.
     */
    public static final int CODE_ERROR_UPDATE_APK_P3 = 0x00005000;
    public static final int CODE_SCAN_BOOK = 0x00008000;

    ////////////////// Reorder //////////////////////////////
    public static final int CODE_REQUEST_SHOW_ORDER = 8471;
    public static final int CODE_REORDER_CLOSE = 0x00009001;

    /**
     * 0x2110 is also the base the note and read-setting codes below add offsets to: +9 gives
     * 0x2119, and +16 to +20 give 0x2120 to 0x2124.
     */
    public static final int CODE_BOOKSHELF_OPEN_OFFICE = 0x00002110;
    public static final int CODE_LOGIN_ACTIVITY = 0x00007000;

    /**
     * 12294 is 0x3006, outside every other block.
     */
    public static final int CODE_TTS_ACTIVITY = 12294;

    public static final int CODE_TURN_ON_UPDATE_NOTIFY = 0x00009002;
    /**
     * Equals 0x2119 (8473); the VersionCode annotation sits alongside the constant without
     * changing its value.
     */
    @VersionCode(11100)
    public static final int CODE_RESULT_SHOW_NOTE_DETAIL_DELETE = 0x00002110 + 9;

    @VersionCode(11520)
    public static final int CODE_REQUEST_SHOW_REST = 0x00002110 + 18;

    /**
     * 0x2121, while the next constant is 0x2120, so the offsets are not declared in order.
     */
    public static final int CODE_RESULT_SHOW_NOTE_EDIT = 0x00002110 + 17;

    public static final int CODE_RESULT_SHOW_NOTE_JUMP_TO_POSITION = 0x00002110 + 16;

    /**
     * 0x2123 and, below, 0x2124 end the range; offsets 10 to 15 (0x211A to 0x211F) remain unused.
     */
    @VersionCode(11600)
    public static final int CODE_REQUEST_READ_SETTING = 0x00002110 + 19;

    @VersionCode(11600)
    public static final int CODE_RESULT_READ_SETTING_CHANGED = 0x00002110 + 20;

}
