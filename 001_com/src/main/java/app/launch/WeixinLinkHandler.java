package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import account.LaunchSource;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import callback.CallbackTask;
import callback.DownloadCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import book.BookManager;

import app.valvivio.ConfigManager;
import app.valvivio.OnlineDownloadManager;

import org.json.JSONObject;

import app.util.StringUtil;

/** 微信链接及外部调起处理 */
public class WeixinLinkHandler {
    public static final String SCHEME_ANDROID = "androidexampleapp";
    /**
     * The scheme that handleProSchemeIntent decodes; any other scheme falls through to the hybrid
     * check.
     */
    public static final String SCHEME_PRO = "exampleapppro";
    /**
     * Searched for in the lowercased URI; the path after it, up to '?', selects the hybrid action.
     */
    public static final String HYBRID_HOST = "hybrid";

    // ================================= constants and state =================================
    /** 是否由 hybrid 的 author/login 链接发起了登录 */
    public static boolean loginPending = false;

    /** 分享后加入书架的书籍 bookId，上报后复位 */
    public static int shareJoinBookId = 0;

    // ================================= download info & state =================================
    public static class DownloadInfo {
        /**
         * Set by handleDownloadInfo from the JSON keys FileName, FileId, DownloadURL, ChapterId,
         * Version and getDrmAuth (default true); fileName is relative to PATH.getBookDir and must
         * resolve inside it.
         */
        public String fileName;
        public int fileId;
        public String downloadUrl;
        public int chapterId;
        /**
         * True when the descriptor's Type is 2 or 5; selects the chapter-pack path in
         * downloadBook.
         */
        public boolean isSerialized;
        public int version;
        public boolean drmAuth;
        /**
         * True only when neither a database record nor a file exists for the path; downloadBook
         * then sends message 920027 after adding the task.
         */
        public boolean isDownloadNeeded;
    }

    // ================================= core logic =================================
    public static void handleJsonData(String jsonData, boolean isDataField) {
        // Delegates unchanged to handleDownloadInfo; the HTTP callback in handleDownloadCommand
        // calls it with isDataField true.
        handleDownloadInfo(jsonData, isDataField);
    }

    public static void onDownloadError() {
        showDownloadFailure();
    }

    public static void startDownload(final DownloadInfo info) {
        downloadBook(info);
    }

    /**
     * Asks whether to replace a book already on the shelf (inShelf) or one that exists only on
     * disk. Only footer event 11 acts: it cancels any task for the path, deletes the book file,
     * its cache file and its database record, then downloads again; any other event changes
     * nothing.
     */
    public static void showExistingBookDialog(boolean inShelf, final long bookId, final DownloadInfo info) {
        APP.hideProgressDialog();
        String msg = APP.getString(inShelf ? R.string.weixin_has_in_bookshelf_tip : R.string.weixin_has_in_local_tip);
        APP.showDialog(APP.getString(R.string.add_book), msg, R.array.alert_btn_d, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                if (which == 11) {
                    final String bookFullPath = PATH.getBookDir() + info.fileName;
                    if (BookManager.getInstance().hasTask(bookFullPath)) {
                        BookManager.getInstance().cancelTask(bookFullPath);
                    }
                    FILE.delete(bookFullPath);
                    FILE.delete(PATH.getBookCachePathNamePostfix(bookFullPath));
                    DBAdapter.getInstance().deleteBook(bookFullPath);
                    startDownload(info);
                }
            }
        }, null);
    }

    /**
     * Reports only when a bookId is recorded and matches, then resets it to 0. Example: with 123
     * recorded, reportShareJoin(456, "x") does nothing and keeps 123; reportShareJoin(123, "x")
     * sends one click event with cli_res_id "123" and clears it, so a repeat call sends nothing.
     */
    public static void reportShareJoin(int bookId, String extra) {
        // 分享加入书架的书籍只上报一次
        if (shareJoinBookId > 0) {
            if (bookId == shareJoinBookId) {
                EventMapData data = new EventMapData();
                data.page_type = "bookshelf";
                data.page_name = "书架";
                data.cli_res_type = "share_join";
                data.cli_res_id = String.valueOf(shareJoinBookId);
                data.cli_res_name = extra;
                Util.clickEvent(data);

                shareJoinBookId = 0;
            }
        }
    }

    /**
     * Parses a download descriptor, taken from the "Data" field when isDataField is true and from
     * the whole string otherwise. Any exception, such as a missing Data object or a FileId that is
     * not an integer, ends in the failure toast.
     */
    public static void handleDownloadInfo(String jsonData, boolean isDataField) {
        try {
            JSONObject json;
            if (isDataField) {
                json = new JSONObject(jsonData).optJSONObject("Data");
            } else {
                json = new JSONObject(jsonData);
            }

            DownloadInfo info = new DownloadInfo();
            info.fileId = Integer.valueOf(json.optString("FileId"));
            info.fileName = json.optString("FileName");
            info.downloadUrl = json.optString("DownloadURL");
            info.chapterId = json.optInt("ChapterId");
            info.version = json.optInt("Version");
            info.drmAuth = json.optBoolean("getDrmAuth", true);

            // A missing URL, or a file name that resolves outside the book directory, aborts with
            // the failure toast before anything is touched.
            if (StringUtil.isEmpty(info.downloadUrl)) {
                showDownloadFailure();
                return;
            }

            if (!isInBookDir(info.fileName)) {
                showDownloadFailure();
                return;
            }

            // Type 为 2 或 5 时按章节包下载
            info.isSerialized = false;
            int type = json.optInt("Type");
            if (type == 2 || type == 5) {
                info.isSerialized = true;
            }

            info.isDownloadNeeded = false;
            // Serialized books go straight to the chapter-pack download without checking the
            // database or the file.
            if (info.isSerialized) {
                downloadBook(info);
            } else {
                // Whole-file books: a record with mDownStatus 0 asks whether to replace a shelf
                // book, any other status resumes through downloadBook, no record but an existing
                // file asks whether to replace a local file, and neither starts a fresh download
                // with isDownloadNeeded true.
                final String bookFullPath = PATH.getBookDir() + info.fileName;
                BookItem book = DBAdapter.getInstance().queryBook(bookFullPath);
                if (book != null) {
                    if (book.mDownStatus == 0) {
                        showExistingBookDialog(true, book.mID, info);
                    } else {
                        downloadBook(info);
                    }
                } else {
                    if (FILE.isExist(bookFullPath)) {
                        showExistingBookDialog(false, -1, info);
                    } else {
                        info.isDownloadNeeded = true;
                        downloadBook(info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showDownloadFailure();
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and links are followed, then requires the
     * target to lie strictly below the directory. Example: with book dir "/sd/books/", "a.epub"
     * passes, "../a.epub" resolves to "/sd/a.epub" and fails, and "." resolves to the directory
     * itself and fails the length check. Empty names and IOException give false.
     */
    private static boolean isInBookDir(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return false;
        }
        try {
            String bookDir = PATH.getBookDir();
            String base = new File(bookDir).getCanonicalPath();
            String target = new File(bookDir + fileName).getCanonicalPath();
            // Appending the separator keeps a sibling such as "/sd/books2" from matching
            // "/sd/books".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With a Command object, only Command.Data.URL on a host that URL.isIreaderHost accepts is
     * fetched; a missing Data or URL, or a rejected host, returns silently. Without Command, the
     * whole object is used as the descriptor, with no Data wrapper.
     */
    public static void handleDownloadCommand(JSONObject data) {
        try {
            // 检查是否有Command参数
            JSONObject command = data.optJSONObject("Command");
            if (command != null) {
                JSONObject dataObj = command.optJSONObject("Data");
                if (dataObj != null) {
                    String downloadURL = dataObj.optString("URL");
                    if (!StringUtil.isEmpty(downloadURL) && URL.isIreaderHost(downloadURL)) {
                        final HttpRequest2 request = new HttpRequest2();
                        // A body received with event 5 goes to handleJsonData with isDataField
                        // true, so the descriptor is read from its Data field; event 0 shows the
                        // failure toast, and other events are ignored.
                        request.setEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(HttpRequest sender, int event, Object response) {
                                // 0 为请求失败，5 为收到数据
                                switch (event) {
                                    case 5:
                                        if (response != null) {
                                            handleJsonData((String) response, true);
                                        }
                                        break;

                                    case 0:
                                        onDownloadError();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });

                        // Cancelling the progress dialog cancels this request and ConfigManager's
                        // pending request.
                        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
                            @Override
                            public void onCancel(Object msg) {
                                request.cancel();
                                ConfigManager.getInstance().cancelRequest();
                            }
                        });

                        String url = URL.appendURLParamNoSign(downloadURL);
                        request.getForString(url);
                    }
                }
            } else {
                // 无 Command 时直接按下载信息处理
                handleDownloadInfo(data.toString(), false);
            }
        } catch (Exception e) {
            showDownloadFailure();
        }
    }

    public static void handleOnlineCommand(JSONObject data) {
        // A missing or empty url does nothing; data must not be null.
        String onlineURL = data.optString("url", "");
        if (!TextUtils.isEmpty(onlineURL)) {
            String url = URL.appendURLParamNoSign(onlineURL);
            OnlineNavigator.openOnlineWithRightStr(url, "");
        }
    }

    public static void downloadBook(final DownloadInfo info) {
        // Strips the last extension for the toast text: "Novel.epub" gives "Novel", "a.b.epub"
        // gives "a.b", and "Novel" stays as it is.
        final String bookTitle = info.fileName.lastIndexOf(".") >= 0 ? info.fileName.substring(0, info.fileName.lastIndexOf(".")) : info.fileName;
        if (info.isSerialized) {
            APP.hideProgressDialog();
            // The chapter-pack request keeps the full file name as bookName and starts at the
            // descriptor's chapterId; only a failed dispatch shows a toast.
            final ChapPackFeeInfo chapPack = new ChapPackFeeInfo();
            chapPack.bookName = info.fileName;
            chapPack.bookId = info.fileId;
            chapPack.startIndex = info.chapterId;
            chapPack.downloadURL = info.downloadUrl;
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    OnlineDownloadManager.getInstance().dispatchChapPackWithCallback(4, chapPack, new DownloadCallback() {
                        @Override
                        public void update(CallbackTask task, boolean success, Object data) {
                            if (!success) {
                                APP.showToast(bookTitle + APP.getString(R.string.download_fail));
                            }
                        }
                    }, null);
                }
            });
        } else {
            APP.hideProgressDialog();
            String fullFileName = PATH.getBookDir() + info.fileName;
            // An existing task is restarted only when it is not running; otherwise a new task is
            // added, and message 920027 goes out only for a fresh download. The
            // book_download_complete_tip toast is shown on every branch of this path.
            if (BookManager.getInstance().hasTask(fullFileName)) {
                boolean haveDrmed = BookManager.getInstance().isRunning(fullFileName);
                if (!haveDrmed) {
                    BookManager.getInstance().startTask(fullFileName);
                }
            } else {
                BookManager.getInstance().addTask(info.fileId, fullFileName, 0, "", URL.appendURLParam(info.downloadUrl),
                        null);
                if (info.isDownloadNeeded) {
                    Message msg = new Message();
                    msg.what = 920027;
                    APP.sendMessage(msg);
                }
            }
            APP.showToast(bookTitle + APP.getString(R.string.book_download_complete_tip));
        }
    }

    // ================================= hybrid & login routing =================================
    public static boolean isLoginPending() {
        return loginPending;
    }

    public static void startLoginActivity(CustomWebView dispatchUI, String data, final Object... params) {
        // Uses the web view's Activity when it has one, otherwise the current Activity, and moves
        // up to a parent Activity when nested.
        Activity activity = null;
        if (dispatchUI != null && dispatchUI.getContext() instanceof Activity) {
            activity = (Activity) dispatchUI.getContext();
        } else {
            activity = APP.getCurrActivity();
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        Intent i = new Intent(activity, LoginActivity.class);
        i.putExtra("data", data);

        // LauncherBy: no params gives JSAuthor, a first param equal to LaunchSource.ORDER gives
        // ORDER, and any other first param adds no extra.
        if (params != null && params.length >= 1) {
            if (params[0] == LaunchSource.ORDER) {
                i.putExtra("LauncherBy", LaunchSource.ORDER);
            }
        } else {
            i.putExtra("LauncherBy", LaunchSource.JSAuthor);
        }
        // The result returns to the launching Activity's onActivityResult under request code 8451.
        activity.startActivityForResult(i, 8451);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static void handleWeixinIntent(Intent intent) {
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(SCHEME_ANDROID)) {
                String data = new String(Base64.decode(uri.toString().substring(scheme.length() + "://".length()), Base64.DEFAULT));
                if (!TextUtils.isEmpty(data)) {
                    JSONObject dataJson = new JSONObject(data);
                    JSONObject param = null;
                    String action = dataJson.optString("Action", "");
                    param = dataJson.optJSONObject("Data");
                    // Unknown actions are ignored; weixin_read also sets APP.isWeixinOpen before
                    // opening the chapter.
                    if (action.equalsIgnoreCase("weixin_read")) {
                        APP.isWeixinOpen = true;
                        handleWeixinRead(param);
                    } else if (action.equalsIgnoreCase("weixin_download")) {
                        handleDownloadCommand(param);
                    } else if (action.equalsIgnoreCase("weixin_online")) {
                        handleOnlineCommand(param);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleProSchemeIntent(CustomWebView dispatchUI, Intent intent, final Object... params) {
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            String uriStr = uri.toString();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(SCHEME_PRO)) {
                String data = new String(Base64.decode(uriStr.substring(scheme.length() + "://".length()), Base64.DEFAULT));
                if (!StringUtil.isEmpty(data)) {
                    // The decoded JSON holds a string under "Data" that is itself JSON with Action
                    // and Data, so the payload is parsed twice.
                    String iData = new JSONObject(data).optString("Data");
                    // Without a web view, the known actions are routed here and anything else runs
                    // through a new JavascriptAction; with a web view, the inner string goes
                    // straight to that view's JavascriptAction.
                    if (dispatchUI == null) {
                        JSONObject dataJson = new JSONObject(iData);
                        JSONObject param = null;
                        String action = dataJson.optString("Action", "");
                        param = dataJson.optJSONObject("Data");
                        if (action.equalsIgnoreCase("weixin_read")) {
                            APP.isWeixinOpen = true;
                            handleWeixinRead(param);
                        } else if (action.equalsIgnoreCase("weixin_download")) {
                            handleDownloadCommand(param);
                        } else if (action.equalsIgnoreCase("weixin_online")) {
                            handleOnlineCommand(param);
                        } else if ("addBookShelf".equalsIgnoreCase(action)) {
                            // Only a positive BookId is added and recorded for reportShareJoin;
                            // types 26 and 27 go through the map-based call with album keys, and
                            // all others go by id.
                            int bId = param.optInt("BookId", 0);
                            int bType = param.optInt("BookType");
                            String bName = param.optString("BookName");
                            if (bId > 0) {
                                if (bType == 27 || bType == 26) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("type", String.valueOf(bType));
                                    map.put("albumId", String.valueOf(bId));
                                    map.put("albumName", bName);
                                    PluginRely.add2Bookshelf(map);
                                } else {
                                    PluginRely.addToBookShelf(bId);
                                }
                                // 记录bookId，加入书架后上报
                                shareJoinBookId = bId;
                            }
                        } else {
                            JavascriptAction action2 = new JavascriptAction();
                            action2.do_command(iData);
                        }
                    } else {
                        dispatchUI.getJavascriptAction().do_command(iData);
                    }
                }
            } else if (uriStr.toLowerCase().contains(HYBRID_HOST)) {
                // Takes the text between "hybrid/" and '?' or the end:
                // "...://hybrid/author/login?x=1" gives "author/login", the only path acted on.
                String path = uriStr.substring(uriStr.indexOf("hybrid") + "hybrid".length() + 1, uriStr.indexOf("?") >= 0 ? uriStr.indexOf("?") : uriStr.length());
                if (TextUtils.equals(path, "author/login")) {
                    loginPending = true;
                    startLoginActivity(dispatchUI, uriStr, params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleWeixinRead(JSONObject param) {
        // 按 weixin_download / addBookShelf 的字段打开书籍的指定章节
        int bookId = param.optInt("BookId", param.optInt("FileId"));
        // BookId falls back to FileId, then to 0; a non-positive id opens nothing, and ChapterId
        // defaults to 0. param must not be null.
        if (bookId > 0) {
            OnlineDownloadManager.getInstance().openBook(bookId, param.optInt("ChapterId"), null, false);
        }
    }

    /**
     * Sets or clears the flag that handleProSchemeIntent raises for author/login links.
     */
    public static void setLoginPending(boolean pending) {
        loginPending = pending;
    }

    public static void showDownloadFailure() {
        // Hides any progress dialog before the failure toast, so each failure path that ends here
        // also closes the dialog.
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.download_fail));
    }
}
