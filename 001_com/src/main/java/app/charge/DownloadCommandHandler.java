/*
 * Turns book download orders from the web page into local actions. Depending on the order, it
 * resumes an existing task, opens a downloaded file, adds a file already on disk to the shelf,
 * asks whether to download again, or starts a new BookManager download. Results go back through
 * app messages or JavaScript download_book_status calls. The main path runs from dispatchReadOrder
 * or handleDownloadOrder through handleDownloadOrderFull into addExistingBook, then to
 * insertBookItem or showDownloadDialog, and otherwise to BookManager. Deletion handles both plain
 * files and serialized books kept in a per-ID directory and tracked as tasks. State is shared
 * through BookManager's force-download flag and the JsActionHandler.lastActionTime throttle.
 */
package app.charge;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.io.IOException;

import app.valvivio.OnlineDownloadManager;
import app.valvivio.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.backup.DownloadInfo2;

import app.util.StorageUtils;
import app.util.StringUtil;

import app.bookshelf.LocalBook;
import app.reader.notes.BookSession;
import app.reader.util.StringResources;
import app.launch.BookBrowserLauncher;
import read.file.ValviVioUtils;
import book.BookManager;

/**
 * Handles download-related JS bridge commands.
 */
public class DownloadCommandHandler {

    // Keys of the download JSON
    public static final String KEY_FILE_PATH_NAME = "filePathName";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_FEE_URL = "feeURL";
    public static final String KEY_DOWNLOAD_URL = "downloadURL";
    public static final String KEY_BOOK_NAME = "bookName";
    /**
     * JSON key that flags the book as serialized; addExistingBook sets it to true, and the
     * deletion paths read it to choose between the serialized path and the plain file path.
     */
    public static final String KEY_IS_SERIALIZED_EPUB_BOOK = "isValviVioBook";
    /**
     * JSON key for the full serialized-book path; addExistingBook fills it, and the override and
     * fee-dialog paths read it.
     */
    public static final String KEY_SERIALIZED_EPUB_BOOK_PATH = "valviVioBookPath";

    public static void removeBook(boolean isValviVio, int bookID, String bookPath) {
        // Thin alias of deleteBookFiles; the fee dialog's force-download branch calls it before
        // queuing the new download.
        deleteBookFiles(isValviVio, bookID, bookPath);
    }

    public static void invokeAddDownload(DownloadCommandHandler handler, JSONObject jsonObject, boolean isOverride) {
        // Static route to the private addDownloadFromInfoList; the re-download dialog calls it
        // with isOverride true, so the old files are deleted before the download is queued again.
        handler.addDownloadFromInfoList(jsonObject, isOverride);
    }

    /**
     * 删除已下载书籍及其缓存（包含 pkb 序列化书籍）
     */
    public static void deleteBookIfExists(int bookID, String bookName) {
        // A missing ID or name means there is nothing to locate, so nothing is deleted.
        if (bookID <= 0 || StringUtil.isEmpty(bookName)) {
            return;
        }
        String onlyBookName = FILE.getName(bookName);
        if (StringUtil.isEmpty(onlyBookName)) {
            return;
        }
        String ext = FILE.getExt(onlyBookName);
        boolean srExist = false;
        String srPath = "";
        if (!StringUtil.isEmpty(ext)) {
            // String.replace swaps every occurrence of the extension text for zyepub, which gives
            // the serialized file name that is looked up under the per-ID book directory.
            String localPath = onlyBookName.replace(ext, "zyepub");
            srPath = PATH.getValviVioBookDir(bookID) + localPath;
            srExist = ConfigManager.getInstance().getValviVioManager().containsTask(srPath);
        }
        BookItem book = DBAdapter.getInstance().queryBook(bookName, String.valueOf(bookID));
        // When the database row for this ID is not a serialized book and records a different file,
        // that stored file is the one checked and deleted.
        if (null != book && book.mType != CONSTANT.BOOKTYPE_SERIALIZED_EPUB && !TextUtils.equals(bookName, book.mFile)) {
            bookName = book.mFile;
        }
        // Deletion runs when the plain file exists, the serialized file exists, or a serialized
        // task is still registered even though its file is gone.
        if (FILE.isExist(bookName) || FILE.isExist(srPath) || srExist) {
            try {
                // The serialized form wins whenever it is present, so a book with both forms loses
                // only its serialized copy here; failures are swallowed.
                boolean isValviVio = FILE.isExist(srPath) || srExist;
                String bookPath = !isValviVio ? bookName : srPath;
                DownloadCommandHandler.deleteBookFiles(isValviVio, bookID, bookPath);
            } catch (Exception ignored) {
            }
        }
    }

    public static void deleteBookFiles(boolean isValviVio, int bookID, String bookPath) {
        // Serialized books are cleaned up by first cancelling the chapter-pack work for the ID,
        // then removing the directory or database record, and finally the task; with an empty path
        // only the cancel happens.
        if (isValviVio) {
            ValviVioUtils.cancelChapPack(bookID);
            if (!StringUtil.isEmpty(bookPath)) {
                BookItem book = DBAdapter.getInstance().queryBook(bookPath);
                if (book == null) {
                    // With no database row, the whole per-ID directory is removed; with a row,
                    // BookSession removes the record instead.
                    FILE.deleteDirectorySafe(new File(PATH.getValviVioBookDir(bookID)));
                } else {
                    BookSession.deleteBookRecord(book);
                }
                ConfigManager.getInstance().getValviVioManager().removeTask(bookPath);
            }
        } else {
            // A plain book loses its file, its cache file derived from the path, and its database
            // row.
            FILE.delete(bookPath);
            FILE.delete(PATH.getBookCachePathNamePostfix(bookPath));
            DBAdapter.getInstance().deleteBook(bookPath);
        }
    }

    /**
     * Adds a download task for the book described by the JSON; when isOverride is set,
     * the existing book files are deleted first.
     */
    private void addDownloadFromInfoList(JSONObject jsonObject, boolean isOverride) {
        if (null == jsonObject) {
            return;
        }
        try {
            // getString and getInt throw on missing keys, and the outer catch swallows that, so a
            // JSON without any of these four keys queues nothing.
            String bookPath = jsonObject.getString(KEY_FILE_PATH_NAME);
            int bookId = jsonObject.getInt(KEY_BOOK_ID);
            String feeurl = jsonObject.getString(KEY_FEE_URL);
            String url = jsonObject.getString(KEY_DOWNLOAD_URL);
            int mediaType = 0;
            // dangerous clear book
            if (isOverride) {
                // The override branch picks the same path the dialog recorded: the serialized path
                // if the flag is set, otherwise filePathName.
                boolean isValviVio = jsonObject.optBoolean(KEY_IS_SERIALIZED_EPUB_BOOK, false);
                String valviVioPath = jsonObject.optString(KEY_SERIALIZED_EPUB_BOOK_PATH, "");
                String longBookPath = isValviVio ? valviVioPath : bookPath;
                deleteBookFiles(isValviVio, bookId, longBookPath);
            }
            // The download target is the book directory joined with the bare book name, not the
            // filePathName value.
            String long_bookName = PATH.getBookDir() + jsonObject.getString(KEY_BOOK_NAME);
            BookManager.getInstance().addDownload(bookId, long_bookName, mediaType, feeurl, url, null);
            Message msg = Message.obtain();
            // Message code 10110 is posted after every queued download; its receiver is elsewhere.
            msg.what = 10110;
            APP.sendMessage(msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 存在就绪书籍，用这本书直接添加bookshelf 弹窗提示。
     *
     * @return true已被接管
     * false继续执行之后的逻辑
     */
    private boolean addExistingBook(int bookId, JSONObject jsonObject) {
        if (null == jsonObject || bookId <= 0) {
            // Returning false hands control back to handleDownloadOrderFull, which then starts a
            // fresh download.
            return false;
        }
        // 书名为空，反馈失败
        String bookName = jsonObject.optString(KEY_BOOK_NAME);
        if (StringUtil.isEmpty(bookName)) {
            return false;
        }
        //如果json附带的书名，在本地存在序列化书籍，记录以便后面处理
        String ext = FILE.getExt(bookName);
        boolean srExist = false;
        String srPath = "";
        if (!StringUtil.isEmpty(ext)) {
            // Uses the same zyepub name derivation as deleteBookIfExists, so both methods look at
            // the same serialized path for a given name and ID.
            String localPath = bookName.replace(ext, "zyepub");
            srPath = PATH.getValviVioBookDir(bookId) + localPath;
            srExist = ConfigManager.getInstance().getValviVioManager().containsTask(srPath);
        }
        String bookPath = jsonObject.optString(KEY_FILE_PATH_NAME);
        //数据库中已有该书且路径不同时，改用数据库中的路径
        BookItem book = DBAdapter.getInstance().queryBook(bookPath, String.valueOf(bookId));
        if (null != book && book.mType != CONSTANT.BOOKTYPE_SERIALIZED_EPUB && !TextUtils.equals(bookPath, book.mFile)) {
            // The JSON is updated too, because the dialog listeners later read filePathName from
            // this same object.
            bookPath = book.mFile;
            try {
                jsonObject.put(KEY_FILE_PATH_NAME, bookPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When neither form of the book is present, the method returns false and the caller starts
        // a new download.
        if (FILE.isExist(bookPath) || FILE.isExist(srPath) || srExist) {
            try {
                boolean jsonClientAddToBookshelfOnly = jsonObject.optBoolean("jsonClientAddToBookshelfOnly", false);
                if (jsonClientAddToBookshelfOnly) { // 单纯加入书架
                    // Prefers the plain file and falls back to the serialized path, even when only
                    // a task exists for it.
                    String path = FILE.isExist(bookPath) ? bookPath : srPath;
                    insertBookItem(bookId, path, jsonObject.optString(KEY_DOWNLOAD_URL, ""), 0);
                } else { //弹窗提示是否再次下载
                    if (FILE.isExist(srPath) || srExist) {
                        // Marks the JSON as serialized so that a later override deletes the
                        // serialized copy rather than the plain file.
                        jsonObject.put(KEY_SERIALIZED_EPUB_BOOK_PATH, srPath);
                        jsonObject.put(KEY_IS_SERIALIZED_EPUB_BOOK, true);
                    }
                    showDownloadDialog(jsonObject, srPath);
                }
                // true means the order was handled here: the book was shelved or a dialog was
                // shown.
                return true;
            } catch (Exception e) {
                // If a put throws, the exception is printed and the method falls through to false,
                // so a new download starts.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * add book to shelf
     */
    private void insertBookItem(int mBookID, String mFile, String mDownUrl, int mDownStatus) {
        // A book ID already in the database is reported as success without inserting a second row.
        boolean isExist = DBAdapter.getInstance().queryBookIDIsExist(mBookID);
        if (isExist) {
            sendBookStatus(mBookID, true);
        } else {
            BookItem item = new BookItem();
            item.mName = FILE.getNameNoPostfix(mFile);
            item.mBookID = mBookID;
            item.mFile = mFile;
            item.mDownUrl = mDownUrl;
            item.mReadTime = System.currentTimeMillis();
            // The book type comes from the file extension, and the cover path is derived from that
            // type and the ID.
            item.mType = LocalBook.typeFromExtension(FILE.getExt(item.mFile));
            item.mCoverPath = PATH.getCoverPathName(item.mType, mBookID);
            item.mDownStatus = mDownStatus;
            item.mDownTotalSize = 0;
            item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            long success = DBAdapter.getInstance().insertBook(item);
            // insertBook's result is treated as a row id, so zero or more counts as success, and
            // only then is the toast shown.
            if (success >= 0) {
                APP.showToast(FILE.getNameNoPostfix(mFile) + StringResources.addBookshelfSuccess);
                sendBookStatus(mBookID, true);
            } else {
                sendBookStatus(mBookID, false);
            }
        }
    }

    @VersionCode(11700)
    public static void sendBookStatusWithArgs(int bookID, int cpID, boolean isSuccess) {
        Message msg = Message.obtain();
        // arg2 carries cpID, which sendBookStatus leaves unset.
        msg.what = isSuccess ? PluginRely.MSG_ADD_BOOKSHELF_SUCCESS : PluginRely.MSG_ADD_BOOKSHELF_FAIL;
        msg.arg1 = bookID;
        msg.arg2 = cpID;
        APP.sendMessage(msg);
    }

    /**
     * 通知下载状态
     *
     * @param bookID :bookid
     * @param isSuccess
     */
    public static void sendBookStatus(int bookID, boolean isSuccess) {
        Message msg = Message.obtain();
        msg.what = isSuccess ? PluginRely.MSG_ADD_BOOKSHELF_SUCCESS : PluginRely.MSG_ADD_BOOKSHELF_FAIL;
        msg.arg1 = bookID;
        APP.sendMessage(msg);
    }

    /**
     * Shows download dialog based on different download statuses
     */
    private void showDownloadDialog(JSONObject jsonObject, String valviVioPath) {
        String feeURL = jsonObject.optString(KEY_FEE_URL, "");
        //费用链接不为空代表收费
        if (StringUtil.isNotEmpty(feeURL)
                && APP.getCurrActivity() instanceof ActivityFee) {
            IDefaultFooterListener listener = new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object para) {
                    // The book data is read from para, which is the JSON object passed to
                    // APP.showDialog as its last argument.
                    if (para != null && para instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) para;
                        try {
                            String bookPath = jsonObject.getString(KEY_FILE_PATH_NAME);
                            int bookId = jsonObject.getInt(KEY_BOOK_ID);
                            String feeurl = jsonObject.getString(KEY_FEE_URL);
                            String url = jsonObject.getString(KEY_DOWNLOAD_URL);
                            int mediaType = 0;
                            // which 1 does nothing; which 11 forces the download, and any other
                            // value is ignored too.
                            if (which == 1) {
                                // 取消，不做处理
                            } else if (which == 11) {
                                // Sets the force flag that handleDownloadOrderFull resets to false
                                // at the start of every order, closes the current screen, deletes
                                // the old copy, and queues the download.
                                BookManager.getInstance().setForceDownload(true);
                                APP.getCurrActivity().finish();
                                // 强制删除了这本资源即解压分卷
                                boolean isValviVio = jsonObject.optBoolean(KEY_IS_SERIALIZED_EPUB_BOOK, false);
                                String valviVioPath = jsonObject.optString(KEY_SERIALIZED_EPUB_BOOK_PATH, "");
                                String longBookPath = isValviVio ? valviVioPath : bookPath;
                                removeBook(isValviVio, bookId, longBookPath);
                                String long_bookName = PATH.getBookDir() + jsonObject.getString(KEY_BOOK_NAME);
                                BookManager.getInstance().addDownload(bookId, long_bookName, mediaType, feeurl, url, null);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            };

            APP.showDialog(APP.getString(R.string.download_book),
                    APP.getString(R.string.down_chap2Pack)
                    , listener, jsonObject);
            // 下载文件已存在，弹窗提醒是否重新下载
        } else {
            IDefaultFooterListener listener = new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object para) {
                    if (para != null && para instanceof JSONObject) {
                        JSONObject json = (JSONObject) para;
                        // which 11 deletes the existing files and downloads again, and every other
                        // choice falls to adding the existing book to the shelf.
                        if (which == 11) {
                            invokeAddDownload(DownloadCommandHandler.this, json, true);
                        } else {
                            try {
                                //add book to shelf
                                String bookPath = json.getString(KEY_FILE_PATH_NAME);
                                int bookId = json.getInt(KEY_BOOK_ID);
                                boolean isExist = DBAdapter.getInstance().queryBookIDIsExist(bookId);
                                if (!isExist) {
                                    BookItem item = new BookItem();
                                    item.mName = FILE.getNameNoPostfix(bookPath);
                                    item.mBookID = bookId;
                                    // A plain file on disk is shelved with a type from its
                                    // extension; otherwise the row points at the serialized path
                                    // passed in, with type 24.
                                    if (FILE.isExist(bookPath)) {
                                        item.mFile = bookPath;
                                        item.mType = LocalBook.typeFromExtension(FILE.getExt(bookPath));
                                    } else {
                                        item.mFile = valviVioPath;
                                        item.mType = 24;
                                    }
                                    item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                                    long success = DBAdapter.getInstance().insertBook(item);
                                    // Here only a row id above zero counts as success.
                                    sendBookStatus(bookId, success > 0);
                                } else if (jsonObject.optBoolean("jsonClientAddToBookshelfOnly", false)){
                                    sendBookStatus(bookId, false);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            };
            APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book), listener, jsonObject);
        }
    }

    /**
     * 下载除当前书之外的其他书籍
     * @param jsonObject
     */
    public void cancelOtherDownloads(JSONObject jsonObject) {
        try {
            // A missing commands array, or a command without Data or DownloadInfo, throws, and the
            // catch logs it and stops the loop at that command.
            JSONArray commands = jsonObject.optJSONArray("commands");
            String currentBookId = jsonObject.optString("currentBookId");

            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);

                // Skips the command whose DownloadInfo FileId equals currentBookId, and passes
                // each other command to the shared web downloader without opening the book.
                if(currentBookId.equals(command.optJSONObject("Data").optJSONObject("DownloadInfo").optString("FileId"))) {
                    continue;
                }

                JsActionHandler.webDownloader.handleDownloadOrder(command, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("json", "download error");
        }
    }

    /**
     * 依次处理 commands 中的每个下载命令
     * @param jsonObject
     */
    public void processDownloadCommands(JSONObject jsonObject) {
        try {
            JSONArray commands = jsonObject.optJSONArray("commands");

            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);

                // Every command is forwarded in order without opening; an exception ends the loop,
                // so later commands are not processed.
                JsActionHandler.webDownloader.handleDownloadOrder(command, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("json", "download error");
        }
    }

    /**
     * @param jsonObject
     * @param isOpenDownloadedBook 是否直接打开已下载的书籍
     */
    public void handleDownloadOrder(JSONObject jsonObject, boolean isOpenDownloadedBook) {
        handleDownloadOrderFull(jsonObject, isOpenDownloadedBook, false);
    }

    public void handleDownloadOrderFull(JSONObject jsonObject, boolean isOpenDownloadedBook, boolean forceZyDownloader) {
        try {

            // Clears any force-download request left by an earlier fee dialog, so each order
            // starts unforced.
            BookManager.getInstance().setForceDownload(false);
            String action = jsonObject.optString("Action");

            String jsonData = jsonObject.optString("Data");
            // Data holds a JSON string that fastjson maps onto ReadOrder; a null result ends
            // handling silently, and a missing downloadInfo or chargingInfo throws into the catch
            // below.
            ReadOrder readOrder = com.alibaba.fastjson.JSON.parseObject(jsonData, ReadOrder.class);
            if(null == readOrder) {
                return;
            }
            readOrder.action = action;
            // Orders whose downloadInfo type is 2 or 5 are handed entirely to
            // OnlineDownloadManager and skip the file checks below.
            if(2 == readOrder.downloadInfo.type || 5 == readOrder.downloadInfo.type) {
                OnlineDownloadManager.getInstance().dispatchReadOrder(readOrder);
                return;
            }
            String bookPath = PATH.getBookPath(readOrder.downloadInfo.bookName);

            int bookId = readOrder.downloadInfo.bookId;
            // The book name from the order must resolve inside the book directory; otherwise
            // failure is reported and nothing is written.
            if (!isInsideDir(PATH.getBookDir(), bookPath)) {
                sendBookStatus(bookId, false);
                return;
            }
            String feeUrl = "";
            // The fee URL is kept only when the price is positive, and an empty string means a
            // free download for addExistingBook's dialog choice.
            if(readOrder.chargingInfo.price > 0) {
                feeUrl = readOrder.chargingInfo.orderUrl;
            }
            // An existing task for this path is resumed if it is paused, and success is reported
            // without queuing anything new.
            if(BookManager.getInstance().hasTask(bookPath)) {
                if (BookManager.getInstance().isTaskPaused(bookPath)) {
                    BookManager.getInstance().resumeTask(bookPath);
                }
                String msg = APP.getAppContext().getResources().getString(R.string.book_download_complete_tip);
                APP.showToast(msg);
                sendBookStatus(bookId, true);
                return;
            }
            // A file with an open-fail marker is deleted together with its cache when the net type
            // is not -1, so the order below downloads it again instead of opening it.
            if(FILE.isExist(bookPath) && FILE.isExist(PATH.getBookNameCheckOpenFail(bookPath)) && Device.getNetType() != -1) {
                FILE.delete(PATH.getBookCachePathNamePostfix(bookPath));
                FILE.delete(bookPath);
            }
            // Opening needs both the flag and the file; APP.canBookOpen can veto, and then nothing
            // is reported back.
            if(isOpenDownloadedBook && FILE.isExist(bookPath)) {
                if (!APP.canBookOpen(bookPath)) {
                    return;
                }
                APP.setCurrBook(bookPath, 3);
                BookBrowserLauncher.sendBookPathMessage(bookPath);
            } else {
                // The storage checks run only on the download path and report failure with a
                // toast.
                if(!StorageUtils.isSdCardMounted()){
                    String msg = APP.getAppContext().getResources().getString(R.string.tip_sdcard_error);
                    APP.showToast(msg);
                    sendBookStatus(bookId, false);
                    return;
                } else {
                    if(!StorageUtils.hasEnoughStorage()){
                        String msg = APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae);
                        APP.showToast(msg);
                        sendBookStatus(bookId, false);
                        return;
                    } else {
                        // This JSON carries the order into addExistingBook and then into the
                        // dialog listeners, which may change it on the way.
                        JSONObject json = new JSONObject();
                        json.put(KEY_BOOK_ID, bookId);
                        json.put(KEY_FILE_PATH_NAME, bookPath);
                        json.put(KEY_FEE_URL, feeUrl);
                        json.put(KEY_DOWNLOAD_URL, readOrder.downloadInfo.downloadUrl);
                        json.put(KEY_BOOK_NAME, readOrder.downloadInfo.bookName);
                        json.put("jsonClientAddToBookshelfOnly", jsonObject.optBoolean("jsonClientAddToBookshelfOnly", false));
                        if(addExistingBook(bookId, json)) {
                            return;
                        }
                        if (forceZyDownloader) {
                            // Net type 3 is passed as the isWifi flag to addZyDownload, which does
                            // not receive the fee URL.
                            boolean isWifi = Device.getNetType() == 3;
                            BookManager.getInstance().addZyDownload(bookId, bookPath, 0, readOrder.downloadInfo.downloadUrl, isWifi, null);

                        } else {
                            String downloadKey = BookManager.getInstance().addDownload(bookId, bookPath, 0, feeUrl, readOrder.downloadInfo.downloadUrl, null);
                            // The opening tip is shown only when the returned key is neither
                            // downloading nor finished.
                            if (!BookManager.getInstance().isDownloading(downloadKey)
                                    && !BookManager.getInstance().isDownloadFinished(downloadKey)) {
                                //没有正在下载也没有下载完成
                                String msg = APP.getAppContext().getResources().getString(R.string.opening_tip);
                                BookManager.showOpeningTip(msg, bookPath);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("json", "download error");
        }
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. For example, with a
     * base of /sdcard/books the prefix becomes /sdcard/books/, so /sdcard/books2/a.epub and the
     * directory itself are rejected. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void notifyDownloadStatus(CustomWebView view, String action, Bundle fileInfo) {
        // A missing or zero bookid, an empty action, or a missing or disabled web view ends the
        // call without touching the page.
        int bookId = fileInfo.getInt("bookid", 0);
        if (bookId == 0) return;
        if (StringUtil.isEmpty(action)) {
            return;
        }
        if (view == null || !view.isEnableDownloadBookJS())
            return;

        // Each known action becomes one call to the page's download_book_status function with the
        // book ID and a JSON status string; unknown actions are ignored.
        if (action.equals("com.torbedor.iReader.download.Cancel")) {
            // 取消
            if (view != null)
                view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                        + "{\"status\":\"download_cancel\"}" + "')");
            return;
        } else if (action.equals("com.torbedor.iReader.download.Wait")) {
            // 等待
            if (view != null)
                view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                        + "{\"status\":\"download_wait\"}" + "')");
            return;
        } else if (action.equals("com.torbedor.iReader.download.Start")) {
            // 开始
            if (view != null)
                view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                        + "{\"status\":\"download_start\"}" + "')");
            return;
        } else if (action.equals("com.torbedor.iReader.download.Pause")) {
            // 暂停
            if (view != null)
                view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                        + "{\"status\":\"download_pause\"}" + "')");
            return;
        } else if (action.equals("com.torbedor.iReader.download.Error")) {
            // 错误
            view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                    + "{\"status\":\"download_error\"}" + "')");
        } else if (action.equals("com.torbedor.iReader.download.Finish")) {
            // 完成
            if (view != null)
                view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                        + "{\"status\":\"download_finish\"}" + "')");
        } else if (action.equals("com.torbedor.iReader.download.Change")) {
            // 进度
            float percent = fileInfo.getFloat("percent", 0);
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("status", "download_change");
                jsonObject.put("data", String.valueOf(percent));
            } catch (Exception e) {
                return;
            }
            // 下载进度太快，每下载一段发送一次下载进度，限制发送频率
            long now = SystemClock.uptimeMillis();
            // The throttle is the static JsActionHandler.lastActionTime, so it is shared by all
            // handlers. With a last send at 1000 ms, an update at 1400 is dropped and one at 1501
            // is sent and becomes the new mark.
            if (now > JsActionHandler.lastActionTime + 500) {
                JsActionHandler.lastActionTime = now;
            } else return;

            if (view != null)
                view.loadUrl("javascript:download_book_status(" + bookId + ",'"
                        + jsonObject.toString() + "')");

        }
    }

    /**
     * 直接阅读书籍
     * @param jsonObject
     */
    public void handleDownloadAndOpen(JSONObject jsonObject) {
        // Same as handleOrderAndOpen: both open a downloaded file when it exists and use the
        // normal downloader.
        handleDownloadOrder(jsonObject, true);
    }

    /**
     * 直接阅读书籍
     * @param jsonObject
     */
    public void handleOrderAndOpen(JSONObject jsonObject) {
        handleDownloadOrderFull(jsonObject, true, false);
    }

    /**
     * 分发下载命令
     * @param jsonObject
     */
    public void dispatchReadOrder(JSONObject jsonObject) {
        // While DownloadInfo2 reports a start time, orders go to its parse method and are not
        // handled here.
        if(DownloadInfo2.getInstance().hasStartTime()) {
            DownloadInfo2.getInstance().parse(jsonObject);
        } else {
            handleDownloadOrder(jsonObject,false);
        }

    }
}
