/*
 * Exposes host-application services to plugins through one static facade: account and login state,
 * bookshelf database rows, audio playback driven by VoiceService intents, the sleep timer, chapter
 * ordering, HTTP requests, image loading, page navigation, TTS settings and company-account
 * queries. Most methods forward straight to a host singleton. Along the way they wrap
 * plugin-facing listener interfaces around host callback types and turn ChapterBean or BookInfo2
 * objects into Bundles before plugin code sees them. Shared static state includes the
 * click-debounce timestamp, the weak bookshelf-activity reference and three listener collections
 * that proxy objects fan events out to. The sleep-timer proxy is registered in a static
 * initializer when the class loads, while the play-state and fee proxies are handed to their host
 * singletons each time a plugin adds a listener.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import account.AccountTaskBase;
import account.CompanyInfoNotifier;
import account.ImSessionManager;
import account.LaunchSource;
import account.LoginHelper;

import album.download.DownloadFactory;

import app.asset.AssetUtil;
import book.BookManager;
import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.ReadBookIds;
import app.aldarel.BookProgress;
import app.message.model.ActionCallback;
import app.charge.DownloadCommandHandler;
import app.charge.JsActionHandler;
import app.charge.VoteState;
import app.db.ServerPrefs;
import app.download.DownloadInfo2;
import app.jump.IntentJumper;
import app.launch.BookBrowserLauncher;
import app.launch.NoteUtils;
import app.launch.OnlineNavigator;
import app.linkage.CloudRestoreTask;
import app.localsearch.LocalBookSearcher;
import app.main.MainTabs;
import app.model.IdeaNote;
import app.observable.PlayFloatManager;
import app.observable.TtsUtils;
import app.page.PageRouter;
import app.permission.PermissionUtil;
import app.playback2.AudioPlayEntryUtils;
import app.popup.PopupQueue;
import app.promo.PhoneTimeTip;
import app.reader.ReadCoverHelper;
import app.reader.util.ApiUrlBuilder;
import app.reader.util.ConfigPoller;
import app.reader.util.DgConfig;
import app.reader.util.TypefaceApplier;
import app.reader.util.UserPreferences;
import app.valvivio.ChapterDownloadCenter;
import app.valvivio.OnlineDownloadManager;
import event.EventTracker;
import app.thirdauth.ThirdAuthManager;
import app.util.BitmapUtil;
import app.util.ImageSaver;
import app.util.JsonMapper;
import app.util.PackageUtils;
import app.util.StringUtil;
import app.voice2.BookInfo2;
import app.voice2.DownloadController;
import app.voice3.BasePlayerListener;
import app.voice3.SleepTimer;
import app.voice3.VoiceNotifier;
import app.voice3.VoicePlayer;

import com.alibaba.fastjson.JSON;
import com.beyongdodo.jni.JNIUtil;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.BookNewsStateManager;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.cloud3.model.BookNoteBean;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.guide.function.ui.GuidePop;
import com.torbedor.iReader.local.util.LocalBookAddShelfCallBack;
import com.torbedor.iReader.module.idriver.im.IIMClient;
import com.torbedor.iReader.module.idriver.im.bean.ImInfo;
import com.torbedor.iReader.module.proxy.IMProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.bean.CommonImageDetailBean;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.setting.model.SettingHelper;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.uploadicon.UploadIconUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;

import guide.GuidePopManager;
import guide.GuideManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import local.shelf.LocalBookImporter;
import maintain.MaintainManager;

import net.jalvovia.CacheAvailableListener;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import net.loader.DataType;
import net.loader.HttpLoader;
import net.loader.UIHttpListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pay.PayManager;
import download.list.JsonResultCallback;
import push.PushManager;
import push.PushUtil;
import qrcode.QRCodeEncoder;
import reader.overlay.PageStateStore;
import statusbar.StatusBarHelper;
import tts2.TtsManager;

public class PluginRely {

    /**
     * Book type 26. Together with BOOKTYPE_VOICE2 (27, the same value as TYPE_ALBUM) it forms the
     * only pair order() accepts. add2Bookshelf, loadChapterList and several defaults below test
     * the literals 26 and 27 rather than these constants, so changing a value here does not reach
     * them.
     */
    @VersionCode(710)
    public static final int BOOKTYPE_VOICE = 26;
    @VersionCode(640)
    public static final int BOOKTYPE_VOICE2 = 27;
    public static final int CODE_LOGIN_ACTIVITY = 28672;
    public static final int CODE_REQUEST_START_FEE_INTENT = 4096;
    /**
     * The GET_URL_* values are distinct powers of two, so they can be OR-ed together. The literal
     * cache types passed by the request helpers break down into them: 11 is 1|2|8, 10 is 2|8, and
     * 2 is GET_URL_REQUEST alone.
     */
    public static final int GET_URL_CACHE_INVALID_REQUEST = 4;
    public static final int GET_URL_REQUEST = 2;
    public static final int GET_URL_SAVE_CACHE = 8;
    public static final int GET_URL_USE_CACHE = 1;
    /**
     * Event codes seen by IPluginHttpListener.onHttpEvent. addToBookShelf(int) and
     * openBookByBookId act only on 0 (error) and 5 (finished string body) and ignore every other
     * code.
     */
    public static final int HTTP_EVENT_ON_ERROR = 0;
    public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
    /**
     * Same value as NET_TYPE_INVALID. isNetInvalid compares the immediate network type against
     * NET_TYPE_INVALID.
     */
    public static final int HTTP_NET_TYPE_INVALID = -1;
    public static final String ID_SCAN_SD05 = "sd05";
    public static final String INTENT_PUBLISHER_CONTENT = "publisherContent";
    public static final String INTENT_PUBLISHER_ID = "publisherId";
    public static final String INTENT_PUBLISHER_NOCHANGE = "publisherNoChange";
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;
    public static final int MSG_CLOSETOP = 910027;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int NET_TYPE_3G_CMNET = 5;
    public static final int NET_TYPE_3G_CMWAP = 4;
    public static final int NET_TYPE_4G_CMNET = 7;
    public static final int NET_TYPE_4G_CMWAP = 6;
    public static final int NET_TYPE_CMNET = 1;
    public static final int NET_TYPE_CMWAP = 0;
    public static final int NET_TYPE_CTLTE = 11;
    public static final int NET_TYPE_CTNET = 10;
    public static final int NET_TYPE_CTWAP = 9;
    public static final int NET_TYPE_INVALID = -1;
    public static final int NET_TYPE_UNINET = 8;
    public static final int NET_TYPE_UNIWAP = 2;
    public static final int NET_TYPE_WIFI = 3;
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;
    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;
    /**
     * Compared with VoicePlayer.getStatus() in getCurrentPlayBookClub; any other status counts as
     * not playing there.
     */
    @VersionCode(640)
    public static final int PLAYING = 3;
    /**
     * Keys accepted by getResId. Each RESID_COMMON_* value maps to one empty-state drawable, and
     * any other value yields -1.
     */
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_BOOK = 3;
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_MESSAGE = 2;
    @VersionCode(20200)
    public static final int RESID_COMMON_EMPTY_NOT_FOUND = 11;
    @VersionCode(20100)
    public static final int RESID_COMMON_EMPTY_NO_CHAT = 10;
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_NO_NET = 4;
    @VersionCode(11800)
    public static final int RESID_COMMON_EMPTY_NO_NET_NIGHT = 9;
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_RECORD = 5;
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_SEARCH_RESULT = 6;
    @VersionCode(11510)
    public static final int RESID_COMMON_EMPTY_USER = 8;
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_USER_RELATED = 1;
    @VersionCode(10300)
    public static final int RESID_COMMON_EMPTY_VOUCHER = 7;
    /**
     * Selects the service class in startService: 1 starts SubscribeService, 2 starts VoiceService,
     * and any other value starts nothing.
     */
    @VersionCode(720)
    public static final int SERVICE_FLAG_SUBSCRIBE = 1;
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 2;
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";
    @VersionCode(680)
    public static final int TYPE_ALBUM = 27;
    @VersionCode(720)
    public static final String URL_BOOK_DETAIL = "ireaderpro://native/bookstore/book_detail?bookId=";
    @VersionCode(620)
    public static final String URL_BOOK_ONLINE_DETAIL = "ireaderpro://native/bookstore/book_detail?bookId=";
    @VersionCode(650)
    public static boolean mRefreshBookDetail;
    /**
     * Held weakly so the bookshelf activity can still be collected. jumpToMainPage checks both the
     * reference and its referent before use, once when deciding and again inside the posted
     * runnable. Nothing in this class assigns it.
     */
    @VersionCode(11200)
    public static WeakReference<ActivityBookShelf> sActivityBookshelf;
    public static int sOriginSystemUiVisibility;
    public static final String URL_BASE_PHP = URL.URL_BASE_PHP;
    public static final String URL_BASE_CPS = URL.URL_BASE_CPS;
    @VersionCode(730)
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    /**
     * Computed once when the class is initialised. getBookNote builds the restore URL again on
     * each call instead of reading this field.
     */
    @VersionCode(730)
    public static String URL_RESTORE = ApiUrlBuilder.buildRestoreUrl();
    @VersionCode(663)
    public static final String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
    /**
     * Created at class load and bound to the main looper, so runnables posted through it run on
     * the UI thread. getCurHandler falls back to it when the current activity is not an
     * ActivityBase.
     */
    @VersionCode(11800)
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**借口版本 */
    @VersionCode(742)
    public static final int apiVersion = 21201;

    /**
     * getAppVersion returns the literal 206 rather than reading this field, so the two values are
     * kept in step by hand.
     */
    public static final int appVersion = 206;

    public static int getAppVersion() {
        return 206;
    }

    /** 上次点击时间 */
    public static long lastClickTime;

    /**
     * Debounces clicks with a 500 ms window shared by every caller, including both debounced play
     * overloads. Only an accepted click moves lastClickTime, so a burst of taps does not keep
     * stretching the window. Example: a click accepted at 1000, then a tap at 1300, gives 300 and
     * returns true without updating; a tap at 1600 gives 600, returns false and stores 1600.
     */
    public static boolean isRepeatedClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A difference of zero or below, which happens if the wall clock moves backwards, is
        // treated as a new click rather than a repeat. On the first call lastClickTime is 0, so
        // the difference is large and the click is accepted.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Receives results from the HTTP helpers. event is the request event code (see HTTP_EVENT_*)
     * and data is the payload the request delivered. params is the caller's trailing varargs
     * echoed back, except in getUrlString(int, ...), which passes the final URL instead.
     */
    public interface IPluginHttpListener {
        /**
         * 回调函数
         *
         * @param event
         * @param data
         */
        <T> void onHttpEvent(int event, Object data, Object... params);
    }

    /**
     * Asked per request whether a cached response may be used. The helpers consult it only when a
     * non-null instance is given and, for the boolean overloads, only when caching was requested.
     */
    public interface IPluginHttpCacheListener {

        /****
         * 用于监听是否允许使用Cache
         */
        <T> boolean isCacheAvailable(String url, Object... params);
    }

    /**
     * Callback for volleyGetWh and volleyGet. params is the caller's varargs returned unchanged,
     * so one listener can tell several requests apart.
     */
    public interface IPluginVolleyLoaderListener {
        void onSuccess(Bitmap data, Object... params);

        void onFail(Object... params);
    }

    /**
     * Passed to showProgressDialog(String, listener). onCancel receives whatever object the APP
     * progress-dialog listener reports.
     */
    @VersionCode(650)
    public interface IPluginOnDialogEventListener {
        void onCancel(Object object);
    }

    /** 借口参数 */
    public static String[] getUserPrefs() {
        // Returns the array held by UserPreferences itself, not a copy, so writing into it changes
        // what every other reader sees.
        return UserPreferences.preferences;
    }

    /** 得到插件所在的路径 */
    public static String getPlugDir(String id) {
        return PluginUtil.getPlugDir(id);
    }

    /** 得到插件所在的路径 */
    public static String getPlugDir() {
        return PluginUtil.getPlugDir("");
    }

    /** 得到安装插件的lib包位置 */
    public static String getPlugLibsDir(String pluginPkg) {
        return PATH.getInsidePluginPath();
    }

    /**
     * UC 登陆接口
     *
     * @param activity 用于回调的页面
     *
     */
    public static void login(Activity activity) {
        LoginHelper.startLogin(activity);
    }

    public static void login(Activity activity, Runnable runAfterLogin) {
        LoginHelper.startLoginThen(activity, runAfterLogin);
    }

    public static void login(Fragment fragment, int requestCode) {
        // Needs a current activity; without one the call returns and nothing is launched. The
        // login intent always uses that activity as its context. The result goes to the fragment
        // when one is given, otherwise to the current activity.
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent openIntent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        // Tags the login screen with LaunchSource.SEARCH as its launch origin, whichever page
        // called this.
        openIntent.putExtra("LauncherBy", LaunchSource.SEARCH);
        if (fragment == null) {
            APP.getCurrActivity().startActivityForResult(openIntent, requestCode);
        } else {
            fragment.startActivityForResult(openIntent, requestCode);
        }
        // The transition is applied to the current activity even when a fragment started the login
        // screen.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static void doAfterLogin(Activity activity, Runnable runAfterLogin) {
        LoginHelper.requireLogin(activity, runAfterLogin);
    }

    public static void doWithCheckLogin(Activity activity, Runnable runAfterLogin) {
        // When already logged in, the action runs synchronously. Otherwise it is handed to the
        // login flow to run afterwards and is not run here at all.
        if (isLoginSuccess()) {
            runAfterLogin.run();
        } else {
            login(activity, runAfterLogin);
        }
    }

    /**
     * 获得当前账号的用户id
     */
    public static String getUserSSID() {
        return Account.getInstance().getUserId();
    }

    /**
     * @return 当前账号的昵称
     */
    public static String getNickName() {
        return Account.getInstance().getNickname();
    }

    /**
     * 检测是否登录成功
     */
    public static Boolean isLoginSuccess() {
        // Both a user name and a token must be present; an account with only one of them counts as
        // logged out.
        return Account.getInstance().hasUserName() && Account.getInstance().hasToken();
    }

    /**
     * 获得当前账号的用户名称
     */
    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Deprecated
    @VersionCode(680)
    public static void addToBookShelf(int bookID, String jsonBookDetails) {
        // Resets NoteUtils.flag before any branch. addToBookShelf(int) resets it again, but only
        // after its id check.
        NoteUtils.flag = 0;
        try {
            if (!StringUtil.isEmpty(jsonBookDetails)) {
                JSONObject jsonBookDetailsJsonObj = new JSONObject(jsonBookDetails);

                // Expects the detail JSON to nest Data.DownloadInfo. A missing Type makes getInt
                // throw JSONException, which falls back to adding by id.
                JSONObject downloadInfoJsonObj = jsonBookDetailsJsonObj.optJSONObject("Data").optJSONObject("DownloadInfo");

                int type = downloadInfoJsonObj.getInt("Type");
                // Types 2 and 5 go through the plain id-based path; every other type is handed to
                // the web downloader as a full order.
                boolean isChapOrderType = (2 == type || 5 == type) ? true : false;
                if (isChapOrderType) {
                    // -1 means the caller did not know the id, so it is read from
                    // DownloadInfo.FileId. A missing FileId gives 0, which addToBookShelf(int)
                    // then drops.
                    if (-1 == bookID) {
                        bookID = downloadInfoJsonObj.optInt("FileId");
                    }
                    addToBookShelf(bookID);
                } else {
                    // The jsonClientAddToBookshelfOnly marker is written into the top-level object
                    // before it is handed over; addToBookShelf(int) sets the same marker on the
                    // response body.
                    jsonBookDetailsJsonObj.put("jsonClientAddToBookshelfOnly", true);
                    JsActionHandler.webDownloader.handleDownloadOrderFull(jsonBookDetailsJsonObj,
                            false, true);
                }
            } else {
                addToBookShelf(bookID);
            }
        } catch (JSONException e) {
            // Any JSON failure falls back to the id-only path with the id as known at that point,
            // which may already be the FileId value.
            e.printStackTrace();
            addToBookShelf(bookID);
        }
    }

    /**
     * 添加书籍到书架
     */
    @Deprecated
    @VersionCode(680)
    public static void addToBookShelf(int bookID) {
        // Ids of zero or below are dropped: no request is sent and no book status is reported.
        if (bookID <= 0) {
            return;
        }
        NoteUtils.flag = 0;
        // Fetches the book's download description, then hands its body to the web downloader with
        // the add-only marker, as the string overload does.
        HttpRequest2 request = new HttpRequest2();
        String url = ApiUrlBuilder.buildDownloadBookUrl(String.valueOf(bookID));
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int what, Object stringOrByte) {
                // 5 is HTTP_EVENT_ON_FINISH_STRING. A non-null body always ends in a return here,
                // so the error check below is reached only for a null body or for other event
                // codes.
                if (what == 5) {
                    try {
                        if (stringOrByte != null) {
                            String json = (String) stringOrByte;
                            JSONObject jsonObject = new JSONObject(json);
                            int code = jsonObject.optInt("code", -1);

                            // Code 0 means success, and the body is forwarded. Code 50006 clears
                            // the local account and reports the book status with that code. Any
                            // other code, including a missing one (which defaults to -1), reports
                            // failure.
                            if (code == 0) {
                                JSONObject jsonObjectJsonBody =
                                        jsonObject.optJSONObject("body");
                                jsonObjectJsonBody.put(
                                        "jsonClientAddToBookshelfOnly", true);
                                JsActionHandler.webDownloader.handleDownloadOrderFull(
                                        jsonObjectJsonBody, false, true);
                            } else if (code == 50006) {
                                Account.getInstance().clearAccount();
                                DownloadCommandHandler.sendBookStatusWithArgs(bookID,
                                        50006, false);
                            } else {
                                DownloadCommandHandler.sendBookStatus(bookID, false);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception while handling the body, including a non-String payload
                        // failing the cast, reports the book as not added.
                        DownloadCommandHandler.sendBookStatus(bookID, false);
                        return;
                    }
                }
                // 0 is HTTP_EVENT_ON_ERROR: a failed request reports the book as not added.
                if (what == 0) {
                    DownloadCommandHandler.sendBookStatus(bookID, false);
                }
            }
        });
        request.getForString(url);
    }

    @VersionCode(10300)
    public static int addBookToBookShelfWithRet(boolean tip, int bookID, String bookName) {
        // Returns 0 when a new row was inserted, 1 on invalid input or a database failure, and 2
        // when the book was already on the shelf. Every outcome also reports the book status
        // through DownloadCommandHandler; the status is false only in the cases that return 1.
        if (bookID <= 0 || StringUtil.isEmpty(bookName)) {
            DownloadCommandHandler.sendBookStatus(bookID, false);
            return 1;
        }
        // Only a type-24 entry with this id counts as already present; entries of other types do
        // not prevent a new insert.
        if (isExistInBookshelf(24, bookID)) {
            if (tip) {
                APP.showToast(String.format(APP.getString(R.string.tip_add_bookshelf_success),
                        bookName));
            }
            DownloadCommandHandler.sendBookStatus(bookID, true);
            return 2;
        }
        int bookStatus;
        // Builds the expected local file from the book directory for the id plus the quoted,
        // normalised book name. The row points at this path whether or not the file exists yet.
        String filePath = PATH.getValviVioBookDir(bookID) + PATH.getRealValvivioBookName(
                PATH.getBookNameWithQuotation(bookName));
        FILE.getNameNoPostfix(filePath);
        // An existing file gives download status 0, otherwise 3. The status is stored on the row,
        // and the total size starts at 0.
        if (FILE.isExist(filePath)) {
            bookStatus = 0;
        } else {
            bookStatus = 3;
        }

        BookItem item = new BookItem();
        item.mFile = filePath;
        item.mName = bookName;
        item.mBookID = bookID;
        item.mDownUrl = ApiUrlBuilder.buildEpubHeaderUrl(bookID);
        item.mReadTime = System.currentTimeMillis();
        item.mType = 24;
        item.mDownStatus = bookStatus;
        item.mDownTotalSize = 0;
        // The reading position starts at chapter index 0, offset 0; createReadPosition(1) produces
        // the same value.
        item.mReadPosition = core.createPosition(0, 0, false);
        // The new row goes into the shelf class currently selected in the general config.
        item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        item.mCoverPath = PATH.getCoverPathName(item.mType, item.mBookID);
        // A negative row id from insertBook counts as failure, and the message and toast are
        // skipped.
        if (DBAdapter.getInstance().insertBook(item) < 0) {
            DownloadCommandHandler.sendBookStatus(bookID, false);
            return 1;
        }
        // The message, the optional toast and the success status follow only a successful insert,
        // in that order.
        APP.sendEmptyMessage(10110);
        if (tip) {
            APP.showToast(String.format(APP.getString(R.string.tip_add_bookshelf_success),
                    bookName));
        }
        DownloadCommandHandler.sendBookStatus(bookID, true);
        return 0;
    }

    /**
     * 添加书籍到书架
     */
    public static boolean addBookToBookShelf(boolean tip, int bookID, String bookName) {
        // A fresh insert (0) and an already-present book (2) both count as success; only 1 gives
        // false.
        return addBookToBookShelfWithRet(tip, bookID, bookName) != 1;
    }

    /**
     * 添加书籍到书架
     */
    @VersionCode(640)
    public static boolean add2Bookshelf(HashMap<String, String> map) {
        // A null map, a missing or non-numeric type, and any exception from AssetUtil are
        // swallowed. Only types 26 and 27 are forwarded.
        if (map != null) {
            try {
                int type = Integer.parseInt(map.get("type"));
                if (type == 26 || type == 27) {
                    AssetUtil.addToBookshelf(type, map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 启动服务播放音频
     *
     * @param playFree 播放试听
     */
    @VersionCode(710)
    public static void play(int bookId, int position, boolean checkNet, float precent,
            int type, boolean playFree) {
        // Taps within 500 ms of the last accepted click are ignored, so neither the service intent
        // nor the float-manager update happens.
        if (isRepeatedClick()) {
            return;
        }
        // The ChapterBean is the task VoiceService receives under the "task" extra; position is
        // stored as the chapter id.
        ChapterBean club = new ChapterBean();
        club.mBookId = bookId;
        club.mChapterId = position;
        club.checkNet = checkNet;
        club.percent = precent;
        club.mType = type;
        club.playFree = playFree;

        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.putExtra("task", club);
        // showDialog is forced to false for playback started from a plugin.
        service.putExtra("showDialog", false);
        service.setAction("com.torbedor.ireader.voice.play");
        app.startService(service);
        // The floating play entry is told about the start as soon as startService returns. Service
        // intents are handled asynchronously, so the service may not have acted yet.
        PlayFloatManager.getInstance().onPlayStart(bookId, type);
    }

    @VersionCode(740)
    public static void setBottomInWindowAnim(Window window) {
        PluginUtil.setBottomInWindowAnim(window);
    }

    /**
     * 移动章节播放的位置
     */
    @VersionCode(710)
    public static void seekBy(int bookId, int position, int type, int seekBy) {
        // Unlike play, seeking is not debounced. percent is fixed at -1, and checkNet and
        // showDialog are left unset.
        ChapterBean club = new ChapterBean();
        club.mBookId = bookId;
        club.mChapterId = position;
        club.mType = type;
        club.seekBy = seekBy;
        club.percent = -1;

        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.putExtra("task", club);
        service.setAction("com.torbedor.ireader.voice.seekby");
        app.startService(service);
    }

    /**
     * 开始播放音乐
     */
    @VersionCode(640)
    public static void play(int bookId, int position, boolean checkNet, float percent) {
        // Shortcut for type-27 playback with playFree false. It goes through the debounce of the
        // six-argument play.
        play(bookId, position, checkNet, percent, 27, false);
    }

    /**
     * 开始播放音乐
     */
    @VersionCode(660)
    public static void playFree(int bookId, int position, boolean checkNet, float percent) {
        play(bookId, position, checkNet, percent, 27, false);
    }

    /**
     * 开始播放音乐
     */
    @VersionCode(710)
    public static void play(int bookId, String bookName, int chapterId,
            String chapterName, int type) {
        // Shares lastClickTime with the other play overload, so a play call of either form within
        // 500 ms of an accepted one is ignored.
        if (isRepeatedClick()) {
            return;
        }
        ChapterBean club = new ChapterBean();
        club.mBookId = bookId;
        club.mBookName = bookName;
        club.mChapterId = chapterId;
        club.mChapterName = chapterName;
        club.mType = type;
        // percent is -1 here. Unlike the other overload, book and chapter names are carried, while
        // checkNet and playFree keep the bean's defaults.
        club.percent = -1;

        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.putExtra("task", club);
        service.putExtra("showDialog", false);
        service.setAction("com.torbedor.ireader.voice.play");
        app.startService(service);
        PlayFloatManager.getInstance().onPlayStart(bookId, type);
    }

    /**
     * 设置播放倍速
     */
    @VersionCode(710)
    public static void setSpeed(float speed) {
        // The speed travels as an intent extra handled asynchronously by the service, while
        // getSpeed reads the player directly, so a read right after this call can still see the
        // old speed.
        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.putExtra("speed", speed);
        service.setAction("com.torbedor.ireader.voice.speed");
        app.startService(service);
    }

    /**
     * 获取播放倍速
     */
    @VersionCode(710)
    public static float getSpeed() {
        return VoicePlayer.getInstance().getSpeed();
    }

    @VersionCode(620)
    public static String getPluginId() {
        return Device.channel;
    }

    /**
     * 更新书架中的书籍信息，保留原有分类
     */
    @VersionCode(640)
    public static void updateBook2First(String jsonBookItem) {
        try {
            // The JSON must describe a BookItem with mBookID and mType. An existing row with both
            // values is required; without one nothing is written.
            BookItem book = JsonMapper.parseObject(jsonBookItem, BookItem.class);
            BookItem plugBook = DBAdapter.getInstance().queryBookID(book.mBookID, book.mType);
            if (plugBook != null) {
                // Keeps the shelf class of the existing row so the update does not move the book
                // to another category; every other field comes from the JSON.
                book.mClass = plugBook.mClass;
                DBAdapter.getInstance().updateBook(book);
            }
        } catch (Exception e) {
            // Parse and database errors are only printed, so the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * 查询书籍信息
     */
    @VersionCode(640)
    public static String queryBookID(int bookId) {
        String ret = null;
        // Looks up by id alone and returns the row as JSON, or null when no row has that id.
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book != null) {
            ret = book.toJson();
        }
        return ret;
    }

    /**
     * 书籍是否在书架中
     */
    @VersionCode(640)
    public static boolean isExistInBookshelf(int bookType, int bookId) {
        // The argument order is bookType then bookId here, but the database query takes id then
        // type.
        return DBAdapter.getInstance().queryBookIDIsExist(bookId, bookType);
    }

    /**
     * 书籍是否在书架中
     */
    @VersionCode(680)
    public static boolean isExistInBookshelf(int bookID) {
        // Checks by id only, whatever the book type.
        return DBAdapter.getInstance().queryBookIDIsExist(bookID);
    }

    /**
     * 书籍是否在书架中
     */
    @VersionCode(650)
    public static boolean isExistInBookshelf(String bookPath) {
        // Matches by the stored file path.
        BookItem book = DBAdapter.getInstance().queryBook(bookPath);
        return book != null;
    }

    /**
     * 书籍是否在书架中
     *
     * @param oldName 书籍名称
     * @param oldAuth 书籍作者
     */
    @VersionCode(650)
    public static boolean isExistInBookshelf(String oldName, String oldAuth) {
        // Matches by name and author together.
        BookItem book = DBAdapter.getInstance().queryBook(oldName, oldAuth);
        return book != null;
    }

    @VersionCode(20000)
    public static boolean isApplicationFontground() {
        return APP.sIsFontground;
    }

    /**
     * 获取当前书籍id,支持有声书使用
     */
    @VersionCode(640)
    public static int[] getCurrentPlayBookClub() {
        // Reports the current chapter only while the player status equals PLAYING (3). When not
        // playing, the array has two zeros. When playing, it holds book id, chapter id and type.
        // Playing with no current chapter gives three zeros.
        VoicePlayer service = VoicePlayer.getInstance();
        int state = service.getStatus();
        if (state != PLAYING) {
            return new int[] { 0, 0 };
        }
        if (service.currentChapter != null) {
            return new int[] { service.currentChapter.mBookId,service.currentChapter.mChapterId,
                    service.currentChapter.mType };
        }
        return new int[] { 0, 0 ,0};
    }

    /**
     * 得到当前播放状态
     */
    @VersionCode(640)
    public static int getPlayStateClub() {
        return VoicePlayer.getInstance().getStatus();
    }

    /**
     * 播放状态通知，供音乐朗读使用 回调
     */
    @VersionCode(640)
    public static void addPlayStateCallback(final OnPlayStateChangedListener listener) {
        // Hands the shared proxy to VoicePlayer on every call, then adds the plugin listener to
        // playStateListeners. The proxy forwards each player event to every listener in that list.
        VoicePlayer.getInstance().addListener(playStateProxyCallback);
        playStateListeners.add(listener);
    }

    /**
     * Raw-typed accessor used by the proxy, which casts it back to the listener type while
     * iterating.
     */
    public static CopyOnWriteArrayList getPlayStateListeners() {
        return playStateListeners;
    }

    /**
     * 播放状态通知(书)，供音乐朗读使用
     */
    @VersionCode(640)
    public static void removePlayStateCallback(final OnPlayStateChangedListener listener) {
        // Removes only the plugin listener. The proxy stays registered with VoicePlayer and simply
        // has fewer listeners to forward to.
        playStateListeners.remove(listener);
    }

    /**
     * 下载状态回调
     */
    @VersionCode(640)
    public static void addDownloadStateCallback(final OnDownloadStateChangedListener listener) {
        // Download listeners go straight to BatchDownloaderManager; the downloadStateListeners set
        // below is not involved.
        BatchDownloaderManager.instance().addDownloadObserver(listener);
    }

    /**
     * 下载状态回调
     */
    @VersionCode(640)
    public static void removeDownloadStateCallback(final OnDownloadStateChangedListener listener) {
        BatchDownloaderManager.instance().removeDownloadObserver(listener);
    }

    /**
     * 开始播放音乐
     */
    @VersionCode(640)
    public static void resumeBookClub(int bookId) {
        // Uses defaults: position -1, type 27 and fee true.
        resumeBookClub(bookId, -1, 27, true);
    }

    /**
     * 开始播放音乐
     *
     * @param fee 是否需要计费
     */
    @VersionCode(720)
    public static void resumeBookClub(int bookId, int position, int bookType, boolean fee) {
        DownloadController.getInstance().resume(bookId, position, bookType, fee);
    }

    /**
     * 暂停播放
     */
    @VersionCode(640)
    public static void pauseBookClub() {
        DownloadController.getInstance().pause();
    }

    /**
     * 计时功能是否继续
     */
    @VersionCode(640)
    public static boolean isAlarmContinue() {
        // The sleep-timer methods forward to the SleepTimer singleton. Tick and finish events
        // reach plugins through clockTimerCallbacks, which the static initializer wires up.
        return SleepTimer.getInstance().isActive();
    }

    /**
     * 开启定时功能
     */
    @VersionCode(640)
    public static void startAlarmClock(long concur) {
        // concur goes to startCountdown unchanged; getClockingTime reads the remaining time back
        // through getRemainingMillis.
        SleepTimer.getInstance().startCountdown(concur);
    }

    /**
     * 取消定时功能
     */
    @VersionCode(640)
    public static void cancelAlarmClock() {
        SleepTimer.getInstance().reset();
    }

    /**
     * 设置计时的时长
     */
    @VersionCode(640)
    public static void setClockingTime(long concur) {
        SleepTimer.getInstance().updateRemainingMillis(concur);
    }

    /**
     * 获取计时时长
     */
    @VersionCode(640)
    public static long getClockingTime() {
        return SleepTimer.getInstance().getRemainingMillis();
    }

    /**
     * 设置定时状态
     */
    @VersionCode(640)
    public static void setStartClockStatus(boolean status) {
        // Writes SleepTimer's enabled field directly, without starting or resetting the countdown.
        SleepTimer.getInstance().enabled = status;
    }

    /**
     * 得到经过转换的url
     */
    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    /**
     * 得到经过转换的需要带签名的url
     */
    public static String appendURLParamWithSign(String url, String... ingonreds) {
        return URL.appendURLParamWithSign(url, ingonreds);
    }

    /**
     * 得到httppost字符串
     *
     * @param needCache 是否使用缓存
     * @param url 的地址,如 http://
     * @param body post的数据
     * @param params 附加参数,在onHttpEvent以数组的方式返回
     */
    public static HttpChannelContainer postUrlString(
            final boolean needCache, final String url,
            final IPluginHttpListener listener,final IPluginHttpCacheListener cacheListener,
            final String body,
            final Object... params) throws UnsupportedEncodingException {
        // Without a listener nothing is sent and null is returned, so callers must handle a null
        // container.
        if (listener == null) {
            return null;
        }
        HttpRequest2 request = new HttpRequest2();
        // Caching is enabled on every request; the cache listener below decides per request
        // whether a cached copy may be used.
        request.enableCache();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest task, int message, Object value) {
                listener.onHttpEvent(message, value, params);
            }
        });
        request.setCacheListener(new CacheAvailableListener() {
            @Override
            public boolean isCacheAvailable(String oldUrl) {
                // A cache hit is allowed only when needCache is true, a cache listener was given,
                // and that listener agrees for this URL. The caller's params are passed to it as
                // well.
                return cacheListener != null && needCache && cacheListener.isCacheAvailable(
                        oldUrl, params);
            }
        });
        // 11 with caching and 2 without; in GET_URL_* terms that is 1|2|8 against GET_URL_REQUEST
        // alone.
        int cacheType = needCache ? 11 : 2;
        // The URL gets the common parameters without a signature. The body is encoded as UTF-8,
        // which is why the method declares UnsupportedEncodingException.
        request.postBytes(URL.appendURLParamNoSign(url), body.getBytes("UTF-8"), cacheType, 1);
        // The container lets the caller cancel the request; results arrive only through the
        // listener.
        return new HttpChannelContainer(request);
    }

    /**
     * 打开阅读器
     */
    @VersionCode(10200)
    public static final void openBook(final int chapterCount, final String bookPath,
            final String chapterNameAndLocalPath) {
        BookBrowserLauncher.openTxtBook(chapterCount, bookPath, chapterNameAndLocalPath);
    }

    public static String getHostVersion() {
        return Device.getAppUpdateVersion();
    }

    /**
     * 得到http请求
     *
     * @param url 的地址,如 http://
     *
     * @param params 附加参数,在onHttpEvent以数组的方式返回
     */
    public static HttpChannelContainer getUrlString(final boolean isUrlStringType,
            final String url, final IPluginHttpListener listener,final IPluginHttpCacheListener cacheListener,
            final Object... params) {
        // Same shape as postUrlString, but a GET for a string body; isUrlStringType also acts as
        // the caching switch.
        if (listener == null) {
            return null;
        }
        HttpRequest2 request = new HttpRequest2();
        request.enableCache();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest task, int message, Object value) {
                listener.onHttpEvent(message, value, params);
            }
        });
        request.setCacheListener(new CacheAvailableListener() {
            @Override
            public boolean isCacheAvailable(String oldUrl) {
                // The cache listener is consulted only when isUrlStringType is true.
                return cacheListener != null && isUrlStringType && cacheListener.isCacheAvailable(
                        oldUrl, params);
            }
        });
        // 11 and 10 differ only in bit 1, the value GET_URL_USE_CACHE holds.
        int cacheType = isUrlStringType ? 11 : 10;
        request.requestString(URL.appendURLParamNoSign(url), cacheType, 1);
        return new HttpChannelContainer(request);
    }

    /**
     * 得到http请求
     *
     * @param url 的地址,如 http://
     *
     * @param params 附加参数,在onHttpEvent以数组的方式返回
     */
    public static HttpChannelContainer getUrlByteArray(final boolean isUrlStringType,
            final String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, final Object... params) {
        if (listener == null) {
            return null;
        }
        // Byte-array counterpart of getUrlString(boolean, ...). The listener, cache rule and cache
        // types are the same, but the payload delivered is bytes.
        HttpRequest2 request = new HttpRequest2();
        request.enableCache();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest task, int message, Object value) {
                listener.onHttpEvent(message, value, params);
            }
        });
        request.setCacheListener(new CacheAvailableListener() {
            @Override
            public boolean isCacheAvailable(String oldUrl) {
                return cacheListener != null && isUrlStringType && cacheListener.isCacheAvailable(
                        oldUrl, params);
            }
        });
        int cacheType = isUrlStringType ? 11 : 10;
        request.requestBytes(URL.appendURLParamNoSign(url), cacheType, 1);
        return new HttpChannelContainer(request);
    }

    /**
     * 网络状态
     */
    public static int getNetType() {
        // Returns the network type Device has stored, while getNetTypeImmediately asks DeviceInfor
        // with the application context on every call.
        return Device.getNetType();
    }

    /**
     * 实时网络状态
     */
    public static int getNetTypeImmediately() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    /**
     * 是否无网络
     */
    public static boolean isNetInvalid() {
        // True only when the immediate lookup returns -1.
        return getNetTypeImmediately() == NET_TYPE_INVALID;
    }

    @VersionCode(660)
    public static String getShareClubUrl(String shareMessage) {
        return "";
    }

    @VersionCode(660)
    public static void setSharedStatus(int bookId) {

    }

    @VersionCode(660)
    public static int getSharedStatus() {
        return -1;
    }

    /**
     * 分享图书
     */
    @VersionCode(11000)
    public static void shareBook(int bookId, String bookName, String coverPath,
            String bookAuthor,String jsonPost, Bundle options) {
        ShareHelper.shareBook(bookId, bookName, coverPath, bookAuthor, jsonPost, options);
    }

    public static void shareBook(int bookId, int type, String bookName, String coverPath,
            String bookAuthor, Bundle options) {
        ShareHelper.shareBook(bookId, type, bookName, coverPath, bookAuthor, options);
    }

    /**
     * 分享包含有链接和融合文字的内容
     *
     * @Param String title(分享的标题),
     * String content(分享的内容),
     * String url(分享外跳的地址)
     * String shareImgUrl(分享的图片地址)
     */
    public static void share(String title, String content, String url, String shareImgUrl) {
    }

    /**
     * 获取播放状态
     */
    @VersionCode(710)
    public static int getPlayState(int bookId, int type) {
        return VoicePlayer.getInstance().getPlayStateOf(bookId,type);
    }

    /**
     * 获取某本书的播放音乐时的数据
     */
    @VersionCode(640)
    public static Bundle getLastPlayTasker(int bookId) {
        // Returns the last chapter the player recorded for this book as a Bundle, or null when
        // there is none.
        ChapterBean task = VoicePlayer.getInstance().getLastChapter(bookId);
        if (task != null) {
            return task.bean2Bundle();
        }
        return null;
    }

    /**
     * 获取当前播放任务的数据
     */
    @VersionCode(640)
    public static Bundle getCurPlayTaskerClub() {
        // Same conversion for the chapter currently loaded in the player; null when none is
        // loaded.
        ChapterBean task = VoicePlayer.getInstance().getCurrentChapter();
        if (task != null) {
            return task.bean2Bundle();
        }
        return null;
    }

    @VersionCode(640)
    public static void deleteDownloadClub(int bookId, int chapterPosition) {

    }

    @VersionCode(640)
    public static void stopDownloadClub(int bookId, int chapterPosition) {

    }

    @VersionCode(640)
    public static void startDownloadWithCheckNetworkClub(int bookId, int chapterPosition) {

    }

    /**
     * 下载某一话
     */
    @VersionCode(710)
    public static void startDownload(int fileId, String bookName, int position,
            String chapterName, int type) {

        // Network checking happens inside BatchDownloaderManager; this method adds nothing to it.
        BatchDownloaderManager.instance().startDownloadWithCheckNetwork(fileId, bookName, position,
                chapterName,type);
    }

    /**
     * 检查下载任务是否已经存在
     */
    @VersionCode(710)
    public static boolean checkTaskExist(int bookId, int position, int type) {
        return BatchDownloaderManager.instance().isTaskExist(bookId, position, type);
    }

    /**
     * 获得某一话下载的状态
     */
    @VersionCode(640)
    public static DownloadStatus getDownloadStatus(int bookId, int position) {
        // Defaults the type to 27.
        return getDownloadStatus(bookId, position, 27);
    }

    /**
     * 获得某一话下载的状态,支持有声书，专辑
     */
    @VersionCode(710)
    public static DownloadStatus getDownloadStatus(int bookId, int position, int type) {
        return BatchDownloaderManager.instance().getDownloadStatus(bookId, position, type);
    }

    /**
     * 获得某一话下载的进度
     */
    @VersionCode(640)
    public static float getDownloadPercent(int bookId, int position) {
        // Unlike getDownloadStatus, no type is passed here.
        return BatchDownloaderManager.instance().getDownloadPercent(bookId, position);
    }

    /**
     * 阅读器下载状态回调
     */
    public static void setBookDownloadStatusChangedListener(
            final JsonResultCallback listener) {

    }

    /**
     * 是否是开发环境
     */
    public static boolean isDebug() {
        return false;
    }

    public static void sendMessage(int what, String jsonData) {
        APP.sendMessage(what, jsonData);
    }

    /**
     * 开启service
     */
    @VersionCode(720)
    public static void startService(int serviceType, Context context, Bundle extras,
            String action) {
        try {
            // A null context falls back to the current activity; with neither, no service is
            // started.
            if (context == null) {
                context = APP.getCurrActivity();
                if (context == null) {
                    return;
                }
            }
            // Only SERVICE_FLAG_SUBSCRIBE and SERVICE_FLAG_VOICE start anything, and extras are
            // copied onto the intent only when non-null. Any Throwable from building or starting
            // the intent is swallowed, so the caller cannot tell whether the service started.
            switch (serviceType) {
                case SERVICE_FLAG_SUBSCRIBE:
                    Intent service =
                            new Intent(context, SubscribeService.class);
                    service.setAction(action);
                    if (extras != null) {
                        service.putExtras(extras);
                    }
                    context.startService(service);
                    break;
                case SERVICE_FLAG_VOICE:
                    Intent service2 =
                            new Intent(context, VoiceService.class);
                    service2.setAction(action);
                    if (extras != null) {
                        service2.putExtras(extras);
                    }
                    context.startService(service2);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 打开页面并关闭当前页面
     */
    @VersionCode(11000)
    public static void startActivityAndDestoryCurrent(String pluginClassName,
            Bundle bundleParam) {
        // An empty class name does nothing. A null bundle is replaced by a new one so the flags
        // can be set.
        if (TextUtils.isEmpty(pluginClassName)) {
            return;
        }
        if (bundleParam == null) {
            bundleParam = new Bundle();
        }
        // Both flags travel in the bundle to PageRouter through startActivityOrFragment.
        bundleParam.putBoolean("newActivity", true);
        bundleParam.putBoolean("needActivityDestroy", true);
        // The current activity is stored in ActivityContainer.pendingFinishActivity before
        // navigation, and the new page is opened from that same activity.
        ActivityContainer.pendingFinishActivity = APP.getCurrActivity();
        startActivityOrFragment(ActivityContainer.pendingFinishActivity, pluginClassName, bundleParam);
    }

    @VersionCode(750)
    public static boolean isShowingPhoneTimeDialog() {
        return PhoneTimeTip.dialogShowing;
    }

    @VersionCode(750)
    public static boolean isShowingBookshelfWindow() {
        return PopupQueue.getInstance().hasCurrent();
    }

    @VersionCode(750)
    public static boolean hasBookshelfWindowShow() {
        return PopupQueue.getInstance().hasPending();
    }

    @VersionCode(750)
    public static String getPlatformOppoAPPCode() {
        return "20";
    }

    @VersionCode(750)
    public static String platformKey(String appCode) {
        return ThirdAuthManager.getAppId(APP.getAppContext(), appCode);
    }

    @VersionCode(750)
    public static String getOppoToken() {
        // Looks up an external account SDK class by name at run time and calls its static
        // getToken(Context, String) with the application context and the app code "20". Any
        // failure, including the class being absent, yields an empty string rather than an
        // exception.
        try {
            return (String) Class.forName("com.oppo.usercenter.sdk.AccountAgent")
                    .getDeclaredMethod("getToken", Context.class, String.class)
                    .invoke(null, getAppContext(), "20");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 获取书库配置路径
     */
    @VersionCode(620)
    public static String getBookstoreConfigPath() {
        // The bookstore config file sits inside the directory of the pluginweb_pub_config plugin.
        return PluginUtil.getPlugDir("pluginweb_pub_config") + "BookstoreConfig";
    }

    /**
     * 跳转到首页
     */
    @VersionCode(770)
    public static void jumpToMainPage(Activity preHoe, int howtojump) {
        // Passes a null bundle, so the three-argument overload puts navPosition straight on the
        // intent.
        jumpToMainPage(preHoe, howtojump, null);
    }

    /**
     * 进入书架顶级目录
     *
     * @param bundle 扩展字段，如果不需要扩展，传<b>null</b>就好
     */
    @VersionCode(11010)
    public static void jumpToMainPage(Activity preHoe, int howtojump, Bundle bundle) {
        // A null activity, or a tab index outside 0 to tab count minus 1, does nothing. For
        // example, with four tabs 3 is accepted and 4 is ignored.
        if (preHoe == null) {
            return;
        }
        if (howtojump >= 0 && howtojump < MainTabs.buildTabs().size()) {
            // When a bookshelf activity is still alive, it is also switched to the tab on the UI
            // thread, in addition to the intent below.
            if(sActivityBookshelf != null && sActivityBookshelf.get() != null) {
                final int position = howtojump;
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the activity may be gone by
                        // the time it runs.
                        if (sActivityBookshelf != null && sActivityBookshelf.get() != null){
                            sActivityBookshelf.get().navigateTo(position);
                        }
                    }
                });
            }
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing bookshelf activity
            // in the task, so navigation does not stack another shelf on top.
            Intent gotoHome = new Intent(preHoe, ActivityBookShelf.class);
            gotoHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When a bundle is given, the tab index is written into the caller's bundle, so the
            // caller's object is modified and its other extras travel along.
            if (bundle != null) {
                bundle.putInt("navPosition", howtojump);
                gotoHome.putExtras(bundle);
            } else {
                gotoHome.putExtra("navPosition", howtojump);
            }
            preHoe.startActivity(gotoHome);
        }
    }

    /**
     * ireader 宿主的包名
     */
    @VersionCode(730)
    public static String getPackageName() {
        return APP.getPackageName();
    }

    /**
     * 获取当前的Activity
     */
    @VersionCode(720)
    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    /**
     * 打开网页
     */
    public static void openWebView2Url(String url, int naviIndex, String rightStr) {
        // Common URL parameters are appended before the page opens with the given right-hand text.
        url = appendURLParam(url);
        OnlineNavigator.openOnlineWithRightStr(url, rightStr);
    }

    /**
     * 开启新的网页
     */
    public static void openWebView2UrlInNewWeb(String url, final int naviIndex,
            final String rightStr) {
        // The URL is completed on the calling thread. The intent is built and started on the UI
        // thread of the activity that was current at call time.
        final String urlFianl = appendURLParam(url);
        final Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Book status is cleared before the web page opens.
                APP.clearBookStatus();
                Intent webViewIntent = new Intent(activity, ActivityWeb.class);
                webViewIntent.putExtra("url", urlFianl);
                webViewIntent.putExtra("naviIndex", naviIndex);
                webViewIntent.putExtra("rightStr", rightStr);
                // Started for result with request code 4099, followed by a left-push transition.
                activity.startActivityForResult(webViewIntent, 4099);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    @VersionCode(730)
    public static void startActivity(Context activity, String targetClass) {
        // Starts an activity by class name within the given context's package. Failures such as an
        // unknown class are logged, not thrown.
        try {
            Intent intent = new Intent();
            intent.setClassName(activity, targetClass);
            activity.startActivity(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(650)
    public static boolean startActivityOrFragmentForResult(Activity activity, String url,
            Bundle bundle, int requestCode, boolean needWaiting) {
        return PageRouter.openUrlFromPage(activity, url, bundle, requestCode, needWaiting);
    }

    @VersionCode(11500)
    public static boolean startActivityOrFragmentForResult(Activity activity, String url,
            Bundle bundle, int requestCode, boolean needWaiting, boolean animBottom) {
        // animBottom adds the bottom-in and bottom-out animation ids, creating a bundle when none
        // was given; any inAnim or outAnim already there is overwritten.
        if (animBottom) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("inAnim", R.anim.push_bottom_in);
            bundle.putInt("outAnim", R.anim.push_bottom_out);
        }
        return PageRouter.openUrlFromPage(activity, url, bundle, requestCode, needWaiting);
    }

    @VersionCode(20000)
    public static void openURLByBrowser(String url) {
        APP.openURLByBrowser(url);
    }

    public static BaseFragment getTopFragment(BaseFragment fragment) {
        // A null fragment gives null; otherwise returns the top of that fragment's cover stack.
        if (fragment == null) {
            return null;
        }
        return fragment.getCoverFragmentManager().getTopFragment();
    }

    public static int indexOfFragment(BaseFragment fragment) {
        // A null fragment gives -1; otherwise returns its index in its own cover stack.
        if (fragment == null) {
            return -1;
        }
        return fragment.getCoverFragmentManager().indexOfFragment(fragment);
    }

    public static void startActivityOrFragment(Activity activity, String url,
            Bundle bundle) {
        PageRouter.openUrl(activity, url, bundle);
    }

    public static void startCaptureActivity(Activity scanSource) {
        IntentJumper.openCaptureActivity(scanSource);
    }

    public static void startCaptureActivity(Fragment scanSource) {
        IntentJumper.openCaptureFromFragment(scanSource);
    }

    /**
     * 检测是否安装了某个app
     *
     */
    public static boolean isPackageInstalled(String pkgName) {
        return PackageUtils.isInstalled(APP.getAppContext(), pkgName);
    }

    /**
     * 安装某个app
     */
    public static boolean installPackage(String filePath) {
        // Always returns true once PackageUtils.installApk returns.
        PackageUtils.installApk(APP.getAppContext(), filePath);
        return true;
    }

    public static void updateNickName(String oldUsername, String newUsername) {
        Account.getInstance().updateNickAndAvatar(oldUsername, newUsername);
    }

    /**
     * IM是否已登录
     */
    @VersionCode(11510)
    public static boolean isImLogin() {
        return ImSessionManager.getInstance().isImLoggedIn();
    }

    @VersionCode(11510)
    public static ImInfo getImInfo() {
        return Account.getInstance().getImInfo();
    }

    @VersionCode(11510)
    public static void updateImInfo(ImInfo info) {
        Account.getInstance().setImInfo(info);
    }

    @VersionCode(11510)
    public static String getIMKey() {
        // The key is empty unless IM is supported. When it is, the info object was non-null at the
        // isIMSupport check.
        return !isIMSupport() ? "" : getImInfo().appKey;
    }

    @VersionCode(11510)
    public static boolean isIMSupport() {
        ImInfo info = getImInfo();
        // All four must hold: logged in, IM info present, and both imStatus and userStatus equal
        // to 1.
        return isLoginSuccess() && info != null && info.imStatus == 1 && info.userStatus == 1;
    }

    @VersionCode(11510)
    public static int getUnreadMsgCount() {
        // Returns 0 when IM is unsupported, when no IM proxy exists, or when its client is missing
        // or not initialised.
        if (!isIMSupport()) {
            return 0;
        }
        IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
        if (proxy != null) {
            IIMClient imClient = proxy.getIMClient();
            if (imClient != null && imClient.isInit()) {
                return imClient.getUnreadMsgCount();
            }
        }
        return 0;
    }

    @VersionCode(10500)
    public static void updateNickName(String oldNickname, String newNickname, Bundle bundle) {
        Account.getInstance().updateNickAndAvatarWithBundle(oldNickname, newNickname, bundle);
    }

    @VersionCode(11510)
    public static boolean isShowMsgRedTip(int lastTime) {
        // The red tip shows when the stored message_time (0 if never stored) is older than
        // lastTime. Example: stored 100 and lastTime 150 give true; after
        // jumpToSysMessagePage(150) stores 150, the same call gives false.
        return SPHelperTemp.getInstance().getInt("message_time", 0) < lastTime;
    }

    @VersionCode(11510)
    public static void jumpToSysMessagePage(int lastTime) {
        PluginRely.startActivityOrFragment(getCurrActivity(), PluginUtil.makePageUrl("MessageFragment"),
                null);
        // Stored right after the page is requested, so it is updated even if the page does not
        // open.
        SPHelperTemp.getInstance().setInt("message_time", lastTime);
    }

    /**
     * 跳转到笔记列表
     */
    public static void jumpIdea(ArrayMap<String, String> map) {
        // Builds the note-list book from string entries in the map. Only mUnique is copied
        // unconditionally. Each other key is parsed only when present, and a present but malformed
        // number throws NumberFormatException to the caller.
        BookProgress noteBook = new BookProgress();
        noteBook.bookId = map.get("mUnique");
        if (map.get("mBookName") != null) {
            noteBook.name = map.get("mBookName");
        }
        if (map.get("mNotenums") != null) {
            noteBook.noteNum = Integer.parseInt(map.get("mNotenums"));
        }
        if (map.get("mMarknums") != null) {
            noteBook.markNum = Integer.parseInt(map.get("mMarknums"));
        }
        if (map.get("mScaleNotenums") != null) {
            noteBook.noteScaleNum = Integer.parseInt(map.get("mScaleNotenums"));
        }
        if (map.get("mTotalNoteNum") != null) {
            noteBook.totalNoteNum = Integer.parseInt(map.get("mTotalNoteNum"));
        }
        if (map.get("mLastUpdateTime") != null) {
            noteBook.updateTime = Long.parseLong(map.get("mLastUpdateTime"));
        }
        if (map.get("mBookType") != null) {
            noteBook.type = Integer.parseInt(map.get("mBookType"));
        }
        if (map.get("mReadpostion") != null) {
            noteBook.readPosition = map.get("mReadpostion");
        }
        if (map.get("mReadpercent") != null) {
            noteBook.readPercent = Float.parseFloat(map.get("mReadpercent"));
        }
        if (map.get("mEdit") != null) {
            // mEdit maps to the finished flag; any text other than "true" (in any case) gives
            // false.
            noteBook.finished = Boolean.parseBoolean(map.get("mEdit"));
        }
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("NoteBook", noteBook);
        // Opened for result with request code 5 and no waiting, then a left-push transition on the
        // current activity.
        startActivityOrFragmentForResult(APP.getCurrActivity(), PageRouter.buildPageUrl("BookNoteListFragment"), mBundle, 5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(11510)
    public static void jumpRelateGroup(int type,ArrayList<String> groups){
        Bundle bundle = new Bundle();
        // type is always 6 here, and the caller's type argument is sent as id instead; the
        // one-argument overload sends -1 as id.
        bundle.putInt("type", 6);
        bundle.putStringArrayList("data", groups);
        bundle.putInt("id", type);
        startActivityOrFragment(getCurrActivity(),
                PluginUtil.makePluginUrl("pluginweb_pub_im", "GroupSquareFragment"), bundle);
    }

    @VersionCode(11600)
    public static void jumpReadSettingForResult(Bundle bundle, int requestCode) {
        SettingHelper.startReadSettingForResult(bundle, requestCode);
    }

    public static void jumpImgPreview(String imgUrl, ArrayList<String> imgList, View view) {
        // A null view leaves the rect at all zeros rather than null, so the preview still receives
        // a rect.
        Rect rect = new Rect();
        if (view != null) {
            view.getGlobalVisibleRect(rect);
        }
        jumpImgPreview(imgUrl, imgList, rect);
    }

    @VersionCode(11200)
    public static void jumpImgPreview(final String imgUrl, ArrayList<String> imgList,
            Rect rect) {
        // Returns early only when both the URL and the list are empty.
        if (StringUtil.isEmpty(imgUrl) && (imgList == null || imgList.size() == 0)) {
            return;
        }
        Bundle bundle = new Bundle();
        if (rect != null) {
            bundle.putParcelable("rect", rect);
        }
        // With no list, a one-item list holding the URL is used, so currentPosition below becomes
        // 0.
        if (imgList == null || imgList.size() == 0) {
            imgList = new ArrayList<String>();
            imgList.add(imgUrl);
        }
        bundle.putStringArrayList("imageInfo", imgList);
        bundle.putInt("mode", 2);
        bundle.putString("picUrl", imgUrl);

        // indexOf gives -1 when the URL is not in a caller-supplied list; for example, url c with
        // list [a, b] stores -1.
        bundle.putInt("currentPosition", imgList.indexOf(imgUrl));

        jumpImgPreview(imgList, bundle);
    }

    @VersionCode(11510)
    public static void jumpImgPreview(CommonImageDetailBean bean,
            ArrayList<CommonImageDetailBean> imgList, View view, Bundle bundle) {
        Rect rect = new Rect();
        if (view != null) {
            view.getGlobalVisibleRect(rect);
        }
        jumpImgPreview(bean, imgList, rect, bundle);
    }

    @VersionCode(11510)
    public static void jumpImgPreview(CommonImageDetailBean bean,
            ArrayList<CommonImageDetailBean> imgList, View view) {
        Rect rect = new Rect();
        if (view != null) {
            view.getGlobalVisibleRect(rect);
        }
        jumpImgPreview(bean, imgList, rect, null);
    }

    @VersionCode(11510)
    public static void jumpImgPreview(final CommonImageDetailBean bean,
            ArrayList<CommonImageDetailBean> imgList, Rect rect, Bundle bundle) {
        // Returns only when there is neither a bean nor a list. With a list and a null bean,
        // imageBean is null and currentPosition is -1 unless the list contains null.
        if (bean == null && (imgList == null || imgList.size() == 0)) {
            return;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (rect != null) {
            bundle.putParcelable("rect", rect);
        }
        if (imgList == null || imgList.size() == 0) {
            imgList = new ArrayList<CommonImageDetailBean>();
            imgList.add(bean);
        }
        // mode defaults to 2 only when the caller has not set it; -1 serves as the not-present
        // marker.
        if (bundle.getInt("mode",-1) == -1) {
            bundle.putInt("mode", 2);
        }
        bundle.putParcelableArrayList("imageBeanList", imgList);
        bundle.putParcelable("imageBean", bean);
        int position = imgList.indexOf(bean);
        bundle.putInt("currentPosition", position);
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore3",
                "ImageDetailFragment?enableGesture=false");
        // Always waits and uses request code 0. The zero transition replaces the default activity
        // animation.
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, bundle, 0, true);
        getCurrActivity().overridePendingTransition(0, 0);
    }

    public static void jumpImgPreview(ArrayList<String> imgList, Bundle bundle) {
        // Requires a current activity and a non-empty list. Unlike the other overloads, this one
        // sets neither mode nor currentPosition; those come only from the caller's bundle.
        if (getCurrActivity() == null) {
            return;
        }
        if (imgList == null || imgList.isEmpty()) {
            return;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putStringArrayList("imageInfo", imgList);
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore3",
                "ImageDetailFragment?enableGesture=false");
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, bundle, 0, true);
        getCurrActivity().overridePendingTransition(0, 0);
    }

    public static void jumpSysDial(String num) {
        // A dial intent only pre-fills the number; the user still places the call. An exception,
        // for example when no dialer is installed, shows the telephone toast instead.
        if (StringUtil.isEmpty(num) || APP.getCurrActivity() == null) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + num));
            APP.getCurrActivity().startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                    R.anim.push_left_out);
        } catch (Exception e) {
            APP.showToast(R.string.telphone_null);
        }
    }

    @VersionCode(11200)
    public static void sendMessageControlEntrance() {
        Message msg = Message.obtain();
        msg.what = 1111116;
        APP.sendMessage(msg);
    }

    @VersionCode(11000)
    public static boolean isIreaderHost(String host) {
        return URL.isIreaderHost(host);
    }

    @VersionCode(11100)
    public static void jumpPublisherAnnotation(String cId, String cCotent, String cQuote,
            boolean cPublic, int requestCode, boolean needWaitting) {
        // Reads the reader's night-mode setting at call time and forwards it; the chain ends at
        // the eight-argument overload.
        jumpPublisherAnnotation(cId, cCotent, cQuote, cPublic,
                ConfigMgr.getInstance().getGeneralConfig().isReadNightMode(), requestCode,
                needWaitting);
    }

    @VersionCode(11100)
    public static void jumpPublisherAnnotation(String cId, String cCotent, String cQuote,
            boolean cPublic, boolean isNight, int requestCode, boolean needWaitting) {
        // Forwards an empty book name.
        jumpPublisherAnnotation("", cId, cCotent, cQuote, cPublic, isNight, requestCode,
                needWaitting);
    }

    @VersionCode(11500)
    public static void jumpPublisherAnnotation(String bookName, String cId,
            String cCotent, String cQuote, boolean cPublic, int requestCode, boolean needWaitting) {
        jumpPublisherAnnotation(bookName, cId, cCotent, cQuote, cPublic,
                ConfigMgr.getInstance().getGeneralConfig().isReadNightMode(), requestCode,
                needWaitting);
    }

    @VersionCode(11500)
    public static void jumpPublisherAnnotation(String bookName, String cId,
            String cCotent, String cQuote, boolean cPublic, boolean isNight, int requestCode,
            boolean needWaitting) {
        if (getCurrActivity() == null) {
            return;
        }
        // isEmptyOrZeroText on the book name is evaluated once and drives both privacy flags
        // below.
        boolean isEmptyPrivacy = ReadCoverHelper.isEmptyOrZeroText(bookName);
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2",
                "PublisherFragment");
        Bundle publisherBundle = new Bundle();
        publisherBundle.putInt("publisherEntrance", 1001);
        publisherBundle.putString("publisherCircleId", cId);
        publisherBundle.putString("publisherContent", cCotent);
        publisherBundle.putString("publisherQuote", cQuote);
        publisherBundle.putBoolean("publisherNightMode", isNight);

        // 隐私隐藏的数据不能发布到帖子中
        publisherBundle.putBoolean("isPublicNote", cPublic && !isEmptyPrivacy);
        // Example: cPublic true with a hidden name gives isPublicNote false and isClosePrivacy
        // true; cPublic true with a normal name gives true and false.
        publisherBundle.putBoolean("isClosePrivacy", isEmptyPrivacy);

        // needWaitting only adds the bottom animations; the router call below always waits.
        if (needWaitting) {
            publisherBundle.putInt("inAnim", R.anim.push_bottom_in);
            publisherBundle.putInt("outAnim", R.anim.push_bottom_out);
        }
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, publisherBundle, requestCode,
                true);
    }

    @VersionCode(11200)
    public static void jumpPublisherPost(String type, ParserResultInfo postContent,
            int requestCode) {
        // Post entrance 1003 carries a parsed post body; the next overload uses the same entrance
        // with group and topic ids instead of a body.
        if (getCurrActivity() == null) {
            return;
        }
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2",
                "PublisherFragment");
        Bundle publisherBundle = new Bundle();
        publisherBundle.putInt("publisherEntrance", 1003);
        publisherBundle.putString("postId", type);
        publisherBundle.putParcelable("postContent", postContent);
        publisherBundle.putInt("inAnim", R.anim.push_bottom_in);
        publisherBundle.putInt("outAnim", R.anim.push_bottom_out);
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, publisherBundle, requestCode,
                true);
    }

    @VersionCode(11200)
    public static void jumpPublisherPost(String groupType, String groupId, String topicType,
            int requestCode) {
        if (getCurrActivity() == null) {
            return;
        }
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2",
                "PublisherFragment");
        Bundle publisherBundle = new Bundle();
        publisherBundle.putInt("publisherEntrance", 1003);
        publisherBundle.putString("postGroupType", groupType);
        publisherBundle.putString("postGroupId", groupId);
        publisherBundle.putString("postTopicType", topicType);
        publisherBundle.putInt("inAnim", R.anim.push_bottom_in);
        publisherBundle.putInt("outAnim", R.anim.push_bottom_out);
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, publisherBundle, requestCode,
                true);
    }

    @VersionCode(11510)
    public static void jumpPublisherGroupDesc(String groupId, int requestCode) {
        // Entrance 1004 stores the groupId argument under groupDesc.
        if (getCurrActivity() == null) {
            return;
        }
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2",
                "PublisherFragment");
        Bundle publisherBundle = new Bundle();
        publisherBundle.putInt("publisherEntrance", 1004);
        publisherBundle.putString("groupDesc", groupId);
        publisherBundle.putInt("inAnim", R.anim.push_bottom_in);
        publisherBundle.putInt("outAnim", R.anim.push_bottom_out);
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, publisherBundle, requestCode,
                true);
    }

    public static void jumpPublisherShort(final String cId) {
        if (getCurrActivity() == null) {
            return;
        }
        // The activity check runs at call time, but the page opens only once LoginHelper finds the
        // user logged in, using the activity that is current when the runnable runs.
        LoginHelper.runWhenLoggedIn(new Runnable() {
            @Override
            public void run() {
                String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2",
                        "PublisherFragment");
                Bundle publisherBundle = new Bundle();
                publisherBundle.putInt("publisherEntrance", 1002);
                publisherBundle.putString("publisherCircleId", cId);
                publisherBundle.putInt("inAnim", R.anim.push_bottom_in);
                publisherBundle.putInt("outAnim", R.anim.push_bottom_out);
                // Request code 8468 identifies the result of this short-post page.
                PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), pageUrl,
                        publisherBundle, 8468, true);
            }
        });

    }

    public static void jumpFeelingLists(FragmentActivity activity, String circleId,
            String bookId, String name) {
        // Carries circle id, book id and name, and sets newActivity for the router.
        Bundle fleelingbundle = new Bundle();
        fleelingbundle.putString("circleId", circleId);
        fleelingbundle.putString("bookId", bookId);
        fleelingbundle.putString("bookName", name);
        fleelingbundle.putBoolean("newActivity", true);
        String url = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2",
                "FeelingFragment");
        PluginRely.startActivityOrFragment(activity, url, fleelingbundle);
    }

    @VersionCode(11300)
    public static void onCompanyChanged(String oldCompanyId, String newCompanyId) {
        // Company auto-orders are cancelled first, then configuration is fetched again, then the
        // IM client cache is cleared when an IM client exists.
        cancelAllCompanyPayAutoOrder();
        ConfigPoller.getInstance().fetchNow();
        IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
        if (proxy != null) {
            IIMClient imClient = proxy.getIMClient();
            if (imClient != null) {
                imClient.clearCache();
            }
        }
    }

    @VersionCode(710)
    public static void eventUc(ArrayMap<String, String> params) {
    }

    @Deprecated
    @VersionCode(640)
    public static void netEvent(String route, ArrayMap<String, Object> params) {
    }

    @VersionCode(650)
    public static void oldEvent(String key, HashMap<String, String> params, boolean pre) {
    }

    @VersionCode(720)
    public static void netEvent(HashMap<String, Object> params, boolean pre) {
    }

    @VersionCode(640)
    public static void clickEvent(ArrayMap<String, String> clickConfig,
            boolean pre, EventConfig config) {
    }

    @VersionCode(10900)
    public static void openBookByBookId(int bookId) {
        // The open-book URL carries the book id and is signed, with bookId and usr passed as the
        // names for appendURLParamWithSign.
        String url =
                URL.appendURLParamWithSign(URL.OPEN_BOOK + "bookId=" + bookId,
                        "bookId", "usr");
        IPluginHttpListener listener = new IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int what, Object body, Object... params) {
                // Error events show a network toast; only a finished string body is parsed.
                if (what == HTTP_EVENT_ON_ERROR) {
                    showToast("网络不佳，请稍后再试");
                } else if (what == HTTP_EVENT_ON_FINISH_STRING) {
                    try {
                        String bodyS = String.valueOf(body);
                        JSONObject jsonObj = new JSONObject(bodyS);
                        int code = jsonObj.getInt("code");
                        String msg = jsonObj.optString("msg");
                        // Code 0 with a body runs the body as a JavaScript-action command. A
                        // non-zero code shows the server's msg. A missing code throws
                        // JSONException, which is only printed.
                        if (code == 0) {
                            JSONObject jsonBody = jsonObj.optJSONObject("body");
                            if (jsonBody != null) {
                                String json = jsonBody.toString();
                                invokeJavascriptActionDoCommend(json);
                            }
                        } else {
                            showToast(msg);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        // No caching and no cache listener.
        getUrlString(false, url, listener, null);
    }

    @VersionCode(10100)
    public static boolean isEnableDG() {
        return false;
    }

    @VersionCode(640)
    public static void addClubFeeCallback(ProxyVoiceActionCallback callback) {
        // Registers the shared fee proxy with DownloadController on every call, then adds the
        // plugin callback; removeClubFeeCallback removes only the plugin side.
        DownloadController.getInstance().addCallback(mClubFeeCallback);
        clubFeeCallbacks.add(callback);
    }

    @VersionCode(640)
    public static void removeClubFeeCallback(ProxyVoiceActionCallback callback) {
        clubFeeCallbacks.remove(callback);
    }

    @VersionCode(11400)
    public static HttpChannelContainer downloadFile(final String url, String savePath,
            final IPluginHttpListener listener, final Object... params) {
        // Downloads go to savePath with common URL parameters and no caching. A null listener, or
        // an exception while starting the download, returns null.
        if (listener == null) {
            return null;
        }
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest task, int message, Object value) {
                listener.onHttpEvent(message, value, params);
            }
        });
        try {
            request.download(URL.appendURLParamNoSign(url), savePath);
            return new HttpChannelContainer(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @VersionCode(640)
    public static void feeAsync(int bookId, int bookType, int chapterIndex,
            ProxyVoiceActionCallback callback) {
    }

    @VersionCode(640)
    public static void order(int bookType, int bookId, int chapterIndex, boolean doAfterLogin,
            OnOrderListener listener) {
        // Single-chapter convenience: the chapter index becomes a one-item list, with page
        // "detail" and autoOrder false.
        ArrayList<Integer> archives = new ArrayList<Integer>();
        archives.add(chapterIndex);
        order(bookType, bookId, "detail", archives, false, doAfterLogin, listener);
    }

    @VersionCode(710)
    public static void order(int bookType, final int bookId, String chapterPage,
            ArrayList<Integer> archives, boolean autoOrder, boolean doAfterLogin, final OnOrderListener listener) {

        // Any other book type returns without calling the listener at all.
        if (bookType != BOOKTYPE_VOICE
                && bookType != BOOKTYPE_VOICE2) { // 只支持有声
            return;
        }
        final int id = bookId;
        ActionCallback<BookInfo2> callback = new ActionCallback<BookInfo2>() {
            @Override
            public void onActionCancel(BookInfo2 result) {
                // OnBatchOrderListener extends OnOrderListener, so it is tested first. Batch
                // listeners get the result as a Bundle, plain ones get the error code. A null
                // listener matches neither branch and is never called.
                if (listener instanceof OnBatchOrderListener) {
                    ((OnBatchOrderListener) listener).onFail(id, BookInfo2.toBundle(result));
                } else if (listener instanceof OnOrderListener) {
                    listener.onFail(id, result.getErrorCode());
                }
            }

            @Override
            public void onActionFailed(BookInfo2 result) {
                // A failure whose exception message contains 网络 (network) also shows the general
                // network-error toast before the listener is told.
                if (result != null) {
                    Exception exception = result.exception;
                    if (exception != null) {
                        String msg = exception.getLocalizedMessage();
                        if (msg != null && msg.contains("网络")) {
                            PluginRely.showToast(APP.getString(R.string.network_general_error));
                        }
                    }
                }
                if (listener instanceof OnBatchOrderListener) {
                    ((OnBatchOrderListener) listener).onFail(id, BookInfo2.toBundle(result));
                } else if (listener instanceof OnOrderListener) {
                    // A null result is reported to a plain listener as error code 0.
                    listener.onFail(id, result == null ? 0 : result.getErrorCode());
                }
            }

            @Override
            public void onActionSuccess(BookInfo2 result) {
                if (listener instanceof OnBatchOrderListener) {
                    ((OnBatchOrderListener) listener).onSuccess(id, BookInfo2.toBundle(result));
                } else if (listener instanceof OnOrderListener) {
                    listener.onSuccess(id, result.getErrorCode());
                }
            }
        };

        DownloadController controller = DownloadController.getInstance();
        // companySystemType and updateTime are passed as 0; feeAsync lets callers set them.
        controller.order(bookType, bookId, archives, chapterPage, 0, autoOrder, 0, callback);
    }

    @VersionCode(610)
    public static void showAdd2BookListDialog(Context activity, String bookType, String[] ids,
            IPluginAddBook2BookListListener listener) {

    }

    public static String getDownloadFullIconPathHashCode(String downloadFullCoverPath) {
        return FileDownloadConfig.getDownloadFullIconPathHashCode(downloadFullCoverPath);
    }

    @VersionCode(640)
    public static void cancelNotificationClub() {
        VoiceNotifier.getInstance().dismiss();
    }

    /**
     * 设置字体
     */
    public static void setTypeface(Paint paint, String tag) {
        TypefaceApplier.getInstance().applyTypefaceIfTagged(paint, tag);
    }

    public static void setTypeface(TextView view, String tag) {
        TypefaceApplier.getInstance().applyTypefaceToView(view, tag);
    }

    public static void showAdd2BookListDialog(String bookType, String[] ids,
            IPluginAddBook2BookListListener listener) {
    }

    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener,
            String title, String msg, Context context, final Object... objs) {
        AlertDialogController dialog = new AlertDialogController();
        // The dialog's own event payload is dropped. The plugin listener gets the event code
        // together with the caller's objs, and with a null listener events are ignored.
        dialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                if (listener != null) {
                    listener.onEvent(event, objs);
                }
            }
        });
        dialog.showDialog(context, title, msg);
    }

    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener,
            View customView,
            String msg, Context context, final Object... objs) {
        AlertDialogController dialog = new AlertDialogController();
        dialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                if (listener != null) {
                    listener.onEvent(event, objs);
                }
            }
        });
        // Same wrapping as the title overload, but with a custom view in place of the title.
        dialog.showDialog(context, customView, msg);
    }

    @VersionCode(630)
    public static Drawable getThemeBackground() {
        return ThemeUtil.getThemeBackground();
    }

    @VersionCode(630)
    public static Drawable getStatusBarBackground() {
        return ThemeUtil.getStatusBarBackground();
    }

    @VersionCode(630)
    public static int getStatusBarCoverColor() {
        // Returns the same value as getStatusBarColor.
        return getStatusBarColor();
    }

    @VersionCode(630)
    public static int getColor(int resID) {
        return ThemeManager.getInstance().getColor(resID);
    }

    @VersionCode(630)
    public static Drawable getDrawable(int resID) {
        return ThemeManager.getInstance().getDrawable(resID);
    }

    @VersionCode(730)
    public static boolean isTransparentStatusBarAble(Activity activity) {
        // Any activity that is not an ActivityBase, including null, reports false.
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        }
        return false;
    }

    /**
     * 是否需要当前页面状态栏覆盖颜色
     */
    @VersionCode(660)
    public static boolean needDrawStatusBarCover() {
        return StatusBarHelper.isLightStatusBarMode();
    }

    /**
     * 状态栏颜色
     */
    public static int getStatusBarColor() {
        return StatusBarHelper.getStatusBarColor();
    }

    public static boolean supportSetStatusBarMode() {
        return StatusBarHelper.supportsImmersive();
    }

    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    public static void setTitleIconToBookShelf(ImageView img, Context activity,
            final BaseFragment fragment) {
        // Icon visibility depends on the cover-stack size and the host activity: 0 hides it, 1
        // shows it only outside the bookshelf, 2 or more shows it. For example, count 1 in
        // ActivityBookShelf is hidden, while count 1 in another activity is shown.
        int count = fragment.getCoverFragmentManager().getFragmentCount();
        if (count <= 1 && !(count == 1 && !(fragment.getActivity() instanceof ActivityBookShelf))) {
            img.setVisibility(View.GONE);
            return;
        }
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.icon_online_home);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Inside the bookshelf the cover stack is cleared back to its root; elsewhere the
                // whole activity is finished. The click is then reported as a tracking event.
                if (fragment.getActivity() instanceof ActivityBookShelf) {
                    fragment.getCoverFragmentManager().clearTop();
                } else {
                    fragment.getActivity().finish();
                }
                EventInfo event = new EventInfo();
                event.page = fragment.getEventPageUrl();
                event.report_type = "click";
                event.res_type = "a_lis-book_por";
                event.res_name = "关联听书入口";
                PluginRely.event(event);
            }
        });
    }

    /**
     * 时间控件，3分钟，5分钟，10分钟...
     */
    @VersionCode(20900)
    public static int getTimeSelectPosition() {
        return TtsUtils.getSelectedType();
    }

    /**
     * 获取朗读模式
     */
    @VersionCode(20900)
    public static int getTTSMode() {
        // 0 and 1 are the modes written by setCertainOfflineVoice and setCertainOnlineVoice
        // respectively.
        return ConfigMgr.getInstance().getReadConfig().mTTSMode;
    }

    /**
     * 获取当前tts在线音色
     */
    @VersionCode(20900)
    public static String getCurOnlineVoice() {
        return ConfigMgr.getInstance().getReadConfig().mTTSVoiceO;
    }

    /**
     * 获取当前tts离线音色
     */
    @VersionCode(20900)
    public static String getCurOfflineVoice() {
        return ConfigMgr.getInstance().getReadConfig().mTTSVoiceL;
    }

    /**
     * 时间控件，3分钟，5分钟，10分钟...
     */
    @VersionCode(20900)
    public static void setTimeSelectPosition(int position) {
        TtsUtils.setSelectedType(position);
    }

    @VersionCode(20900)
    public static void openTTSByManRead(final int bookid, final BaseFragment fg) {
        // Books already on the shelf open the TTS player right away. Otherwise the chapter fee is
        // requested first, and the player opens from the downloaded chapter file (TtsChapterFeeListener).
        if (isExistInBookshelf(24, bookid)) {
            /*书架中有该书*/
            BookItem book = DBAdapter.getInstance().queryBookID(bookid, 24);
            // Builds the save bean from the shelf row's file, read position and cover, saves it,
            // then opens the player; the calling fragment, if any, is finished without animation.
            TTSSaveBean mSaveBean = TtsUtils.createSaveBean(bookid, book.mFile, book.mReadPosition, 0,
                    "", false, book.mCoverPath);
            TtsUtils.saveBean(mSaveBean);
            TtsManager.openPlayerFragment(mSaveBean, false, false);
            if (fg != null) {
                fg.finishWithoutAnimation();
            }
        } else {
            // A progress dialog is shown before the fee request, and TtsChapterFeeListener
            // receives the book id and fragment.
            APP.showProgressDialog(APP.getString(R.string.dealing_tip));
            OnlineDownloadManager.getInstance().requestChapFeeWithListener(bookid, 1, new TtsChapterFeeListener(bookid, fg));
        }
    }

    /**
     * 根据TTS contenthash获取当前朗读到的章节
     */
    @VersionCode(20900)
    public static int getTTSContentHash(String contenthash) {
        return TtsManager.getInstance().findChapterIndex(contenthash);
    }

    /**
     * 获取朗读书籍id
     */
    @VersionCode(20900)
    public static String getTTSListenBookId() {
        return TtsManager.currentBookId();
    }

    /**
     * 根据chapterId/chapterIndex获取朗读到的位置
     */
    @VersionCode(20900)
    public static int getChapterVersionId(int chapterId) {
        // Returns -1 when no TTS manager exists.
        if (TtsManager.getInstance() == null) {
            return -1;
        }
        return TtsManager.getInstance().getPositionIndex(chapterId);
    }

    /**
     * 获取上一章或下一章名
     */
    @VersionCode(20900)
    public static String getNextChapterPosition(int chapterId) {
        // Returns null when no TTS manager exists.
        if (TtsManager.getInstance() == null) {
            return null;
        }
        return TtsManager.getInstance().getChapterName(chapterId);
    }

    /**
     * 本地校验contentHash通知重新下载失败的章节
     */
    @VersionCode(20900)
    public static void delAndReDownloadChapterWhenCheckHashFail(int bookID, int index) {
        TtsManager.getInstance().handleHashFailure(bookID, index);
    }

    /**
     * 是否支持64位
     */
    @VersionCode(20410)
    public static boolean isSupportAbi64() {
        return JNIUtil.isArm64V8a();
    }

    /**
     * 设置某个在线音色
     */
    @VersionCode(20900)
    public static void setCertainOnlineVoice(String voiceAssetID, String name) {
        // Empty ids are ignored. Otherwise mode 1 is selected, and the id and name are each
        // written both as a field and through the matching change method, in that order.
        if (TextUtils.isEmpty(voiceAssetID)) {
            return;
        }
        Config_Read config_read = ConfigMgr.getInstance().getReadConfig();
        config_read.changeTTSModeTo(1);
        config_read.mTTSVoiceO = voiceAssetID;
        config_read.changeTTSVoiceOnlineTo(voiceAssetID);
        config_read.mTTSNameO = name;
        config_read.changeTTSVoiceNameOnlineTo(name);


    }

    /**
     * 设置某个离线音色
     */
    @VersionCode(20900)
    public static void setCertainOfflineVoice(String voiceAssetID, String name) {
        if (TextUtils.isEmpty(voiceAssetID)) {
            return;
        }
        Config_Read config_read = ConfigMgr.getInstance().getReadConfig();
        // Mirror of setCertainOnlineVoice for local voices, selecting mode 0.
        config_read.changeTTSModeTo(0);
        config_read.mTTSVoiceL = voiceAssetID;
        config_read.changeTTSVoiceLocalTo(voiceAssetID);
        config_read.mTTSNameL = name;
        config_read.changeTTSVoiceNameLocalTo(name);

    }

    @VersionCode(20900)
    public static void stopTTSPlay() {
        TtsManager.applyBehavior(BID.StopReason.audioFoucs);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context context, String keyword, int searchFrom) {
        PluginFactory.launchSearchPlugin(context, keyword, searchFrom);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context context) {
        // Uses search source 6; jumpToSearchResult uses 3 with a keyword and 0 without.
        PluginFactory.launchSearchPlugin(context, 6);
    }

    @VersionCode(650)
    public static void runOnUiThread(Runnable runnable) {
        // Posts through the application object, so no activity is needed.
        IreaderApplication.getInstance().runOnMainThread(runnable);
    }

    /**
     * 检查到账户状态异常，触发修复
     */
    @VersionCode(11700)
    public static void fixInvalidAccount() {
        Account.getInstance().clearAccount();
    }

    /**
     * 上传头像
     */
    @VersionCode(650)
    public static void uploadIcon(ActivityBase activity) {
        // Scales the picture at the icon URI and uploads it with recoverFileName true.
        UploadIconUtil.uploadIcon(activity, UploadIconUtil.scaleOriginPic(UploadIconUtil.getIconUri().toString()), true);
    }

    /**
     * 上传头像,认证用
     * @param uploadUrl 地址,必须得传
     * @param path 路径,必须得传
     * @param recoverFileName 是否还原到自己的文件上传
     */
    public static void uploadIcon(ActivityBase activity, String uploadUrl, String path, boolean recoverFileName) {
        // Needs an activity, a non-empty upload URL and an existing file; otherwise nothing
        // happens. The URL goes into a static field of UploadIconUtil that this class never
        // resets, so it outlives the call.
        if (activity != null && !StringUtil.isEmpty(uploadUrl) && FILE.isExist(path)) {
            UploadIconUtil.mUploadUrl = uploadUrl;//设置上传地址
            UploadIconUtil.uploadIcon(activity, UploadIconUtil.scaleOriginPic(path), recoverFileName);
        }
    }

    /**
     * 是否支持联动书架
     */
    @VersionCode(20400)
    public static boolean isBookNewsSupport(boolean needInitStateIfNeed) {
        /**公司用户是不支持上书架才对**/
        if (isCompanyUser()) {
            // Company users limited to company content are always unsupported; every other user
            // follows BookNewsStateManager.
            if (isOnlyShowCompany()) {
                return false;
            }
        }
        return BookNewsStateManager.isBookNewsSupport(needInitStateIfNeed);
    }

    /**
     * 是否支持联动书架
     */
    @VersionCode(20100)
    public static boolean isBookNewsSupport() {
        /**公司用户是不支持上书架才对**/
        if (isCompanyUser()) {
            if (isOnlyShowCompany()) {
                return false;
            }
        }
        return BookNewsStateManager.isBookNewsSupport();
    }

    /**
     * 更新联动书架 是否支持本地位置数据
     */
    @VersionCode(20000)
    public static void updateBookNewsModeLocalPosition(boolean isBookNewsSupport, boolean isNeedRresh) {
        BookNewsStateManager.updateBookNewsModeLocalPosition(isBookNewsSupport, isNeedRresh);
    }

    /**
     * 书架引导是否该显示,true为显示提示框
     */
    @VersionCode(20300)
    public static boolean isCheckShowGuideForOlderUsr(final String uniqueKey) {
        return GuideManager.shouldShowGuide(uniqueKey);
    }

    /**
     * 调引导
     */
    @VersionCode(20300)
    public static GuidePop showGuideView(View targetView, String imageName, String description) {

        GuidePopManager guidePopManager = new GuidePopManager();

        return guidePopManager.showModeGuide(targetView, imageName, description);
    }

    public static void jumpSetting() {
        SettingHelper.startHomeSetting(null);
    }

    @VersionCode(20100)
    public static void jumpSetting(Bundle publisherBundle) {
        SettingHelper.startHomeSetting(publisherBundle);
    }

    @VersionCode(20100)
    public static void jumpSettingForResult(Bundle publisherBundle, int requestCode) {
        SettingHelper.startHomeSettingForResult(publisherBundle, requestCode);
    }

    /**
     * 数据解析，调用统一方法
     */
    public static final <T> T jsonToObject(String json, Class<T> clazz)
            throws JSONCodeException, JSONException {
        // Both parsers go through JsonMapper; the deprecated parseObject and parseArray below call
        // fastjson directly.
        return JsonMapper.parseObject(json, clazz);
    }

    /**
     * 数据解析，调用统一方法
     */
    public static final <T> List<T> jsonToArray(String json, Class<T> clazz)
            throws JSONCodeException, JSONException {
        return JsonMapper.parseList(json, clazz);
    }

    @VersionCode(20810)
    public static void changeMode(boolean mode) {
        TeenagerModeManager.getInstance().changeMode(mode);
    }

    /**
     * 当前是否在书架页
     */
    @VersionCode(750)
    public static boolean isInBookShelf() {
        return MainTabs.isShelfTab();
    }

    public static void setBookDetailWindowAnim(Window window) {
        PluginUtil.setBookDetailWindowAnim(window);
    }

    @VersionCode(20300)
    public static int getDialogWindowAnimBottomComplete() {
        return R.style.Animation_ZYDialog_Bottom_Complete;
    }

    @VersionCode(11800)
    public static List<String> getBookShelfPDFBookPath() {
        return DBAdapter.getInstance().queryPDFBookPath();
    }

    /**
     * 社区功能是否可用
     */
    @VersionCode(11200)
    public static boolean getCommunityState() {
        // Logged-out users and teenager mode disable community features before the account switch
        // is even read.
        if (!isLoginSuccess() || TeenagerModeManager.getInstance().isTeenagerMode()) {
            return false;
        }

        return Account.getInstance().isCommunitySwitchOn();
    }

    /**
     * 加载普通图片
     */
    @VersionCode(79000)
    public static void loadImage(String imageUrl, ZyImageLoaderListener listener, final int maxWidth,
                                 final int maxHeight, Bitmap.Config decodeConfig) {
        // The image-loading overloads forward to ZyImageLoader. Those taking a view or target
        // return without loading when it is null; the listener- and URI-based ones pass their
        // arguments straight through.
        ZyImageLoader.getInstance().get(imageUrl, listener, maxWidth,
                maxHeight, decodeConfig);
    }

    /**
     * 下载图片并缓存
     */
    @VersionCode(79000)
    public static void downloadImage(String url, String cacheKey, ZyImageLoaderListener listener,
                                     int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        ZyImageLoader.getInstance().downloadImage(url, cacheKey, listener, maxWidth,
                maxHeight, decodeConfig);
    }

    /**
     * 加载普通图片
     */
    @VersionCode(79000)
    public static void loadImage(ImageView view, String imageUrl, int defaultId, int maxWidth, int maxHeight, Drawable drawable, Bitmap.Config decodeConfig) {
        if (view == null) {
            return;
        }
        ZyImageLoader.getInstance().get(view, imageUrl, defaultId, maxWidth, maxHeight, drawable, decodeConfig);
    }

    /**
     * 下载图片并缓存
     */
    @VersionCode(79000)
    public static void downloadImage(String url, String cacheKey, int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        ZyImageLoader.getInstance().downloadImage(url, cacheKey, maxWidth, maxHeight, decodeConfig);
    }

    /**
     * 加载普通图片
     */
    @VersionCode(79000)
    public static void loadImage(ImageView view, String imageUrl, int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        if (view == null) {
            return;
        }
        ZyImageLoader.getInstance().get(view, imageUrl, maxWidth, maxHeight, decodeConfig);
    }

    /**
     * 加载普通图片
     */
    @Deprecated
    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView view, String imageUrl, int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        if (view == null) {
            return;
        }
        ZyImageLoader.getInstance().get(view, imageUrl, maxWidth, maxHeight, decodeConfig);
    }
    /**
     * 加载普通图片
     */
    @Deprecated
    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView view, String imageUrl, int defaultId, int maxWidth, int maxHeight, Drawable drawable, Bitmap.Config decodeConfig) {
        if (view == null) {
            return;
        }
        ZyImageLoader.getInstance().get(view, imageUrl, defaultId, maxWidth, maxHeight, drawable, decodeConfig);
    }

    @VersionCode(11510)
    public static void downloadImage(final Uri uri, String cacheKey, ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        ZyImageLoader.getInstance().downloadImage(uri, cacheKey, listener, maxWidth, maxHeight, config);
    }

    @VersionCode(11510)
    public static void loadImage(final Uri uri, ZyImageLoaderListener listener, int maxWidth, int maxHeight) {
        ZyImageLoader.getInstance().get(uri, listener, maxWidth, maxHeight);
    }

    @VersionCode(20800)
    public static void loadImage(BitmapCustomViewTarget7400 target, String url, int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        if(target == null){
            return;
        }
        ZyImageLoader.getInstance().get(target, url, maxWidth, maxHeight, decodeConfig);
    }

    @VersionCode(20800)
    public static void loadImage(BitmapCustomViewTarget7400 target, String url, int defaultId, int maxWidth, int maxHeight, Drawable drawable, Bitmap.Config decodeConfig) {
        if(target == null){
            return;
        }
        ZyImageLoader.getInstance().get(target, url, defaultId, maxWidth, maxHeight, drawable, decodeConfig);
    }

    /**
     * 数字字体
     */
    public static Typeface getTypefaceNumber() {
        // Loaded lazily from the app's assets. A failure is swallowed and leaves the field null,
        // so the next call tries again and callers may receive null.
        if (typefaceNumber == null) {
            try {
                typefaceNumber =
                        Typeface.createFromAsset(APP.getAppContext().getAssets(), "Number.ttf");
            } catch (Exception e) {
            }
        }
        return typefaceNumber;
    }

    public static Typeface getTypefaceNumberWide() {
        if (typefaceNumberWide == null) {
            try {
                typefaceNumberWide =
                        Typeface.createFromAsset(APP.getAppContext().getAssets(), "NumberWide.ttf");
            } catch (Exception e) {
            }
        }
        return typefaceNumberWide;
    }

    /**
     * Lazy caches for getTypefaceNumber and getTypefaceNumberWide; being public, any code may
     * replace them.
     */
    public static Typeface typefaceNumber;
    public static Typeface typefaceNumberWide;

    /**
     * addDownloadStateCallback does not use this set; it registers with BatchDownloaderManager
     * directly.
     */
    @VersionCode(640)
    public static Set<OnDownloadStateChangedListener> downloadStateListeners = new LinkedHashSet<OnDownloadStateChangedListener>();
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while the proxy iterates, because
     * each loop walks a snapshot.
     */
    public static CopyOnWriteArrayList<OnPlayStateChangedListener> playStateListeners = new CopyOnWriteArrayList<PluginRely.OnPlayStateChangedListener>();

    /**
     * One proxy shared by every addPlayStateCallback call. Each event converts the ChapterBean
     * with bean2Bundle once per listener and calls the matching OnPlayStateChangedListener method.
     */
    @VersionCode(640)
    public static BasePlayerListener playStateProxyCallback = new BasePlayerListener() {

        @Override
        public void loadFeeTasker(ChapterBean task) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.loadFeeTasker(task.bean2Bundle());
            }
        }

        public void onPlayerStateChanged(ChapterBean task, int state) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.onPlayerStateChanged(task.bean2Bundle(), state);
            }
        }

        @Override
        public void onBufferingProgressChanged(ChapterBean task, int precent) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.onBufferingProgressChanged(task.bean2Bundle(), precent);
            }
        }

        @Override
        public void onPlayerStateChanged(ChapterBean task, String message, int state) {
            // Only this handler skips listeners when the chapter is null, and the message argument
            // is not forwarded.
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                if(task!=null)listener.onPlayerStateChanged(task.bean2Bundle(), state);
            }
        }

        @Override
        public void loadPlayTaskerFinish(ChapterBean task, String message) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.loadPlayTaskerFinish(task.bean2Bundle());
            }
        }

        @Override
        public void loadPlayTasker(int what, int position) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.loadPlayTasker(what, position);
            }
        }

        @Override
        public void onPlayPositionChanged(ChapterBean task, int position) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.onPlayPositionChanged(task.bean2Bundle(), position);
            }
        }

        @Override
        public void onMediaError(int bookPosition, int bookId, Exception e) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.onMediaError(bookPosition, bookId, e);
            }
        }

        public void loadPlayTaskerFinish(ChapterBean task) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.loadPlayTaskerFinish(task.bean2Bundle());
            }
        }

        @Override
        public void onMediaParepared(ChapterBean task, int playTime) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.onMediaParepared(task.bean2Bundle(), playTime);
            }
        }

        @Override
        public void cancel(int what, int position) {
            for (OnPlayStateChangedListener listener : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateListeners()) {
                listener.cancel(what, position);
            }
        }
    };

    /**
     * Plugin-side view of player events, with chapters delivered as Bundles built by bean2Bundle.
     */
    @VersionCode(640)
    public interface OnPlayStateChangedListener {
        void onPlayerStateChanged(Bundle bundle, int oldState);

        void loadFeeTasker(Bundle bundle);

        void loadPlayTasker(int postion, int bookId);

        void loadPlayTaskerFinish(Bundle bundle);

        void onMediaParepared(Bundle bundle, int position);

        void onPlayPositionChanged(Bundle bundle, int position);

        void onBufferingProgressChanged(Bundle bundle, int percent);

        void cancel(int what, int position);

        void onMediaError(int bookPosition, int bookId, Exception e);
    }

    /**
     * Download events keyed by book id and chapter position, registered through
     * addDownloadStateCallback.
     */
    @VersionCode(640)
    public interface OnDownloadStateChangedListener {

        void onWait(int bookId, int position);

        void onStart(int bookId, int position);

        void onStop(int bookId, int position);

        void onProgressChanged(int bookId, int position, int percent);

        void onCompleted(int bookId, int position);

        void onError(int bookId, int position, Exception e);

        void onCancelFee(int bookId, int position);

        void onLoadTasker(int bookId, int position);
    }

    /**
     * Plain result of order(): the book id given to order, plus an int from
     * BookInfo2.getErrorCode, or 0 for a null failure result.
     */
    @VersionCode(640)
    public interface OnOrderListener {
        void onSuccess(int bookId, int chapterIndex);

        void onFail(int bookId, int errorCode); // 可以获取错误信息
    }

    /**
     * Batch variant that receives the whole BookInfo2 as a Bundle; order() checks for it before
     * the plain interface.
     */
    @VersionCode(710)
    public interface OnBatchOrderListener extends OnOrderListener{
        void onSuccess(int bookId, Bundle bundle);

        void onFail(int bookId, Bundle bundle); // 可以获取错误信息
    }
    @VersionCode(742)
    public static void addLimitFree(String activationCode, long endDate) {
    }

    /**
     * Shared proxy handed to DownloadController by addClubFeeCallback. It converts each result to
     * a Bundle and calls the matching method on every registered plugin callback.
     */
    @VersionCode(640)
    public static ActionCallback<BookInfo2> mClubFeeCallback = new ActionCallback<BookInfo2>() {
        @Override
        public void onActionSuccess(BookInfo2 result) {
            for (ProxyVoiceActionCallback callback : (Set<ProxyVoiceActionCallback>) getClubFeeCallbacks()) {
                callback.onActionSuccess(BookInfo2.toBundle(result));
            }
        }

        @Override
        public void onActionFailed(BookInfo2 result) {
            for (ProxyVoiceActionCallback callback : (Set<ProxyVoiceActionCallback>) getClubFeeCallbacks()) {
                callback.onActionFailed(BookInfo2.toBundle(result));
            }
        }

        @Override
        public void onActionCancel(BookInfo2 result) {
            for (ProxyVoiceActionCallback callback : (Set<ProxyVoiceActionCallback>) getClubFeeCallbacks()) {
                callback.onActionCancel(BookInfo2.toBundle(result));
            }
        }
    };

    /**
     * A HashSet, so a callback added twice is stored once and iteration order is unspecified.
     */
    @VersionCode(640)
    public static Set<ProxyVoiceActionCallback> clubFeeCallbacks = new HashSet<ProxyVoiceActionCallback>();

    public static Set getClubFeeCallbacks() {
        return clubFeeCallbacks;
    }

    /**
     * Copy-on-write like playStateListeners, so a callback may remove itself from inside
     * clockTimer or clockTimerFinish.
     */
    @VersionCode(640)
    public static CopyOnWriteArrayList<ProxyAlarmClockCallback> clockTimerCallbacks = new CopyOnWriteArrayList<PluginRely.ProxyAlarmClockCallback>();

    public static CopyOnWriteArrayList getClockTimerCallbacks() {
        return clockTimerCallbacks;
    }

    static {
        // 定时器回调转发给插件
        SleepTimer.getInstance().addListener(new SleepTimer.ClockListener() {

            // Registered once, when the class is initialised, and never removed. SleepTimer events
            // reach clockTimerCallbacks only after something has loaded PluginRely.
            @Override
            public void clockTimerFinish() {
                for (ProxyAlarmClockCallback callback : (CopyOnWriteArrayList<ProxyAlarmClockCallback>) getClockTimerCallbacks()) {
                    callback.clockTimerFinish();
                }
            }

            @Override
            public void clockTimer(long currost) {
                for (ProxyAlarmClockCallback callback : (CopyOnWriteArrayList<ProxyAlarmClockCallback>) getClockTimerCallbacks()) {
                    callback.clockTimer(currost);
                }
            }
        });
    }

    /**
     * clockTimer receives the value SleepTimer passes on each tick, unchanged.
     */
    @VersionCode(640)
    public interface ProxyAlarmClockCallback {
        void clockTimer(long curost);

        void clockTimerFinish();
    }

    /**
     * Bundle form of the DownloadController fee callbacks, filled in by mClubFeeCallback.
     */
    @VersionCode(640)
    public interface ProxyVoiceActionCallback {
        void onActionSuccess(Bundle bundle);

        void onActionFailed(Bundle bundle);

        void onActionCancel(Bundle bundle);
    }

    @VersionCode(640)
    public static int getAudioCount(int bookId) {
        // Counts type 27; getProgramCounts takes the type explicitly.
        return AssetUtil.getCount(27, bookId);
    }

    @VersionCode(710)
    public static int getProgramCounts(int type, int bookId){
        return AssetUtil.getCount(type, bookId);
    }

    public static Bitmap volleyGet(Context context, int resId) {
        return VolleyLoader.getInstance().get(context, resId);
    }

    public static Bitmap getCachedBitmap(final String cacheKey, int maxWidth, int maxHeight) {
        return VolleyLoader.getInstance().getCachedBitmap(cacheKey, maxWidth, maxHeight);
    }

    public static Bitmap getCachedBitmap(final String cacheKey) {
        return VolleyLoader.getInstance().getCachedBitmap(cacheKey);
    }

    public static void volleyGetWh(final IPluginVolleyLoaderListener listener, String url,
            final String cacheKey, int maxWidth, int maxHeight, final Object... params) {
        // A null listener means no request is made.
        if (listener == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                // Errors are forwarded only when the error carries the same cache key; a null
                // error is ignored.
                if (error != null && error.mCacheKey.equals(cacheKey)) {
                    listener.onFail(params);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Null or recycled bitmaps are dropped without telling the listener, so neither
                // success nor failure is reported for them.
                if (response.mBitmap == null || response.mBitmap.isRecycled()) {
                    return;
                }
                // 要使得当前有效View与数据响应是对应的才显示正确
                if (response.mCacheKey.equals(cacheKey)) {
                    listener.onSuccess(response.mBitmap, params);
                }
            }
        }, maxWidth, maxHeight);

    }

    @VersionCode(620)
    public static void volleyGetWh(ImageListener listener, String url, String cacheKey) {
        volleyGetWh(listener, url, cacheKey, 0, 0);
    }

    public static LocalSearchBookInfo[] searchLocalBook(String keyWord) {
        // The keyword is stored on the searcher before searching, then each shelf item becomes a
        // LocalSearchBookInfo. A null or empty result returns null rather than an empty array, and
        // null items leave null slots.
        LocalBookSearcher.getInstance().updateKeyword(keyWord);
        ArrayList<BookShelfItem> books = LocalBookSearcher.getInstance().search(keyWord);
        if (books != null && books.size() > 0) {
            LocalSearchBookInfo[] localInfos = new LocalSearchBookInfo[books.size()];
            for (int i = 0; i < books.size(); i++) {
                BookShelfItem book = books.get(i);
                if (book != null) {
                    LocalSearchBookInfo info = new LocalSearchBookInfo();
                    // uuid becomes the book path and nameKey becomes the cover path.
                    info.mID = book.cacheId;
                    info.mBookName = book.bookName;
                    info.mBookPath = book.uuid;
                    info.mCoverPath = book.nameKey;
                    info.mType = book.bookType;
                    info.mBookId = book.bookId;
                    info.mBookAuth = book.author;
                    // Status 0 and any value outside 0 to 3 map to 4, while 1, 2 and 3 keep their
                    // value; for example 2 stays 2 and 7 becomes 4.
                    switch (book.weixinSource.status) {
                        case 0: {
                            info.mDownloadStatus = 4;
                            break;
                        }
                        case 1: {
                            info.mDownloadStatus = 1;
                            break;
                        }
                        case 2: {
                            info.mDownloadStatus = 2;
                            break;
                        }
                        case 3: {
                            info.mDownloadStatus = 3;
                            break;
                        }
                        default: {
                            info.mDownloadStatus = 4;
                            break;
                        }
                    }
                    info.mDownloadPercent = book.weixinSource.progress;
                    localInfos[i] = info;
                }
            }
            return localInfos;
        }
        return null;
    }

    /**
     * 是否记算日历推送
     *
     * @return
     */
    public static boolean enablePushCalendar() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePushCalendar;
    }

    /**
     * 设置是否记算日历推送
     *
     */
    public static void enablePushCalendarSwitch(boolean enablePushCalendar) {
        ConfigMgr.getInstance().getGeneralConfig().changePushCalendar(enablePushCalendar);
    }

    public static long getLocalAllReadingTime() {
        return 0;
    }

    public static long getTodayReadingTime() {
        return 0;
    }

    public static boolean needShowPushCalendar(String date) {

        // True when date is after the limit date and not yet in the stored shown list. Both sides
        // are yyyyMMdd strings, whose fixed width makes string order match date order. The list
        // check is a substring test on the comma-joined value.
        if (date.compareTo(getCalendarPushLimitDate()) > 0
                && !SPHelperTemp.getInstance().getString("calendarTimeShown",
                "").contains(date)) {
            return true;
        }

        return false;
    }

    public static String getCalendarPushLimitDate() {

        // The limit is three days (259200000 ms) before DATE.getFixedTimeStamp(), formatted as
        // yyyyMMdd.
        long tMilli = DATE.getFixedTimeStamp() - 259200000L;
        String timeStr = Util.getTimeFormatStr(new Date(tMilli), "yyyyMMdd");
        return timeStr;
    }

    public static void setCalendarShown(String date) {

        String dateLimit = getCalendarPushLimitDate();
        // Dates on or before the limit are never recorded.
        if (date.compareTo(dateLimit) > 0) {
            // 已经申请的时间List
            String dt = SPHelperTemp.getInstance().getString("calendarTimeShown", "");

            // Rebuilds the list with the new date first, followed by at most two stored dates
            // still after the limit, in stored order; older or surplus entries are dropped.
            // Example: stored D1,D2,D3, all recent, becomes new,D1,D2; stored old,D2 becomes
            // new,D2.
            if (!dt.contains(date)) {
                String[] times = dt.split(",");
                int count = 2;

                for (int i = 0, len = times.length; i < len; i++) {
                    if (times[i].compareTo(dateLimit) > 0) {
                        date += "," + times[i];
                        count--;
                    }
                    if (count == 0) {
                        break;
                    }
                }

                // The rebuilt string replaces the stored list completely.
                SPHelperTemp.getInstance().setString("calendarTimeShown", date);
            }
        }
    }

    public static void reportCalendarPush(boolean enabled) {
        PushManager.setPushEnabled(enabled);
    }

    @VersionCode(10300)
    public static int getResId(int id) {
        // Returns -1 for any id outside the RESID_COMMON_* values.
        int resID = -1;
        switch (id) {
            // 空态 - 用户相关
            case RESID_COMMON_EMPTY_USER_RELATED:
                resID = R.drawable.empty_user_related;
                break;
            // 空态 - 无消息
            case RESID_COMMON_EMPTY_MESSAGE:
                resID = R.drawable.empty_message;
                break;
            // 空态 - 无藏书
            case RESID_COMMON_EMPTY_BOOK:
                resID = R.drawable.empty_book;
                break;
            // 空态 - 无网络
            case RESID_COMMON_EMPTY_NO_NET:
                resID = R.drawable.empty_nonet;
                break;
            // 空态 - 无记录
            case RESID_COMMON_EMPTY_RECORD:
                resID = R.drawable.empty_record;
                break;
            // 空态 - 无搜索结果
            case RESID_COMMON_EMPTY_SEARCH_RESULT:
                resID = R.drawable.search_no_result;
                break;
            // 空态 - 无优惠券
            case RESID_COMMON_EMPTY_VOUCHER:
                resID = R.drawable.empty_voucher;
                break;
            // 空态 - 用户页
            case RESID_COMMON_EMPTY_USER:
                resID = R.drawable.empty_user;
                break;
            // 空态 - 夜间无网络
            case RESID_COMMON_EMPTY_NO_NET_NIGHT:
                resID = R.drawable.empty_nonet_night;
                break;
            // 空态 - 无私聊
            case RESID_COMMON_EMPTY_NO_CHAT:
                resID = R.drawable.icon_empty_chat;
                break;

            case RESID_COMMON_EMPTY_NOT_FOUND:
                resID = R.drawable.empty_not_found;
                break;
        }
        return resID;
    }

    /**
     * 跳转到注册详情页
     */
    public static void jumpToRegistrationInformationPage(String usr, int requestCode,
            boolean needWaitting) {
        // Needs a current activity, a logged-in user and a company account; in any other case
        // nothing happens.
        if (getCurrActivity() == null) {
            return;
        }
        if (isLoginSuccess()) {
            if (isCompanyUser()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEnablePull", false);
                bundle.putBoolean("isShowTitleName", true);
                String url = appendURLParam(URL.URL_REGISTRATION_INFORMATION_PAGE);
                Map<String, String> map = new ArrayMap<String, String>();
                map.put("usr", Account.getInstance().getUserName());
                // The map holding the user name is signed, then serialised with usr passed as the
                // ignore name and appended after an ampersand.
                AccountTaskBase.putSignature(map);
                url = url + "&" + getUrledParamStr(map, "usr");
                startActivityOrFragmentForResult(APP.getCurrActivity(), url, bundle, requestCode,
                        needWaitting);
            }
        }
    }

    /**
     * 跳转搜索结果页
     */
    public static void jumpToSearchResult(String keyWord) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // searchFrom is 3 with a keyword and 0 without, and the keyword goes into the bundle only
        // when present.
        int searchFrom = 0;
        if (!TextUtils.isEmpty(keyWord)) {
            bundle.putString("keyWord", keyWord);
            searchFrom = 3;
        }
        PluginFactory.launchSearchPlugin(APP.getCurrActivity(), bundle, searchFrom);
    }

    /**
     * 提供给公司渠道使用
     */
    @VersionCode(11400)
    public static void addCompanyChangeCallback(CompanyInfoChangeCallback callback) {
        CompanyInfoNotifier.getInstance().addCallback(callback);
    }

    /**
     * 提供给公司渠道使用
     */
    @VersionCode(11400)
    public static void removeCompanyChangeCallback(CompanyInfoChangeCallback callback) {
        CompanyInfoNotifier.getInstance().removeCallback(callback);
    }

    /**
     * 判断是否是公司账户
     */
    @VersionCode(10500)
    public static boolean isCompanyUser() {
        // A company account means a non-empty company sign.
        return !StringUtil.isEmpty(Account.getInstance().getCompanySign());
    }

    /**
     * 公司账号是否已过期
     */
    @VersionCode(11700)
    public static boolean isCompanyExpired() {
        String endDate = Account.getInstance().getCompanyExpireTime();

        if (TextUtils.isEmpty(endDate)) {
            return false;
        }

        // The expiry string must be in JDBC timestamp form (yyyy-[m]m-[d]d hh:mm:ss[.f...]). Any
        // other format makes Timestamp.valueOf throw IllegalArgumentException, which is not caught
        // here.
        long end = Timestamp.valueOf(endDate).getTime();
        long now = DATE.getFixedTimeStamp();

        // Expired means strictly before the fixed timestamp; an equal time counts as not expired.
        return end < now;
    }

    /**
     * 获取公司的显示名称
     */
    @VersionCode(10500)
    public static String getUserCompanyDisplayZYName() {
        return Account.getInstance().getCompanyZyName();
    }

    /**
     * 判断是否仅展示公司账号内容
     */
    @VersionCode(10800)
    public static boolean isOnlyShowCompany() {
        return Account.getInstance().isOnlyShowCompany();
    }

    /**
     * 返回公司用户显示的名称
     */
    @VersionCode(10500)
    public static String getUserCompayDisplayName() {
        return Account.getInstance().getCompanyDisplayName();
    }

    /**
     * 返回公司用户的昵称
     */
    @VersionCode(11510)
    public static String getUserCompanyNick() {
        return Account.getInstance().getCompanyNick();
    }

    /**
     * 返回公司用户的用户名
     */
    @VersionCode(10500)
    public static String getUserCompanyUser() {
        return Account.getInstance().getCompanySign();
    }

    /**
     * 返回公司用户的ID
     */
    @VersionCode(11010)
    public static String getUserCompanyId() {
        return Account.getInstance().getCompanyId();
    }

    /**
     * 返回公司用户的对应推荐源
     *
     */
    @VersionCode(11000)
    public static int getUserCompanyRecommendSource() {
        return Account.getInstance().getRecommendSource();
    }

    public static boolean isVisitor() {
        return Account.getInstance().needsBinding();
    }

    /**
     * 公司用户账户信息的回调接口
     */
    @VersionCode(11400)
    public interface CompanyInfoChangeCallback {
        void onCompanyInfoChange(Bundle bundle);
    }

    /**
     * 获取当前所有处于自动订购的书籍信息
     */
    @VersionCode(10500)
    public static JSONArray getAutoOrderBookList() {
        return PayManager.collectAutoOrderBooks();
    }

    /**
     * 更新书籍自动订购状态
     */
    @VersionCode(10500)
    public static boolean updateAutoOrder(int bookID, boolean autoOrder) {
        // Writes the flag, mirrors it as 1 or 0 in PageStateStore, then clears the pending
        // auto-order; returns true in every case.
        PayManager.updateAutoOrderFlag(bookID, autoOrder);
        PageStateStore.getInstance().putState(bookID, (autoOrder ? 1 : 0));
        PayManager.getInstance().clearPendingAutoOrder();
        return true;
    }

    /**
     * 获取书籍自动订阅标示 1:自动订购 0:未自动订购
     */
    @VersionCode(670)
    public static int getAutoOrderSign(int bookID) {
        return PayManager.isAutoOrder(bookID) ? 1 : 0;
    }

    /**
     * 取消所有的自动订阅
     */
    @VersionCode(10500)
    public static boolean cancelAllAutoOrder() {
        // Clears every auto-order, every stored page state and the pending order.
        PayManager.clearAutoOrder();
        PageStateStore.getInstance().clearStates();
        PayManager.getInstance().clearPendingAutoOrder();
        return true;
    }

    /**
     * 取消所有公司渠道的自动订阅
     */
    @VersionCode(11300)
    public static boolean cancelAllCompanyPayAutoOrder() {
        // Company variant: clears only confirmed auto-orders, removes completed page states, and
        // keeps the lock while clearing the pending order.
        PayManager.clearConfirmedAutoOrder();
        PageStateStore.getInstance().removeCompleted();
        PayManager.getInstance().clearPendingAutoOrderKeepLock();
        return true;
    }

    @VersionCode(710)
    public static void loadBookInfo(int bookId, int type, final int updateTime,
            final OnLoadBookInfoListener listener) {
        AssetUtil.loadBookInfo(type, bookId, updateTime,  listener);
    }

    /**
     * 加载目录
     *
     */
    @VersionCode(710)
    public static void loadChapterList(int type, final int bookId, int updateTime, final int start, final OnChapterLoadListener listener, final int size) {
        // Only types 26 and 27 are loaded; for other types the listener is never called.
        if (type == 26 || type == 27) {
            AssetUtil.loadChapterList(type, bookId,  updateTime,  start, listener, size);
        }
    }

    @VersionCode(710)
    public static void feeAsync(int type, int bookId, ArrayList<Integer> archives, String chapterPage, int companySystemType,
            boolean autoOrder, int updateTime, ActionCallback<BookInfo2> callback) {
        DownloadController controller = DownloadController.getInstance();
        // The same DownloadController.order call that order() makes, but with the caller's company
        // system type, update time and raw BookInfo2 callback.
        controller.order(type, bookId, archives, chapterPage, companySystemType, autoOrder, updateTime, callback);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry() {
        AudioPlayEntryUtils.refreshEntry();
    }

    /**
     * 更新当前播放音乐是否在播放
     *
     */
    @VersionCode(720)
    public static void updateAudioPlayEntry(boolean isPlaying, Bundle bundle) {
        AudioPlayEntryUtils.onPlayStateChanged(isPlaying, bundle);
    }

    @Deprecated
    @VersionCode(680)
    public static void addViewAudioPlayEntry(final PlayTrendsView mTrendsView) {
        AudioPlayEntryUtils.addView(mTrendsView);
    }

    @VersionCode(680)
    public static void removeViewAudioPlayEntry(final PlayTrendsView mTrendsView) {
        AudioPlayEntryUtils.removeView(mTrendsView);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry(int bookId, int type) {
        AudioPlayEntryUtils.onPageChanged(bookId, type);
    }

    @VersionCode(10600)
    public static void addViewAudioPlayEntry(final PlayTrendsView mTrendsView,
            BaseFragment fragment) {
        AudioPlayEntryUtils.addView(mTrendsView, fragment);
    }

    @VersionCode(750)
    public static String getWorkDir() {
        return PATH.getWorkDir();
    }

    @VersionCode(640)
    public static void hideProgressDialog(Activity activity) {
        // An ActivityBase manages its own dialog; anything else, including null, uses the
        // application-level one.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }
    }

    @VersionCode(640)
    public static void showProgressDialog(Activity activity, String message) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).showProgressDialog(message);
        } else {
            APP.showProgressDialog(message);
        }
    }

    public static void event(String route, HashMap<String, String> params, boolean lower) {
    }

    @VersionCode(620)
    public static void event(String key, ArrayMap<String, String> params, boolean lower, EventConfig config) {
    }

    public static void event(String route, String spm) {
    }

    public static void event(String route, HashMap<String, String> params) {
    }

    @VersionCode(620)
    public static void event(String route, String spm, EventConfig config) {
    }


    public static void event(String route, int needCut) {
    }

    @VersionCode(730)
    public static void clickEvent(EventMapData mapData) {
    }

    /**
     * 获取实时时间或者手机时间
     */
    @VersionCode(742)
    public static long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    @VersionCode(730)
    public static void showEvent(EventMapData mapData) {

    }

    @VersionCode(640)
    public static void showEvent(ArrayMap<String, String> clickConfig, boolean checkDay, EventConfig config) {
    }

    @VersionCode(742)
    public static int getAPIVersion() {
        return apiVersion;
    }

    /**
     * 修复登录异常
     */
    public static void tryFixAccount() {
        AccountTaskBase.onLoginSucceeded();
    }

    /**
     * 共通routerCode组件页面列表
     */
    @VersionCode(750)
    public static BaseFragment getFragment(String routerCode, Bundle bundle) {
        return PageRouter.createFragment(routerCode, bundle);
    }

    /**
     * 依据routerCode共通跳转指定插件内页面
     */
    @VersionCode(720)
    public static BaseFragment getPluginFragment(String routerCode, Bundle bundle) {
        return PageRouter.createPluginFragment(routerCode, bundle);
    }

    @VersionCode(11800)
    public static boolean isCanImmersive(Activity activity) {
        return DeviceInfor.isCanImmersive(activity);
    }

    public static ArrayList<BookExtraInfo> getLocalBookInfo(String oldName, String oldAuth, String mediaType) {
        return null;
    }

    public static void openLocalBook(LocalSearchBookInfo localSearchBookInfo, ClearInvalidBookListener clearInvalidBookListener) {
    }

    @VersionCode(730)
    public static void initEmotDrawableCallback(CharSequence text, View parent) {
        ZyEditorHelper.initEmotDrawableCallback(text, parent);
    }

    @VersionCode(730)
    public static String getClipTextFromSpanned(CharSequence text) {
        return ZyEditorHelper.getClipTextFromSpanned(text);
    }

    public static Spanned fromHtml(String source, int topicMode, int topicSize) {
        return ZyEditorHelper.fromHtml(source, topicMode, topicSize);
    }

    @VersionCode(730)
    public static Spanned fromHtml(String source, int topicMode) {
        return ZyEditorHelper.fromHtml(source, topicMode);
    }

    @VersionCode(730)
    public static String fromHtmlOnlyHandleEmot(String html) {
        // Uses mode 3 and converts the result to plain text, so span styling is lost.
        return ZyEditorHelper.fromHtml(html, 3).toString();
    }

    /**
     * 设置数据
     */
    @VersionCode(730)
    public static void setSPString(String key, String value) {
        SPHelperTemp.getInstance().setString(key, value);
    }

    /**
     * 获取数据
     */
    @VersionCode(730)
    public static String getSPString(String key, String defaultValue) {
        return SPHelperTemp.getInstance().getString(key, defaultValue);
    }

    /**
     * 获取数据
     */
    @VersionCode(730)
    public static boolean getSPBoolean(String key, boolean defaultValue) {
        return SPHelperTemp.getInstance().getBoolean(key, defaultValue);
    }

    /**
     * 设置数据
     */
    @VersionCode(730)
    public static void setSPBoolean(String key, boolean value) {
        SPHelperTemp.getInstance().setBoolean(key, value);
    }

    /**
     * 获取服务端数据
     */
    public static String getSPHelpServerString(String name, String defaultValue) {
        return ServerPrefs.getInstance().getString(name, defaultValue);
    }

    @VersionCode(11500)
    public static String getShelfBookInfo() {
        return BookShelfManager.getInstance().toJson();
    }

    public static void startFragmentForResult(BaseFragment sourceFragment, BaseFragment targetFragment, int requestCode) {
        // Both fragments must be non-null; the target is pushed onto the source's cover stack.
        if(sourceFragment != null && targetFragment != null) {
            sourceFragment.getCoverFragmentManager().startFragmentForResult(targetFragment, requestCode);
        }
    }

    public static void startFragment(BaseFragment sourceFragment, BaseFragment targetFragment) {
        if (sourceFragment != null && targetFragment != null) {
            sourceFragment.getCoverFragmentManager().startFragment(targetFragment);
        }
    }

    @VersionCode(650)
    public static void setEnableScrollToLeft(boolean isEnable) {
        APP.setEnableScrollToLeft(isEnable);
    }

    @VersionCode(650)
    public static void setEnableScrollToRight(boolean isEnable) {
        APP.setEnableScrollToRight(isEnable);
    }

    @VersionCode(742)
    public static boolean getEnableScrollToLeft() {
        return APP.getEnableScrollToLeft();
    }

    @VersionCode(742)
    public static boolean getEnableScrollToRigh() {
        return APP.getEnableScrollToRigh();
    }

    public static void enableGesture(boolean isEnable){
        // Left and right scroll gestures are set to the same value.
        setEnableScrollToLeft(isEnable);
        setEnableScrollToRight(isEnable);
    }

    public static void startWebFragment(BaseFragment currentFragment, String url) {
        // Opens through the router from the fragment's activity, whereas replaceWebFragment swaps
        // the current fragment for a new WebFragment in place.
        if(currentFragment == null) {
            return;
        }
        startActivityOrFragment(currentFragment.getActivity(), url, null);
    }

    public static void replaceWebFragment(BaseFragment currentFragment, String url) {
        if(currentFragment == null) {
            return;
        }
        currentFragment.getCoverFragmentManager().replaceFragment(currentFragment, WebFragment.newInstance(url));
    }

    public static void onBackPress(BaseFragment fragment) {
        if(fragment != null) {
            fragment.finish();
        }
    }

    public static void setGuestureEnable(boolean isEanble) {
        // Only an ActivityBase supports the gesture switch; other activities are left alone.
        if(APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            ActivityBase base = (ActivityBase) APP.getCurrActivity();
            base.setGuestureEnable(isEanble);
        }
    }

    public static void setPauseOnScrollListener(AbsListView view) {
        // No extra scroll listener is chained.
        APP.setPauseOnScrollListener(view, null);
    }

    @VersionCode(11800)
    public static void updateShelfDBData(long bookId, int readTotalTime, float precent,
            int chapTotalCount, int chapPos) {
        // Updates progress fields on an existing row only; an unknown id is ignored. The read
        // position becomes the chapter number as a decimal string, and the read time is set to
        // now.
        BookItem book = DBAdapter.getInstance().queryBook(bookId);
        if (book == null) {
            return;
        }
        book.mReadPercent = precent;
        book.mChapterTotalCount = chapTotalCount;
        book.mReadTotalTime = readTotalTime;
        book.mReadPosition = ("" + chapPos);
        book.mReadTime = System.currentTimeMillis();
        DBAdapter.getInstance().updateBook(book);
        // When the shelf is sorted by time, the book is also moved to the front of the order.
        if (BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(bookId);
        }
    }

    /**************************************************************
     *图片加载
     **************************************************************/
    public static void volleyGet(final IPluginVolleyLoaderListener listener, final String url, String cacheKey, final Object... params) {
        // Passes 0 as both maximum width and maximum height.
        volleyGetWh(listener, url, cacheKey, 0, 0, params);
    }

    public static LocalSearchBookInfo getLocalBook(int bookId, String bookPath) {
        // 接口复用，先把数据存到info中，后边统一返回
        LocalSearchBookInfo info = new LocalSearchBookInfo();
        // A shelf row is tried first. Without one, a bookPath relative to the book directory is
        // accepted only if the file exists, and is then reported as status 4; otherwise null is
        // returned.
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book == null) {
            if (!TextUtils.isEmpty(bookPath)) {
                String sourceFile = PATH.getBookDir() + bookPath;
                if (FILE.isExist(sourceFile)) {
                    info.mBookPath = sourceFile;
                    info.mDownloadStatus = 4;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            info.mBookName = book.mName;
            info.mBookPath = book.mFile;
            info.mCoverPath = book.mCoverPath;
            info.mID = book.mID;
            info.mType = book.mType;
            info.mBookId = book.mBookID;
            // For a shelf row, live download info takes priority. Without it the file must exist,
            // giving status 4, or null is returned.
            DownloadInfo2 downloadInfo = BookManager.getInstance().getDownloadInfo(book.mFile);
            if (downloadInfo != null) {
                info.mDownloadPercent = (float) downloadInfo.progress;
                info.mDownloadStatus = downloadInfo.status;
            } else if (!FILE.isExist(book.mFile)) {
                return null;
            } else {
                info.mDownloadStatus = 4;
            }
        }
        return info;
    }

    public static float getNightPercentDim() {
        return 0.6f;
    }

    public static String getCacheDir() {
        return PATH.getCacheDir();
    }

    public static String getCoverDir() {
        return PATH.getCoverDir();
    }

    @VersionCode(11200)
    public static String getDataDataRoot() {
        return PATH.getDataDataRoot();
    }

    public static String getExternalCacheDir() {
        return PATH.getExternalCacheDir();
    }

    public static String getImageSaveDir() {
        return PATH.getImageSaveDir();
    }

    public static String getBookItemFile(int id){
        BookItem item = DBAdapter.getInstance().queryBookID(id);
        // Returns an empty string when the id is unknown.
        return item == null ? "" : item.mFile;
    }

    @VersionCode(20000)
    public static String getDgConfigContent() {
        return DgConfig.fetchRemoteConfig();
    }

    @VersionCode(10200)
    public static boolean jumpBookPresentDetail(int bookid, Bundle bundle) {
        // Returns false without an activity. When logged out, login is started and false returned,
        // so the detail page opens only on a later call.
        if (getCurrActivity() == null) {
            return false;
        }
        if (!isLoginSuccess()) {
            login(getCurrActivity());
            return false;
        }
        if(bundle == null) {
            bundle = new Bundle();
        }
        // share_type defaults to 2 only when absent; the book id is always set, as a string.
        if(!bundle.containsKey("share_type")) {
            bundle.putInt("share_type", 2);
        }

        bundle.putString("share_detail_bookid", String.valueOf(bookid));
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookdetail", "DetailPresentFragment");
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, bundle, 0, false);
        return true;
    }

    public static List<Integer> addBookToBookShelf(Map<Integer, String> map) {
        // Returns the ids that addBookToBookShelf accepted, which includes books already on the
        // shelf, in the map's key iteration order.
        List<Integer> added = new ArrayList<>();
        if (map != null) {
            for (Integer key : map.keySet()) {
                int bookId = key;
                if (addBookToBookShelf(false, bookId, map.get(Integer.valueOf(bookId)))) {
                    added.add(Integer.valueOf(bookId));
                }
            }
        }
        return added;
    }

    @VersionCode(11500)
    public static void addBookToBookShelf(ArrayList<String> filePaths, LocalBookAddShelfCallBack callBack) {
        LocalBookImporter.getInstance().addBooksToShelf(filePaths, callBack);
    }

    @VersionCode(11500)
    public static void addBookToBookShelf(String filePath, LocalBookAddShelfCallBack callBack) {
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);
        // Wraps a single path in a list for the same import call.
        LocalBookImporter.getInstance().addBooksToShelf(filePaths, callBack);
    }

    @VersionCode(640)
    public static void addClockTimerCallback(ProxyAlarmClockCallback callback) {
        clockTimerCallbacks.add(callback);
    }

    @VersionCode(640)
    public static void removeClockTimerCallback(ProxyAlarmClockCallback callback) {
        clockTimerCallbacks.remove(callback);
    }

    @VersionCode(720)
    public static void addSignParam(Map<String, String> map) {
        AccountTaskBase.putSignature(map);
    }

    @VersionCode(650)
    public static void addUserSignParam(Map<String, String> map) {
        AccountTaskBase.putAccountSignature(map);
    }

    @VersionCode(11800)
    public static boolean canWrite(Activity activity) {
        return PermissionUtil.canWrite(activity);
    }

    @VersionCode(710)
    public static boolean checkAccountBindPhone() {
        return Account.getInstance().isBindPhone();
    }

    @VersionCode(710)
    public static boolean checkIsDownloaded(int bookId, int chapterId, int type) {
        try {
            // Any exception from the factory or the file manager counts as not downloaded;
            // checkListDownloaded has no such guard.
            return DownloadFactory.getInstance().createFileManager(type).isAudioDownloaded(bookId, chapterId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @VersionCode(710)
    public static List<Integer> checkListDownloaded(int bookId, List<Integer> chapterIds, int type) {
        return DownloadFactory.getInstance().createFileManager(type).filterDownloaded(bookId, chapterIds);
    }

    @VersionCode(10200)
    public static void click(String page, String pageKey, String resType, String resName) {
        EventTracker.click(page, pageKey, resType, resName);
    }

    @VersionCode(10200)
    public static void expose(String page, String pageKey, String resType, String resName) {
        EventTracker.expose(page, pageKey, resType, resName);
    }

    public static void event(EventInfo info) {
        EventTracker.event(info);
    }

    public static void eventRealtime(EventInfo info) {
        EventTracker.eventRealtime(info);
    }

    public static void event(String route) {
    }

    @VersionCode(10200)
    public static String createReadPosition(int chapter) {
        // Chapter numbers are 1-based here: chapter 1 becomes index 0, the same position
        // addBookToBookShelfWithRet gives new books.
        return core.createPosition(chapter - 1, 0, false);
    }

    @VersionCode(660)
    public static void deleteAlbum(int albumId) {
        // Uses type 27.
        DownloadFactory.getInstance().createFileManager(27).deleteBook(String.valueOf(albumId));
    }

    @VersionCode(710)
    public static void deleteAlbum(int albumId, int type) {
        DownloadFactory.getInstance().createFileManager(type).deleteBook(String.valueOf(albumId));
    }

    public static void downloadEbk3(int bookId, String bookName, int chapterId, String chapterName, boolean silent,
            HashMap<String, Object> extras) {
        BookManager.getInstance().downloadEbk3(bookId, bookName, chapterId, chapterName, silent, extras);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String content, int width, int height) {
        // The default colour -16777216 is ARGB 0xFF000000.
        return generateQRImage(content, width, height, -16777216);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String content, int width, int height, int color) {
        return generateQRImage(content, width, height, color, null);
    }

    /**
     * Background -1 is ARGB 0xFFFFFFFF, and the output file goes into the cache directory.
     */
    @VersionCode(770)
    public static Bitmap generateQRImage(String content, int width, int height, int color, Bitmap logo) {
        // 以内容的hashCode命名缓存文件，内容为空时用当前时间
        return generateQRImage(content, width, height, -1, color, logo,
                PATH.getCacheDir() + (!TextUtils.isEmpty(content) ? content.hashCode() : System.currentTimeMillis()));
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String content, int width, int height, int backgroundColor, int color,
            Bitmap logo, String savePath) {
        // Encodes to the file first, then decodes it back; an encoding failure returns null.
        // Nothing here deletes the file afterwards.
        if (QRCodeEncoder.encodeToFile(content, width, height, backgroundColor, color, logo, savePath)) {
            return BitmapFactory.decodeFile(savePath);
        }
        return null;
    }

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    public static Bitmap getBlurBitmap(Bitmap bitmap, int radius, int scale) {
        return ImageBlur.blur(bitmap, radius, scale);
    }

    public static String getBookId(String bookId, String url) {
        // Fills in a missing id only from an http or https URL, trying bid, then bookId, then
        // bookid; a given id is returned unchanged.
        if (TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(url) && url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                bookId = uri.getQueryParameter("bid");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = uri.getQueryParameter("bookId");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = uri.getQueryParameter("bookid");
            }
        }
        return bookId;
    }

    /**
     * 获取云端笔记
     *
     * @param noteType 1:只取笔记 2:只取划线
     */
    @VersionCode(11500)
    public static void getBookNote(final int noteType, int bookId, final IRequestCallback callback) {
        // The callback is attached before reset() is called on the task; the first constructor
        // argument is null.
        CloudRestoreTask task = new CloudRestoreTask(null, bookId, ApiUrlBuilder.buildRestoreUrl(),
                Account.getInstance().getUserName(), Account.getInstance().getUserType());
        task.setCallback(new com.torbedor.iReader.ui.window.IRequestCallback<CRestoreRsp>() {
            @Override
            public void onSuccess(CRestoreRsp rsp) {
                new ArrayList<>();
                ArrayList<BookHighLight> highLights = rsp.mHighLightArrayList;
                // A null highlight list is treated as empty.
                int size = highLights != null ? highLights.size() : 0;
                ArrayList<IdeaNote> notes = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    IdeaNote note = highLights.get(i);
                    if (note != null) {
                        // noteType 1 keeps notes and 2 keeps entries that are not notes; any other
                        // value keeps nothing, so an empty list is delivered.
                        if (noteType == 1 && note.isNote()) {
                            notes.add(note);
                        } else if (noteType == 2 && !note.isNote()) {
                            notes.add(note);
                        }
                    }
                }
                // addTitle may insert title entries, and every entry of its result becomes a bean.
                List<IdeaNote> titled = IdeaNote.addTitle(notes);
                List beans = new ArrayList<>();
                for (IdeaNote note : titled) {
                    BookNoteBean bean = new BookNoteBean();
                    if (!TextUtils.isEmpty(note.chapterName)) {
                        bean.chapterTitle = note.chapterName;
                    }
                    bean.noteType = note.notesType;
                    // Remarks are copied only for notes.
                    if (noteType == 1) {
                        bean.remark = note.remark;
                    }
                    bean.summary = note.summary;
                    bean.time = note.getIdeaTime();
                    beans.add(bean);
                }
                if (callback != null) {
                    // The list is raw-typed and delivered with false as the second argument.
                    callback.onSuccess(beans, false);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (callback != null) {
                    callback.onFailed(new NetException(code, msg));
                }
            }
        });
        task.reset();
    }

    @VersionCode(11800)
    public static int getBrightColor() {
        return ReadCoverHelper.getMaskColor();
    }

    @VersionCode(11510)
    public static String getCacheDirInternal() {
        return PATH.getCacheDirInternal();
    }

    @VersionCode(620)
    public static String getChannelId() {
        return Device.channel;
    }

    @VersionCode(11400)
    public static String getChapListPathName(int bookId) {
        return PATH.getChapListPathName_New(bookId);
    }

    @VersionCode(20730)
    public static String getCompanyUserName() {
        return Account.getInstance().getCompanyName();
    }

    public static Drawable getCoverDrawable(Context context, int defaultResId, String extra, String coverPath,
            String coverUrl) {
        // With no local path, the cover path becomes the cover directory plus the MD5 of the URL
        // plus .jpg.
        if (TextUtils.isEmpty(coverPath)) {
            String md5 = MD5.getMD5(coverUrl);
            coverPath = PATH.getCoverDir() + md5 + ".jpg";
        }
        final String cacheKey = coverPath;
        // The default bitmap, loaded for pluginweb_pub_search, also sets the size used for the
        // cache lookup and the download.
        Bitmap bitmap = VolleyLoader.getInstance().get(context, defaultResId, "pluginweb_pub_search");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey, width, height);
        final DrawableCover cover = new DrawableCover(context, null, bitmap, cachedBitmap, -1);
        // A placeholder drawable is returned at once. When no usable cached bitmap exists, the
        // download updates it later, but only if the response key still equals this path. Errors
        // leave the placeholder in place.
        if (BitmapUtil.isRecycledOrNull(cachedBitmap)) {
            VolleyLoader.getInstance().get(coverUrl, cacheKey, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isRecycledOrNull(response.mBitmap) && response.mCacheKey.equals(cacheKey)) {
                        cover.setCover(response.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, width, height);
        }
        return cover;
    }

    public static Drawable getCoverDrawable(Context context, int defaultResId, String extra, String coverPath,
            String coverUrl, Drawable drawable, final View animView) {
        if (TextUtils.isEmpty(coverPath)) {
            String md5 = MD5.getMD5(coverUrl);
            coverPath = PATH.getCoverDir() + md5 + ".jpg";
        }
        Bitmap bitmap = VolleyLoader.getInstance().get(context, defaultResId, "pluginweb_pub_search");
        Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(coverPath);
        DrawableCover cover;
        // A DrawableCover passed in is reused and gets the new default bitmap; anything else is
        // replaced by a new one.
        if (drawable != null && drawable instanceof DrawableCover) {
            cover = (DrawableCover) drawable;
            cover.resetDefaultBitmap(bitmap);
        } else {
            cover = new DrawableCover(context, null, bitmap, null, -1);
        }
        // mCoverPath is set before the request so a reused drawable accepts only the response for
        // its latest path; an earlier, slower response fails the key check and is dropped.
        cover.mCoverPath = coverPath;
        if (BitmapUtil.isRecycledOrNull(cachedBitmap)) {
            cover.resetAnim(animView);
            final DrawableCover target = cover;
            VolleyLoader.getInstance().get(coverUrl, cover.mCoverPath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isRecycledOrNull(response.mBitmap) && response.mCacheKey.equals(target.mCoverPath)) {
                        target.setCoverAnim(response.mBitmap, animView);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        } else {
            // A cached bitmap is applied directly, without animation.
            cover.setCover(cachedBitmap);
        }
        return cover;
    }

    @NonNull
    @VersionCode(11800)
    public static Handler getCurHandler() {
        // Prefers the handler of the current ActivityBase, otherwise the shared main-thread
        // handler.
        if (getCurrActivity() instanceof ActivityBase) {
            return ((ActivityBase) getCurrActivity()).getHandler();
        }
        return mainHandler;
    }

    @VersionCode(620)
    public static long getCustomEventDelay(int type) {
        long delay;
        // Only type 2 reads the stored delay, and any result of zero or below becomes 300000 ms
        // (five minutes). Example: type 1 gives 300000; type 2 with 60000 stored gives 60000.
        if (type != 2) {
            delay = 0L;
        } else {
            delay = SPHelper.getInstance().getLong("uploadBookstoreDelay", 0L);
        }
        return delay <= 0L ? 300000L : delay;
    }

    public static int getDimen(int resId) {
        return ThemeManager.getInstance().getDimensionPixelSize(resId);
    }

    public static int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    /**
     * 返回 {文件路径, 是否未在下载, 进度}
     */
    public static Object[] getDownloadInfo(Serializable serializable) {
        // Returns null for anything that is not a DownloadInfo2.
        if (DownloadInfo2.class.isInstance(serializable)) {
            DownloadInfo2 info = (DownloadInfo2) serializable;
            int status = info.status;
            // Statuses -1, 4 and 0 give true; every other status gives false.
            boolean idle = status == -1 || status == 4 || status == 0;
            return new Object[]{info.filePath, idle, info.progress};
        }
        return null;
    }

    public static boolean getEnableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    public static String getLocalBookSortInfosByFuzzyKey(String key) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(key);
    }

    public static String getMD5(String text) {
        return MD5.getMD5(text);
    }

    public static String getMD5(byte[] bytes) {
        return MD5.getMD5(bytes);
    }

    @VersionCode(610)
    public static View[] getNightShadowView(Activity activity) {
        // The second slot is always null. The first holds the NightShadowFrameLayout that is a direct
        // child of the decor view, or null when there is none.
        if (activity != null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            int childCount = decorView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = decorView.getChildAt(i);
                if (childAt instanceof NightShadowFrameLayout) {
                    return new View[]{childAt, null};
                }
            }
        }
        return new View[]{null, null};
    }

    public static String getP3() {
        return Device.getAppUpdateVersion();
    }

    @VersionCode(10800)
    public static List<ChapterBean> getPlayList() {
        return VoicePlayer.getInstance().getPlayList();
    }

    @VersionCode(640)
    public static int getPlayState(int bookId) {
        return VoicePlayer.getInstance().getPlayState(bookId);
    }

    @VersionCode(20000)
    public static int getSPInt(String key, int defaultValue) {
        return SPHelperTemp.getInstance().getInt(key, defaultValue);
    }

    @VersionCode(20000)
    public static void setSPInt(String key, int value) {
        SPHelperTemp.getInstance().setInt(key, value);
    }

    public static int getStatusBarColor(int color) {
        return StatusBarHelper.getNightColor(color);
    }

    @VersionCode(11800)
    public static int getSystemBrightnessMax() {
        return Util.getSystemBrightnessMax();
    }

    public static String getUnloginFlowerName() {
        // Falls back to the localised default flower name.
        return SPHelper.getInstance().getString("unloginFlowerName", APP.getString(R.string.flower_name_default));
    }

    @VersionCode(620)
    public static HttpChannelContainer getUrlString(int cacheType, String url, final IPluginHttpListener listener,
            final IPluginHttpCacheListener cacheListener, final Object... params) {
        if (listener == null) {
            return null;
        }
        // The completed URL is computed once, logged, used for the request and handed back to the
        // listener.
        final String urled = URL.appendURLParamNoSign(url);
        LOG.I("REQUEST_URL", urled);
        HttpRequest2 request = new HttpRequest2();
        request.enableCache();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest task, int message, Object value) {
                // This overload reports the final URL as the single params element instead of the
                // caller's params; the cache listener still gets the caller's params.
                listener.onHttpEvent(message, value, urled);
            }
        });
        request.setCacheListener(new CacheAvailableListener() {
            @Override
            public boolean isCacheAvailable(String oldUrl) {
                // There is no boolean switch here: the cache listener alone decides, and without
                // one the cache is never used. cacheType is passed through unchanged.
                return cacheListener != null && cacheListener.isCacheAvailable(oldUrl, params);
            }
        });
        request.requestString(urled, cacheType, 1);
        return new HttpChannelContainer(request);
    }

    public static String getUrledParamStr(Map<String, String> map, String... ignores) {
        return Util.getUrledParamStr(map, ignores);
    }

    @VersionCode(730)
    public static String getUserType() {
        return Account.getInstance().getUserType();
    }

    @VersionCode(670)
    public static boolean hasVoteAction() {
        // VoteState.voted is a shared static flag that hasVoteAction reads and resetVoteAction
        // clears.
        return VoteState.voted;
    }

    @VersionCode(670)
    public static void resetVoteAction() {
        VoteState.voted = false;
    }

    public static void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    public static boolean inQuickClick() {
        return Util.inQuickClick();
    }

    public static boolean inQuickClick(long interval) {
        return Util.inQuickClick(interval);
    }

    public static void invokeJavascriptActionDoCommend(String command) {
        // Creates a new JavascriptAction for each command.
        new JavascriptAction().do_command(command);
    }

    public static boolean isBookItemDownloading(String filePath, String tip) {
        // Returns true and shows the tip whenever either downloader has a task for the path,
        // pausing it first if it is running. Returns false for an empty path or when neither has a
        // task. The chapter download center is checked first, and BookManager only when the center
        // has no task.
        if (!StringUtil.isEmpty(filePath)) {
            if (ChapterDownloadCenter.getInstance().getDownloader().containsTask(filePath)) {
                if (ChapterDownloadCenter.getInstance().getDownloader().isRunning(filePath)) {
                    ChapterDownloadCenter.getInstance().getDownloader().pauseTask(filePath);
                }
            } else {
                if (!BookManager.getInstance().contains(filePath)) {
                    return false;
                }
                if (BookManager.getInstance().isRunning(filePath)) {
                    BookManager.getInstance().pause(filePath);
                }
            }
            APP.showToast(tip);
            return true;
        }
        return false;
    }

    public static Boolean isBooklistAdded(String id) {
        return PluginUtil.isBooklistAdded(id);
    }

    @VersionCode(710)
    public static boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    public static void isShowMaintainDialog(BaseFragment fragment) {
        // Only logged-in company users get the maintenance check.
        if (isLoginSuccess() && isCompanyUser()) {
            MaintainManager.getInstance().checkMaintainFromFragment(fragment);
        }
    }

    @VersionCode(730)
    public static boolean isSilentTime() {
        return PushUtil.isSilentTime();
    }

    @VersionCode(20810)
    public static boolean isTeenagerMode() {
        return TeenagerModeManager.getInstance().isTeenagerMode();
    }

    @VersionCode(11200)
    public static boolean isUpgradeUser() {
        // An upgrade user is one whose stored KEY_INSTALL_CUR_VERSION is false; when never stored
        // it defaults to true, so the result is false.
        return !SPHelperTemp.getInstance().getBoolean("KEY_INSTALL_CUR_VERSION", true);
    }

    public static void jumpPublisherAnnotation(String cId, String cCotent, String cQuote, int requestCode,
            boolean needWaitting) {
        if (getCurrActivity() == null) {
            return;
        }
        // Annotation overload without the privacy flags: it never sets isPublicNote or
        // isClosePrivacy, and reads night mode from the config.
        String pageUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2", "PublisherFragment");
        Bundle publisherBundle = new Bundle();
        publisherBundle.putInt("publisherEntrance", 1001);
        publisherBundle.putString("publisherCircleId", cId);
        publisherBundle.putString("publisherContent", cCotent);
        publisherBundle.putString("publisherQuote", cQuote);
        publisherBundle.putBoolean("publisherNightMode", ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
        if (needWaitting) {
            publisherBundle.putInt("inAnim", R.anim.push_bottom_in);
            publisherBundle.putInt("outAnim", R.anim.push_bottom_out);
        }
        startActivityOrFragmentForResult(getCurrActivity(), pageUrl, publisherBundle, requestCode, true);
    }

    public static void jumpReadReport(String url) {
        // Needs an activity and a non-empty URL. Opens for result with request code 8469, bottom
        // animations, the close title button and gestures disabled.
        if (getCurrActivity() != null && !StringUtil.isEmpty(url)) {
            Bundle bundle = new Bundle();
            bundle.putInt("inAnim", R.anim.push_bottom_in);
            bundle.putInt("outAnim", R.anim.push_bottom_out);
            bundle.putBoolean("isTitleNaviClose", true);
            bundle.putBoolean("isEnableGuesture", false);
            startActivityOrFragmentForResult(getCurrActivity(), url, bundle, 8469, true);
        }
    }

    @VersionCode(11510)
    public static void jumpRelateGroup(ArrayList<String> groups) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 6);
        bundle.putStringArrayList("data", groups);
        // Sends id -1 where the other overload sends a type.
        bundle.putInt("id", -1);
        startActivityOrFragment(getCurrActivity(),
                PluginUtil.makePluginUrl("pluginweb_pub_im", "GroupSquareFragment"), bundle);
    }

    @VersionCode(710)
    public static void launchVoiceDownloadPage(BaseFragment fragment, int id) {
        if (fragment == null) {
            return;
        }
        // The title extra is a fixed string, and hasCompleted is false.
        SelectionsFragment selectionsFragment = new SelectionsFragment<>();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", "测试");
        bundle.putBoolean("hasCompleted", false);
        fragment.getCoverFragmentManager().startFragment(selectionsFragment, bundle);
    }

    @VersionCode(680)
    public static void loadBookStoreWindow(BaseFragment fragment, String url) {
    }

    @VersionCode(730)
    public static void onScrollStateChanged(View view, int scrollState) {
        // 0 is AbsListView.OnScrollListener.SCROLL_STATE_IDLE. The idle state sends 920011, and
        // any other state sends 920012.
        if (scrollState == 0) {
            APP.sendEmptyMessage(920011);
        } else {
            APP.sendEmptyMessage(920012);
        }
    }

    @VersionCode(11400)
    public static void openBook(int bookId, int chapterId) {
        OnlineDownloadManager.getInstance().openBook(bookId, chapterId, null, false);
    }

    public static void openHardwareAccelerated(View view) {
        Util.OpenHardwareAccelerated(view);
    }

    @VersionCode(730)
    public static void overridePendingTransition() {
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @VersionCode(760)
    public static void overridePendingTransition(int enterAnim, int exitAnim) {
        Util.overridePendingTransition(APP.getCurrActivity(), enterAnim, exitAnim);
    }

    @Deprecated
    public static final <T> List<T> parseArray(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        // Deprecated path that parses with fastjson directly instead of JsonMapper.
        return JSON.parseArray(json, clazz);
    }

    @Deprecated
    public static final <T> T parseObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseObject(json, clazz);
    }

    @VersionCode(640)
    public static void pause() {
        // pause and stop only send actions to VoiceService, with no debounce and no float-manager
        // update.
        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.setAction("com.torbedor.ireader.voice.pause");
        app.startService(service);
    }

    @VersionCode(640)
    public static void stop() {
        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.setAction("com.torbedor.ireader.voice.stop");
        app.startService(service);
    }

    public static void saveImageToSysAlbum(Bitmap bitmap) {
        ImageSaver.saveToAlbum(bitmap, true);
    }

    @VersionCode(20900)
    public static void sendMessageToTTS(int what, String data) {
        TtsManager.getInstance().onTtsMessage(what, data);
    }

    public static void setGuestureEnable(BaseFragment fragment, boolean isEnable) {
        // The fragment's activity must be an ActivityBase, or the cast throws ClassCastException;
        // setGuestureEnable(boolean) checks the type first instead.
        if (fragment == null) {
            return;
        }
        ((ActivityBase) fragment.getActivity()).setGuestureEnable(isEnable);
    }

    public static void setPauseOnScrollListener(AbsListView view, AbsListView.OnScrollListener listener) {
        APP.setPauseOnScrollListener(view, listener);
    }

    @VersionCode(10800)
    public static void setPlayListAssetStatus(int bookId, List list) {
        VoicePlayer.getInstance().setPlayListAssetStatus(bookId, list);
    }

    @VersionCode(720)
    public static void setPlayerPauseDelay(int delay) {
        VoicePlayer.getInstance().setPauseDelay(delay);
    }

    @VersionCode(710)
    public static void setPlaylist(List list, String bookName) {
        VoicePlayer.getInstance().setPlaylist(list, bookName);
    }

    @VersionCode(10600)
    public static void setVoiceBookNameBeforePlay(String bookName) {
        VoicePlayer.getInstance().setBookNameBeforePlay(bookName);
    }

    @VersionCode(640)
    public static void showDialog(String title, String msg, IDefaultFooterListener listener, Object data) {
        APP.showDialog(title, msg, listener, data);
    }

    @VersionCode(730)
    public static void showDialog(String title, String msg, int buttonRes, IDefaultFooterListener listener,
            Object data) {
        APP.showDialog(title, msg, buttonRes, listener, data);
    }

    public static void showProgressDialog(String message) {
        APP.showProgressDialog(message);
    }

    @VersionCode(650)
    public static void showProgressDialog(String message, final IPluginOnDialogEventListener listener) {
        // Without a listener this is the plain dialog; otherwise cancel events are forwarded
        // together with the data APP reports.
        if (listener == null) {
            showProgressDialog(message);
        } else {
            APP.showProgressDialog(message, new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object data) {
                    listener.onCancel(data);
                }
            });
        }
    }

    public static void showToast(int resId) {
        APP.showToast(resId);
    }

    public static void showToast(String message) {
        APP.showToast(message);
    }

    public static void startCurrDownloadTask() {
        PayManager.getInstance().markPending();
    }

    public static void startHttpGet(String url, boolean useCache, final IHttpEvent listener) {
        // Strings are requested with the cache directory and the caller's useCache flag, and the
        // listener must be non-null. Any response whose type is not Strings reports error code 0
        // with the text error.
        HttpLoader.getInstance().request(url, PATH.getCacheDir(), useCache, true, DataType.Strings, new UIHttpListener() {
            @Override
            public void onUIHttpEvent(String requestUrl, String cachePath, DataType type, Object data,
                    UIHttpListener.Response response) {
                if (type != DataType.Strings) {
                    listener.onHttpEventError(0, "error");
                } else {
                    listener.onHttpEventSuccess(data);
                }
            }
        });
    }

    @Deprecated
    public static void startHttpPost(String url, IHttpEvent event) {
    }

    @VersionCode(730)
    public static void startSetting(Activity activity) {
        SettingHelper.startHomeSetting(null);
    }

    @VersionCode(10900)
    public static void throwCustomCrash(Throwable throwable) {
        CrashHandler.throwCustomCrash(throwable);
    }

    @VersionCode(10900)
    public static void updataCommonReadData(int bookId) {
        ReadBookIds.addReadBook(bookId);
    }

    @VersionCode(11000)
    public static void updateAccountInfo() {
        Account.getInstance().refreshUserInfo();
    }

    public static void volleyGetWh(ImageListener listener, String url, String cacheKey, int maxWidth, int maxHeight) {
        volleyGetWh(listener, url, cacheKey, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    @VersionCode(660)
    public static void volleyGetWh(ImageListener listener, String url, String cacheKey, int maxWidth, int maxHeight,
            Bitmap.Config decodeConfig) {
        // A null listener means nothing is loaded; the five-argument overload uses ARGB_8888.
        if (listener == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, cacheKey, listener, maxWidth, maxHeight, decodeConfig);
    }

    public static void showRemindDialog(IPluginCompoundChangeListener listener, String msg, View view, Context context,
            Object... params) {
    }

    public static void startBookListDetailFragment(BaseFragment fragment, String id) {
    }

    @VersionCode(710)
    public interface OnLoadBookInfoListener {
        void onError(Exception e);

        void onFinish(int bookId, int type, String data);
    }

    @VersionCode(710)
    public interface OnChapterLoadListener {
        void onError(Exception e);

        void onFinish(int bookId, int type, String data, Map extras);
    }

    @VersionCode(660)
    public interface IDict {
        String generateBaikeSearchUrl(String word);

        void initDict(Context context, String path);

        String translateSupportBy();

        void translateWord(String word, TranslateWordListener listener);
    }

    /**
     * Handle returned by the request helpers. Its constructor is private, so only PluginRely
     * creates one.
     */
    public static class HttpChannelContainer {
        public HttpRequest2 request;

        /**
         * Cancels at most once: the request is cleared after cancelling, so later calls do
         * nothing.
         */
        public void cancel() {
            HttpRequest current = request;
            if (current != null) {
                current.cancel();
                request = null;
            }
        }

        private HttpChannelContainer(HttpRequest2 request) {
            this.request = request;
        }
    }

    public interface IPluginAddBook2BookListListener {
        void onError();

        void onSuccess(int bookListId);
    }

    @VersionCode(610)
    public interface IPluginDefaultFooterListener {
        /**
         * Constants for comparing the event code that showAlertDialog forwards from the dialog.
         */
        int BUTTON_CANCEL = 12;
        int BUTTON_YES = 11;
        int EVENT_CANCEL = 1;

        void onEvent(int event, Object data);
    }

    public interface IPluginCompoundChangeListener {
        void onCompoundChangeListener(View view, CharSequence text, int state, Object data, Object... params);
    }
}
