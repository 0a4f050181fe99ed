/*
 * Tracks in-flight order requests and each book's auto-order setting. Instance state is a map from
 * order id to PayProcess plus a current order id; most instance methods act on the process that id
 * selects, and getCurrentPayment returns null once the id is blank or its entry is removed. A
 * pending auto-order choice (book id, flag, key) is kept until applyPendingAutoOrder writes it to
 * the book row, for example after retryPending completes the current order. Static helpers read
 * and write the autoorder column, using the values that autoOrderMode gives.
 */
package pay;

import android.database.Cursor;
import android.text.TextUtils;

import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

import book.BookManager;

import reader.overlay.PageStateStore;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayManager {
    /**
     * Volatile, so the double-checked locking in getInstance never returns a partly built
     * instance.
     */
    public static volatile PayManager instance;
    /**
     * Book id waiting for an auto-order update; 0 means none.
     */
    public int pendingAutoOrder;
    public boolean pendingAutoFlag;
    public String packageKey;
    public String regionCode;
    /**
     * Set by markPending and consumed by retryPending; clearCurrent also resets it.
     */
    public boolean pendingRetry;
    /**
     * Keyed by order id; startPayment adds entries, and the complete, close and clear methods
     * remove them.
     */
    public HashMap<String, PayProcess> payments;
    public String currentOrderId;
    public int orderState;
    public boolean orderFlag;

    @VersionCode(11300)
    public String pendingBookKey;

    /**
     * Writes the mode to the book row only when it differs, so an unchanged value causes no
     * database update; a book id with no row is logged and ignored. For example, enable true with
     * key "k" stores 2, and enable false stores 0 whatever the key.
     */
    @VersionCode(11300)
    public static void updateAutoOrder(int bookId, String bookKey, boolean enable) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        if (item == null) {
            LOG.E("ireader2", "updateAutoOrder null");
            return;
        }
        if (item.mAutoOrder != autoOrderMode(enable, bookKey)) {
            item.mAutoOrder = autoOrderMode(enable, bookKey);
            DBAdapter.getInstance().updateBook(item);
        }
    }

    public static void updateAutoOrderFlag(int bookId, boolean enable) {
        updateAutoOrder(bookId, "", enable);
    }

    /**
     * Adds a book only when it is not special and its chapterCount is 1 or 2; on a JSONException
     * the trace is printed and that book is skipped.
     */
    @VersionCode(10700)
    public static void appendBookJson(JSONArray autoOrderBooksJson, BookShelfItem book) {
        if (autoOrderBooksJson == null || book == null) {
            return;
        }
        if (book.isSpecial()) {
            return;
        }
        if (book.chapterCount == 1 || book.chapterCount == 2) {
            try {
                JSONObject request = new JSONObject();
                request.put("bookId", book.bookId);
                request.put("bookName", book.bookName);
                request.put("bookType", book.bookType);
                request.put("bookPlayer", BookUtils.buildSpannable(
                        27 == book.bookType, "", book.sourceId));
                request.put("author", BookUtils.getFirstBookName(book.md5));
                autoOrderBooksJson.put(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets only rows in mode 2 to 0, then invalidates the shelf so it reloads. Nothing runs when
     * collectAutoOrderBooks finds no qualifying shelf book, even if table rows hold mode 2.
     */
    @VersionCode(11300)
    public static void clearConfirmedAutoOrder() {
        if (collectAutoOrderBooks().length() == 0) {
            return;
        }
        String sql = "update " + DBAdapter.tableNameBookList() + " set autoorder = 0 where autoorder = 2";
        DBAdapter.getInstance().execSQL(sql);
        BookShelfManager.getInstance().invalidate();
    }

    /**
     * Same guard as clearConfirmedAutoOrder, but this resets every row to 0 whatever its mode.
     */
    public static void clearAutoOrder() {
        if (collectAutoOrderBooks().length() == 0) {
            return;
        }
        String str = "update " + DBAdapter.tableNameBookList() + " set autoorder = 0";
        DBAdapter.getInstance().execSQL(str);
        BookShelfManager.getInstance().invalidate();
    }

    /**
     * Returns the ids of books in mode 1 or 2 for one page, most recently read first, joined with
     * "|". page counts from 1, and a negative start is clamped to 0. For example, pageSize 3 and
     * page 2 give start 3 and end 6, so rows 0 to 2 are skipped and rows 3 to 5 give "a|b|c". A
     * page past the end returns "".
     */
    public static String getAutoOrderBookIds(int pageSize, int page) {
        StringBuilder stringBuilder = new StringBuilder("");
        int i = 0;
        Cursor cursor = DBAdapter.getInstance().queryBooks(
                "autoorder in(" + 1 + "," + 2 + ")", "readlasttime desc", null);
        int start = ((page - 1) * pageSize) < 0 ? 0 : (page - 1) * pageSize;
        int end = start + pageSize;
        while (cursor.moveToNext()) {
            if (i >= end) {
                break;
            } else if (i < start) {
                i++;
            } else {
                int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                // The separator goes before every id on the page except the first.
                if (i > start) {
                    stringBuilder.append("|");
                }
                stringBuilder.append("" + bookId);
                i++;
            }
        }
        cursor.close();
        return stringBuilder.toString();
    }

    /**
     * Walks the visible shelf books, going one level into the children of special books. Any
     * exception stops the walk, and the books gathered so far are returned.
     */
    public static JSONArray collectAutoOrderBooks() {
        JSONArray autoOrderBooksJson = new JSONArray();
        try {
            Iterator it = BookShelfManager.getInstance().getVisibleBooks().iterator();
            while (it.hasNext()) {
                BookShelfItem book = (BookShelfItem) it.next();
                if (book.isSpecial()) {
                    if (book.childBooks != null) {
                        Iterator itChild = book.childBooks.iterator();
                        while (itChild.hasNext()) {
                            appendBookJson(autoOrderBooksJson, (BookShelfItem) itChild.next());
                        }
                    }
                } else {
                    appendBookJson(autoOrderBooksJson, book);
                }
            }
        } catch (Exception e) {
        }
        return autoOrderBooksJson;
    }

    // 0: off, 1: auto order without key, 2: auto order with key
    @VersionCode(11300)
    public static int autoOrderMode(boolean enable, String bookKey) {
        if (!enable) {
            return 0;
        }
        return TextUtils.isEmpty(bookKey) ? 1 : 2;
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    public PayManager() {
        init();
    }

    public static boolean isAutoOrder(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        return item != null && item.isAutoOrder();
    }

    /**
     * Returns false when the two-id lookup finds no row.
     */
    public static boolean isAutoOrderIn(int bookId1, int bookId2) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId1, bookId2);
        return item != null && item.isAutoOrder();
    }

    /**
     * True only for mode 2, the mode stored when a book key was given.
     */
    @VersionCode(11300)
    public static boolean isAutoOrderConfirmed(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        return item != null && item.mAutoOrder == 2;
    }

    /**
     * The order matters: the process completes while its status is still set, is then reset, and
     * is finally dropped from the map with pendingRetry cleared.
     */
    public void completeCurrent() {
        PayProcess p = getCurrentPayment();
        if (p != null) {
            p.complete();
            p.reset();
            clearCurrent();
        }
    }

    /**
     * Unlike completeCurrent, this leaves currentOrderId unchanged; if orderId was the current
     * one, getCurrentPayment then returns null.
     */
    public void completePayment(String orderId) {
        PayProcess p = this.payments.get(orderId);
        if (p == null) {
            return;
        }
        p.complete();
        removePayment(orderId);
    }

    public void clearCurrent() {
        this.payments.remove(this.currentOrderId);
        this.currentOrderId = "";
        this.pendingRetry = false;
    }

    public void removePayment(String orderId) {
        this.payments.remove(orderId);
    }

    public void clearPendingAutoOrder() {
        this.pendingAutoOrder = 0;
    }

    @VersionCode(11300)
    public void clearPendingAutoOrderKeepLock() {
        if (!TextUtils.isEmpty(this.pendingBookKey)) {
            this.pendingAutoOrder = 0;
        }
    }

    @VersionCode(11300)
    public void setPendingAutoOrder(int bookId, String bookKey, boolean enable) {
        this.pendingAutoOrder = bookId;
        this.pendingAutoFlag = enable;
        this.pendingBookKey = bookKey;
        PageStateStore.getInstance().putState(bookId, getAutoOrderMode());
    }

    public void setPendingAuto(int bookId, boolean enable) {
        setPendingAutoOrder(bookId, "", enable);
    }

    public void setPaymentCallbackUrl(String url) {
        PayProcess p = getCurrentPayment();
        if (p != null) {
            p.setCallbackUrl(url);
        }
    }

    /**
     * Flags a retry only while a current payment exists.
     */
    public void markPending() {
        if (getCurrentPayment() == null) {
            return;
        }
        this.pendingRetry = true;
    }

    public void setPaymentExtras(int status, String extra, String extraInfo) {
        PayProcess p = getCurrentPayment();
        if (p == null) {
            return;
        }
        p.setStatusAndExtras(status, extra, extraInfo);
    }

    public void setPackageRegion(String packageKey, String region) {
        this.packageKey = packageKey;
        this.regionCode = region;
    }

    /**
     * Runs once per markPending: it clears the flag first, completes the current order, and then
     * writes the pending auto order.
     */
    public void retryPending() {
        if (this.pendingRetry) {
            this.pendingRetry = false;
            completeCurrent();
            applyPendingAutoOrder();
        }
    }

    /**
     * Registers the process before starting it, so its id is already in the map when the request
     * begins. An earlier process under the same id is replaced in the map without being cancelled
     * here.
     */
    public void startPayment(String url, String orderId, int payType) {
        PayProcess proc = new PayProcess();
        this.payments.put(orderId, proc);
        proc.start(url, orderId, payType);
        this.currentOrderId = orderId;
    }

    /**
     * Writes the pending choice if there is one, and clears the book id in either case.
     */
    public void applyPendingAutoOrder() {
        if (this.pendingAutoOrder != 0) {
            updateAutoOrder(this.pendingAutoOrder, this.pendingBookKey, this.pendingAutoFlag);
        }
        this.pendingAutoOrder = 0;
    }

    public void cancelPayment() {
        if (this.currentOrderId == null) {
            return;
        }
        // Pay type 1 is PayProcess.TYPE_WEB; for those orders BookManager also clears the order
        // before the request is cancelled.
        if (getCurrentPayType() == 1) {
            BookManager.getInstance().clearOrder(this.currentOrderId);
        }
        closeCurrent();
    }

    public void closeCurrent() {
        PayProcess p = getCurrentPayment();
        if (p != null) {
            p.cancel();
        }
        clearCurrent();
    }

    /**
     * Accepts any order id; the current-order fields are cleared only when orderId is the current
     * one.
     */
    public void closePayment(String orderId) {
        PayProcess p = this.payments.get(orderId);
        if (p != null) {
            p.cancel();
        }
        this.payments.remove(orderId);
        if (orderId != null && orderId.equals(this.currentOrderId)) {
            clearCurrent();
        }
    }

    public void clearParams() {
        this.packageKey = "";
        this.regionCode = "";
    }

    public String getCurrentExtraInfo() {
        PayProcess current = getCurrentPayment();
        return current != null ? current.getExtraInfo() : null;
    }

    public int getPendingAutoOrder() {
        return this.pendingAutoOrder;
    }

    @VersionCode(11300)
    public int getAutoOrderMode() {
        return autoOrderMode(pendingAutoFlag, pendingBookKey);
    }

    public boolean isPendingAutoFlag() {
        return pendingAutoFlag;
    }

    /**
     * True only when a book is pending and the flag turns auto order on.
     */
    public boolean hasPendingAutoOrder() {
        return this.pendingAutoOrder != 0 && this.pendingAutoFlag;
    }

    public String getCurrentExtra() {
        PayProcess current = getCurrentPayment();
        return current != null ? current.getExtra() : null;
    }

    public PayProcess getCurrentPayment() {
        return this.payments != null ? this.payments.get(this.currentOrderId) : null;
    }

    public String getCurrentOrderId() {
        return this.currentOrderId;
    }

    public boolean isCurrentPending() {
        PayProcess current = getCurrentPayment();
        return current != null && current.isPending();
    }

    /**
     * Returns 0 when there is no current payment.
     */
    public int getCurrentPayType() {
        PayProcess current = getCurrentPayment();
        return current != null ? current.getPayType() : 0;
    }

    public boolean isRetryPending() {
        return this.pendingRetry;
    }

    /**
     * Builds query text from the package key and region, skipping empty ones, then clears both so
     * each value is used once. For example, packageKey "abc" with region "" gives "&pk=abc".
     */
    public String buildQuery() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.packageKey)) {
            sb.append("&pk=");
            sb.append(this.packageKey);
        }
        if (!TextUtils.isEmpty(this.regionCode)) {
            sb.append("&pca=");
            sb.append(this.regionCode);
        }
        clearParams();
        return sb.toString();
    }

    /**
     * Called by the constructor; a blank currentOrderId selects no map entry.
     */
    public void init() {
        this.payments = new HashMap<>();
        this.currentOrderId = "";
    }
}
