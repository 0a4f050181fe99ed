/*
 * Routes incoming intents, push bundles, splash and welcome bundles, and clipboard payloads to app
 * actions. handleIntent is the entry point: it gives SchemeHandler any scheme that handler
 * supports, then tests URI prefixes in order. Push and splash URIs go to dispatchPushBundle, the
 * welcome URI goes to dispatchWelcomeBundle, and anything unmatched goes to local file import. A
 * push action of 3 is parsed by parseJumpData and routed again by dispatchJumpData. Every member
 * is static, and the class keeps no state beyond constants.
 */
package app.jump;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.LocalBook;
import app.chapter.ChapterUpdateManager;
import app.charge.DownloadTaskParser;
import app.download.DownloadTarget;
import hotfix.HotfixManager;
import app.launch.BookBrowserLauncher;
import app.launch.OnlineNavigator;
import app.launch.WeixinLinkHandler;
import app.main.SchemeHandler;
import app.download3.PluginAutoDownloader;
import download.list.DownloadTask;
import privacy.PrivacyDialogHelper;
import app.voice2.BookInfo2;
import push.BookUpdateResult;
import push.PushManager;
import push.PushUtil;
import local.shelf.LocalBookImporter;
import app.util.PackageUtils;
import app.util.StringUtil;

/**
 * 跳转逻辑集中处理：推送跳转解析、Scheme 跳转分发。
 */
public class IntentJumper {

    // 常量定义
    public final static int TYPE_OPEN_BOOK = 1;
    public final static int TYPE_OPEN_WEB = 2;
    /**
     * Codes from 100 up are matched only in dispatchWelcomeBundle. dispatchPushBundle uses the
     * first two constants plus the bare codes 3, 4, 5 and 8.
     */
    public final static int TYPE_START_PLUGIN = 100;
    public final static int TYPE_OPEN_SHELF = 101;
    public final static int TYPE_OPEN_CATALOG = 102;
    public final static int TYPE_SCAN_CODE = 103;
    public final static int TYPE_OPEN_SETTINGS = 104;
    public final static int TYPE_OPEN_DOWNLOAD = 105;

    /**
     * 根据推送Bundle数据调整显示的页面或内容
     *
     * @param activity  Activity用于调整后的操作执行
     * @param pushItem  推送Bundle数据
     * @throws JSONException
     */
    public static final void dispatchPushBundle(Activity activity, Bundle pushItem) throws JSONException {
        // The action string is converted with Integer.valueOf. A missing or non-numeric action
        // therefore throws NumberFormatException rather than JSONException, and a null bundle
        // throws before that point. When called from handleIntent, its outer catch absorbs both.
        String pushType = pushItem.getString("action");
        String data = pushItem.getString("data");
        // A missing needStartBookShelf key reads as false.
        boolean needStartBookShelf = pushItem.getBoolean("needStartBookShelf");
        switch (Integer.valueOf(pushType)) {
            case TYPE_OPEN_BOOK:
                // Book pushes do not parse JSON here; the whole data string goes through
                // PushUtil.parseUrl, and the result is opened as a URL.
                openBookFile(activity, PushUtil.parseUrl(data));
                break;

            case TYPE_OPEN_WEB: // 二级页面
                // Web pushes nest the address one level down, as {"data":{"url":...}}. A missing
                // inner object or an empty url opens nothing.
                JSONObject json_2 = new JSONObject(data).optJSONObject("data");
                String url = json_2 == null ? "" : json_2.optString("url", "");
                if (!StringUtil.isEmpty(url)) {
                    OnlineNavigator.openPageOrWeb(activity, url, needStartBookShelf, false, 0);
                }
                break;

            case 3: // 书籍更新数据
                // Update payloads are passed raw and parsed again by parseJumpData, which reads
                // its own type field.
                dispatchJumpData(activity, data);
                break;

            case 4: // 开始下载
                DownloadTask dTask = DownloadTaskParser.fromJsonUrl(data);
                handleDownloadInfo(activity, dTask);
                break;
            case 5: // 打开推送链接
                // Here the url sits at the top level of data, and an empty one falls back to the
                // market page inside openUrlOrMarket.
                JSONObject simpleJson = new JSONObject(data);
                openUrlOrMarket(activity, simpleJson.optString("url", ""));
                break;
            case 8:
                // This uses the same nesting as the web case, but it opens through openWebPage
                // with its flag false and ignores needStartBookShelf.
                JSONObject json_6 = new JSONObject(data);
                JSONObject jsonData = json_6.optJSONObject("data");
                if (jsonData != null) {
                    String link = jsonData.optString("url", "");
                    if (!"".equals(link)) {
                        OnlineNavigator.openWebPage(activity, link, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据已更新的书籍状态跳转处理并显示
     *
     * @param activity
     * @param data
     * @throws JSONException
     */
    public final static void dispatchJumpData(Activity activity, String data) throws JSONException {
        // Null comes back only for empty data, which is dropped; malformed JSON throws to the
        // caller.
        BookUpdateResult result = parseJumpData(data);
        if (result == null) {
            return;
        }
        // A missing type parses to -1 and falls to the default branch. Case 4 passes the payload's
        // auto flag as the list mode.
        switch (result.type) {
            case 2:
                checkSoftUpdate(activity);
                break;
            case 3:
                clearPushBadge();
                break;
            case 4: // 下载到的最新章节列表
                handleBookList(activity, result.autoFlag, result.books);
                break;
            case 5: // 开启插件管理器
                startPlugin(activity);
                break;
            case 6: // 打开我的
                openMineTab(activity);
                break;
            case 7: // 打开书架
                openBookshelfTab(activity);
                break;
            case 8: // 打开扫一扫
                openCaptureActivity(activity);
                break;
            case 9:
                openCatalog(activity);
                break;
            default:
                break;
        }
    }

    /**
     * 解析推送或升级数据
     *
     * @param data
     * @return
     * @throws JSONException
     */
    public static final BookUpdateResult parseJumpData(String data) throws JSONException {
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        BookUpdateResult result = new BookUpdateResult();
        JSONObject json = new JSONObject(data);
        // Both fields are read with optString so numeric JSON values also work: {"type":3} yields
        // "3" and then 3. A non-numeric string makes parseInt throw NumberFormatException.
        String typeStr = json.optString("type", "-1");
        String autoStr = json.optString("auto", "0");
        int autoFlag = StringUtil.isEmpty(autoStr) ? 0 : Integer.parseInt(autoStr);
        int type = StringUtil.isEmpty(typeStr) ? -1 : Integer.parseInt(typeStr);
        JSONArray booksJson = json.optJSONArray("books");
        int len = booksJson == null ? 0 : booksJson.length();
        BookInfo2 info = null;
        JSONObject jsonBook = null;
        ArrayList<BookInfo2> bookInfos = new ArrayList<BookInfo2>();
        // Each element of books becomes one BookInfo2 in array order, and each element is expected
        // to be an object. With no books array the list is empty but is still set on the result.
        for (int i = 0; i < len; i++) {
            info = new BookInfo2();
            jsonBook = booksJson.optJSONObject(i);
            info.name = jsonBook.optString("name", "");
            // This id is kept only for type 3. Other types replace it with the bid parsed from url
            // and fall back to an int read of id below.
            info.id = Integer.valueOf(jsonBook.optString("id", "0"));
            if (type == 3) {
                info.updateInfo = jsonBook.optString("chapterName", "");
            } else {
                info.url = jsonBook.optString("url", "");
                info.fileName = jsonBook.optString("fileName", "");
                info.updateInfo = jsonBook.optString("updateinfo", "");
                info.id = parseBookIdFromUrl(info.url);
                JSONObject catalogJSON = jsonBook.optJSONObject("bookCatalog");
                if (catalogJSON != null) {
                    JSONObject catalogDataJSON = catalogJSON.optJSONObject("data");
                    // The catalog type is read even when the nested data object is absent; in that
                    // case the genre and order fields keep their defaults.
                    info.type = catalogJSON.optInt("type");
                    if (catalogDataJSON != null) {
                        info.genreName = catalogDataJSON.optString("genreName");
                        info.genreId = catalogDataJSON.optInt("genreId");
                        info.orderId = catalogDataJSON.optInt("orderId");
                    }
                }
                if (info.id == 0) {
                    info.id = jsonBook.optInt("id", 0);
                }
            }
            bookInfos.add(info);
        }
        result.autoFlag = autoFlag;
        result.type = type;
        result.books = bookInfos;
        return result;
    }

    /**
     * 解析书籍ID
     *
     * @param url
     * @return
     */
    public static final int parseBookIdFromUrl(String url) {
        // Returns 0 for an empty url, a url without the &bid= marker, an empty value or a
        // non-numeric one. Only the &-prefixed form is found, so a bid that is the first query
        // parameter after ? is not read.
        if (TextUtils.isEmpty(url)) {
            return 0;
        }

        int bid = 0;
        try {
            String bStr = "&bid=";
            int bIndex = url.indexOf(bStr);
            if (bIndex != -1) {
                int start = bIndex + bStr.length();
                // Trace for "x&bid=17&y=2": the tail after the marker is "17&y=2", end is 2, and
                // 17 is parsed. With no following &, the whole tail is used.
                url = url.substring(start);
                int end = url.indexOf('&');
                if (end < 0) {
                    end = url.length();
                }
                // end is 0 when the marker is directly followed by & or by nothing, which leaves
                // bid at 0.
                if (end > 0) {
                    bid = Integer.parseInt(url.substring(0, end));
                }
            }
        } catch (Exception e) {
            // Parse failures such as "&bid=abc" are printed and swallowed, and 0 is returned.
            e.printStackTrace();
        }
        return bid;
    }

    /**
     * 判断Intent中是否为支持的链接
     *
     * @param intent
     * @return 是否支持当前intent
     */
    public static final boolean isSupportedIntent(Intent intent) {
        // A supported intent is one whose scheme equals SCHEME_PRO, content or file, or whose data
        // string starts with the push or splash prefix, ignoring case. The null-scheme guard
        // covers only the scheme tests; the prefix tests run regardless.
        if (null != intent && intent.getDataString() != null) {
            Uri uri = intent.getData();
            String packageUri = intent.getDataString();
            if (uri.getScheme() != null && (TextUtils.equals(uri.getScheme(), WeixinLinkHandler.SCHEME_PRO) ||
                    TextUtils.equals(uri.getScheme(), "content") || TextUtils.equals(uri.getScheme(), "file")) ||
                    packageUri.toLowerCase().startsWith("three://push/getui") || packageUri.toLowerCase().startsWith("splash://url")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断剪切板内的base64数据是否为跳转数据，是则跳转
     *
     * @param context
     * @return
     */
    public static final boolean checkClipboardJump(Context context) {
        // Nothing is read from the clipboard until the privacy dialog has been agreed to.
        if (!PrivacyDialogHelper.isAgreed()) {
            return false;
        }
        boolean jumpClipboard = false;
        try {
            ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = myClipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // Only the first clip item is examined. Its text is Base64-decoded and parsed as
                // JSON. A non-text item, bad Base64, non-JSON content or a missing Data object
                // throws into the catch below and yields false, the last case even when Action
                // matches.
                CharSequence copy = clip.getItemAt(0).getText();
                String content = new String(Base64.decode((String) copy, Base64.DEFAULT));
                LOG.E("Chw", "jumpClipboard " + content);
                JSONObject jsonObject = new JSONObject(content);
                String Action = jsonObject.optString("Action");
                JSONObject DataJson = jsonObject.optJSONObject("Data");
                String OpenType = DataJson.optString("OpenType");
                if ("third_part_jump".equals(Action)) {
                    // 清空剪切板
                    ClipData clearData = ClipData.newPlainText("label", "");
                    // The clipboard is cleared for every third_part_jump payload before the once
                    // check, so a later call finds nothing to act on.
                    myClipboard.setPrimaryClip(clearData);
                    if ("once".equals(OpenType) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
                        jumpClipboard = false;
                    } else {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(WeixinLinkHandler.SCHEME_PRO + "://" + copy));
                        WeixinLinkHandler.handleProSchemeIntent(null, intent);
                        jumpClipboard = true;
                    }
                }
            }
        } catch (Exception e) {
            jumpClipboard = false;
        }
        return jumpClipboard;
    }

    public static final void handleIntent(Activity activity, Intent intent) {
        try {
            Uri uri = intent.getData();
            Bundle bd = intent.getExtras();
            if (uri == null)
                return;
            String packageUri = uri.toString();
            if (StringUtil.isEmpty(packageUri))
                return;

            // 统一分发 Scheme
            String scheme = uri.getScheme();
            // A scheme that SchemeHandler supports never reaches the prefix chain below, whatever
            // its path.
            if (!TextUtils.isEmpty(scheme) && SchemeHandler.isSupportedScheme(scheme)) {
                SchemeHandler.handleUri(uri);
                return;
            }

            if (packageUri.startsWith("local://CheckUpdateOnline")) {// 清理推送底栏数据和通知栏数据
                clearPushBadge();
            } else if (packageUri.startsWith("local://SoftUpdateCheck")) {
                checkSoftUpdate(activity);
            } else if (packageUri.startsWith("local://SoftDown")) {
                handleDownloadInfo(activity, DownloadTaskParser.fromBundle(bd));
            } else if (packageUri.startsWith("local://SoftPage")) {
                String url = bd.getString("URL");
                openUrlOrMarket(activity, StringUtil.isNullOrEmpty(url) ? URL.URL_MARKET : url);
            } else if (packageUri.toLowerCase().startsWith("http")) {
                openHttpUrl(activity, packageUri);
            } else if (packageUri.toLowerCase().startsWith("three://push/getui")) {
                // Without a bundle, the click is still reported with empty fields, and
                // dispatchPushBundle then receives null and throws into the outer catch. Keys
                // absent from a present bundle read as null.
                String pushId = "", pushTitle = "", pushExtral = "", pushData = "";
                if (bd == null) {
                    BEvent.event("push01");
                } else {
                    try {
                        pushId = bd.getString("pushId");
                        pushTitle = bd.getString("pushTitle");
                        pushExtral = bd.getString("pushExtral");
                        pushData = bd.getString("data");
                        JSONObject dataJSON = new JSONObject(pushData);
                        String rawUrl = dataJSON.optString("url");
                        // Only plain http urls get their pk parameter rewritten, and the bundle's
                        // data is updated so dispatch sees the new url. https urls and JSON
                        // failures leave the bundle unchanged.
                        if (!TextUtils.isEmpty(rawUrl) && rawUrl.startsWith("http://")) {
                            dataJSON.put("url", URL.replaceUrlParam(rawUrl, "pk", "client_push_umeng"));
                            bd.putString("data", dataJSON.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The click is reported before dispatch, so it counts even when dispatch fails.
                PushManager.getInstance().reportPushClick(pushId, pushData, pushTitle, pushExtral);
                dispatchPushBundle(activity, bd);
            } else if (packageUri.toLowerCase().startsWith("splash://url")) {
                dispatchPushBundle(activity, bd);
            } else if (packageUri.startsWith("local://LBS")) {
                // LBS links act only when the bundle carries NaviIndex; navi falls back to 0, and
                // Url may be null.
                if (bd != null && bd.containsKey("NaviIndex")) {
                    int navi = bd.getInt("NaviIndex", 0);
                    String param = bd.getString("Url");
                    openLocalNavi(activity, param, navi);
                }
            } else if (packageUri.toLowerCase().startsWith(WeixinLinkHandler.SCHEME_ANDROID)) {
                WeixinLinkHandler.handleWeixinIntent(intent);
            } else if (packageUri.toLowerCase().startsWith(WeixinLinkHandler.SCHEME_PRO)) {
                WeixinLinkHandler.handleProSchemeIntent(null, intent);
            } else if (packageUri.toLowerCase().startsWith("local://download/notification")) {
                startPluginDownload(activity);
            } else if (packageUri.startsWith("splash://welcome")) {
                dispatchWelcomeBundle(activity, bd);
            } else {
                // Unmatched URIs are treated as files. A file URI yields its path, a content URI
                // is copied into the sdcard cache, and if either leaves the path empty, two other
                // resolvers are tried in turn. The result is passed to the importer even when
                // every resolver came back empty.
                String filePath = "";
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    // uri结构为file 直接取path
                    filePath = uri.getPath();
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    // uri结构为content 需要解析并拷贝到缓存目录
                    filePath = Util.parseAndCopyUriFile(activity, uri, PATH.getSdcardCache());
                }
                // 解析失败时尝试其他解析方式
                if (TextUtils.isEmpty(filePath)) {
                    filePath = Util.parseUriFile(activity, uri);
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = Util.parseUriByFileProviderRoot(uri);
                    }
                }
                LocalBookImporter.getInstance().importWithPermission(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null urls fall back to the market page, and the page is opened with openWebPage's
     * flag set to true.
     */
    public static final void openUrlOrMarket(Activity activity, String url) {
        if (StringUtil.isEmpty(url)) {
            url = URL.URL_MARKET;
        }
        OnlineNavigator.openWebPage(activity, url, true);
    }

    public static final void openHttpUrl(Activity activity, String url) {
        OnlineNavigator.openOnlineUrl(activity, url);
    }

    public static final void openCatalog(Activity activity) {
    }

    /**
     * Resets the stored removal string and count and cancels the notification with id -1000. It
     * then calls setIncludeTingBooks(false) before checkChapterUpdates, so the check starts with
     * that setting off.
     */
    public static final void clearPushBadge() {
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        PushManager.getInstance().cancelNotification(-1000);// 清理推送通知数据
        ChapterUpdateManager.getInstance().setIncludeTingBooks(false);
        ChapterUpdateManager.getInstance().checkChapterUpdates();
    }

    public static final void checkSoftUpdate(Activity activity) {
        HotfixManager.checkUpdate();
    }

    public static final void openCaptureActivity(Activity activity) {
        // In multi-window mode, the scanner is refused with a toast.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        try {
            Intent i = new Intent();
            i.setClass(activity, CaptureActivity.class);
            // The scanner is started for a result, so the calling activity receives the scan
            // outcome. Any Throwable from the launch or the transition is passed to
            // CrashHandler.throwCustomCrash.
            activity.startActivityForResult(i, 32768);
            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
        }
    }

    public static final void startPlugin(Activity activity) {
        Plugin.startPlugin(activity, null);
    }

    public static final void openMineTab(Activity activity) {
    }

    public static final void openBookshelfTab(Activity activity) {
    }

    public static final void startPluginDownload(Activity activity) {
        Plugin.startDownload(activity, null);
    }

    public static final void openLocalNavi(Activity activity, String param, int navi) {
    }

    public final static void handleDownloadInfo(Activity activity, DownloadTask task) {
        // As a web page's download does (WebDownloadBridge): prompt, download, then install.
        PluginAutoDownloader.downloadWithPrompt(activity, task);
    }

    public static final void finishActivity(Activity activity) {
        activity.finish();
    }

    public static final void handleBookList(Activity activity, int mode, ArrayList<BookInfo2> books) {
    }

    public static final void handleBookCatalog(Activity activity, ArrayList<DownloadTarget> targets) {
    }

    /**
     * Empty paths and paths that do not exist are ignored without feedback. Otherwise the file
     * opens in the TXT browser for a result, using LocalBook's file path.
     */
    public static final void openLocalTxt(Activity activity, String path) {
        if (StringUtil.isEmpty(path)) {
            return;
        }
        if (FILE.isExist(path)) {
            LocalBook localBook = new LocalBook(new File(path));
            BookBrowserLauncher.openFileForResultWithActivity(activity, localBook.getFilePath(), 6, Activity_BookBrowser_TXT.class);
        }
    }

    public static final void openBookFile(Activity activity, String url) {
        PackageUtils.openUrl(activity, url);
    }

    /**
     * Unlike openCaptureActivity, this starts without a result or a transition animation, uses the
     * application context and does not catch launch failures.
     */
    public static void openCaptureFromFragment(Fragment fragment) {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        Intent intent = new Intent(APP.getAppContext(), CaptureActivity.class);
        fragment.startActivity(intent);
    }

    /**
     * Returns null for empty data. Unlike parseJumpData, it uses strict getters, so a missing id,
     * name, url or fileName throws JSONException and aborts the whole list. A non-numeric id
     * throws NumberFormatException, and only targets passing isValid are kept.
     */
    public static final ArrayList<DownloadTarget> parseCatalogList(String data) throws JSONException {
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        JSONArray jsonArray = new JSONArray(data);
        ArrayList<DownloadTarget> targets = new ArrayList<DownloadTarget>();
        JSONObject json = null;
        JSONObject catalogJson = null;
        DownloadTarget target = null;
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            json = jsonArray.getJSONObject(i);
            if (json != null) {
                target = new DownloadTarget();
                target.id = Integer.parseInt(json.getString("id"));
                target.name = json.getString("name");
                target.url = json.getString("url");
                target.fileName = json.getString("fileName");
                catalogJson = json.optJSONObject("bookCatalog");
                if (catalogJson != null) {
                    target.type = catalogJson.optInt("type");
                    // catalogJson is reused for the nested data object after the type is read.
                    catalogJson = catalogJson.optJSONObject("data");
                    if (catalogJson != null) {
                        target.genreId = catalogJson.optInt("genreId");
                        target.genreName = catalogJson.optString("genreName");
                        target.orderId = catalogJson.optInt("orderId");
                    }
                }
                if (target.isValid()) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * 根据开机界面传来的数据参数调整显示的页面或内容
     *
     * @param activity   Activity用于调整后的操作执行
     * @param bundle     Bundle数据
     * @throws JSONException
     */
    public final static void dispatchWelcomeBundle(Activity activity, Bundle bundle) throws JSONException {
        // Unlike push bundles, both the book url and the web url sit at the top level of data, and
        // a book url is opened directly without PushUtil.parseUrl. A null bundle or a non-numeric
        // action throws to the caller.
        String type = bundle.getString("action");
        String data = bundle.getString("data");
        boolean needStartBookShelf = bundle.getBoolean("needStartBookShelf");
        switch (Integer.valueOf(type)) {
            case TYPE_OPEN_BOOK:
                JSONObject json_1 = new JSONObject(data);
                String bookUrl = json_1.optString("url", "");
                if (!StringUtil.isEmpty(bookUrl)) {
                    openBookFile(activity, bookUrl);
                }
                break;
            case TYPE_OPEN_WEB: // 二级页面
                JSONObject json_2 = new JSONObject(data);
                String url = json_2.optString("url", "");
                if (!StringUtil.isEmpty(url)) {
                    OnlineNavigator.openPageOrWeb(activity, url, needStartBookShelf, false, 0);
                }
                break;
            case TYPE_START_PLUGIN: // 开启插件
                startPlugin(activity);
                break;
            case TYPE_OPEN_SHELF: // 打开书架
                openBookshelfTab(activity);
                break;
            case TYPE_OPEN_CATALOG:
                openCatalog(activity);
                break;
            case TYPE_SCAN_CODE: // 扫一扫
                openCaptureActivity(activity);
                break;
            case TYPE_OPEN_SETTINGS:
                openSettings(activity);
                break;
            case TYPE_OPEN_DOWNLOAD:
                openBookstore(activity);
                break;
            default:
                break;
        }
    }

    public static final void openSettings(Activity activity) {
    }

    public static final void openBookstore(Activity activity) {
    }
}
