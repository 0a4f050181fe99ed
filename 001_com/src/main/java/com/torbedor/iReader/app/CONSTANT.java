/*
 * Gathers the constants the rest of the program shares: key names, intent and notification action
 * strings, link prefixes, small integer codes, and a set of measured sizes. Nearly every field is
 * a static final primitive or String set from a literal or from other such constants, so the
 * compiler copies its value into each class that reads it, and a change here reaches another class
 * only when that class is compiled again. The DP_ fields call PluginRely.getDimen, so they get
 * their values only when this class is first initialized, and reading one of them is what triggers
 * that initialization. SHELF_SHOW_ALL and INTENT_EXTRA_SHOW_RESTORED_VIEW are not final, so any
 * code can reassign them and later reads in the process see the new value.
 */
package com.torbedor.iReader.app;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;

/**
 * Has only static members; the implicit public constructor still lets new CONSTANT() compile, but
 * such an object carries no state of its own, so all access goes through the class name.
 */
public class CONSTANT {

    public static final String KEY_DATA = "KEY_DATA"; // json参数

    /**
     * This is a String, not an int, so a response code must be compared with
     * REQUEST_SUCCESS.equals(code) rather than ==. An int 0 must be turned into text first:
     * "0".equals(0) is false because the argument is boxed to an Integer, which never equals a
     * String.
     */
    public static final String REQUEST_SUCCESS = "0"; // 网络请求成功

    public static final String KEY_URL_BACKUP = "Url_BackUp";
    public static final String KEY_URL_RESTORE = "Url_Restore";
    public static final String KEY_GEN_ICON_TYPE = "IconType"; // 图标类型
    public static final String KEY_GEN_BOOK_LIBRARY = "BookLibrary"; // 默认公共图书馆
    public static final String KEY_GEN_BACKUP_PATH = "BackupPath"; // 备份路径
    public static final String KEY_GEN_LAST_BROWSE_DIR = "LastBrowseDir";
    /**
     * Readers and writers match on the literal "HasAddShorCut", not on the field name. Renaming
     * the field changes nothing stored, but editing the literal makes existing code and data
     * disagree on the key.
     */
    public static final String KEY_HAS_ADD_SHORTCUT = "HasAddShorCut";

    public static final String KEY_VERSION_CHECK_DATE = "VersionCheckDate"; //最近一次检测版本日期
    public static final String KEY_VERSION_LASTEST = "VersionLastest"; //最近版本
    public static final String KEY_VERSION_INFO = "VersionInfo"; // 当前版本的更新日志
    public static final String KEY_VERSION = "iReader_version"; // 当前版本号
    public static final String KEY_VERSION_TIP_DATE = "VersionTipDate";
    public static final String KEY_VERSION_URL = "VersionURL"; // 获取最新版本API
    public static final String KEY_VERSION_APPID = "VersionAppID";
    public static final String KEY_VERSION_UPDATE_TYPE = "Version_Update_Type"; // false：弹出更新提示。 true：不弹出下载提示。直接下载。

    public static final String KEY_IS_SHOW_UPDATE_INFO = "IsShowUpdateInfo"; // 是否显示更新提示

    /**
     * 更新任务版本，用于判断是否进行了更新
     */
    public static final String KEY_VERSION_TASK_USE = "iReader_version_task_use";

    public static final String KEY_READ_RESTMINDTIME = "RestMindTime";
    public static final String KEY_REST_INTERVAL = "RestInterval";

    public static final String KEY_READ_TTS_MODE = "TTSMode";
    public static final String KEY_READ_TTS_SPEED = "TTSSpeed";
    public static final String KEY_READ_TTS_RESTMINDTIME = "TTSRestMindTime";
    public static final String KEY_READ_TTS_EXIT_TIMEOUT = "TTSExitTimeout"; //耳机模式tts回书城退出时间

    // ui
    public static final String KEY_READ_BRIGHTNESS = "Brightness"; // 亮度
    public static final String KEY_READ_AUTOBRIGHTNESS = "AutoBrightness";
    public static final String KEY_READ_SCREEN_DIRECTION = "ScreenDirection"; // 横竖

    /**
     * 夜间模式亮度
     */
    public static final String KEY_READ_BRIGHTNESS_NEIGHT = "NeightBrightness"; // 亮度
    /**
     * Night counterparts of KEY_READ_BRIGHTNESS and KEY_READ_AUTOBRIGHTNESS. Their literals carry
     * the "Neight" prefix, so day and night brightness settings sit under separate keys and
     * setting one leaves the other untouched.
     */
    public static final String KEY_READ_AUTOBRIGHTNESS_NEIGHT = "NeightAutoBrightness";

    // 字体
    public static final String KEY_READ_FONTSIZE = "FontSize";
    public static final String KEY_READ_STYLE_LINESPACE = "LineSpace";
    public static final String KEY_READ_STYLE_SECTSPACE = "SectSpace";
    public static final String KEY_READ_STYLE_INDENTCHAR = "IndentChar";
    public static final String KEY_READ_LAYOUT_PADDING_LEFT = "PaddingLeft";
    public static final String KEY_READ_LAYOUT_PADDING_TOP = "PaddingTop";
    //Text
    public static final String KEY_READ_LAYOUT_FONT_COLOR = "FontColor";
    public static final String KEY_READ_THEME_DAY_THEMB = "DayThumb";
    /**
     * The field name contains DAY_, but the literal is "ThemeWeight". It and "NightMode" two lines
     * down are the only keys in this DAY_ group whose text does not begin with "Day". Any code
     * that selects this group by the "Day" text prefix would skip these two.
     */
    public static final String KEY_READ_THEME_DAY_WEIGHT = "ThemeWeight";
    public static final String KEY_READ_THEME_DAY_BGCOLOR = "DayBgColor";
    public static final String KEY_READ_THEME_DAY_BGIMGPATH = "DayBgImgPath";
    public static final String KEY_READ_THEME_DAY_USEBGIMG = "DayUseBgImg";
    public static final String KEY_READ_THEME_DAY_NIGHTMODE = "NightMode";
    public static final String KEY_READ_THEME_DAY_FONTFAMILY = "DayFontFamily";
    public static final String KEY_READ_THEME_DAY_FONTCOLOR = "DayFontColor";
    public static final String KEY_READ_THEME_DAY_FONT_EN_FAMILY = "DayFontEnFamily"; //- 外文字体

    public static final String KEY_READ_THEME_DAY_INFOCOLOR = "DayInfoFontColor"; //信息字体颜色
    public static final String KEY_READ_THEME_DAY_INFOFFAMILY = "DayInfoFontFamily"; //信息字体
    public static final String KEY_READ_THEME_DAY_INFOBGCOLOR = "DayInfoBgColor"; //信息背景颜色
    public static final String KEY_READ_THEME_DAY_BGMP3 = "DayInfoBgMp3";

    public static final String KEY_READ_LAYOUT_SHOWSYSBAR = "ShowSysBar";
    public static final String KEY_READ_LAYOUT_SHOWINFOBAR = "ShowInfoBar";
    public static final String KEY_READ_LAYOUT_INFOBAR_HEIGHT = "InfoBarHEIGHT";

    //layer
    public static final String KEY_READ_LAYOUT_PADDING_T_ONE = "PaddingTOne";
    /**
     * Three parallel groups follow: One, Two and Scroll. Each has four padding keys (T, L, R, B),
     * four margin keys in the same order, and one RealBook key. The literals differ only in their
     * final One, Two or Scroll word, so all three groups have the same nine-key shape.
     */
    public static final String KEY_READ_LAYOUT_PADDING_L_ONE = "PaddingLOne";
    public static final String KEY_READ_LAYOUT_PADDING_R_ONE = "PaddingROne";
    public static final String KEY_READ_LAYOUT_PADDING_B_ONE = "PaddingBOne";

    public static final String KEY_READ_LAYOUT_MARGIN_T_ONE = "MarginTOne";
    public static final String KEY_READ_LAYOUT_MARGIN_L_ONE = "MarginLOne";
    public static final String KEY_READ_LAYOUT_MARGIN_R_ONE = "MarginROne";
    public static final String KEY_READ_LAYOUT_MARGIN_B_ONE = "MarginBOne";

    public static final String KEY_READ_LAYOUT_REALBOOK_ONE = "RealBookOne";

    public static final String KEY_READ_LAYOUT_PADDING_T_TWO = "PaddingTTwo";
    public static final String KEY_READ_LAYOUT_PADDING_L_TWO = "PaddingLTwo";
    public static final String KEY_READ_LAYOUT_PADDING_R_TWO = "PaddingRTwo";
    public static final String KEY_READ_LAYOUT_PADDING_B_TWO = "PaddingBTwo";

    public static final String KEY_READ_LAYOUT_MARGIN_T_TWO = "MarginTTwo";
    public static final String KEY_READ_LAYOUT_MARGIN_L_TWO = "MarginLTwo";
    public static final String KEY_READ_LAYOUT_MARGIN_R_TWO = "MarginRTwo";
    public static final String KEY_READ_LAYOUT_MARGIN_B_TWO = "MarginBTwo";

    public static final String KEY_READ_LAYOUT_REALBOOK_TWO = "RealBookTwo";

    public static final String KEY_READ_LAYOUT_PADDING_T_SCROLL = "PaddingTScroll";
    public static final String KEY_READ_LAYOUT_PADDING_L_SCROLL = "PaddingLScroll";
    public static final String KEY_READ_LAYOUT_PADDING_R_SCROLL = "PaddingRScroll";
    public static final String KEY_READ_LAYOUT_PADDING_B_SCROLL = "PaddingBScroll";

    public static final String KEY_READ_LAYOUT_MARGIN_T_SCROLL = "MarginTScroll";
    public static final String KEY_READ_LAYOUT_MARGIN_L_SCROLL = "MarginLScroll";
    public static final String KEY_READ_LAYOUT_MARGIN_R_SCROLL = "MarginRScroll";
    public static final String KEY_READ_LAYOUT_MARGIN_B_SCROLL = "MarginBScroll";

    public static final String KEY_READ_LAYOUT_REALBOOK_SCROLL = "RealBookScroll";

    public static final String KEY_READ_STYLE_REC = "ReadStyleRec";
    public static final String KEY_READ_USETHEME_FILE = "UseThemeFile";
    /**
     * The literal is "KEY_READ_NIGHT_PATH", which is not the field's own name, while
     * KEY_READ_NIGHT on the next line stores under "KEY_READ_NIGHT". The two keys differ only by
     * the "_PATH" suffix, so a typo between them silently targets the other setting.
     */
    public static final String KEY_READ_NIGHT_FILE = "KEY_READ_NIGHT_PATH";
    public static final String KEY_READ_NIGHT = "KEY_READ_NIGHT";
    public static final String KEY_READER_SKIN = "ReaderTheme";
    public static final String KEY_READ_USESTYLE_FILE = "UseStyleFile";
    public static final String KEY_READ_USELAYOUT_FILE = "UseLayoutFile";

    public static final String KEY_READ_VOLUMEKEY = "VolumeKey";
    public static final String KEY_READ_PROGRESS_MODE = "CustomReadProgressMode";

    public static final String KEY_READ_CUSTOMLIGHTUPTIME = "CustomLightUpTime";
    public static final String KEY_READ_RECORD = "ReadRecord";
    public static final String KEY_READ_ENABLE_TWOPAGE = "EnableTwoPage";
    public static final String KEY_READ_ENABLE_AUTOSCROLL = "EnableAutoScroll";
    public static final String KEY_READ_ENABLE_CUSTOMLIGHTUP = "EnableCustomLightUp";
    public static final String KEY_READ_ENABLE_INDENT = "EnableIndent";
    public static final String KEY_READ_ENABLE_CHMZOOM = "EnableChmZoom";
    public static final String KEY_READ_ENABLE_FULLSCREENNEXTPAGE = "EnableFullScreenNextPage";
    public static final String KEY_READ_ENABLE_SHOWBATTERYNUMBER = "EnableShowBatteryNumber";
    public static final String KEY_READ_ENABLE_SHOWTOPINFOBAR = "EnableShowTopInfoBar";
    public static final String KEY_READ_ENABLE_SHOWBOTTOMINFOBAR = "EnableShowBottomInfoBar";
    public static final String KEY_READ_ENABLE_POSITIONBYPAGE = "EnableShowPositionByPage";
    public static final String KEY_READ_ENABLE_SHOWSYSBAR = "EnableShowSysBar";
    public static final String KEY_READ_ENABLE_SHOWIMMERSIVE = "EnableShowImmersive";
    public static final String KEY_READ_ENABLE_RESTMIND = "EnableRestMind";
    public static final String KEY_READ_STYLE_THUMB = "StyleThumb";
    public static final String KEY_READ_STYLE_WEIGHT = "StyleWeight";
    public static final String KEY_READ_LAYOUT_THUMB = "LayoutThumb";
    public static final String KEY_READ_LAYOUT_WEIGHT = "LayoutWeight";
    public static final String KEY_READ_THEME_DAY_NAME = "DayThemeName";
    public static final String KEY_READ_STYLE_NAME = "StyleName";
    public static final String KEY_READ_LAYOUT_NAME = "LayoutName";
    public static final String KEY_READ_SHOWLASTLINE = "ShowLastLine";
    public static final String KEY_READ_USETHEME_TYPE = "UseThemeType";
    public static final String KEY_READ_AUTOSCROLLSPEED = "AutoScrollSpeed";
    public static final String KEY_READ_AUTOSCROLLMODE = "AutoScrollMode";
    public static final String KEY_READ_MODE = "ReadMode";
    public static final String KEY_MAXREADMODE = "MaxReadMode";
    public static final String KEY_READ_PROGSTYLE = "CustomReadProgStyle";
    /**
     * Online and local TTS voices are kept apart. Each has a voice key and a voice-name key, and
     * the literals end in O or L to tell the two pairs apart. Writing an online voice never
     * overwrites the local one.
     */
    public static final String KEY_READ_TTS_VOICE_ONLINE = "TTSVoiceO";
    public static final String KEY_READ_TTS_VOICE_LOCAL = "TTSVoiceL";
    public static final String KEY_READ_TTS_VOICENAME_ONLINE = "TTSVoiceNameO";
    public static final String KEY_READ_TTS_VOICENAME_LOCAL = "TTSVoiceNameL";
    public static final String KEY_READ_ENABLE_AUTOCLOUD = "AutoCloudSysch";

    public static final String KEY_READ_ENABLE_REALBOOK = "EnableRealBook";
    public static final String KEY_READ_ENABLE_OPENGL = "EnableOpenGL";

    public static final String KEY_NIGHT = "EnableNight";
    public static final String KEY_AUTO_NIGHT_MODE = "AutoNightMode";
    public static final String KEY_KEEP_SCREEN_ON = "KeepScreenOn";
    public static final String KEY_FULL_SCREEN_ENABLE = "FullScreenEnable";
    public static final String KEY_SCREEN_ORIENTATION = "ScreenOrientation";
    public static final String KEY_SCREEN_BRIGHTNESS = "ScreenBrightness";
    public static final String KEY_SCREEN_BRIGHTNESS_STEP = "ScreenBrightnessStep";
    public static final String KEY_RIGHT_SIDE_ENABLE = "RightSideEnable";
    public static final String KEY_RIGHT_SIDE_WIDTH = "RightSideWidth";
    public static final String KEY_EPUB_CHANGE_FONT = "EpubChangeFont";
    public static final String KEY_EBK3_ONLINE_CACHE_CHAP_SIZE = "Ebk3CacheChapLen";
    public static final String KEY_HVLAYOUT = "KEY_HVLAYOUT";
    public static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    // 应用锁
    public static final String KEY_APP_LOCK_PASSWORD = "AppLockPassword";
    public static final String KEY_APP_LOCK_SWITCH = "EnableAppLock";

    //ScreenOff
    public static final String KEY_SCREEN_OFF_HOUR = "ScreenOffHourKey";
    /**
     * Hour and minute go under two separate keys. Code that needs the full time must read both,
     * and code that changes it must write both to keep them consistent.
     */
    public static final String KEY_SCREEN_OFF_MIN = "ScreenOffMinKey";
    //是否推送消息
    public static final String KEY_PUSH_SWITCH = "EnablePush";
    //Banner通知
    public static final String KEY_MSG_BANNER = "EnableMsgBanner";

    //关闭LockScreen显示
    public static final String KEY_DISABLE_NOTIFICATION = "DisableNotification";
    public static final String KEY_DISABLE_COVER_FLOW = "DisableCoverFlow";
    public static final String KEY_DISABLE_ANIMATION = "DisableAntimation";
    public static final String KEY_DISABLE_ONLINE_COVER = "DisableOnlineCover";
    public static final String KEY_DISABLE_SHELF_COVER = "DisableShelfCover";

    public static final String KEY_BOOK_RECOMMEND_DELAY = "BookRecommendUpdateDelay";
    public static final String KEY_RECOMMEND_HAS_CLICKED = "RecommendClicked";
    public static final String KEY_BITMAP_EDGER = "BitmapEdger";

    public static final String KEY_PUSH_CALENDAR_SWITCH = "EnableCalendarPush";

    public static final String KEY_HIGHLIGHT_LINE_COLOR = "HighlightColor"; // 高亮标记颜色

    public static final String KEY_HIGHLIGHT_NOTES_TYPE = "HighlightNotesType"; // 笔记标记下划线样式

    public static final String KEY_READ_TTS_DEFAULT_VOICE = "##_##_##";// 默认tts声音

    public static final String KEY_READ_BOOKEFFECTMODE = "BookEffectMode";// 翻页效果类型(翻页)

    public static final String KEY_FILEBROWSER_SORT_TYPE = "FileBrowserSortType"; // 文件浏览排序方式
    public static final String KEY_RECENTLISt_SORT_TYPE = "RecentListSortType"; // 最近文件列表排序方式
    public static final String KEY_FILEBROWSER_FILTER_TYPE = "FileBrowserFilterType"; // 文件浏览过滤方式

    public static final String KEY_RECENTLIST_FILTER_TYPE = "RecentListFilterType"; // 最近文件列表过滤方式

    public static final String KEY_LOCAL_LAST_BOOK_PATH = "LastlocalNewPath";
    public static final String KEY_LOCAL_LAST_COVER_PATH = "LastlocalCoverPath";
    public static final String KEY_LOCAL_LAST_Root_PATH = "LastlocalRootPath";

    public static final String KEY_SIGN_TIP_URL = "KEY_SIGN_TIP_URL";
    public static final String KEY_SIGN_BUTTON_URL = "KEY_SIGN_BUTTON_URL";
    public static final String KEY_SIGN_TIP_TXT = "KEY_SIGN_TIP_TXT";
    public static final String KEY_SIGN_BUTTON_TXT = "KEY_SIGN_BUTTON_TXT";
    public static final String KEY_SIGN_BUTTON_ICON_URL = "KEY_SIGN_BUTTON_ICON_URL";
    @VersionCode(11700)
    public static final String KEY_READ_OPEN_BOOK_FAIL_CODE = "OpenFailCode";
    @VersionCode(11700)
    public static final String KEY_READ_OPEN_BOOK_FAIL_MESSAGE = "OpenFailMessage";
    /**
     * 第一次广告管理器初始化
     */
    public static final String KEY_FIRST_AD_MANAGER_INIT = "admanager_first_init";
    public static final String KEY_ONLINE_SHOW_IMAGE = "OnlineShowImage";
    /**
     * 耳机模式，上一本书位置
     */
    public static final String SP_TING_LAST_TASK_BOOKID = "SP_TING_LAST_TASK_BOOKID";
    /**
     * 语音听书，上一个专辑类型
     */
    public static final String SP_TING_LAST_ALBUM_TYPE = "SP_TING_LAST_ALBUM_TYPE";
    public static final String KEY_USERNAME = "UserName"; // 用户名称
    public static final String KEY_PASSWORD = "Password"; // 密码
    public static final String KEY_ACCOUNT_TOKEN = "AT";
    // 标示当前app 是否第一次打开  0 初次，1 非初次
    public static final String HAS_STARTED_APP = "HAS_STARTED_APP";
    public static final String HAS_INSERT_BOOK_TO_DB_KEY = "book_2_db_insert";// 本地电子书是否有保存到数据库
    public static final String HAS_MOVE_SDCARDBOOK_TO_SHELF_KEY = "sdcard_book_2_shelf";// 本地电子是否有移动到书架
    public static final String KEY_SOFT_UPDATE_URL = "updateURL"; // 更新地址
    public static final String KEY_SOFT_UPDATE_IS_DIFF = "isDiffUpdate"; // 是否差异更新
    /**
     * 按键恢复锁屏通知
     */
    public static final String BROADCAST_PLAY_SHOW_OR_HIDE = "broadcast_play_show_or_hide";
    /**
     * tts本书结束后，关闭FLOAT;
     */
    public static final String BROADCAST_TTS_CLOSE_FLOAT = "broadcast_tts_close_float";
    public static final String BROADCAST_CUR_PLAY_STATUS = "broadcast_cur_play_status";
    public static final String BROADCAST_PLAY_STATUS = "broadcast_play_status";
    /**
     * Unlike the plain BROADCAST_ names above it, this action is a dotted string with the same
     * prefix as the NOTIFICATION_ and MEDIA_BUTTON_ action strings further down. Intent actions
     * match only on the whole exact string, so sender and receiver must use this constant
     * verbatim.
     */
    public static final String BROADCAST_SMS_SEND_RESULT = "com.torbedor.iReader.smssendresult"; // 短信通知
    /**
     * 提示tts停止播放Intent
     */
    public static final String NOTIFICATION_ACTION_TTS_EXIT = "com.torbedor.iReader.tts.exit";
    public static final String NOTIFICATION_SOURCE = "notification_source";
    /* 网络类型、状态改变通知 */
    public static final String NET_ACTION_CHANGE = "com.torbedor.iReader.net.change";
    /* 网络类型改变通知参数 */
    public static final String NET_ACTION_CHANGE_P_LASTTYPE = "lastType";
    /**
     * These are parameter names for the NET_ACTION_CHANGE notice. "lastType" and "newType" are
     * distinct names, so the previous and the current network type travel side by side and a
     * receiver can compare them.
     */
    public static final String NET_ACTION_CHANGE_P_NEWTYPE = "newType";
    public static final String NET_WARN_KEY = "net_warn_key";
    /**
     * Unlike IMG_JPG and IMG_PNG, this has no leading dot. Appending it to the name "book" gives
     * "bookoduf", not "book.oduf", so any separator must be supplied by the code that builds the
     * name.
     */
    public static final String SHOW_FIRST_FILE_SUFFIX = "oduf";
    public static final int IDEA_REQUEST_PENCENTER_TOTAL = 3;
    public static final int IDEA_REQUEST_PARACENTER_TOTAL = 15;
    public static final int IDEA_REQUEST_REQUEST_BEFORE_TOTAL = 3;
    public static final String KEY_IDEA_SWITCH = "key_idea_switch";
    public static final String KEY_IDEA_TASK_NEVER_TIP = "key_idea_task_never_tip";
    public static final String KEY_SETTING_SENDIDEA_ONLYFORSELF = "setting_sendidea_onlyforself";

    // 网络请求相关 APIID
    public static final int ANDROID_FID = 71; //	AD_ANDROID APP 商店ID

    // ActionBar 图标的透明度相关
    public static final int ALPHA_PRESSED_INT = 0x99;
    /**
     * Each alpha comes in an int form on the 0 to 255 scale and a float form on the 0 to 1 scale.
     * 0x99 is 153, and 153/255 = 0.6, which matches ALPHA_PRESSED_FLOAT exactly. 0x4c is 76, and
     * 76/255 ≈ 0.298, which ALPHA_DISABLE_FLOAT rounds to 0.3. Changing one form without the other
     * makes the two disagree.
     */
    public static final int ALPHA_DISABLE_INT = 0x4c;
    public static final float ALPHA_PRESSED_FLOAT = 0.6f;
    public static final float ALPHA_DISABLE_FLOAT = 0.3f;

    /**
     * These are last-page head prefixes, one per format and unit (byte, page, rbyte, chapter).
     * Most begin with "/", but LASTPAGE_HEAD_EBK3_BYTE and LASTPAGE_HEAD_EPUB_BYTE begin with "|".
     * LASTPAGE_HEAD_UMD_IMG ends in "c" with no trailing underscore. A startsWith check against
     * one head therefore never matches a string built with a head that has a different separator.
     */
    public static final String LASTPAGE_HEAD_TXT_BYTE = "/TXT_byte_";
    public static final String LASTPAGE_HEAD_PDB_PAGE = "/PDB_page_";
    public static final String LASTPAGE_HEAD_PDB_BYTE = "/PDB_byte_";
    public static final String LASTPAGE_HEAD_PDB_RBYTE = "/PDB_rbyte_";
    public static final String LASTPAGE_HEAD_UMD_BYTE = "/UMD_byte_";
    public static final String LASTPAGE_HEAD_UMD_IMG = "/UMD_c";
    public static final String LASTPAGE_HEAD_EBK2_BYTE = "/EBK2_byte_";
    public static final String LASTPAGE_HEAD_EBK3_CHAPTER = "/EBK3_c_";
    public static final String LASTPAGE_HEAD_EBK3_BYTE = "|EBK3_byte_";
    public static final String LASTPAGE_HEAD_TXT_URL = "/TXT_page_";
    public static final String LASTPAGE_HEAD_EPUB_CHAPTER = "/EPUB_c_";
    public static final String LASTPAGE_HEAD_EPUB_BYTE = "|b_";

    // 书籍类型
    public static final int BOOKTYPE_UNKNOWN = -1;
    /**
     * Book type codes are sparse: -1, 1, 5, 6, 11, 12, 13, 24, 26 and 27. They cannot index an
     * array sized by their count, and a new type must take a value not already listed.
     */
    public static final int BOOKTYPE_TXT = 1;
    public static final int BOOKTYPE_OEB = 5;
    public static final int BOOKTYPE_IMG = 6;
    public static final int BOOKTYPE_NONE = 11;
    public static final int BOOKTYPE_PDF = 12;
    public static final int BOOKTYPE_NET = 13;
    public static final int BOOKTYPE_SERIALIZED_EPUB = 24;
    public static final int BOOKTYPE_VOICE = 26;
    public static final int BOOKTYPE_ALBUM = 27;
    /**
     * This holds the same value as BOOKTYPE_ALBUM, 27. A switch cannot list both as case labels,
     * since duplicate case constants are a compile error, and comparing a type to either one gives
     * the same result.
     */
    public static final int BOOKTYPE_NEWEST = 27;

    /**
     * The cover size pair is 106 wide by 96 high, a width-to-height ratio of about 1.10 (106/96 ≈
     * 1.104). Anything drawn at exactly this pair comes out slightly wider than tall.
     */
    public static final int COVER_WID = 106;
    public static final int COVER_HEI = 96;

    /**
     * Both extensions include the leading dot. Appending IMG_PNG to "cover" yields "cover.png"
     * with no extra separator.
     */
    public static final String IMG_JPG = ".jpg";
    public static final String IMG_PNG = ".png";

    /**
     * This value is compared with ==. It is negative and differs from BOOKTYPE_UNKNOWN's -1, so
     * the two markers are never equal, and it is the exact negation of SN_GUIDE_IDEA_UPDATE's
     * 9527.
     */
    public static final int INVALID = -9527;

    /**
     * 默认notebook id
     */
    public static final int BOOK_ID_NOTEBOOK = 0;
    /**
     * tts提醒feature
     */
    public static final String IGNORE_TTS_CANCEL = "IGNORE_TTS_CANCEL";


    //登录相关
    public static final String KEY_USERID = "UserID";
    public static final String KEY_FILE_INDEX_SORT = "fileSortTypeIndex";
    public static final String KEY_FILE_INDEX_SORT_WIFI = "fileSortTypeIndexWifi";
    public static final String KEY_FILE_LOCAL_SORT = "fileSortType";
    public static final String KEY_FILE_LOCAL_SETTING_PATH = "localSettingPath";
    public static final String KEY_FILE_LOCAL_SETTING_IMAGE_PATH = "localSettingImagePath";

    public static final String DATA_DIGEST = "data_digest";
    public static final String DATA_DIGEST_DETAIL = "data_digest_detail";
    public static final String KEY_DIGEST_SHOW_NUMBER = "KEY_DIGEST_SHOW_NUMBER";
    public static final String KEY_LAST_REQUEST_DIGEST_TIME = "KEY_LAST_REQUEST_DIGEST_TIME";
    public static final String KEY_LAST_REQUEST_DAY = "KEY_LAST_REQUEST_DAY";

    public static final String FREE_PACKAGENAME = "com.vellelor.iReaderFree";
    //>>>zhifubao
    public static final String ZHI_FU_BAO_PARTNER = "YOUR_ALIPAY_PARTNER_ID";
    /**
     * This refers to ZHI_FU_BAO_PARTNER instead of repeating its text, so the two always hold the
     * same string. Editing the partner literal changes the seller too, and it is still a
     * compile-time constant.
     */
    public static final String ZHI_FU_BAO_SELLER = ZHI_FU_BAO_PARTNER;
    public static final String ZHI_FU_BAO_APK = "alipay.apk";
    //<<<zhifubao
    public static final String HUA_FU_BAO_APK = "huafubao.apk";
    /**
     * A concatenation of two constants, so it is still compile-time: "qwalletpay" +
     * "com.vellelor.iReaderFree" gives "qwalletpaycom.vellelor.iReaderFree". Changing FREE_PACKAGENAME
     * changes this scheme too.
     */
    public static final String QQWALLET_CALLBACK_SCHEME = "qwalletpay" + FREE_PACKAGENAME;
    //>>> new encrypt_method
    public static final String ENCRYPT_METHOD = "encrypt_method";
    public static final String AES_KEY = "aesKey";
    public static final String SERVER_TIME = "server_time";
    public static final String SERVER_TIME_ELAPSED = "server_time_elapsed";
    public static final String TAG_AD = "ad2";
    public static final String TAG_REALTIME = "realtime2";
    public static final String TAG_CHAPTER_AD = "chapad2";
    public static final String KEY_REALTIME_BEHAVIOR = "real_realtime_behavior";
    public static final String AIRI_APPKEY = "YOUR_AIRI_APPKEY";
    public static final String FILE_INTERNAL_BOOKS = "file_internal_books";
    public static final String FILE_INTERNAL_BOOKS_VER = "file_internal_books_ver";
    public static final String FILE_INTERNAL_PLUGIN_TXT_VER = "file_internal_plugin_txt_ver";
    /**
     * This number is paired by name with the FILE_INTERNAL_PLUGIN_TXT_VER key. As a compile-time
     * int it is inlined into every class that reads it, so raising it takes effect only in classes
     * compiled after the change.
     */
    public static final int FILE_INTERNAL_PLUGIN_TXT_VERNUM = 1;
    public static final String FILE_INTERNAL_THEME_VER = "file_internal_theme_ver";
    /**
     * This number is paired by name with FILE_INTERNAL_THEME_VER and is inlined the same way as
     * FILE_INTERNAL_PLUGIN_TXT_VERNUM. The two counters are independent, so raising one leaves the
     * other as it is.
     */
    public static final int FILE_INTERNAL_THEME_VERNUM = 6;
    public static final String KEY_UZIP_NotoSerif = "KEY_UZIP_NotoSerif";
    public static final String KEY_UZIP_FZYH = "KEY_UZIP_FZYH";
    public static final String KEY_FONTS_PACKAGE_VER = "fonts_package_ver";
    public static final String FONT_LIST_DOWNLOADED = "KEY_FONT_LIST";
    public static final String ZY_SKIN = "zy.skin";
    public static final String APPLY_SKIN_FLAG = "apply_skin_flag_about";
    public static final String PREFIX_PAGE_AD = "insertTailPageAD:";
    /**
     * Declared as a byte, like FILE_DOWN_TYPE_APK, SKIN and FONT further down, which take 1, 2 and
     * 3. This one takes 4, so the four download type codes stay distinct even though they are
     * split across the file.
     */
    public static final byte FILE_DOWN_TYPE_PDF_PLUGIN = 4;
    // http返回相关
    public static final String JSON_CODE = "code";
    public static final String JSON_MSG = "msg";
    public static final String JSON_BODY = "body";
    /**
     * Unlike "code", "msg" and "body", this name is capitalized as "Data". JSON member lookups are
     * case-sensitive, so "data" and "Data" name different members.
     */
    public static final String JSON_DATA = "Data";
    public static final String JSON_ADD_BOOKSHELF_ONLY = "jsonClientAddToBookshelfOnly";
    // 阅读设置面板布局类型
    @VersionCode(11600)
    public static final int READ_TYPE_BRIGHT_LAYOUT = 1;
    @VersionCode(11600)
    public static final int READ_TYPE_FONT_SIZE_LAYOUT = 2;
    public static final int READ_TTS_INDEX_DEFAULT = 0;
    public static final String ONLINE_SHOP_PRODUCTS_COUNT = "online_shop_products_count";
    public static final String ACTION_CLICK_PAUSE = "ACTION_CLICK_PAUSE";
    public static final String SP_TTS_ALL = "sp_tts_all";
    public static final String SP_TTS_GUIDE_NEW_VOICE = "sp_tts_guide_new_voice";
    public static final String SP_TTS_NEW_VOICE_SHOW_COUNT = "sp_tts_new_voice_show_count";
    public static final String SP_TTS_ISADDSHELF = "sp_tts_isaddshelf";
    public static final String KEY_DAY_TTS_GUIDE = "key_day_tts_guide_new";
    public static final String KEY_DAY_TTS_TIPS = "key_day_tts_tips_new";
    /**
     * 云端同步开关，时间戳
     */
    public static final String KEY_CLOUD_SYNC_GUIDE = "KEY_CLOUD_SYNC_GUIDE";
    /**
     * Because these are bytes, passing one where an int is expected widens it silently. Storing an
     * int expression back into a byte variable needs an explicit cast unless the expression is a
     * constant in byte range.
     */
    public static final byte FILE_DOWN_TYPE_APK = 1;
    public static final byte FILE_DOWN_TYPE_SKIN = 2;
    public static final byte FILE_DOWN_TYPE_FONT = 3;
    public static final String BUNDLE_PRE_PAGEURL = "eventPrePageUrl";
    /**
     * 删除书架书籍打点
     */
    public static final String BOOKSHELF_DELETE_NUM = "bookshelf_delete_num";
    public static final String BOOKSHELF_SIDEBAR_BUTTON = "bookshelf_sidebar_button";
    public static final String BOOKSHELF_PLUS_COVER = "bookshelf_plus_cover";
    public static final String BOOKSHELF_EBOOK_COVER = "bookshelf_ebook_cover";
    public static final String BOOKSHELF_FOLDER_COVER = "bookshelf_folder_cover";
    public static final String BOOKSHELF_FOLDER_BOOK_COVER = "bookself_folder_ebook_cover";
    public static final String BOOKSHELF_SEARCH_BUTTON = "search_button";
    public static final String BOOKSHELF_MENU_BUTTON = "bookshelf_menu_button";
    public static final String BOOKSHELF_RECOMMEND_BOOK = "recommend_ebook";
    public static final String BOOKSHELF_RECOMMEND_AD = "recommend_ad";
    public static final String SP_KEY_RECOMMEND = "sp_bkshelf_recommend";
    public static final String SP_KEY_RECOMMEND_BK = "sp_bkshelf_recommend_bk";
    public static final String SP_KEY_BK_WD_ORIGIN = "sp_key_bk_wd_origin_";
    public static final String SP_KEY_CIRCLE_READ_CHAP_END_TEXT = "circle_read_chap_end_text";
    public static final String SP_KEY_CIRCLE_RECENT_COUNT = "circle_recent_count";
    public static final String SP_KEY_CIRCLE_UPDATE_TIME = "circle_update_time";
    public static final String KEY_ALDAREL_AUTO_UPLOAD_NUM = "KEY_ALDAREL_AUTO_UPLOAD_NUM";
    public static final String OLD_USR_AND_FIRST_SHOW = "oldUsrAndFirstShow";
    public static final int IS_OLD_USER = 1;
    /**
     * 3 has the bit of IS_OLD_USER set (3 & 1 = 1). A bit test for IS_OLD_USER therefore also
     * matches OLD_USER_AND_FIRST_SHOW, while an equality test with == 1 does not.
     */
    public static final int OLD_USER_AND_FIRST_SHOW = 3;
    /**
     * 整本购买
     */
    public static final int DOWNLOAD_TYPE_FULL = 1;
    /**
     * 单章购买
     */
    public static final int DOWNLOAD_TYPE_CHAP_ONE = 2;
    /**
     * 章节包章购买
     */
    public static final int DOWNLOAD_TYPE_CHAP_PACK = 5;
    /**
     * 从云端登录过来的
     */
    public static final String KEY_FROM_CLOUD_LOGIN = "first_login";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_NICKNAME = "Nickname";
    /**
     * 全部图书
     */
    public static final String ALLBOOK = "全部图书";
    /**
     * This text repeats ALLBOOK's label as its className and uses classType 0. If the label in
     * ALLBOOK changes, this string still carries the old label unless it is edited too.
     */
    public static final String ALLBOOK_TYPE = "[{className:全部图书,classType:0}]";
    public static final String KEY_BOOKSHELF_READMODE = "BookShelfSortMode"; //书架排序
    public static final String KEY_BOOKSHLEF_CLASSLIST = "BookShlefClassList";
    public static final String KEY_BOOKSHLEF_CLASSNAME = "BookShlefClassName";
    public static final String KEY_COMIC_READMODE = "ComicReadMode";
    public static final String KEY_CARTOON_SENSOR_ENABLE = "SensorEnable";
    public static final String KEY_CARTOON_SCREENPORTRAIT = "ScreenPortrait";
    public static final String KEY_CARTOON_NET_ALERT = "cartoon_net_alert";
    public static final String KEY_CARTOON_READMODE = "CartoonReadMode";
    public static final String KEY_CARTOON_CHAPTER_DOWN = "CartoonGuideChapterDownload";
    public static final String KEY_CARTOON_DANMU = "bookCartoon_danmu";

    @VersionCode(11100)
    public static final String KEY_NOTE_DETAIL_DATA = "detailData";
    @VersionCode(11100)
    public static final String KEY_NOTE_IS_NIGHT_MODE = "isNightMode";
    @VersionCode(20000)
    public static final String SAVE_DATA = "SAVE_DATA";
    @VersionCode(20000)
    public static final String SAVE_POSITION = "SAVE_POSITION";
    @VersionCode(20000)
    public static final String SAVE_SCROLLY = "SAVE_SCROLLY";
    /**
     * 登录相关操作
     */
    public static final int CODE_LOGIN_ACTIVITY = 0x7000;
    public static final String KEY_LOGIN_REMIND_TIME = "login_remind_time";
    public static final String KEY_GOTO_STORE_REMIND_TIME = "goto_store_remind_time";
    public static final String KEY_FREE_LIMIT_DATE = "request_free_limit_date";
    public static final String KEY_REQUEST_RECORD_CACHE_TIME = "request_record_cache_time";
    public static final String KEY_NET_PUBLIC_SWITCH_DATE = "NetPublicSwitch";
    public static final String KEY_DNS_CONFIG = "dns_config";
    // 短信登录渠道及格式
    public static final String KEY_LOGIN_SMS_CHANNEL_CMCC = "login_sms_channel_cmcc";
    /**
     * Channel and format keys come in two sets of four that share the same four suffixes. Each
     * suffix has one channel key and one format key, and the last suffix in each set, UNKNOW,
     * covers the remaining case.
     */
    public static final String KEY_LOGIN_SMS_CHANNEL_TELECOM = "login_sms_channel_telecom";
    public static final String KEY_LOGIN_SMS_CHANNEL_UNICOM = "login_sms_channel_unicom";
    public static final String KEY_LOGIN_SMS_CHANNEL_UNKNOW = "login_sms_channel_unknow";
    public static final String KEY_LOGIN_SMS_FORMAT_CMCC = "login_sms_format_cmcc";
    public static final String KEY_LOGIN_SMS_FORMAT_TELECOM = "login_sms_format_telecom";
    public static final String KEY_LOGIN_SMS_FORMAT_UNICOM = "login_sms_format_unicom";
    public static final String KEY_LOGIN_SMS_FORMAT_UNKNOW = "login_sms_format_unknow";
    public static final String SPLASH_GUIDE_START_NOW = "splash_guide_start_now";
    public static final String KEY_BOOK_RELATION_TIMES = "bookRelation";
    public static final String KEY_CHAP_DIR_CHECKED_TIME = "chap_dir_checked_time";
    public static final String KEY_CHAPTER_CONTENT_DELETE_DIALOG = "chapter_content_delete_dialog";
    public static final String KEY_CARTOON_MENUGUIDE_L = "MenuGuide_l";
    public static final String KEY_CARTOON_MENUGUIDE_P = "MenuGuide_p";
    public static final String KEY_CARTOON_MENUGUIDE_FUNCTION = "MenuGuideFunction";
    public static final String KEY_CARTOON_DOUBLE_CLICK_ZOOMABLE = "DclickZoomable";
    /**
     * The literal "crm" is distinct from KEY_CARTOON_READMODE's "CartoonReadMode" and from
     * KEY_COMIC_READMODE's "ComicReadMode". The similar field names do not share a stored key.
     */
    public static final String CARTOON_READ_MODE = "crm";
    /**
     * 更新自动下载字体
     */
    public static final String KEY_AUTO_DOWNLOAD_FONT = "atuo_download_font";
    /**
     * 字体路径
     */
    public static final String KEY_FONT_PATH = "FontPath";
    public static final String ACTION_FEE = "action_fee";
    public static final String KEY_SHOW_OPTION_MENU_ENABLE = "ShowOptionMenu";//设置menukey是否显示more按钮
    public static final int MODE_SHIFT = 30;

    public static final String ACTION_LOGIN = "action_login";//登录
    public static final String ACTION_NOCKET_NOTIFY = "nocket_notify";
    public static final String ACTION_MSG_CENTER_PULLNUM = "pull_msgcenter_num";

    public static final String KEY_STATUS_BAR_TYPE = "KEY_STATUS_BAR_TYPE";
    public static final String KEY_EXIT_HOME_KEY = "sp_home_key";
    /**
     * 第一次移动应用到书架
     */
    public static final String KEY_NEW_USER_FIRST_LOAD_BKSHELF = "newuser_first_loadshelf";
    public static final String KEY_WLAN_MAC = "wlan_mac_address";
    public static final String KEY_PROTECT_EYES_MODE = "KEY_PROTECT_EYES_MODE"; // 护眼模式
    public static final String KEY_PROTECT_EYES_POP = "KEY_PROTECT_EYES_POP"; // 护眼模式弹框
    public static final String KEY_PROTECT_EYES_INTENSITY = "KEY_PROTECT_EYES_INTENSITY";//护眼模式强度
    public static final String KEY_PROTECT_EYES_COLOR = "KEY_PROTECT_EYES_COLOR";//护眼模式颜色
    public static final String KEY_PROTECT_EYES_DIM = "KEY_PROTECT_EYES_DIM";//护眼模式暗度
    /**
     * Effect codes run from 0 to 8 with no gaps. They are plain ints, so a new effect needs a
     * value not already taken, such as 9, to avoid colliding with an existing one.
     */
    public static final int PAGE_TURNING_EFFECT_NONE = 0;//无效果
    public static final int PAGE_TURNING_EFFECT_HORIZONTAL_SCROLL = 1;//左移效果
    public static final int PAGE_TURNING_EFFECT_VERTICAL_SCROLL = 2;//上移效果
    public static final int PAGE_TURNING_EFFECT_HORIZONTAL_EXPAND = 3;//水平展开效果
    public static final int PAGE_TURNING_EFFECT_VERTICAL_EXPAND = 4;//垂直展开效果
    public static final int PAGE_TURNING_EFFECT_REALBOOK = 5;//翻页效果
    public static final int PAGE_TURNING_EFFECT_FADEINOUT_SCROLL = 6;//淡入淡出效果
    public static final int PAGE_TURNING_EFFECT_TO_NEXT_SCROLL = 7;//向下效果
    public static final int PAGE_TURNING_EFFECT_TO_PRE_SCROLL = 8;//向上效果
    // tab切换
    public static final String TAB_STORE_POSITION_KEY = "key";
    public static final String TAB_POSITION = "navPosition";
    public static final String PLUS_GO_BOOKSTORE = "goBookstore";
    public static final String PLUS_GO_LOCAL = "goLocal";
    public static final String PLUS_GO_MARKET = "goMarket";
    /**
     * 书城首页type
     */
    @VersionCode(20100)
    public static final String BOOKSTORE_INDEX = "bookStoreIndex";

    @VersionCode(20100)
    public static final String KEY_CLEAR_TOP_WITHOUT_ANIMATION = "clearTopWithoutAnimation";

    @VersionCode(20100)
    public static final String KEY_ACTION_LOGIN_AFTER_BOTTOM_NAVI = "actionLoginAfterBottomNavi";

    // 链接前缀
    public static final String KEY_LINK_PREFIX_IREADER_AD_VIDEO = "iReaderAdVideo://";
    public static final String KEY_LINK_PREFIX_IREADER_APP = "iReaderApp://";
    public static final String KEY_LINK_PREFIX_IREADER_AUDIO = "iReaderAudio://";
    public static final String KEY_LINK_PREFIX_IREADER_CHAP = "iReaderChap://";
    public static final String KEY_LINK_PREFIX_IREADER_CHAP_ADV = "iReaderDorsaLor://";
    public static final String KEY_LINK_PREFIX_IREADER_COMMENT = "iReaderComment://";
    public static final String KEY_LINK_PREFIX_IREADER_EPUB = "iReaderEpub://";
    public static final String KEY_LINK_PREFIX_IREADER_STORE = "iReaderStore://";
    public static final String KEY_LINK_PREFIX_IREADER_VIDEO = "iReaderVideo://";
    public static final String KEY_LINK_PREFIX_PAGE = "page://";
    public static final String KEY_LINK_PREFIX_PLUGIN = "plugin://";

    // 列表加载状态
    public static final int LOAD_STATE_REFRESH = 0;
    public static final int LOAD_STATE_LOAD_MORE = 1;
    public static final int LOAD_STATE_LOAD_CENTER = 2;

    /**
     * 话题
     */
    @VersionCode(760)
    public static final String NOTIFICATION_ACTION_SEND_TALK = "com.torbedor.iReader.send.talk";
    /**
     * Three player families each get their own action strings. TTS has exit, next, previous and
     * play. Subscribe has only exit and play. Voice has click-content, exit, next, play and
     * previous. An action from one family never matches a receiver listening for another, because
     * the middle words of the strings differ.
     */
    public static final String NOTIFICATION_ACTION_TTS_NEXT = "com.torbedor.iReader.tts.next";
    public static final String NOTIFICATION_ACTION_TTS_PRE = "com.torbedor.iReader.tts.pre";
    public static final String NOTIFICATION_ACTION_TTS_PLAY = "com.torbedor.iReader.tts.play";
    public static final String NOTIFICATION_ACTION_SUBSCRIBE_EXIT = "com.torbedor.iReader.subscribe.media.exit";
    public static final String NOTIFICATION_ACTION_SUBSCRIBE_PLAY = "com.torbedor.iReader.subscribe.media.play";
    public static final String NOTIFICATION_ACTION_VOICE_CLICKCONTENT = "com.torbedor.iReader.voice.media.clickcontent";
    public static final String NOTIFICATION_ACTION_VOICE_EXIT = "com.torbedor.iReader.voice.media.exit";
    public static final String NOTIFICATION_ACTION_VOICE_NEXT = "com.torbedor.iReader.voice.media.next";
    public static final String NOTIFICATION_ACTION_VOICE_PLAY = "com.torbedor.iReader.voice.media.play";
    public static final String NOTIFICATION_ACTION_VOICE_PRE = "com.torbedor.iReader.voice.media.pre";
    public static final String PAYLOAD_UPDATE_PLAY_INFO_ADD2SHELF = "updatePlayerAdd2Shelf";
    public static final String PAYLOAD_UPDATE_PLAY_INFO_CHAPTER = "updatePlayerChapter";
    public static final String PAYLOAD_UPDATE_PLAY_INFO_MAN_READ = "updatePlayerManRead";
    public static final String PAYLOAD_UPDATE_PLAY_INFO_VOICE = "updatePlayerVoice";
    /**
     * 媒体按钮通知
     */
    public static final String MEDIA_BUTTON_ACTION_PLAY_MEDIA = "com.torbedor.iReader.mediabutton.playmedia";
    public static final String MEDIA_BUTTON_ACTION_NEXT_MEDIA = "com.torbedor.iReader.mediabutton.nextmedia";
    public static final String MEDIA_BUTTON_ACTION_PREV_MEDIA = "com.torbedor.iReader.mediabutton.prevmedia";
    public static final String MEDIA_BUTTON_ACTION_UNPLUGED = "com.torbedor.iReader.mediabutton.unpluged";
    /**
     * 下载工具包类型
     */
    public static final int DOWNLOAD_ONLINE_JS_TYPE_APK = 1;
    /**
     * All eight download actions share one dotted prefix and differ only in the capitalized last
     * word. A receiver must register each exact string it wants to hear.
     */
    public static final String ONLINE_DOWNLOAD_JS_ACTION_START = "com.torbedor.iReader.download.Start";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_WAIT = "com.torbedor.iReader.download.Wait";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_PAUSE = "com.torbedor.iReader.download.Pause";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_CANCEL = "com.torbedor.iReader.download.Cancel";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_CHANGE = "com.torbedor.iReader.download.Change";
    /**
     * The field name says INSTALLED, but the literal ends in ".Install". Intent actions compare as
     * whole strings, so a receiver listening for a ".Installed" string would never see this
     * broadcast.
     */
    public static final String ONLINE_DOWNLOAD_JS_ACTION_INSTALLED = "com.torbedor.iReader.download.Install";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_FINISH = "com.torbedor.iReader.download.Finish";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_ERROR = "com.torbedor.iReader.download.Error";

    /**
     * These parameter names mix cases: "PackageName", "percent", "FileName", "bookid" and
     * "DownloadType". Any map or bundle lookup is case-sensitive, so these exact spellings must be
     * used on both ends.
     */
    public static final String DOWNLOAD_ONLINE_JS_PARAM_PACKAGENAME = "PackageName";
    public static final String DOWNLOAD_ONLINE_JS_PARAM_PERCENT = "percent";
    public static final String DOWNLOAD_ONLINE_JS_PARAM_FILENAME = "FileName";
    public static final String DOWNLOAD_ONLINE_JS_PARAM_BOOKID = "bookid";
    public static final String DOWNLOAD_ONLINE_JS_PARAM_TYPE = "DownloadType";
    @VersionCode(10500)
    public static final float DIMAMOUNT_DIALOG_DEFAULT = 0.4f;
    public static final int TYPE_CHAPTER_TAIL_SERIALIZED = 0;
    public static final int TYPE_CHAPTER_TAIL_OVER_STATUS = 1;
    /**
     * These reuse 0 and 1, like the TYPE_CHAPTER_TAIL_ pair just above. An int on its own does not
     * say which of the two sets it belongs to, so the surrounding code must keep track of that.
     */
    public static final int OVER_STATE_UNFINISHED = 0;
    public static final int OVER_STATE_FINISHED = 1;
    public static final int SN_GUIDE_IDEA_UPDATE = 9527;
    /**
     * 错误码
     */
    @VersionCode(20200)
    public static final int ERROR_CODE_NOT_LOGIN = 50000;
    @VersionCode(20200)
    public static final int ERROR_CODE_COMPANY_CHANGED = 100132;
    @VersionCode(20200)
    public static final int ERROR_CODE_COMPANY_EXPIRE = 100134;
    @VersionCode(20200)
    public static final int ERROR_CODE_COMPANY_NONE = 100133;

    public static final String KEY_USER_COMPANY_ID = "UserCompanyId";
    public static final String KEY_USER_COMPANY_SHORT_NAME = "UserCompanyShortName";
    public static final String KEY_COMPANY_DISPLAY_NAME = "companyDisplayName";
    public static final String KEY_COMPANY_ZY_NAME = "companyZyName";
    public static final String KEY_COMPANY_EXPIRE_TIME = "UserCompanyExpireTime";
    public static final String KEY_USER_COMPANY_NICK = "UserCompanyNick";
    public static final String KEY_ONLY_SHOW_COMPANY = "onlyShowCompany";
    public static final String KEY_USER_COMMUNITY_SWITCH = "UserCommunitySwich";
    public static final String KEY_USER_COMPANY_RECOMMEND_SOURCE = "UserCompanyRecommendSource";
    public static final String KEY_IM_IS_ADMIN = "ImIsAdmin";
    public static final String KEY_IM_COMPANY_STATUS = "ImCompanyStatus";
    public static final String KEY_IM_APP_KEY = "ImAppKey";
    public static final String KEY_IM_USER_NAME = "ImUserName";
    public static final String KEY_IM_PASSWORD = "ImPassword";
    public static final String KEY_IM_PASSWORD_KEYGUARD = "ImPasswordKeyguard";
    public static final String KEY_IM_USER_STATUS = "ImUserStatus";
    public static final String KEY_USERHASPWD = "UserHasPwd";
    public static final String KEY_USERTYPE = "UserType";
    /**
     * 心跳周期
     */
    public static final String KEY_NOCKET_HEART_BEAT_PERIOD = "key_nocket_heart_beat_period";
    public static final String KEY_NOCKET_MESSAGE_ID_HISTORY = "key_nocket_messid_history";
    public static final String KEY_NOCKET_SOCKET_TOKEN = "key_nocket_socket_token";
    /**
     * The boolean below is not final, so it is shared mutable state. It starts as true when this
     * class is initialized, and any class may reassign it, after which later reads in the process
     * see the new value rather than a copy inlined at compile time.
     */
    @VersionCode(20310)
    public static boolean SHELF_SHOW_ALL = true;
    public static final String KEY_AVATAR = "UserAvatar";
    public static final String KEY_AVATAR_LAST_MODIFIED = "KEY_AVATAR_MODIFIED";
    public static final String KEY_PHONE = "UserPhone";
    /**
     * 支付宝accessCode
     */
    public static final String KEY_ALIPAY_ACCESSCODE = "Alipayaccesscode";
    public static final String KEY_ZYEID = "UserZy";
    public static final String KEY_USERCOMPANG_NAME = "UserCompangName";
    public static final String KEY_USERCOMPANG_SIGN = "UserCompangSign";
    /**
     * 程序冷启动
     */
    public static final String KEY_LAUNCH_INTERVAL = "APP_LAUNCH_INTERVAL";
    public static final String KEY_SP_UNINSTALL_INFO = "UninstallInfo";
    public static final String KEY_DIR_TEMP_VERSION = "dir_temp_version";
    /**
     * This number is paired by name with KEY_DIR_TEMP_VERSION. Like the other VERNUM values, it is
     * a compile-time int inlined into each reader, so a new number reaches only classes compiled
     * after the edit.
     */
    public static final int DIR_TEMP_VERNUM = 1;

    // 上传相关
    public static final String KEY_UPLOAD_CRASHLOG = "key_upload_crashlog";
    public static final String KEY_UPLOAD_HTTPCHANNEL_ERROR_TIMEOUT = "up_hc_err_timeout";
    public static final String KEY_UPLOAD_SEND_BOOK_DATA = "uploadSendBookData";
    public static final String KEY_UPLOAD_SEND_BOOK_DATA_V5400 = "uploadSendBookDataV5400";
    public static final String KEY_UPLOAD_SEND_BOOK_DATA_V7800 = "uploadSendBookDataV7800";

    /**
     * 书籍付费单位
     */
    public static final int ZY_BOOK_FEE_UNIT_FULL = 10; //全文
    public static final int ZY_BOOK_FEE_UNIT_PART = 20; //章节
    public static final String BOOK_NAME = "bname";
    public static final String BOOK_KEY = "bookKey";
    public static final String BOOK_TYPE = "btype";
    public static final String BOOK_ID = "bid";
    public static final String CHAPTER_NAME = "cname";
    public static final String CHAPTER_ID = "cid";
    public static final String BOOK_CONTENT = "content";
    public static final String BOOK_PAGE = "page";
    /**
     * zy文件来源 FROM（文件来源） UNKNOWN：未知 NEW_USER:新用户 RECOMMEND：推荐 BOOK_STORE：内书城 EXTERNAL ：外书架（第一次移动到书架）
     */
    public static final int ZY_BOOK_SRC_NONE = 0; //未知
    /**
     * Book source codes run from 0 to 5 with no gaps, and 0 stands for unknown. The value of
     * ZY_BOOK_SRC_NEWUSER is split over two lines but is simply 1.
     */
    public static final int ZY_BOOK_SRC_NEWUSER =
            1; //新用户
    public static final int ZY_BOOK_SRC_RECOMEND = 2; //推荐
    public static final int ZY_BOOK_SRC_INNER = 3; //内书城
    public static final int ZY_BOOK_SRC_IMPORT = 4; //外部导入
    public static final int ZY_BOOK_SRC_BK_WD = 5; // 来自百科 云听本地 看本地
    /**
     * zy书籍类型 SERIALIZED：连载 VOICE：声音 ALBUM: 专辑
     */
    public static final int ZY_BOOK_TYPE_NONE = 0;
    /**
     * Three separate numbering schemes cover related book kinds. Here serialized EPUB is 4 and
     * voice is 3. BOOKTYPE_SERIALIZED_EPUB and BOOKTYPE_VOICE use 24 and 26, and
     * BOOK_TYPE_SERVER_EPUB and BOOK_TYPE_SERVER_VOICE use 1 and 2. A value from one scheme must
     * not be compared with a constant from another.
     */
    public static final int ZY_BOOK_TYPE_VOICE = 3;
    public static final int ZY_BOOK_TYPE_SERIALIZED_EPUB = 4;
    /**
     * 保存书籍布局的方向
     */
    public static final int ZY_LAYOUT_TYPE_UNSET = 0; //未设定
    public static final int ZY_LAYOUT_TYPE_HORIZONTAL = 1; //横向
    public static final int ZY_LAYOUT_TYPE_VERTICAL = 2; //纵向
    @VersionCode(11100)
    public static final int PUBLIC_NOTE_OPERATION_LIKE = 1;
    @VersionCode(11100)
    public static final int PUBLIC_NOTE_OPERATION_CANCEL_LIKE = 2;

    @VersionCode(11100)
    public static final int NOTE_TYPE_PUBLIC_LABEL = 1;//标记类型 {1：公开 2：私密 3：公共笔记}
    @VersionCode(11100)
    public static final int NOTE_TYPE_PRIVACY_LABEL = 2;

    @VersionCode(11200)
    public static final int BOOK_TYPE_SERVER_EPUB = 1;
    @VersionCode(11200)
    public static final int BOOK_TYPE_SERVER_VOICE = 2;
    @VersionCode(11200)
    public static final int BOOK_TYPE_SERVER_ALBUM = 3;

    public static final String KEY_BOOK_NAME = "book_name";
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_ENABLE_DRAW_MARGINAREA = "EnableDrawMarginArea";
    public static final String KEY_ENABLE_DRAW_SECTAREA = "EnableDrawSectArea";
    public static final String KEY_ENABLE_DRAW_LINEAREA = "EnableDrawLineArea";
    public static final String KEY_ENABLE_DRAW_RENDERAREA = "EnableDrawRenderArea";
    @VersionCode(11600)
    public static final String KEY_READ_BRIGHTNESS_FOLLOW_SYS = "BrightnessFollowSys"; // 跟随系统

    public static final String IS_SHOW_NOTEBOOK = "is_show_notebook";
    /**
     * Each DP_ field calls PluginRely.getDimen during this class's static initialization, in the
     * order the fields are declared. They are not compile-time constants, so every read goes
     * through this class, and each holds whatever that lookup returned at initialization. If the
     * call throws there, initialization fails with ExceptionInInitializerError, and later uses of
     * the class fail with NoClassDefFoundError.
     */
    public static final int DP_52 = PluginRely.getDimen(R.dimen.dp_52);
    public static final int DP_48 = PluginRely.getDimen(R.dimen.dp_48);
    public static final int DP_36 = PluginRely.getDimen(R.dimen.dp_36);
    public static final int DP_28 = PluginRely.getDimen(R.dimen.dp_28);
    public static final int DP_24 = PluginRely.getDimen(R.dimen.dp_24);
    public static final int DP_20 = PluginRely.getDimen(R.dimen.dp_20);
    public static final int DP_16 = PluginRely.getDimen(R.dimen.dp_16);
    public static final int DP_12 = PluginRely.getDimen(R.dimen.dp_12);
    public static final int DP_11 = PluginRely.getDimen(R.dimen.dp_11);
    public static final int DP_8 = PluginRely.getDimen(R.dimen.dp_8);
    public static final int DP_6 = PluginRely.getDimen(R.dimen.dp_6);
    public static final int DP_4 = PluginRely.getDimen(R.dimen.dp_4);
    public static final int DP_3 = PluginRely.getDimen(R.dimen.dp_3);
    public static final int DP_2 = PluginRely.getDimen(R.dimen.dp_2);
    public static final int DP_1 = PluginRely.getDimen(R.dimen.dp_1);
    public static final int DP_LINE_SPACE_12 = PluginRely.getDimen(R.dimen.common_text_linespace_12);
    public static final float SKIN_DETAIL_WH_RATIO = 0.6318367f;
    /**
     * 是否显示微信绑定
     */
    public static final String KEY_USERBINDWX = "UserBindWX";
    public static final String CARTOON_CHAPTER_SORT = "chapter_sort";
    public static final String CARTOON_UPDATE_PAINT_NUM = "new_paint_num";
    public static final int AD_LOG_TYPE_BOOK_CHAP = 2;
    @VersionCode(11200)
    public static final String KYE_NOTE_TRY_DELETE_WITH_RESULT = "tryDeleteWithResult";

    /**
     * The field name suggests checked books, but the key stored is "KEY_EBK3_SCAN". Readers and
     * writers match on that literal, so searching stored keys by the field name would not find it.
     */
    public static final String KEY_CHECK_BOOKS = "KEY_EBK3_SCAN";
    @VersionCode(11100)
    public static final String KEY_NOTE_OPEN_NOTE_ID = "openNoteId";
    /**
     * 从阅读页/小说详情页/书架长按菜单进入（是/否）
     */
    @VersionCode(11100)
    public static final String KEY_NOTE_FROM_READING_PAGE = "noteFromReadingPage";
    @VersionCode(11700)
    public static final String KEY_NOTE_IS_BOOK_LIST_ID = "isBookListID";
    /**
     * 是否跳转本书
     **/
    @VersionCode(11100)
    public static final String KEY_NOTE_JUMP_TO_BOOK_POSITION = "noteJumpToBookPosition";
    @VersionCode(11100)
    public static final String KEY_NOTE_ORIGIN_POSITION = "originPosition";
    @VersionCode(11100)
    public static final String KEY_NOTE_SHARE_DATA = "shareData";
    @VersionCode(11600)
    public static final String KEY_READ_NOTE_DEFAULT_PRIVATE = "NoteDefaultPrivate";//是否显示“设为私密”按钮 {是、否}
    @VersionCode(11600)
    public static final String KEY_READ_SHOW_PUBLIC_NOTE = "ShowPublicNote"; //是否显示“公共笔记”按钮 {是、否}
    @VersionCode(11600)
    public static final String KEY_READ_SHOW_TIME_BATTERY = "ShowTimeBattery"; //是否显示“时间、电量” {是、否}
    public static final String KEY_READ_ENABLE_ANNOTATION = "KEY_READ_ENABLE_ANNOTATION";//是否显示笔记icon

    /**
     * The key is "RunTimes" followed by the string form of Device.APP_UPDATE_VERSION. Each
     * distinct value of that field therefore yields a different key, and a count kept under one
     * value's key is not seen under another's.
     */
    public static final String IREADER_RUN_TIMES = "RunTimes" + Device.APP_UPDATE_VERSION;
    /**
     * 用于SplashActivity跳转标示
     */
    @VersionCode(11800)
    public static String INTENT_EXTRA_SHOW_RESTORED_VIEW = "showRestoredView";
    /**
     * 文件下载初始化
     */
    public static final String KEY_FILE_DOWNLOAD_INIT = "FileDownloadInit";

}
