/*
 * Holds the app's server endpoint strings and the helpers that decorate request URLs with account,
 * device and signature parameters. Most endpoints are built once, at class load, from a few host
 * bases, in the order they are written. The append helpers first check whether a URL already
 * carries p2 or p3 parameters, then consult isIreaderHost so that only allowed hosts get the
 * account query from Account and the device query from Device. appendURLParamWithSign and
 * appendUrlSign add signing on top of that, with the sign values produced by PluginRely or by the
 * current account's key.
 */
package com.torbedor.iReader.app;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import app.reader.util.UserUrlCache;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import config.ConfigManager;

import app.util.StringUtil;

/**
 * Static-only holder: every member is static, so callers use the constants and helpers without an
 * instance.
 */
public class URL {

    /**
     * The bases are non-final, but each derived constant below copies its base's value once, when
     * the class loads. A later reassignment of a base does not change any of them.
     */
    public static String URL_BASE_PUSH = "http://push.bookhub.example";
    public static String URL_BASE_CPS = "http://ah2.bookhub.example";
    public static String URL_LOG_BASE = "http://log.readapp.example";
    public static String URL_SYS_BASE = "http://sys.bookhub.example"; // 系统url
    public static String URL_BASE_PHP = "https://ir.bookhub.example";
    public static String URL_BASE_R = "https://ir.bookhub.example";
    public static String URL_UC_BASE = "https://ir.bookhub.example";
    public static String URL_UC_HTTPS_BASE = "https://ir.bookhub.example";
    public static String URL_UC_REPORT = "https://tlog.readapp.example";
    /**
     * Startup resource endpoint. It is read again below for URL_FILE_DOWNLOAD_LIST and URL_MARKET,
     * so it must stay declared before them, because static fields are set in the order they are
     * written.
     */
    public static final String URL_API = URL.URL_BASE_PHP + "/zybk/api/sys/resource"; // 启动接口

    // 本地消息协议
    public static final String DOWNLOAD_NF_URL = "local://download/notification";
    public static final String MSG_URL_CHECKONLINE = "local://CheckUpdateOnline";
    public static final String MSG_URL_CHECKSOFTUPDATE = "local://SoftUpdateCheck";
    public static final String MSG_URL_LBS = "local://LBS";
    public static final String MSG_URL_SOFT_DOWN = "local://SoftDown";
    public static final String MSG_URL_SOFT_PAGE = "local://SoftPage";

    // 网络诊断
    public static final String URL_DIAGNOSE_CDN = "http://book.d.readapp.example/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt";
    /**
     * Network-diagnosis targets: a full page link here, then bare host names without scheme or
     * path.
     */
    public static final String URL_DIAGNOSE_LINK = "http://ah2.bookhub.example/zybook3/network.html";
    public static final String URL_DIAGNOSE_LINK_BASE = "ah2.bookhub.example";
    public static final String URL_DIGNOSE_CDN_BASE = "book.d.readapp.example";

    public static final String URL_R_DOWNLOAD_EXT = URL_BASE_R + "/download_ext";
    /**
     * Starts empty and is non-final, so any value comes from an assignment made at run time.
     */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";
    // 封面及详情页推荐封面下载url
    public static final String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/zybk/book/getcoverpic?bookId=";
    // 章节费用信息
    public static final String URL_CHAP_FEE = URL_BASE_PHP + "/zybk/api/order/template?bid=";

    // OBM下载页列表
    public static final String URL_FILE_DOWNLOAD_LIST = URL_API + "?type=";
    // 升级检测接口
    public static final String URL_VERSION_UPDATE = URL_BASE_PHP
            + "/webintf/api/getVersionUpdateInfoNew?key=fromClientManual";
    // 新章节列表
    public static final String URL_CHAP_LIST_NEW = URL_BASE_PHP + "/zybk/api/book/chapterlistversion?dt=xml";
    // 获取章节尾部广告
    public static final String URL_CHAP_PAGE_ADVERTISE = URL_BASE_PHP + "/zyapi/bookstore/ad/chapterTailAd";
    // 市场
    public static final String URL_MARKET = URL_API;

    // 在线阅读
    public static final String URL_BOOKRESOURCE_EXTRA = URL_BASE_PHP + "/zybk/api/book/batch";
    /**
     * Constants ending in "=" are prefixes: the caller appends the book id or other value right
     * after them.
     */
    public static final String URL_EPUB_HEADER_DOWNLOAD = URL_BASE_R + "/nd_download/out/download/download?type=3&isEpub=1&bid=";
    public static final String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_R + "/nd_download/out/download/book_pub_url?epubversion=0";
    public static final String URL_EPUB_ZIP_DOWNLOAD = URL_BASE_R + "/nd_download/out/download/book_pre_url?epubversion=2&bookId=";

    // 头像框、权限验证
    public static final String URL_AVATAR_FRAME = URL_BASE_PHP + "/zyuc/user/avatarframe?act=get";
    public static final String URL_AVATAR_FRAME_INDEX = URL_BASE_PHP + "/zybs/app/app.php?ca=AvatarFrame.Index";
    public static final String URL_ACCOUNT_AUTH = URL_BASE_PHP + "/zyuc/api/user/permission";

    // 读书主题列表
    public static final String URL_THEME = URL_BASE_PHP + "/zyapi/bookstore/gettheme?key=4B4&type=";
    // APK下载上报接口
    public static String URL_APKREPORT_DOWNLOAD_INFO = URL_BASE_PHP + "/zyapi/apkreport/download/report";
    // 按钮信息接口
    public static String URL_BUTTONINFO = URL_BASE_PHP + "/webintf/api/button";
    /**
     * Same path as URL_ASSET_STATUS below, but declared non-final.
     */
    public static String URL_GET_ASSET_STATUS = URL_BASE_PHP + "/zyuc/api/asset/status";
    // 获取书籍关联音频
    public static String URL_GET_RELATE_LISTENINFO = URL_BASE_PHP + "/zybk/api/book/relationting?";
    /**
     * Ends with "?", so the caller's query string goes on directly, with no leading "&".
     */
    public static String URL_GET_SIMILAR = URL_BASE_PHP + "/zybk/api/detail/similar?";

    // 第三方推送开关
    public static final String THREE_PUSH_URL = "three://push/getui";
    // 第三方推送
    public static final String PUSH_CID_BIND_URL = URL_BASE_R + "/nd_push/out/upload/report";
    /**
     * Shares the push report pattern of PUSH_CID_BIND_URL, under a different service path.
     */
    public static final String PUSH_NOCKET_BIND_URL = URL_BASE_R + "/nd_connection/out/message/report";
    // 获取用户数据版本
    public static final String URL_VERSION = URL_BASE_R + "/nd_cloud/out/storage/getUserDataVer";
    // 恢复service
    public static final String URL_RESTORE = URL_BASE_R + "/nd_cloud/out/storage/downloadCloudData";
    // 备份service
    public static final String URL_BACKUP = URL_BASE_R + "/nd_cloud/out/storage/upload?isCheck=1";

    /**
     * Note detail prefix; the note id is appended after "id=".
     */
    public static final String URL_PUBLIC_NOTE_DETAIL = URL_BASE_PHP + "/zybk/api/note/Detail?id=";

    public static final String URL_PUBLIC_NOTE_LIKE_LIST = URL_BASE_PHP + "/zybk/api/note/LikeList?id=";        // 想法点赞列表
    public static final String URL_PUBLIC_NOTE_COMMENT_LIST = URL_BASE_PHP + "/zybk/api/note/replyList?id=";    // 想法回复列表
    public static final String URL_PUBLIC_NOTE_INFO = URL_BASE_PHP + "/zybk/api/note/GetInfoById?ids=";         // 章节页&&划线想法详情页
    public static final String URL_PUBLIC_LIST_BY_PERCENT = URL_BASE_PHP + "/zybk/api/note/GetInfoByPercent?"; // 公开想法详情页显示
    public static final String URL_PERCENT_NOTE_LIST = URL_BASE_PHP + "/zybk/api/note/percentnotelist?";        // 某一页的想法列表
    public static final String URL_BOOK_PRIVACY_STATUS = URL_BASE_PHP + "/zyuc/api/user/bookStatus?bookId=";

    // 获取页面里所有想法数量
    public static final String URL_GET_PAGE_PUBLIC_NOTE_COUNT = URL_BASE_PHP + "/zybk/api/note/PercentNum?";
    public static final String URL_PUBLIC_NOTE_LIKE = URL_BASE_PHP + "/zybk/api/note/like?id=";              // 划线想法评论赞
    public static final String URL_PUBLIC_NOTE_COMMENT = URL_BASE_PHP + "/zybk/api/note/addReply";           // 划线想法评论

    // 发表回复
    public static final String URL_REPLY_POST = URL_BASE_PHP + "/zybk/api/reply/add";
    public static final String URL_COMMENT_ACTIVITY_POST = URL_BASE_PHP + "/zybk/api/topic/add";

    public static final String BARCODE_URL = URL_BASE_PHP + "/zybk/api/book/isbngetbook?";
    public static final String CHECK_BARCODE_URL = URL_BASE_PHP + "/zybk/api/book/scan?";

    // 日志通用接口
    public static final String URL_LOG_AGENT = URL_LOG_BASE + "/log-agent/log";
    // 生成订单
    public static final String URL_PACKORDER = URL_BASE_PHP + "/zytc/order/create";

    //----------------------------------用户系统相关-------------------------------------------/
    // 用户系统-用户账户系统生成分配zyeid
    public static final String URL_ACCOUNT_ZYEID = URL_UC_HTTPS_BASE + "/nd_usr/out/login/verityByVisitor";
    // 用户系统-重新分配账户(注册)
    public static final String URL_ACCOUNT_REGIST = URL_UC_HTTPS_BASE + "/nd_usr/out/login/loginByVisitor";
    // 用户系统-联合登陆
    public static final String URL_ACCOUNT_PLATFORM_LOGIN = URL_UC_HTTPS_BASE + "/nd_usr/out/login/loginByOAuth";
    // 用户系统-账户系统联合登陆绑定接口
    public static final String URL_ACCOUNT_PLATFORM_BIND = URL_UC_HTTPS_BASE + "/nd_usr/out/bind/bindByOAuth";
    // 用户系统-手机登陆(注册)
    public static final String URL_ACCOUNT_PHONENUM_LOGIN = URL_UC_HTTPS_BASE + "/nd_usr/out/login/loginByPhone";
    // 用户系统-获取手机验证码
    public static final String URL_ACCOUNT_PCODE_GET = URL_UC_HTTPS_BASE + "/nd_usr/out/sms/sendSms";
    // 用户系统-忘记密码接口
    public static final String URL_ACCOUNT_PWD_FORGET = URL_UC_HTTPS_BASE + "/nd_usr/out/login/findPwd";
    // 用户系统-设置密码接口
    public static final String URL_ACCOUNT_PWD_SET = URL_UC_HTTPS_BASE + "/nd_usr/out/login/updatePwd";
    // 用户系统-手机号码绑定
    public static final String URL_ACCOUNT_BIND_PHONE = URL_UC_HTTPS_BASE + "/nd_usr/out/bind/bindPhone";
    // 主动更换绑定手机接口-校验
    public static final String URL_ACCOUNT_CHANGE_PHONE_CHECK = URL_UC_HTTPS_BASE + "/nd_usr/out/bind/changePhoneCheck";
    // 主动更换绑定手机接口-更换
    public static final String URL_ACCOUNT_CHANGE_PHONE_DONE = URL_UC_HTTPS_BASE + "/nd_usr/out/bind/newPhoneBind";
    // 用户系统-获取用户信息
    public static final String URL_ACCOUNT_USER_INFO = URL_UC_HTTPS_BASE + "/nd_usr/out/info/getUserInfo";
    // 任务统计 用户系统-上报
    public static final String URL_ACCOUNT_TASK_REPORT = URL_UC_HTTPS_BASE + "/user/scomm/task_report";
    // 用户系统-密码登录
    public static final String URL_ACCOUNT_PWD_LOGIN = URL_UC_HTTPS_BASE + "/nd_usr/out/login/loginByPhonePwd";
    /**
     * Registers with phone and password, alongside URL_ACCOUNT_PWD_LOGIN on the same user-center
     * base.
     */
    public static final String URL_ACCOUNT_PWD_REGIST = URL_UC_HTTPS_BASE + "/nd_usr/out/login/signByPhonePwd";
    //----------------------End----------------------------------/

    // initMsgTask地址
    public static final String URL_INIT_MSG_TASK = URL_SYS_BASE + "/message/taskConfigure";

    // EBK3版权关联书籍KEY
    public static final String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/zybk/api/down/chapters?bookId=";
    // DRM书籍下载Token
    public static final String URL_DRM_TOKEN_DOWNLOAD = URL_BASE_R + "/nd_download/out/drm/getAuth?";
    /**
     * DRM endpoints all sit under URL_BASE_R; the auth one above ends with "?" for caller
     * parameters.
     */
    public static final String URL_DRM_TIMESTAMP = URL_BASE_R + "/nd_download/out/drm/getTimeStamp";

    public static final String URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_BASE_R + "/nd_download/out/drm/getAuthChapter";
    public static final String URL_DRM_PACK_TOKEN_DOWNLOAD = URL_BASE_R + "/nd_download/out/drm/getBatchChapter";


    /**
     * 实时行为上报cfg URL、实时行为上报 URL、实时行为上报 UC URL
     */
    public static final String URL_REALTIME_BEHAVIOR_BASE = URL_LOG_BASE + "/log-agent";
    /**
     * The config and upload paths share URL_REALTIME_BEHAVIOR_BASE. The user-center upload on the
     * next lines uses the separate report base.
     */
    public static final String URL_REALTIME_BEHAVIOR_CONFIG = URL_REALTIME_BEHAVIOR_BASE + "/rjson";
    public static final String URL_REALTIME_BEHAVIOR_UPLOAD = URL_REALTIME_BEHAVIOR_BASE + "/rlog";
    public static final String URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER = URL_UC_REPORT + "/ndlog/report";


    /**
     * 日志收集URL
     */
    public static final String URL_BEHAVIOR_UPLOAD = URL_REALTIME_BEHAVIOR_BASE + "/log";


    // 想法相关接口
    public static final String URL_IDEA_NUM_PARAGRAPH = URL_BASE_PHP + "/webintf/api/noteParagraphQuery";
    public static final String URL_IDEA_NUM_PERCENT = URL_BASE_PHP + "/webintf/api/notePercentQuery";
    public static final String URL_IDEA_LIST_PARAGRAPH = URL_BASE_PHP + "/zyapi/bookstore/note/paragraphListV2";
    public static final String URL_IDEA_LIST_PARAGRAPH_V720 = URL_BASE_PHP + "/zyapi/sns/note/listByParagraph";
    public static final String URL_IDEA_LIST_PERCENT = URL_BASE_PHP + "/zyapi/bookstore/note/percentListV2";

    public static final String URL_CLIENT_PLUGIN = URL_BASE_PHP + "/zyapi/bookstore/plugins"; // 插件地址
    /**
     * Kept for existing callers; marked deprecated.
     */
    @Deprecated
    public static final String URL_WEBVIEW_CACHE = URL_BASE_PHP + "/ft/config/appCache.json"; // webview cache配置接口


    //--------------------------------------bookshelf----------------------------------------------//
    public static final String URL_BOOKSHELF_UPLOAD = URL_BASE_R + "/nd_cloud/out/bookcase/uploadData";        // 书架上传
    public static final String URL_BOOKSHELF_DOWNLOAD = URL_BASE_R + "/nd_cloud/out/bookcase/downloadData"; // 书架下载
    public static final String URL_BOOKSHELF_DOWNLOAD_BOOK = URL_BASE_PHP + "/zybk/api/down/shelf";         // 书籍下载

    public static final String URL_VOICE_BATCH_FEE = URL_BASE_PHP + "/zybk/api/ting/order/template";         // 听书批量订购模板
    public static final String URL_VOICE_DRM = URL_BASE_PHP + "/zybk/api/ting/down/token";         // 听书下载token
    public static final String URL_VOICE_CHAPTER_LIST = URL_BASE_PHP + "/zybk/api/ting/detail/program";         // 章节列表
    public static final String URL_VOICE_CHAPTER_LISTS = URL_BASE_PHP + "/zybk/api/ting/detail/batchprogram";         // 批量章节列表
    public static final String URL_VOICE_ALBUM_INFO = URL_BASE_PHP + "/zybk/api/ting/detail/play";         // 播放信息
    public static final String URL_VOICE_ASSET = URL_BASE_PHP + "/zybk/api/ting/asset/program";         // 资源接口
    public static final String URL_EDITOR_EMOT = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Emotion_List.Index";              // 表情地址
    public static final String URL_EDITOR_EMOT_ORDER = URL_BASE_PHP + "/zytc/public/index.php?ca=Emoji.Order&id=";               // 表情订单地址
    public static final String URL_EDITOR_EMOT_ASSET = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Emotion_Own.Index&packIds="; // 表情资产地址
    public static final String URL_EDITOR_EMOT_IMG = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Emotion_Image.Index&id=";   // 单个表情包

    public static final String URL_FEEDBACK_REPLY = URL_BASE_PHP + "/zyuc/help";                // 意见反馈、问题回复地址
    public static final String URL_EDITOR_REPLY = URL_BASE_PHP + "/zyuc/api/topic/add";          // 社区发回复
    public static final String URL_EDITOR_IMG_UPLOAD = URL_BASE_PHP + "/zysns/app/app.php?ca=Topic.UploadPics&circleId=";        // 编辑器上传图片
    public static final String URL_POST_IMG_UPLOAD = URL_BASE_PHP + "/zybk/api/topic/upload";   // 上传图片接口
    public static final String URL_EDITOR_TOPIC_AUTH = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Topic.PublishEdit";        // 发帖权限校验
    public static final String URL_CLOUD_NOTEBOOK_DEL = URL_BASE_PHP + "/zybk/api/note/index?act=Del";

    public static final String URL_ASSET_STATUS = URL_BASE_PHP + "/zyuc/api/asset/status";       // 资产状态
    public static final String URL_ASSET_REFUND_STATUS = URL_BASE_PHP + "/zyuc/api/asset/refundstatus"; // 退卡资产状态
    public static final String URL_REFUND_INFO = URL_BASE_PHP + "/zybk/api/book/back";           // 退定制
    public static final String URL_ASSET_KEEP = URL_BASE_PHP + "/zyuc/api/asset/keep";            //退定制-保留定制
    public static final String URL_ASSET_REFUND = URL_BASE_PHP + "/zyuc/api/asset/refund";        //退定制-退定制

    public static final String URL_READ_TIME = URL_BASE_R + "/nd_cloud/out/rt/pullBook";         // 获取书籍阅读时间

    public static final String URL_UPLOAD_READ_COUNT = URL_BASE_R + "/nd_cloud/out/rw/report";           // 上报阅读频次
    public static final String URL_UPLOAD_READ_TIME = URL_BASE_R + "/nd_cloud/out/rt/report";            // 上报阅读时间

    // 分享接口
    public static final String URL_TARGET_BOOKSHARE = URL_BASE_PHP + "/zybk/share/book";      // 分享详情页
    public static final String URL_TARGET_VOICE_SHARE = URL_BASE_PHP + "/zybk/share/ting?bookId=";   // 听书详情页
    public static final String URL_USER_WELFARE_GUIDE_INFO = URL_BASE_PHP + "/zybk/api/activity/welfareconfig";     //阅读福利配置
    public static final String URL_USER_WELFARE_INFO = URL_BASE_PHP + "/zybk/api/activity/welfareday";     //阅读福利数据
    public static final String URL_READ_MUSIC_LIST = URL_BASE_PHP + "/zybk/api/book/music";       //获取阅读音乐列表
    // book_share_info
    public static final String URL_BOOK_SHARE_INFO = URL_BASE_PHP + "/zybk/api/book/share";      //分享信息
    public static final String URL_BOOK_SHARE_RECEIVE = URL_BASE_PHP + "/zyuc/api/receive/share";   //分享领阅读福利
    public static final String URL_BUBBLE_INFO = URL_BASE_PHP + "/zyuc/api/message/bubble";         //气泡信息
    public static final String URL_REDEEMCODE_DIALOG_INFO = URL_BASE_PHP + "/zybk/api/message/redeemcode?code=";     //兑换码弹窗


    public static final String URL_CHAPTER_UPDATE_INFO = URL_BASE_PHP + "/zybk/api/bookstore/updatetag";   //获取章节更新信息
    public static final String URL_SPLASH_AD_INFO = URL_BASE_PHP + "/zybk/api/sys/upappad";   //获取闪屏广告信息
    public static final String URL_VOICE_COVER_DOWNLOAD = URL_BASE_PHP + "/zybk/api/ting/book/cover?bookId=";   //获取听书封面
    public static final String URL_UPLOAD_BOOKSHELF = URL_BASE_PHP + "/zyuc/api/user/readingbookupload";                 //上报阅读书籍
    public static final String URL_LOAD_COMMON_READ_BOOKID = URL_BASE_PHP + "/zybk/api/activity/commonread/underway?usr=";  //获取活动阅读书籍Id（日行一善）
    public static final String URL_LOAD_COMMON_READ_MESSAGE = URL_BASE_PHP + "/zybk/api/book/underway?";  //获取活动阅读信息（日行一善）
    /**
     * Prefix ending in "?"; the caller supplies the whole query.
     */
    public static final String OPEN_BOOK = URL_BASE_PHP + "/zybk/api/down/read?";
    //消息中心接口
    public static final String URL_MSG_INDEX = URL_BASE_PHP + "/zyuc/api/message/index";  //获取消息首页信息
    public static final String URL_MSG_MSG_LIST = URL_BASE_PHP + "/zyuc/api/message/list";  //获取消息列表
    public static final String URL_MSG_BATCH_READ = URL_BASE_PHP + "/zyuc/api/message/readbatch";  //批量标记已读
    public static final String URL_MSG_ALL_READ = URL_BASE_PHP + "/zyuc/api/message/readall";  //全部已读
    public static final String URL_MSG_ALL_DELETE = URL_BASE_PHP + "/zyuc/api/message/delall";  //全部删除
    public static final String URL_GET_MSG_NUM_NEW = URL_BASE_PHP + "/zyuc/api/message/num";  //消息中心未读数
    //account
    public static final String URL_PAGE_ACCOUNT_LOGOUT = URL_BASE_PHP + "/zyuc/logout/index";  //注销H5链接
    public static final String URL_PAGE_USER_AGREEMENT = URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html"; //用户协议地址
    public static final String URL_PAGE_PRIVACY_POLICY = URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html"; //隐私政策地址
    public static final String URL_PRIVACY_ABSTRACT = URL_BASE_PHP + "/zyuc/agreement/privacy/policy/summary";              // 隐私摘要协议
    public static final String URL_PRIVACY_PERSONAL = URL_BASE_PHP + "/zyuc/user/statement/privacyagreement";   //个人信息处理指南
    public static final String URL_PRIVACY_THIRD_SHARE = URL_BASE_PHP + "/zyuc/agreement/third/share";    //第三方SDK信息共享清单
    public static final String URL_PRIVACY_CHILD = URL_BASE_PHP + "/zyuc/agreement/privacy/children";        //儿童个人信息保护声明

    public static final String URL_COMPANY_LIST = URL_BASE_PHP + "/zyuc/api/user/privileges?";            //公司列表
    public static final String URL_COMPANY_CHANGE = URL_BASE_PHP + "/zyuc/api/user/privilegechange";      //公司切换

    //用户阅读排行
    public static final String URL_PERSON_RECOMMEND_GET = URL_UC_BASE + "/nd_activity/out/switch/getFlag";  //查询用户阅读排行状态
    public static final String URL_PERSON_RECOMMEND_REPORT = URL_BASE_R + "/nd_activity/out/switch/reportNew";  //设置用户个人排行状态
    // 公司登录
    public static final String URL_LOGIN_COMPANY_QUERY_COMPANY = URL_UC_HTTPS_BASE + "/nd_usr/out/login/company/queryCompany";           // 公司注册查询
    public static final String URL_LOGIN_COMPANY_CHECK_LOGIN = URL_UC_HTTPS_BASE + "/nd_usr/out/login/company/checkAndLogin";              // 公司登录检测
    public static final String URL_LOGIN_COMPANY_BIND_LOGIN = URL_UC_HTTPS_BASE + "/nd_usr/out/login/company/bindAndLogin";              // 公司绑定登录

    public static final String URL_GET_SETTING_INFO = URL_BASE_PHP + "/zyuc/api/setting/info"; // 获取设置信息
    public static final String URL_START_CONFIG = URL_BASE_PHP + "/zybk/api/sys/conf?name=";          // 获取配置
    public static final String URL_READ_RELATION_TING = URL_BASE_PHP + "/zybk/api/book/relationting";   // 听书相关
    public static final String URL_IM_USER_INFO = URL_BASE_PHP + "/zyuc/api/im/user/info";       // IM用户信息
    public static final String URL_IM_BOOK_RELATE_GROUP = URL_BASE_PHP + "/zybk/api/book/imgroup";     // 书关联群组
    public static final String URL_BOOK_CAN_SHARE_CHAP = URL_BASE_PHP + "/zybk/api/book/config";       // 获取可分享的章节
    public static final String URL_UNBIND_WX = URL_BASE_PHP + "/zyuc/api/user/unbindoauth?";          // 解绑微信

    public final static String URL_CHECK_NPS = URL_BASE_PHP + "/zybk/api/popup/nps?";                 // 是否弹窗NPS
    public final static String URL_CHECK_NPS_SETTING = URL_BASE_PHP + "/zybk/activity/nps";            // NPS设置

    public final static String ULR_USER_READ_TIME = URL_BASE_PHP + "/zyuc/api/user/readtime";        // 用户阅读时间查询
    public final static String URL_SHELF_READ_TIME = URL_BASE_PHP + "/zybk/api/bookstore/info";       // 书架展示排行版信息

    public final static String URL_SETTING_READ_RANK_ANONYMOUS = URL_BASE_PHP + "/zyuc/api/setting/switchanonymousrank"; // 发送阅读排行匿名 状态
    public final static String URL_SEARCH_BOOK = URL_BASE_PHP + "/zybk/api/search/text?type=";        // 搜索书籍接口
    public final static String URL_GET_SETTING_PUSH_INFO = URL_BASE_PHP + "/zyuc/api/setting/notice/info"; // 获取设置推送消息信息
    public final static String URL_SET_SETTING_COMMON = URL_BASE_PHP + "/zyuc/api/setting/index";     // 设置常用设置
    public final static String URL_SET_SETTING_BOOKNEWS = URL_BASE_PHP + "/zybk/api/booknews/subject/notice"; // 设置关注
    public final static String URL_SARSI_MESSAGE = URL_BASE_PHP + "/zyuc/api/carsi/idplist?";// CARSI信息查询接口
    public final static String URL_CITY_STUDY = URL_BASE_PHP + "/zyuc/api/rent/citystudy?";// 城市学习信息查询接口
    public final static String URL_CITY_STUDY_EXCHANGE = URL_BASE_PHP + "/zyuc/api/gift/exchange?";// 立即兑换
    /**
     * Same path as CHECK_BARCODE_URL.
     */
    public final static String URL_CITY_STUDY_SCAN = URL_BASE_PHP + "/zybk/api/book/scan?";// 城市研学扫码接口

    public final static String URL_GET_BOOK_STORE_POPUP = URL_BASE_PHP + "/zyeb/api/channel/popup?"; // 首页弹框接口

    public final static String URL_MAINTAIN = URL_BASE_PHP + "/zyuc/api/profile/maintain?";
    public final static String URL_REGISTRATION_INFORMATION_PAGE = URL_BASE_PHP + "/zyuc/user/maintain";

    /**
     * Splash scheme identifiers used as in-app markers, not fetched.
     */
    public static final String SPLASH_URL = "splash://url";
    public static final String URI_SPLASH_WELCOME = "splash://welcome";

    /**
     * 未带p2、p3参数时追加账户和设备参数，不检查host
     */
    public static String appendURLDeviceParam(String name) {
        // Null input yields an empty string, not null, so callers can concatenate safely.
        if (name == null) {
            return "";
        }
        String url = name;
        // Only "&p2=" or "&p3=" found after index 0 counts as present. A URL whose query starts
        // "?p2=" with no later "&p3=" still gets parameters appended. Unlike appendURLParam, there
        // is no host check here.
        if (url.indexOf("&p2=") <= 0 && url.indexOf("&p3=") <= 0) {
            // Picks "&" when a query already exists, otherwise "?". For example, "a?b=1" becomes
            // "a?b=1&" followed by the auth query, then "&" and the device query.
            if (url.indexOf('?') >= 0) {
                url = url + "&" + Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
            } else {
                url = url + "?" + Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
            }
        }
        return url;
    }

    /**
     * 加上 usr=&p2=&p3=；已带p2、p3但usr为空或缺失时补全usr
     */
    public static String appendURLParam(String name) {
        // Null becomes "", so appendURLParamWithSign always receives a string.
        if (name == null) {
            return "";
        }
        String url = name;
        // A URL already carrying "&p2=" or "&p3=" is never given a second set of parameters.
        if (url.indexOf("&p2=") > 0 || url.indexOf("&p3=") > 0) {
            // The three tests cover an empty usr mid-query ("usr=&"), an empty usr at the end, and
            // no usr at all. Any of them hands the URL to UserUrlCache.rebuildUrlForUser. A URL
            // with a non-empty usr is returned as is.
            if (url.indexOf("usr=&") > 0 || url.endsWith("usr=") || url.indexOf("usr=") < 0) {
                return UserUrlCache.rebuildUrlForUser(url);
            }
            return url;
        }

        // Hosts outside the allowed set are returned unchanged, so the account query is attached
        // only for hosts accepted by isIreaderHost.
        if (isIreaderHost(url)) {
            if (url.indexOf('?') >= 0) {
                url = url + "&" + Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
            } else {
                url = url + "?" + Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
            }
        }
        return url;
    }

    /**
     * 加上usr=&p2=&p3=
     */
    public static String appendURLParamNoSign(String name) {
        // Delegates unchanged, so the result is exactly that of appendURLParam, with no signing
        // step.
        return appendURLParam(name);
    }

    public static String replaceUrlParam(String url, String paramName, String paramVal) {
        // Null or empty input is returned unchanged.
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        String replacedUrl;
        // The test requires "?" or "&" before the name, so a call for "id" does not match "xid=".
        if (url.contains("?" + paramName + "=") || url.contains("&" + paramName + "=")) {
            // The lookbehind keeps the separator, and [^&]* takes the old value up to the next
            // "&". quoteReplacement makes "$" or "\" in the new value literal. Every occurrence is
            // replaced. For example, "a?id=1&x=2" with id=5 gives "a?id=5&x=2".
            replacedUrl = url.replaceAll("(?<=[?&])(" + paramName + "=[^&]*)", Matcher.quoteReplacement(paramName + "=" + paramVal));
        } else {
            // Absent parameter: it is appended with "&" if a query exists, else "?". For example,
            // "a" with id=5 gives "a?id=5".
            if (url.contains("?")) {
                replacedUrl = url + "&" + paramName + "=" + paramVal;
            } else {
                replacedUrl = url + "?" + paramName + "=" + paramVal;
            }
        }
        return replacedUrl;
    }

    /**
     * 带签名参数的url。传进来的参数名只要参数值不为空，一定会带上。
     */
    public static String appendURLParamWithSign(String name, String... paramEnum) {
        String oldUrl = name;

        // 加上必要的参数
        String paramUrl = appendURLParam(oldUrl);

        // Parses the decorated URL's query into a map. A null map returns the URL with only the
        // standard parameters.
        Map<String, String> map = Util.convertUrl2Map(paramUrl);
        if (map == null) {
            // 无参数
            return paramUrl;
        }

        // 签名的map和签名的enum数组（用于取出数值作已拼接的url）
        Map<String, String> signMap = new HashMap<String, String>();
        String[] signParams = paramEnum;
        // Only names listed in paramEnum go into signMap, and only when both the name and its
        // value in the URL are non-empty. Names missing from the URL are skipped.
        for (String param : signParams) {
            String value = map.get(param);
            if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(value)) {
                signMap.put(param, value);
            }
        }
        // The map is handed to PluginRely.addSignParam before it is turned into a query string, so
        // whatever that call leaves in the map is part of the output.
        PluginRely.addSignParam(signMap);

        // signParams is passed along with the map; the string's content and order come from
        // PluginRely.getUrledParamStr.
        String signUrlParams = PluginRely.getUrledParamStr(signMap, signParams);
        // An empty paramUrl, for example from null input, gets nothing appended.
        if (!TextUtils.isEmpty(paramUrl)) {
            if (paramUrl.contains("?")) {
                paramUrl = paramUrl + "&" + signUrlParams;
            } else {
                paramUrl = paramUrl + "?" + signUrlParams;
            }
        }
        return paramUrl;
    }

    // 用当前账户参数替换url中的用户、设备相关参数，其余参数保留

    public static String toConversion(String uuDescribe) {
        StringBuilder sb = new StringBuilder();

        try {
            // With no "?", indexOf returns -1 and substring throws. The catch below then returns
            // the input unchanged.
            String host = uuDescribe.substring(0, uuDescribe.indexOf("?"));
            int hostLen = uuDescribe.length();
            int qStart = uuDescribe.indexOf("?") + 1;
            sb.append(host);
            sb.append("?");
            // The current account's auth query always comes first after "?". The old parameters
            // are then filtered in after it.
            sb.append(Account.getInstance().getAuthQueryForMode());

            // qStart is 1 only when "?" is the first character; then there is no host part and the
            // loop is skipped.
            if (qStart > 1) {
                for (String s : uuDescribe.substring(qStart, hostLen).split("&")) {
                    // Parameters starting with usr, rgt, zysid or zyeid are dropped by prefix,
                    // without "=". p1, p3, p21 and p25 are dropped only as exact names with "=".
                    // For example, "h?usr=a&p1=b&id=7" becomes "h?", then the auth query, then
                    // "&id=7".
                    if (!(s.startsWith("usr") || s.startsWith("rgt") || s.startsWith("zysid") || s.startsWith("zyeid") || s.startsWith("p1=") || s.startsWith("p3=") || s.startsWith("p21=") || s.startsWith("p25="))) {
                        sb.append("&");
                        sb.append(s);
                    }
                }
            }
        } catch (Exception e) {
            // Clears any partly built output so the fallback is exactly the original string.
            sb.setLength(0);
            sb.append(uuDescribe);
        }

        return sb.toString();
    }

    public static String getAppendURLParams(String uu, boolean hasWen) {
        if (uu == null) {
            return "";
        }
        String url = null;
        // Returns the input unchanged when it already has "&p2=" or "&p3=".
        if (uu.indexOf("&p2=") > 0 || uu.indexOf("&p3=") > 0) {
            url = uu;
            return url;
        }

        // For an allowed host, the result is only the parameter suffix, not the URL. With hasWen
        // it begins with "&" or "?", chosen by whether the input has a query. Without hasWen it
        // has no separator. For other hosts, the input comes back unchanged.
        if (isIreaderHost(uu)) {
            if (hasWen) {
                if (uu.indexOf('?') >= 0) {
                    uu = "&" + Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
                } else {
                    uu = "?" + Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
                }
            } else {

                uu = Account.getInstance().getAuthQueryForMode() + "&" + Device.getUrl();
            }
        }
        url = uu;
        return url;
    }


    /**
     * 在url后追加zysid和zysign签名参数
     */
    public static String appendUrlSign(String url) {
        // Always joins with "&", so the URL is expected to carry a query already. Without a token
        // and key, both values are left empty.
        if (url == null) return null;
        if (!Account.getInstance().hasTokenAndKey()) {
            return url + "&zysid=&zysign=";
        } else {
            // The signature is computed over the URL as passed, before zysid and zysign are added.
            // It is then URL-encoded so it can sit in the query.
            String sign = Account.getInstance().encryptWithPrivateKey(url);
            sign = Util.urlEncode(sign);
            return url + "&zysid=" + Account.getInstance().getToken() + "&zysign=" + sign;
        }
    }

    // 只返回url的签名，不带任何参数
    public static String getUrlSign(String url) {
        // Computes the same encoded signature that appendUrlSign attaches, or "" when the account
        // lacks a token and key.
        if (url == null) return null;
        if (!Account.getInstance().hasTokenAndKey()) {
            return "";
        } else {
            String sign = Account.getInstance().encryptWithPrivateKey(url);
            return Util.urlEncode(sign);
        }
    }


    /**
     * URL_VERSION_UPDATE already holds "?key=", so the package name is joined with "&". A null
     * package name gives an empty value.
     */
    public static String getUpdateURl() {
        StringBuilder builder = new StringBuilder(URL_VERSION_UPDATE);
        String packagaName = APP.getAppContext().getPackageName();
        if (packagaName != null) {
            builder.append("&package=" + packagaName);
        } else {
            builder.append("&package=");
        }
        return builder.toString();
    }

    /**
     * Returns null for empty input, a missing usr parameter, or a parse failure.
     * Uri.getQueryParameter throws on non-hierarchical URIs such as "mailto:", which the catch
     * absorbs.
     */
    public static String getUsrFormUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String usr = null;
        try {
            Uri uri = Uri.parse(url);
            usr = uri.getQueryParameter("usr");
        } catch (Exception e) {
        }
        return usr;
    }

    /**
     * 判断url的host是否在允许的范围之内
     */
    public static boolean isIreaderHost(String url) {
        // Empty or null URLs never count as allowed.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean result = false;

        Uri uri = Uri.parse(url);
        // The parsed host passes through ConfigManager.mapHost before any test, so only the mapped
        // name is checked.
        String host = ConfigManager.getInstance().mapHost(uri.getHost());

        // A URL with no host, such as a relative path, gives null here and is rejected. So is any
        // host containing a backslash.
        if (host != null && !host.contains("\\")) {

            // Operator precedence groups each "&&" family on its own. The first two families need
            // a dot before their suffix; their bare names are admitted only by the two equals
            // tests further down. Exclusions use plain endsWith, so they also cover any longer
            // name ending the same way. For example, "xd.readapp.example" is excluded along with
            // "d.readapp.example".
            if (host.endsWith(".bookhub.example") && !host.endsWith("img.ad.bookhub.example")
                    || (host.endsWith(".readapp.example") && !host
                    .endsWith("d.readapp.example") && !host
                    .endsWith("ds.readapp.example") && !host
                    .endsWith("lgds.readapp.example") && !host
                    .endsWith("img.readapp.example")) || (isDomainOrSubdomain(host,
                    "bookhub01.example") && !host
                    .endsWith("img.bookhub01.example") && !host
                    .endsWith("d.bookhub01.example") && !host
                    .endsWith("static.bookhub01.example") && !host
                    .endsWith("lgimgs.bookhub01.example") && !host
                    .endsWith("lgds.bookhub01.example"))
                    || (isDomainOrSubdomain(host, "partnerhost.example") && !host
                    .endsWith("ugc.partnerhost.example"))
                    || host.equals("bookhub.example")
                    || host.equals("readapp.example")
                    || isDomainOrSubdomain(host, "bookhub02.example")
                    || isDomainOrSubdomain(host, "bookhub03.example")
                    || isDomainOrSubdomain(host, "bookhub.mobi.example")
                    || isDomainOrSubdomain(host, "handbook.example")
                    || isDomainOrSubdomain(host, "bookhub.net.example")
                    || isDomainOrSubdomain(host, "bookhub.cc.example")
                    || isDomainOrSubdomain(host, "readapp.com.cn.example")
                    || isDomainOrSubdomain(host, "readapp.tw.example")
                    || isDomainOrSubdomain(host, "readapp.hk.example")
                    || isDomainOrSubdomain(host, "readapp.mobi.example")
                    || isDomainOrSubdomain(host, "linkthree.example")
                    || isDomainOrSubdomain(host, "readappm.net.example")
                    || isDomainOrSubdomain(host, "readappm.example")
                    || isDomainOrSubdomain(host, "shortz.example")
                    || isDomainOrSubdomain(host, "unipayapi.wostore.cn")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The dot prefix keeps lookalike names out. "m.handbook.example" and "handbook.example" match,
     * but "xhandbook.example" does not.
     */
    private static boolean isDomainOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
