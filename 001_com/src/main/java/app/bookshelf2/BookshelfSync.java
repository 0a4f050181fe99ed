/*
 * Keeps the user's bookshelf in step with a cloud copy. On upload, the visible shelf is serialized
 * with fastjson, passed through Util.encrypt, compressed and posted as a multipart file with an
 * MD5 sign, while the shelf's book ids are reported separately and only when they changed. On
 * download, fetchBookshelf gets the cloud body and either caches it (in memory and as a file) for
 * a later resumeRestore or shows a restore dialog. The choice made in that dialog runs
 * restoreFromCloud, which decodes the payload, merges or overwrites, and rewrites the local tables
 * in one transaction via replaceBookshelf. All state is static and shared: currentRequest and
 * canceled tie progress-dialog cancels to the running request, restoring changes how fetched data
 * is handled, and cloudCache holds a pending restore.
 */
package app.bookshelf2;

import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import account.AccountTaskBase;
import account.LaunchSource;
import account.LoginHelper;

import app.bookshelf.BookShelfItem;
import app.charge.JsActionHandler;
import app.reader.util.ApiUrlBuilder;
import app.util.CodecUtil;
import app.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.netHelper.NetHelper;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfSync {

    public static final int TYPE_BOOK = 0;
    public static final int TYPE_GROUP = 1;

    public static final String SHOW_SYNC_TIP_KEY = "KEY_SHOW_SYNC_TIP";
    public static final String SHOW_SYNC_RESTORE_TIP_KEY = "KEY_SHOW_SYNC_RESTORE_TIP";
    /**
     * Stored with the user name and an underscore as prefix, so each account keeps its own last
     * auto-sync date (see saveAutoSyncDate and getAutoSyncDate).
     */
    public static final String AUTO_SYNC_BOOK_DATE_KEY = "KEY_AUTO_SYNC_BOOK_DATE";
    /**
     * Boolean preference that enableAutoUpload sets to true; isAutoUploadEnabled reads it with a
     * default of false.
     */
    public static final String AUTO_UPLOAD_SWITCH_KEY = "KEY_AUTO_UPLOAD_SWITCH";

    /**
     * Value of the "code" field in server JSON that marks success, for both the backup upload and
     * the shelf download.
     */
    public static final int SUCCESS_CODE = 0;
    /**
     * Download response code that fetchBookshelf handles by turning on auto upload rather than
     * offering a restore.
     */
    public static final int EMPTY_BOOKSHELF_CODE = 20711;

    /**
     * Both flags are appended after URL.appendURLParam in uploadBookshelfBackup and
     * fetchBookshelf, so upload and download carry the same sync flags.
     */
    public static final String ENABLE_SYNC_PARAM = "&enableSync=1";
    public static final String SYNC_VERSION_PARAM = "&syncVer=2";
    
    /**
     * The most recent request made by fetchBookshelf, restoreFromCloud or downloadBook;
     * progress-dialog cancel handlers call cancel on whatever it holds at that moment.
     */
    public static HttpRequest2 currentRequest;
    /**
     * Set when the user cancels a progress dialog, and each HTTP listener here returns at once
     * while it is true. fetchBookshelf, downloadBook and startAutoSync reset it, but
     * restoreFromCloud does not, so a restore inherits the current value. Volatile so a write from
     * the dialog is seen by the listeners.
     */
    public static volatile boolean canceled;

    /**
     * True between resumeRestore and endRestoring. While it is set, a silent fetch shows the
     * restore dialog instead of caching, and a successful restore sends an app message.
     */
    public static boolean restoring;
    /**
     * Pending cloud restore found by a silent fetch, or null when there is none; deleteCloudCache
     * clears both this and its file.
     */
    public static CloudCache cloudCache;

    /**
     * Server message and body from a successful fetch, kept so the restore dialog can be shown
     * later.
     */
    public static class CloudCache {

        public String body;
        public String message;
        /**
         * Excluded from JSON, so the saved file never records it; loadCloudCache sets it to true
         * after reading the file.
         */
        @JSONField(serialize = false)
        public boolean loadedFromFile;
    }

    /**
     * Binds one book to the 38-placeholder book-list insert and returns the new row id, which
     * replaceBookshelf then stores in the shelf-item row. Parameter 1 is never bound because col
     * starts at 1 and is pre-incremented, so it stays null. The 37 fields fill parameters 2 to 38
     * in the table's column order, so an added field must keep that order. syncFlag is set to 1 on
     * the object itself before binding.
     */
    public static long insertBookRecord(SQLiteStatement stmt, BookShelfItem book) {
        // Needed because bindStringIfNotEmpty skips empty values: without clearing, a null field
        // would keep the previous book's value instead of becoming null.
        stmt.clearBindings();
        int col = 1;
        book.syncFlag = 1;

        bindStringIfNotEmpty(stmt, ++col, book.getUuid());
        bindStringIfNotEmpty(stmt, ++col, book.bookName);
        bindStringIfNotEmpty(stmt, ++col, String.valueOf(book.bookType));
        bindStringIfNotEmpty(stmt, ++col, book.nameKey);
        stmt.bindLong(++col, book.isSelected == true ? 1 : 0);
        bindStringIfNotEmpty(stmt, ++col, book.syncKey);
        bindStringIfNotEmpty(stmt, ++col, book.getNamePinyin());
        bindStringIfNotEmpty(stmt, ++col, book.mediaUrl);
        bindStringIfNotEmpty(stmt, ++col, book.progressRatio);
        bindStringIfNotEmpty(stmt, ++col, book.readTime);
        stmt.bindLong(++col, book.chapterIndex);
        bindStringIfNotEmpty(stmt, ++col, book.authorKey);
        stmt.bindLong(++col, book.readCount);
        bindStringIfNotEmpty(stmt, ++col, book.coverPath);
        bindStringIfNotEmpty(stmt, ++col, book.filePath);
        bindStringIfNotEmpty(stmt, ++col, book.author);
        stmt.bindLong(++col, book.bookId);
        bindStringIfNotEmpty(stmt, ++col, book.bookPath);
        bindStringIfNotEmpty(stmt, ++col, book.coverUrl);
        bindStringIfNotEmpty(stmt, ++col, book.introduction);
        bindStringIfNotEmpty(stmt, ++col, book.encoding);
        bindStringIfNotEmpty(stmt, ++col, book.publisher);
        bindStringIfNotEmpty(stmt, ++col, book.tag);
        stmt.bindLong(++col, book.pageSize);
        stmt.bindLong(++col, book.downloadState);
        stmt.bindLong(++col, book.isLocked == true ? 1 : 0);
        stmt.bindLong(++col, book.isFavorite == true ? 1 : 0);
        stmt.bindLong(++col, book.bookSource);
        stmt.bindLong(++col, book.version);
        stmt.bindLong(++col, book.chapterCount);
        stmt.bindLong(++col, book.syncFlag);
        bindStringIfNotEmpty(stmt, ++col, book.lastChapter);
        bindStringIfNotEmpty(stmt, ++col, book.lastChapterId);
        bindStringIfNotEmpty(stmt, ++col, book.getSearchPinyin());
        stmt.bindLong(++col, book.position);
        stmt.bindLong(++col, book.sortOrder);
        stmt.bindLong(++col, book.groupId);
        return stmt.executeInsert();
    }

    /**
     * Replaces both shelf tables with the given list. Top-level books go into default group 1 as
     * type 1 rows. Each top-level entry with children becomes a type 2 group row, numbered from 2
     * upward and followed by one type 3 row per child. Entries with bookKind 2 but no children are
     * dropped. BookShelfManager is invalidated and the extra table is synced on every path,
     * including an empty list.
     */
    public static void replaceBookshelf(List<BookShelfItem> books) {
        //单独事务处理，可保证后续操作异常除，也能有本地数据保留
        DBAdapter.getInstance().beginTransaction();
        // If anything below throws, setTransactionSuccessful is skipped, so endTransaction rolls
        // everything back, the table clear included.
        try {
            //清理原有数据
            DBAdapter.getInstance().clearBookShelfTable(false);

            // Null or empty input leaves the shelf empty; the transaction is committed and ended
            // here because the return skips the shared ending below.
            if (books == null || books.size() == 0) {
                DBAdapter.getInstance().setTransactionSuccessful();
                DBAdapter.getInstance().endTransaction();
                BookShelfManager.getInstance().invalidate();
                BookUtils.syncExtraTable();
                return;
            }
            // insertShelfItem binds only 7 of the 12 parameters; the rest stay null.
            SQLiteStatement shelfItemStmt = DBAdapter.getInstance().compileStatement(
                    "insert into " + DBAdapter.tableNameShelfItem() + " values (?,?,?,?,?,?,?,?,?,?,?,?);"
            );

            SQLiteStatement bookStmt = DBAdapter.getInstance().compileStatement(
                    "insert into " + DBAdapter.tableNameBookList() + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
            );

            //原有分组重名会出问题，作特殊处理
            Map<String, Integer> bkNames = new HashMap<>();
            //默认分组为1，其他分组从2开始编号
            int groupId = 2;
            //排序号从1000000递增
            int sortOrder = 1000000;
            for (BookShelfItem b : books) {
                // A book is anything with a positive id or no children, so an entry with a
                // positive id and children still counts as a book unless its bookKind is 2.
                boolean book = b.bookId > 0 || b.childBooks == null || b.childBooks.isEmpty();
                //非分组的书放到id=1的默认分组
                if (2 != b.bookKind && book) {
                    // sortOrder is shared by loose books and group rows, so they interleave in
                    // input order; a child order of -1 marks a top-level row.
                    insertShelfItem(shelfItemStmt, insertBookRecord(bookStmt, b), 1, sortOrder++, -1, "书架", "", 1);
                } else if (b.childBooks != null && b.childBooks.size() != 0) {
                    // The group name lives in encoding. Entries with groupId 0 or 1 take bookName
                    // and register it with count 0, and later entries with groupId above 1 whose
                    // name is already registered get a suffix. Example: a groupId 0 group named A
                    // followed by two groupId 5 groups named A become A, A_1 and A_2. A name that
                    // was never registered is kept as is.
                    if (b.groupId > 1) {
                        if (bkNames.containsKey(b.encoding)) {
                            int idx = bkNames.get(b.encoding) + 1;
                            bkNames.put(b.encoding, idx);
                            b.encoding = b.encoding + "_" + idx;
                        }
                    } else {
                        bkNames.put(b.encoding = b.bookName, 0);
                    }
                    // Each group's children are numbered from 1000000 again.
                    int bkOrder = 1000000;
                    // The group header row has no book (id -1) and takes the next top-level sort
                    // number, with -1 as its child order.
                    insertShelfItem(shelfItemStmt, -1, 2, sortOrder++, -1, b.encoding, b.getSearchPinyin(), groupId);
                    // Children get the new group number and the possibly suffixed name before
                    // insert, so their book-list rows match their shelf rows.
                    for (BookShelfItem cb : b.childBooks) {
                        cb.groupId = groupId;
                        cb.encoding = b.encoding;
                        insertShelfItem(shelfItemStmt, insertBookRecord(bookStmt, cb), 3, -1, bkOrder++, b.encoding, b.getSearchPinyin(), groupId);
                    }
                    // Group numbers advance only for groups actually written, so they stay
                    // contiguous from 2.
                    ++groupId;
                }
            }
            DBAdapter.getInstance().setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged; the caller gets no signal and the rollback keeps the
            // old rows.
            e.printStackTrace();
        }
        // Runs on both success and failure; whether it commits or rolls back depends only on
        // whether setTransactionSuccessful was reached.
        DBAdapter.getInstance().endTransaction();
        BookShelfManager.getInstance().invalidate();
        BookUtils.syncExtraTable();
    }

    /**
     * Ends a sync session by dropping any pending cloud cache and starting a silent fetch unless
     * the session came from cloud sync itself. It also clears the stored ids, so the next
     * reportBookIds call with a non-empty list is always sent.
     */
    public static void finishSync(LaunchSource source) {
        deleteCloudCache();
        if (source != LaunchSource.CloudSync) {
            scheduleSync(true);
        }
        //清空已上报的书籍id
        saveUploadedIds("");
    }

    /**
     * Clears the flag set by resumeRestore, so later silent fetches go back to caching.
     */
    public static void endRestoring() {
        restoring = false;
    }

    /**
     * Sets restoring and, if a fetch left a pending cache, shows its restore dialog now with
     * fromCache true. The body and message are read before deleteCloudCache drops the cache, and
     * showRestoreDialog deletes it as well.
     */
    public static void resumeRestore() {
        restoring = true;
        if (cloudCache != null) {
            showRestoreDialog(cloudCache.message, cloudCache.body, cloudCache.loadedFromFile, true);
            deleteCloudCache();
        }
    }

    public static void clearCache() {
        deleteCloudCache();
    }

    /**
     * Inserts one shelf-item row, binds parameters 1 to 7 in order and returns its row id. As
     * replaceBookshelf passes them, bookId -1 marks a group header, bkOrder -1 a grouped child and
     * bkChildOrder -1 a top-level row; empty names are left null.
     */
    public static long insertShelfItem(SQLiteStatement stmt, long bookId, int type, int bkOrder, int bkChildOrder, String bkName, String bkNamePY, int groupId) {
        stmt.clearBindings();
        int col = 1;

        stmt.bindLong(col++, bookId);
        stmt.bindLong(col++, type);
        stmt.bindLong(col++, bkOrder);
        stmt.bindLong(col++, bkChildOrder);
        bindStringIfNotEmpty(stmt, col++, bkName);
        bindStringIfNotEmpty(stmt, col++, bkNamePY);
        stmt.bindLong(col++, groupId);
        return stmt.executeInsert();
    }

    /**
     * Persists the pending cache so it survives a restart; loadCloudCache reads it back by passing
     * the file text through Util.encrypt before parsing. The parent directory is created first in
     * case it does not exist yet.
     */
    public static void saveCloudCache() {
        if (cloudCache != null) {
            new File(PATH.getCloudCachePath()).getParentFile().mkdirs();
            FILE.writeFile(Util.encrypt(JSON.toJSONString(cloudCache)).getBytes(), PATH.getCloudCachePath());
        }
    }

    /**
     * Compares two comma-separated id lists while ignoring order. Equal strings match at once;
     * otherwise the counts must match and each current id must appear in the stored list. Example:
     * "3,1,2" matches "1,2,3", but "1,2" does not. Repeats are not counted, so "1,1" matches
     * "1,2". An empty string splits into one empty element, so "" matches only "".
     */
    @VersionCode(11200)
    public static boolean isSameAsUploaded(String bookIds) {
        bookIds = nullToEmpty(bookIds);
        String lastIds = nullToEmpty(SPHelperTemp.getInstance().getString("KEY_UPLOADED_BOOKSHELF_IDS", ""));
        if (!bookIds.equals(lastIds)) {
            String[] now = bookIds.split(",");
            String[] last = lastIds.split(",");
            if (last.length != now.length) {
                return false;
            }
            for (String b : now) {
                boolean same = false;
                for (String lb : last) {
                    if (TextUtils.equals(b, lb)) {
                        same = true;
                        break;
                    }
                }
                if (!same) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores the ids last reported successfully; storing an empty string resets the comparison in
     * isSameAsUploaded.
     */
    @VersionCode(11200)
    public static void saveUploadedIds(String bookIds) {
        SPHelperTemp.getInstance().setString("KEY_UPLOADED_BOOKSHELF_IDS", nullToEmpty(bookIds));
    }

    public static void enableAutoUpload() {
        SPHelperTemp.getInstance().setBoolean(AUTO_UPLOAD_SWITCH_KEY, true);
    }

    /**
     * Records today's date under the per-user key; uploadBookshelfBackup calls it after a silent
     * upload's response is parsed, whatever its code.
     */
    public static void saveAutoSyncDate() {
        SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_BOOK_DATE_KEY, DATE.getDateYMD());
    }

    /**
     * Offers the fetched cloud shelf for restore; in teenager mode nothing happens and the cache
     * is kept. With an empty local shelf, a fresh fetch restores at once while a cached one asks
     * first. With local books, event 11 merges and event 13 overwrites.
     */
    public static void showRestoreDialog(String message, final String body, final boolean fromFile, final boolean fromCache) {
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            return;
        }
        String title = APP.getString(R.string.setting_shelf_data_restore);
        // Captured by the dialog callback, so a merge uses the shelf as it was when the dialog
        // opened.
        List<BookShelfItem> bookShelfItems = BookShelfManager.getInstance().buildVisibleBooks(true);
        if (bookShelfItems.size() == 0) {
            if (fromCache) {
                APP.showDialog(title, message, R.array.cloud_restore_localEmpty, new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int what, Object obj) {
                        if (what == 11) {
                            restoreFromCloud(body, 1, null, fromFile, fromCache);
                        }
                    }
                }, null);
            } else {
                restoreFromCloud(body, 1, null, fromFile, fromCache);
            }
        } else {
            APP.showDialog(title, message, R.array.cloud_restore, new IDefaultFooterListener() {

                @Override
                public void onEvent(int what, Object obj) {
                    if (what == 11) { // 追加
                        restoreFromCloud(body, 0, bookShelfItems, fromFile, fromCache);
                    } else if (what == 13) { // 覆盖
                        restoreFromCloud(body, 1, null, fromFile, fromCache);
                    }
                }
            }, null);
        }
        // These run right after the dialog is shown, before any choice is made; the callbacks hold
        // body themselves, so deleting the cache does not affect them.
        enableAutoUpload();
        deleteCloudCache();
    }

    /**
     * Returns the list to write back, and with type 1 returns the server list untouched, even if
     * null. Otherwise server entries are cleaned and each remaining server book is replaced by the
     * matching local copy, which is taken out of localBooks. Whatever local entries are left are
     * appended at the end. So local data wins for shared ids, and local-only entries keep their
     * order after the server ones. localBooks must be non-null when the server list is non-empty.
     */
    public static List<BookShelfItem> mergeBookshelf(List<BookShelfItem> books, int type, List<BookShelfItem> localBooks) {
        //覆盖直接用服务器的
        if (type == 1) {
            return books;
        }
        if (books == null || books.size() == 0) {
            return localBooks;
        }
        //合并我们自身书籍和服务器的书籍，自身的优先
        //去除无效书籍及类型大于27的书籍
        for (int i = books.size() - 1; i >= 0; --i) {
            BookShelfItem book = books.get(i);
            // Only entries with no positive id and at least one child become groups; bookKind 2 is
            // what replaceBookshelf and the merge loop below test.
            boolean group = book.bookId <= 0 && book.childBooks != null && book.childBooks.size() > 0;
            boolean invalid = false;
            if (group) {
                //标记为分组
                book.bookKind = 2;

                for (int cb = book.childBooks.size() - 1; cb >= 0; --cb) {
                    if (book.childBooks.get(cb).bookType > 27) {
                        book.childBooks.remove(cb);
                    }
                }
                // A group whose children were all filtered out is removed entirely.
                invalid = book.childBooks == null || book.childBooks.size() == 0;
            } else {
                if (book.bookId <= 0 || book.bookType > 27) {
                    invalid = true;
                }
            }
            if (invalid) {
                books.remove(i);
            }
        }
        
        // Once localBooks is empty there is nothing left to prefer, so the scan stops.
        for (int b = 0; b < books.size(); b++) {
            if (localBooks.size() <= 0) {
                break;
            }
            BookShelfItem book = books.get(b);
            if (2 == book.bookKind) {
                // The size is fixed up front because mergeBookIntoList replaces in place and never
                // changes the child list's length.
                int cSize = book.childBooks.size();
                for (int cb = 0; cb < cSize; cb++) {
                    mergeBookIntoList(book.childBooks, cb, localBooks);
                }
            } else {
                mergeBookIntoList(books, b, localBooks);
            }
        }
        // Local-only books and any remaining local containers follow the server entries.
        books.addAll(localBooks);
        return books;
    }

    /**
     * Replaces sourceList[idx] with the local entry of the same bookId and removes that entry from
     * destList. destList is scanned from the end. An entry for which isSpecial is true is a
     * container whose children are searched, and an empty container met on the way is removed.
     * Example: source [A(5)] and dest [B(7), A'(5)] leave source [A'(5)] and dest [B(7)]. The
     * first match ends the scan; with no match nothing changes.
     */
    @VersionCode(10700)
    public static void mergeBookIntoList(List<BookShelfItem> sourceList, int idx, List<BookShelfItem> destList) {
        // Nothing to do on a bad index, when either list is missing, or when dest is empty.
        if (sourceList == null || sourceList.size() <= idx || idx < 0 || destList == null || destList.size() == 0) {
            return;
        }
        BookShelfItem source = sourceList.get(idx);
        for (int b = destList.size() - 1; b >= 0; b--) {
            BookShelfItem destBook = destList.get(b);
            boolean found = false;
            if (destBook.isSpecial()) {
                if (destBook.childBooks == null || destBook.childBooks.size() == 0) {
                    destList.remove(b);
                    continue;
                }
                for (int sb = destBook.childBooks.size() - 1; sb >= 0; sb--) {
                    // On a match the local child goes in at idx, pushing the server copy to idx +
                    // 1 where it is removed, so the list length stays the same.
                    if (destBook.childBooks.get(sb).bookId == source.bookId) {
                        //相同书籍直接添加
                        sourceList.add(idx, destBook.childBooks.get(sb));
                        //删除原有book.
                        sourceList.remove(idx + 1);
                        //移除已添加的
                        destBook.childBooks.remove(sb);
                        found = true;
                        break;
                    }
                }
            } else {
                // Same in-place swap for a top-level local book, which is then dropped from
                // destList.
                if (destBook.bookId == source.bookId) {
                    //相同书籍直接添加
                    sourceList.add(idx, destBook);
                    //删除原有book.
                    sourceList.remove(idx + 1);
                    //移除已添加的
                    destList.remove(b);
                    found = true;
                }
            }
            if (found) {
                break;
            }
        }
    }

    /**
     * 根据服务端返回结果，选择及合并书籍
     *
     * @param type       1替换，0书籍合并（我们有的，默认用我们的，服务器有我们没有的加进来）
     */
    public static void restoreFromCloud(String body, final int type, final List<BookShelfItem> localBooks, final boolean fromFile, final boolean fromCache) {
        // Requests the cloud payload for body and applies it. Event 6 carries bytes that are
        // decompressed, decoded as UTF-8, passed through Util.encrypt and parsed into books;
        // uploadBookshelfBackup applies Util.encrypt and compression in the opposite order. The
        // result is merged according to type and written with replaceBookshelf. Any failure in
        // that chain shows the failure toast, and fromCache only picks which messages appear.
        APP.showToast(R.string.bookshelf_sync_restoring);
        // Stored in the shared field so the cancel handler of an open progress dialog reaches it;
        // canceled is not reset here.
        currentRequest = new HttpRequest2();
        currentRequest.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest iHttpRequest, int msgType, Object obj) {
                if (canceled) {
                    return;
                }
                switch (msgType) {
                    case 0:
                        APP.showToast(fromCache ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        break;
                    case 6:
                        try {
                            byte[] d = CodecUtil.decompress((byte[]) obj);
                            String content = new String(d, "UTF-8");
                            List<BookShelfItem> books = JSON.parseArray(Util.encrypt(content), BookShelfItem.class);
                            books = mergeBookshelf(books, type, localBooks);
                            replaceBookshelf(books);
                            APP.hideProgressDialog();
                            APP.showToast(fromCache ? R.string.bookshelf_sync_restore_success_tip2 : R.string.bookshelf_sync_restore_success);
                            if (restoring) {
                                // Sent only when the restore was started through resumeRestore.
                                APP.sendEmptyMessage(920027);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            APP.showToast(fromCache ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        }
                        break;
                }
            }
        });
        currentRequest.getIdentity(body);
    }

    /**
     * Returns "" whenever StringUtil.isEmpty reports the value empty, so stored and current id
     * lists compare as plain strings.
     */
    @VersionCode(11200)
    public static String nullToEmpty(String s) {
        return StringUtil.isEmpty(s) ? "" : s;
    }

    /**
     * Sends the shelf's book ids unless they match the last successful report, ignoring order.
     * Only a successful response stores the ids; after a failure the old value stays, so the same
     * list is sent again next time. The body is form-encoded with usr, the signature fields and
     * bookIds. putSignature runs while params holds only usr, and bookIds is added afterwards.
     */
    @VersionCode(10600)
    public static void reportBookIds(List<BookShelfItem> books) {
        LOG.eOnlyDebug("书架书籍上报", "开始");
        // Final so the listener saves exactly the string that was sent.
        final String bookIds = buildBookIds(books);
        //数据相同不需上报
        if (isSameAsUploaded(bookIds)) {
            LOG.eOnlyDebug("书架书籍上报", "数据与上次上报相同，不上报");
            return;
        }
        final String url = URL.appendURLParam(URL.URL_UPLOAD_BOOKSHELF);
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
                switch (eventType) {
                    case 0:
                        LOG.eOnlyDebug("书架书籍上报", "失败");
                        break;
                    case 5:
                        saveUploadedIds(bookIds);
                        LOG.eOnlyDebug("书架书籍上报", "成功, " + bookIds);
                        break;
                }
            }

        });
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);
        String postData = null;
        params.put("bookIds", bookIds);
        try {
            postData = Util.getUrledParamStr(params);
            httpRequest.postBytesForString(url, postData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch does not run in practice.
            e.printStackTrace();
        }

    }

    /**
     * Adds a book's id plus a trailing comma; null books, ids of 0 or less and book types 26 and
     * 27 are skipped.
     */
    @VersionCode(10700)
    public static void appendBookId(BookShelfItem book, StringBuilder ids) {
        if (book == null) {
            return;
        }
        if (book.bookId > 0 && 26 != book.bookType && 27 != book.bookType) {
            ids.append(book.bookId);
            ids.append(",");
        }
    }

    /**
     * Reports only the ids of the visible shelf; the full backup is uploadBookshelfBackup.
     */
    @VersionCode(11200)
    public static void uploadLocalBookshelf() {
        reportBookIds(BookShelfManager.getInstance().getVisibleBooks());
    }

    /**
     * Joins the ids of top-level books and of the children of special entries; the special entry
     * itself adds no id. Example: book 12, then a group holding book 7 and a type 26 book 9, gives
     * "12,7". A null or empty list gives "".
     */
    @VersionCode(11200)
    public static String buildBookIds(List<BookShelfItem> books) {
        StringBuilder ids = new StringBuilder();
        if (books != null && books.size() > 0) {

            for (BookShelfItem book : books) {
                if (book.isSpecial()) {
                    if (book.childBooks != null) {
                        for (BookShelfItem b : book.childBooks) {
                            appendBookId(b, ids);
                        }
                    }
                } else {
                    appendBookId(book, ids);
                }
            }
        }
        //去掉末尾逗号
        return ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids.toString();
    }

    /**
     * Entry point for an auto backup. With requiredLogin true, it uploads silently only when
     * already logged in with auto upload on; otherwise it just clears the uploading flag. With
     * false, it asks the user to log in and then uploads with toasts. Auto upload is switched on
     * right after the login request is made, whatever its outcome.
     */
    public static void startAutoSync(boolean requiredLogin) {
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            return;
        }
        canceled = false;
        if (requiredLogin) {
            if (PluginRely.isLoginSuccess() && isAutoUploadEnabled()) {
                uploadBookshelfBackup(true);
            } else {
                resetSyncTask();
            }
        } else {
            LoginHelper.requireLoginWithOptions(APP.getCurrActivity(), new Runnable() {

                @Override
                public void run() {
                    uploadBookshelfBackup(false);
                }
            }, 0, 500, false, LaunchSource.CloudSync);
            enableAutoUpload();
        }
    }

    /**
     * Backs up the visible shelf: network check, id report, fastjson, Util.encrypt, UTF-8 bytes
     * and compression, then a multipart POST. The POST's file part is the compressed bytes, and
     * its form fields carry their MD5, usr and the signature fields. silently suppresses every
     * toast and dialog change. Each early exit calls resetSyncTask, and the response handler calls
     * it after processing.
     */
    public static void uploadBookshelfBackup(final boolean silently) {
        if (PluginRely.isNetInvalid()) {
            if (!silently) {
                PluginRely.showToast(R.string.network_general_error);
            }
            resetSyncTask();
            return;
        }
        // One snapshot feeds both the id report and the backup; the ids are reported even when the
        // list is empty, before the empty check.
        List<BookShelfItem>books=BookShelfManager.getInstance().getVisibleBooks();
        //同步书籍数据
        reportBookIds(books);
        //同步书架
        if (books == null || books.size() == 0) {
            if (!silently) {
                APP.showToast(R.string.bookshelf_sync_book_empty);
            }
            resetSyncTask();
            return;
        }
        // Kept unencrypted so that, on success, BookShelfAutoSync receives the exact JSON that was
        // uploaded.
        String bookMetaJson = JSON.toJSONString(books);

        String bookshelf = Util.encrypt(bookMetaJson);
        byte[] data = null;
        try {
            data = CodecUtil.compress(bookshelf.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so data is not left null in practice.
            e.printStackTrace();
        }
        final String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + ENABLE_SYNC_PARAM + SYNC_VERSION_PARAM;
        RequestBody bookshelfInfoRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.gzip", bookshelfInfoRequestBody);
        // The sign is the MD5 of the compressed bytes, the same bytes that are sent as the file
        // part.
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        String fileSign = MD5.fileMD5(stream);
        ArrayMap<String, String> params = new ArrayMap<>();
        String userName = Account.getInstance().getUserName();
        // Without a sign or a user name no request is sent and the attempt ends without a toast,
        // even when not silent.
        if (!TextUtils.isEmpty(fileSign) && !TextUtils.isEmpty(userName)) {
            params.put("fileSign", fileSign);
            params.put("usr", userName);
            AccountTaskBase.putSignature(params);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            Request build = null;
            // The OkHttp builder throws on a malformed URL; that case is reported below as a
            // backup failure.
            try {
                build = new Request.Builder()
                        .url(url)
                        .post(multipartBuilder.build())
                        .build();
            } catch (Exception ignored) {
            }
            if (build == null) {
                if (!silently) {
                    APP.showToast(R.string.bookshelf_sync_backup_fail);
                }
                resetSyncTask();
                return;
            }
            // A fresh client per upload, with a 10 s connect limit and a 15 s write limit; the
            // call runs asynchronously, so the method returns before any response arrives.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS);
            clientBuilder.build().newCall(build).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (!silently) {
                        APP.hideProgressDialog();
                        APP.showToast(R.string.online_net_error_tip);
                    }
                    resetSyncTask();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not JSON throws JSONException, which skips the toasts and
                        // the date but still reaches resetSyncTask.
                        JSONObject resultObject = new JSONObject(response.body().string());
                        int code = resultObject.optInt("code");
                        if (!silently) {
                            APP.hideProgressDialog();
                            if (code == SUCCESS_CODE) {
                                APP.showToast(R.string.bookshelf_sync_backup_success);
                            } else {
                                String msg=resultObject.optString("msg");
                                APP.showToast(StringUtil.isEmpty(msg) ? APP.getString(R.string.bookshelf_sync_backup_fail) : msg);
                            }
                        } else {
                            // Silent runs record the date for every parsed response, success or
                            // not.
                            saveAutoSyncDate();
                        }
                        if(code==SUCCESS_CODE){
                            // Only a successful code hands the uploaded JSON to BookShelfAutoSync.
                            BookShelfAutoSync.getInstance().onBookShelfChanged(bookMetaJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    resetSyncTask();
                }
            });
            if (!silently) {
                APP.showToast(APP.getString(R.string.bookshelf_sync_backuping));
            }
        } else {
            resetSyncTask();
        }
    }

    /**
     * Clears the uploading state in BookShelfAutoSync; called when an upload attempt ends or is
     * skipped.
     */
    public static void resetSyncTask() {
        BookShelfAutoSync.getInstance().clearUploading();
    }

    /**
     * Leaves the parameter unbound for a null or empty string, so after clearBindings it is stored
     * as null.
     */
    public static void bindStringIfNotEmpty(SQLiteStatement stmt, int col, String value) {
        if (!TextUtils.isEmpty(value))
            stmt.bindString(col, value);
    }

    /**
     * Upgrade users always count as enabled; other users need the preference set by
     * enableAutoUpload.
     */
    public static boolean isAutoUploadEnabled() {
        if (PluginRely.isUpgradeUser()) {
            return true;
        }
        return SPHelperTemp.getInstance().getBoolean(AUTO_UPLOAD_SWITCH_KEY, false);
    }

    /**
     * Removes both copies of the pending restore, so a later resumeRestore finds nothing to show.
     */
    public static void deleteCloudCache() {
        cloudCache = null;
        FILE.delete(PATH.getCloudCachePath());
    }

    /**
     * Requests download data for one book by id and passes the response's body object to
     * JsActionHandler.webDownloader.handleDownloadOrderFull. A cancellable progress dialog is
     * shown first; cancelling sets canceled and cancels currentRequest. Code 50006 clears the
     * account, and any other non-zero code goes to NetHelper.handleLogin, including a missing
     * code, which reads as -1.
     */
    public static void downloadBook(BookShelfItem bookItem) {
        canceled = false;
        APP.showProgressDialog(APP.getString(R.string.bookshelf_download_book_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                canceled = true;
                currentRequest.cancel();
            }
        });
        String url = ApiUrlBuilder.buildDownloadBookUrl(String.valueOf(bookItem.bookId));
        currentRequest = new HttpRequest2();
        currentRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest iHttpRequest, int msgType, Object obj) {
                if (canceled) {
                    return;
                }
                switch (msgType) {
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.online_net_error_tip));
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        try {
                            // A null payload just closes the dialog, with no message.
                            if (obj != null) {
                                JSONObject object = new JSONObject((String) obj);
                                int code = object.optInt("code", -1);
                                if (code != 0) {
                                    if (code == 50006) {
                                        Account.getInstance().clearAccount();
                                        PluginRely.showToast(R.string.network_general_error);
                                    } else {
                                        NetHelper.handleLogin(code);
                                    }
                                } else {
                                    JSONObject book = object.optJSONObject("body");
                                    JsActionHandler.webDownloader.handleDownloadOrderFull(book, false, true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        currentRequest.getForString(url);
    }

    /**
     * Runs fetchBookshelf after LoginHelper's login step with LaunchSource.CloudSync; in teenager
     * mode nothing happens.
     */
    public static void scheduleSync(boolean silently) {
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            return;
        }
        LoginHelper.requireLoginWithOptions(APP.getCurrActivity(), new Runnable() {

            @Override
            public void run() {
                fetchBookshelf(silently);
            }
        }, 0, 500, false, LaunchSource.CloudSync);
    }

    /**
     * Downloads the cloud shelf record. A visible fetch turns auto upload on and shows a
     * cancellable dialog. On success, a silent fetch outside a restore session only stores body
     * and message as cloudCache, in memory and on disk, for resumeRestore. Any other fetch opens
     * showRestoreDialog at once, with fromCache equal to silently.
     */
    public static void fetchBookshelf(final boolean silently) {
        canceled = false;
        if (!silently) {
            enableAutoUpload();
            APP.showProgressDialog("", new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object obj) {
                    canceled = true;
                    currentRequest.cancel();
                }
            });
        }
        currentRequest = new HttpRequest2();
        currentRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest iHttpRequest, int msgType, Object obj) {
                if (canceled) {
                    return;
                }
                switch (msgType) {
                    case 0:
                        APP.hideProgressDialog();
                        if (!silently) {
                            APP.showToast(R.string.online_net_error_tip);
                        }
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        // Starts at -1 so a response that is not valid JSON falls through to the
                        // failure branch. Valid JSON without a code field reads as 0, which is
                        // SUCCESS_CODE.
                        int code = SUCCESS_CODE - 1;
                        String msg = null;
                        String body = null;
                        try {
                            JSONObject object = new JSONObject((String) obj);
                            code = object.optInt("code");
                            body = object.optString("body");
                            msg = object.optString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (code == EMPTY_BOOKSHELF_CODE) {
                            if (!silently) {
                                APP.showToast(R.string.bookshelf_sync_restore_book_empty);
                            }
                            enableAutoUpload();
                        } else if (code == SUCCESS_CODE) {
                            if (silently && !restoring) {
                                cloudCache = new CloudCache();
                                cloudCache.body = body;
                                cloudCache.message = msg;
                                saveCloudCache();
                            } else {
                                showRestoreDialog(msg, body, false, silently);
                            }
                        } else {
                            if (!silently) {
                                APP.showToast(APP.getString(R.string.bookshelf_sync_restore_fail));
                            }
                        }
                        break;
                }
            }
        });
        currentRequest.getForString(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + ENABLE_SYNC_PARAM + SYNC_VERSION_PARAM);
    }

    /**
     * Returns "" if this user has no recorded auto-sync date.
     */
    public static String getAutoSyncDate() {
        return SPHelperTemp.getInstance().getString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_BOOK_DATE_KEY, "");
    }

    /**
     * Loads a pending restore saved by saveCloudCache, marks it loadedFromFile and deletes the
     * file once it is parsed. If reading or parsing throws, the error is only logged, cloudCache
     * keeps its previous value and the file stays. BookShelfAutoSync.restoreState runs in every
     * case.
     */
    public static void loadCloudCache() {
        try {
            cloudCache = JSON.parseObject(Util.encrypt(FILE.read(PATH.getCloudCachePath())), CloudCache.class);
            if (cloudCache != null) {
                cloudCache.loadedFromFile = true;
            }
            FILE.delete(PATH.getCloudCachePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        BookShelfAutoSync.getInstance().restoreState();
    }
}
