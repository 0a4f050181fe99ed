package book;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.bookshelf.LocalBook;
import app.bookshelf2.BookShelfManager;
import app.download.DownloadInfo2;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.valvivio.ChapPackDownloadTask;
import app.valvivio.OnlineDownloadManager;
import pay.PayManager;
import pay.PayProcess;

/**
 * Downloads of whole book files to the shelf, and the web orders that pay for them.
 *
 * <p>Tasks are keyed by the book's full path, which is also the order id of its payment. Each
 * download has a booklist row whose downstatus follows the task (1 running, 2 paused, 3 waiting)
 * and becomes 0 when the file is complete; progress goes out as message 121 (the DownloadInfo2
 * under "downloadInfo"), completion as 122 and failure as 124 and 120, each with the path. One
 * download runs at a time; the others wait and start in turn.
 *
 * <p>A download with a fee URL first becomes an order: the payment starts, and the download
 * begins once the payment marks and notifies the order as paid.
 */
public class BookManager extends DownloadManager {

    private static volatile BookManager instance;

    /** Orders waiting for their payment, keyed by book path. */
    private final ConcurrentHashMap<String, BookOrder> orders = new ConcurrentHashMap<>();
    /** Set while the user asked to download a book again, so an existing task is replaced. */
    private volatile boolean forceDownload;
    /** Set when a paid book is being fetched again; an open reader of it closes on resume. */
    private volatile boolean updated;

    public static BookManager getInstance() {
        if (instance == null) {
            synchronized (BookManager.class) {
                if (instance == null) {
                    instance = new BookManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the task table and brings back, paused, the downloads left unfinished in the
     * database, so the shelf shows their progress and a tap resumes them.
     */
    public void init() {
        initTasks();
        restoreTasks();
    }

    /**
     * On exit: running and waiting downloads are paused, which keeps their state in the database
     * for the next init, and the tasks and pending orders are dropped.
     */
    public void release() {
        pauseAll();
        clearTasks();
        orders.clear();
        forceDownload = false;
        updated = false;
    }

    public void setForceDownload(boolean force) {
        forceDownload = force;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Adds the book to the shelf and downloads it, or, with a fee URL, starts the payment first.
     * An existing task for the path is kept (and resumed if paused) unless a forced download
     * replaces it.
     *
     * @return the key of the download, the book path
     */
    public String addDownload(int bookId, String bookPath, int mediaType, String feeUrl, String url,
                              HashMap<String, Object> params) {
        if (TextUtils.isEmpty(bookPath)) {
            return bookPath;
        }
        DownloadTask existing = getTask(bookPath);
        if (existing != null) {
            if (!forceDownload) {
                if (existing.mDownloadInfo.status == DownloadTask.STATUS_PAUSE) {
                    startOrWait(existing);
                }
                return bookPath;
            }
            removeTask(bookPath);
        }
        if (!TextUtils.isEmpty(feeUrl)) {
            orders.put(bookPath, new BookOrder(bookId, bookPath, mediaType, url, params));
            PayManager.getInstance().startPayment(feeUrl, bookPath, PayProcess.TYPE_WEB);
            return bookPath;
        }
        startNewDownload(bookId, bookPath, mediaType, url, params, true);
        return bookPath;
    }

    public void download(int bookId, String bookPath, int mediaType, String feeUrl, String url,
                         HashMap<String, Object> params) {
        addDownload(bookId, bookPath, mediaType, feeUrl, url, params);
    }

    public void addTask(int bookId, String bookPath, int mediaType, String feeUrl, String url,
                        HashMap<String, Object> params) {
        addDownload(bookId, bookPath, mediaType, feeUrl, url, params);
    }

    /**
     * A download without payment, replacing any task of the path. It starts at once on wifi;
     * otherwise it is put on the shelf paused, to be started from there.
     */
    public void addZyDownload(int bookId, String bookPath, int mediaType, String url, boolean isWifi,
                              HashMap<String, Object> params) {
        if (TextUtils.isEmpty(bookPath)) {
            return;
        }
        if (hasTask(bookPath)) {
            removeTask(bookPath);
            if (!isWifi) {
                resumeNextTask();
            }
        }
        startNewDownload(bookId, bookPath, mediaType, url, params, isWifi);
    }

    /**
     * Fetches a serialized book from chapterId on, through the chapter-pack download of the online
     * reader. Silent downloads go to the shelf in the background; otherwise the download shows its
     * progress.
     */
    public void downloadEbk3(int bookId, String bookName, int chapterId, String chapterName, boolean silent,
                             HashMap<String, Object> extras) {
        if (bookId <= 0 || TextUtils.isEmpty(bookName)) {
            return;
        }
        LOG.I("BookManager", "downloadEbk3 bookId=" + bookId + " chapter=" + chapterId + " " + chapterName);
        final ChapPackFeeInfo pack = new ChapPackFeeInfo();
        pack.bookId = bookId;
        pack.bookName = bookName;
        pack.bookDisplayName = FILE.getNameNoPostfix(bookName);
        pack.startIndex = chapterId;
        pack.downloadURL = buildEbk3DownloadUrl(bookId);
        int payType = silent ? ChapPackDownloadTask.TYPE_SILENT : ChapPackDownloadTask.TYPE_BATCH;
        OnlineDownloadManager.getInstance().dispatchChapPackWithCallback(payType, pack, null, null);
    }

    /**
     * Starts the shelf book's download again: its task if there is one, otherwise a new task from
     * the download URL kept in the book's record. A running or waiting download is left as is.
     */
    public void startDownload(String bookPath) {
        DownloadTask task = getTask(bookPath);
        if (task == null) {
            BookItem book = DBAdapter.getInstance().queryBook(bookPath);
            if (book == null || TextUtils.isEmpty(book.mDownUrl)) {
                return;
            }
            task = createTask(book.mBookID, bookPath, 0, book.mDownUrl, null, book.mDownTotalSize);
            addTask(task);
        }
        int status = task.mDownloadInfo.status;
        if (status == DownloadTask.STATUS_RUN || status == DownloadTask.STATUS_WAIT) {
            return;
        }
        startOrWait(task);
    }

    public boolean hasTask(String bookPath) {
        return containsTask(bookPath);
    }

    public boolean contains(String bookPath) {
        return containsTask(bookPath);
    }

    public boolean isTaskPaused(String bookPath) {
        DownloadTask task = getTask(bookPath);
        return task != null && task.mDownloadInfo.status == DownloadTask.STATUS_PAUSE;
    }

    public void resumeTask(String bookPath) {
        DownloadTask task = getTask(bookPath);
        if (task != null && task.mDownloadInfo.status != DownloadTask.STATUS_RUN) {
            startOrWait(task);
        }
    }

    public void pause(String bookPath) {
        pauseTask(bookPath);
    }

    /**
     * True while the download runs or waits its turn.
     */
    public boolean isDownloading(String key) {
        DownloadTask task = getTask(key);
        if (task == null) {
            return false;
        }
        int status = task.mDownloadInfo.status;
        return status == DownloadTask.STATUS_RUN || status == DownloadTask.STATUS_WAIT;
    }

    /**
     * True when the file is complete: a finished task, or no task nor order and the file on disk.
     */
    public boolean isDownloadFinished(String key) {
        DownloadTask task = getTask(key);
        if (task != null) {
            return task.mDownloadInfo.status == DownloadTask.STATUS_FINISH;
        }
        return !TextUtils.isEmpty(key) && !orders.containsKey(key) && FILE.isExist(key);
    }

    public DownloadInfo2 getDownloadInfo(String bookPath) {
        return getTaskInfo(bookPath);
    }

    public DownloadInfo2 getBookDownload(String bookPath) {
        return getTaskInfo(bookPath);
    }

    /**
     * Drops the book's task and order, for instance before it is downloaded anew. The next
     * waiting download may start.
     */
    public void cancelTask(String bookPath) {
        orders.remove(bookPath);
        removeTask(bookPath);
        resumeNextTask();
    }

    /**
     * As cancelTask, and the partly downloaded file is deleted too.
     */
    public void cancelDownload(String bookPath) {
        cancelTask(bookPath);
        FILE.delete(DownloadInfo2.toTmpPath(bookPath));
    }

    /**
     * Lets go of what is held for a book that leaves the shelf: its pending order, whose payment
     * is closed. Its download, if any, is left to cancelDownload.
     */
    public void releaseBook(String bookPath) {
        if (bookPath != null && orders.remove(bookPath) != null) {
            PayManager.getInstance().closePayment(bookPath);
        }
    }

    public void clearOrder(String orderId) {
        if (orderId != null) {
            orders.remove(orderId);
        }
    }

    /**
     * The payment of the order went through; callbackUrl, when given, is the download link it
     * returned and replaces the one of the order.
     */
    public void markOrderPaid(String orderId, String callbackUrl) {
        BookOrder order = orderId == null ? null : orders.get(orderId);
        if (order == null) {
            return;
        }
        if (!TextUtils.isEmpty(callbackUrl)) {
            order.url = callbackUrl;
        }
        order.paid = true;
    }

    /**
     * Starts the download of a paid order and puts the book on the shelf. A reader showing the
     * book closes on resume, since the book is fetched anew.
     */
    public void notifyOrderPaid(String orderId, String callbackUrl) {
        BookOrder order = orderId == null ? null : orders.get(orderId);
        if (order == null || !order.paid) {
            return;
        }
        orders.remove(orderId);
        startNewDownload(order.bookId, order.bookPath, order.mediaType, order.url, order.params, true);
        updated = true;
        APP.sendEmptyMessage(10110);
    }

    /**
     * The order could not go on, as when the login it needed was cancelled: it is dropped with its
     * payment.
     */
    public void handleOrder(String orderId) {
        if (orderId == null) {
            return;
        }
        orders.remove(orderId);
        PayManager.getInstance().closePayment(orderId);
        APP.hideProgressDialog();
    }

    /**
     * Shows msg while the book's order is being opened. Cancelling it drops the order and closes
     * its payment.
     */
    public static void showOpeningTip(String msg, String bookPath) {
        APP.showProgressDialog(msg, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                if (obj instanceof String) {
                    getInstance().clearOrder((String) obj);
                    PayManager.getInstance().closePayment((String) obj);
                }
            }
        }, bookPath);
    }

    private void startOrWait(DownloadTask task) {
        // One download at a time: any other running download makes this one wait.
        if (getRunningCount() >= getMaxConcurrent()) {
            task.waiting();
        } else {
            task.start();
        }
    }

    private void startNewDownload(int bookId, String bookPath, int mediaType, String url,
                                  HashMap<String, Object> params, boolean start) {
        BookTask task = createTask(bookId, bookPath, mediaType, url, params, 0);
        saveBookRecord(bookId, bookPath, url, start ? DownloadTask.STATUS_WAIT : DownloadTask.STATUS_PAUSE);
        addTask(task);
        if (start) {
            startOrWait(task);
        } else {
            task.setDownloadStatus(DownloadTask.STATUS_PAUSE);
        }
    }

    private BookTask createTask(int bookId, String bookPath, int mediaType, String url,
                                HashMap<String, Object> params, int totalSize) {
        BookTask task = new BookTask(bookId, mediaType);
        // Books download into "<path>.tmp" and resume from what is already there.
        task.init(new DownloadInfo2(bookPath, url, totalSize, true, true));
        task.setParamsMap(params);
        return task;
    }

    /**
     * Puts the book on the shelf with its download URL and status, or updates the record it
     * already has.
     */
    private void saveBookRecord(int bookId, String bookPath, String url, int status) {
        BookItem book = DBAdapter.getInstance().queryBook(bookPath);
        if (book == null) {
            book = new BookItem();
            book.mFile = bookPath;
            book.mName = FILE.getNameNoPostfix(bookPath);
            book.mBookID = bookId;
            book.mType = LocalBook.typeFromExtension(FILE.getExt(bookPath));
            book.mCoverPath = PATH.getCoverPathName(book.mType, bookId);
            book.mReadTime = System.currentTimeMillis();
            book.mDownUrl = url;
            book.mDownStatus = status;
            book.mDownTotalSize = 0;
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            DBAdapter.getInstance().insertBook(book);
        } else {
            if (bookId > 0) {
                book.mBookID = bookId;
            }
            book.mDownUrl = url;
            book.mDownStatus = status;
            DBAdapter.getInstance().updateBook(book);
        }
    }

    /**
     * Downloads whose booklist row is neither complete (0 or 4) nor a serialized book, which has
     * its own manager, come back as paused tasks. A file found complete only gets its row marked.
     */
    private void restoreTasks() {
        String selection = DBAdapter.KEY_BOOK_DOWN_STATUS + " <> ? and " + DBAdapter.KEY_BOOK_DOWN_STATUS
                + " <> ? and " + DBAdapter.KEY_BOOK_TYPE + " <> ?";
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryBooks(selection, null, new String[]{"0", "4", "24"});
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_BOOK_PATH));
                String url = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_BOOK_DOWN_URL));
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(url) || containsTask(path)) {
                    continue;
                }
                if (FILE.isExist(path)) {
                    BookItem book = DBAdapter.getInstance().queryBook(path);
                    if (book != null) {
                        book.mDownStatus = 0;
                        DBAdapter.getInstance().updateBook(book);
                    }
                    continue;
                }
                int bookId = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_BOOK_ID));
                int totalSize = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_BOOK_DOWN_TOTAL_SIZE));
                BookTask task = createTask(bookId, path, 0, url, null, totalSize);
                task.setDownloadStatus(DownloadTask.STATUS_PAUSE);
                addTask(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * The whole-book link of a serialized book, signed for the current user.
     */
    private static String buildEbk3DownloadUrl(int bookId) {
        String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("bookId", String.valueOf(bookId));
        String uid = PluginRely.getUserName();
        if (!TextUtils.isEmpty(uid)) {
            params.put("usr", uid);
        }
        PluginRely.addSignParam(params);
        String query = PluginRely.getUrledParamStr(params, "usr", "bookId");
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * A download waiting for its payment.
     */
    private static class BookOrder {
        final int bookId;
        final String bookPath;
        final int mediaType;
        final HashMap<String, Object> params;
        volatile String url;
        volatile boolean paid;

        BookOrder(int bookId, String bookPath, int mediaType, String url, HashMap<String, Object> params) {
            this.bookId = bookId;
            this.bookPath = bookPath;
            this.mediaType = mediaType;
            this.url = url;
            this.params = params;
        }
    }

    /**
     * The download of one book file. It keeps the book's record and the shelf up to date and
     * hands the turn to the next waiting download when it stops.
     */
    public static class BookTask extends DownloadTask {

        public static final long serialVersionUID = 4310875562043771392L;

        public int bookId;
        public int mediaType;

        public BookTask(int bookId, int mediaType) {
            super();
            this.bookId = bookId;
            this.mediaType = mediaType;
        }

        @Override
        public void start() {
            super.start();
            saveStatus(mDownloadInfo.status);
            sendProgress();
        }

        @Override
        public void pause() {
            super.pause();
            saveStatus(STATUS_PAUSE);
            sendProgress();
            BookManager.getInstance().resumeNextTask();
        }

        @Override
        public void waiting() {
            super.waiting();
            saveStatus(STATUS_WAIT);
            sendProgress();
        }

        @Override
        public void onDownloadBegin() {
            BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePath);
            if (book != null) {
                book.mDownTotalSize = mDownloadInfo.totalSize;
                DBAdapter.getInstance().updateBook(book);
            }
        }

        @Override
        public void notifyProgress() {
            super.notifyProgress();
            sendProgress();
        }

        @Override
        public void notifyFinish() {
            String path = mDownloadInfo.filePath;
            // The task leaves the table first, so the shelf sees the book as ready.
            BookManager.getInstance().removeTaskRecord(path);
            BookItem book = DBAdapter.getInstance().queryBook(path);
            if (book != null) {
                book.mDownStatus = 0;
                book.mDownTotalSize = mDownloadInfo.totalSize;
                DBAdapter.getInstance().updateBook(book);
                BookShelfManager.getInstance().updateBook(book);
            }
            super.notifyFinish();
            APP.sendMessage(122, path);
            BookManager.getInstance().resumeNextTask();
        }

        @Override
        public void notifyError() {
            super.notifyError();
            String path = mDownloadInfo.filePath;
            saveStatus(STATUS_PAUSE);
            APP.showToast(FILE.getNameNoPostfix(path) + APP.getString(R.string.download_fail));
            APP.sendMessage(124, path);
            APP.sendMessage(120, path);
            BookManager.getInstance().resumeNextTask();
        }

        private void saveStatus(int status) {
            BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePath);
            if (book != null && book.mDownStatus != status) {
                book.mDownStatus = status;
                DBAdapter.getInstance().updateBook(book);
            }
        }

        private void sendProgress() {
            Message msg = new Message();
            msg.what = 121;
            Bundle data = new Bundle();
            data.putSerializable("downloadInfo", mDownloadInfo);
            msg.setData(data);
            APP.sendMessage(msg);
        }
    }
}
