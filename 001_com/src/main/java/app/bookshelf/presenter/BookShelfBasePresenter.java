/*
 * Shared presenter logic for bookshelf fragments: opening books, a long-press bottom menu (delete,
 * detail, share, refund, cancel), delete confirmation dialogs and the weekly read-time fetch.
 * openBook runs canOpenBook's checks (PDF file and plugin, pending download status, missing local
 * file) and then either routes the item through setBookOrientation or hands it back to the
 * fragment. Deleting first releases TTS and closes the playback float when they belong to a
 * selected book, then starts a BookDeleteTask whose cancel is tied to the progress dialog through
 * dialogToken. Subclasses supply getSelectedBook, getCurrentBook and shouldLoadReadTime. onResume
 * reopens the database, resumes restoring and fetches read time, which fills welfareUrl for
 * openReadTimePage.
 */
package app.bookshelf.presenter;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfReadTimeItem;
import com.torbedor.iReader.bookshelf.ui.fragment.AbsBookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfCoverView;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BottomMenuDialogHelper;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import book.BookManager;
import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookDeleteTask;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;
import app.bookshelf2.BookshelfSync;
import event.EventTracker;
import app.observable.PlayFloatManager;
import app.observable.TtsUtils;
import app.page.PageRouter;
import app.reader.ReadCoverHelper;
import app.valvivio.OnlineDownloadManager;
import tts2.TtsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BookShelfBasePresenter<V extends AbsBookShelfFragment> extends FragmentPresenter<V> {
    /**
     * Menu ids used as keys of the bottom-menu map; the click listener compares the clicked item's
     * id against these values, so they must stay distinct.
     */
    public static final int ITEM_DELETE = 1;
    public static final int ITEM_DETAIL = 2;
    public static final int ITEM_SHARE = 3;
    public static final int ITEM_REFUND = 4;
    public static final int ITEM_CANCEL = 5;

    /**
     * Built on the first showBookMenu call and reused afterwards, so its entries are fixed by the
     * isMultiEnabled value of that first call.
     */
    public BottomMenuDialogHelper menuHelper;
    /**
     * Filled from the read-time response; while it is empty, openReadTimePage does nothing.
     */
    public String welfareUrl;
    /**
     * The delete that is running now; set to null when the progress dialog is cancelled.
     */
    public BookDeleteTask deleteTask;
    /**
     * Token registered with the progress dialog listener, so onCancel cancels deleteTask only when
     * the cancel carries this same token.
     */
    public static final Object dialogToken = new Object();

    public BookShelfBasePresenter(V v) {
        super(v);
    }

    /**
     * Drops rapid repeat taps and net books. When canOpenBook passes, multi-window mode and voice
     * or album books go through setBookOrientation with isLandscape false. Any other book is
     * opened by the fragment, which also gets the cover view.
     */
    public void openBook(BookShelfItem item, BookShelfCoverView itemView) {
        if (Util.inQuickClick()) {
            return;
        }
        if (BookUtils.isNetBook(item)) {
            return;
        }
        if (canOpenBook(item, itemView)) {
            if (APP.isInMultiWindowMode) {
                setBookOrientation(false, item);
                return;
            }
            if (item.bookType == CONSTANT.BOOKTYPE_VOICE || item.bookType == CONSTANT.BOOKTYPE_ALBUM) {
                setBookOrientation(false, item);
                return;
            }
            getView().openBook(item, itemView);
        }
    }

    /**
     * Returns false for null input and for every case that needs something done first: a missing
     * PDF file shows a delete dialog, a failed plugin check blocks opening, a nonzero download
     * status starts the download, and a missing local file is downloaded again.
     */
    private boolean canOpenBook(BookShelfItem item, BookShelfCoverView itemView) {
        if (itemView == null || item == null) {
            return false;
        }
        if (ReadCoverHelper.isZeroType(item.bookId)) { // 处理PDF
            if (!FILE.isExist(item.uuid)) {
                showMissingFileDialog(item);
                return false;
            }
            if (!PluginUtil.checkPluginFitVersion(
                    "pluginweb_pub_pdf",
                    3.0,
                    R.string.tip_pdf_plugin_need_update_no_net,
                    R.string.tip_pdf_plugin_is_updating)) {
                return false;
            }
        }
        // A nonzero status means the book is not ready yet. The download is started and the cover
        // refreshed instead of opening. Example: status 2 while getNetType() returns -1 only shows
        // the network toast and starts nothing.
        int status = item.weixinSource.status;
        if (status != 0) {
            // 状态为2或3时需要网络
            if ((status == 3 || status == 2) && -1 == Device.getNetType()) {
                APP.showToast(R.string.network_general_error);
                return false;
            }
            BookManager.getInstance().startDownload(item.uuid);
            BookUtils.refreshCoverState(item, itemView);
            return false;
        }
        // Books other than voice or album whose uuid names a file that is not on disk are handed
        // to BookshelfSync.downloadBook instead of being opened; an empty uuid skips this check.
        if (!TextUtils.isEmpty(item.uuid) && !new File(item.uuid).exists() && item.bookType != CONSTANT.BOOKTYPE_VOICE && item.bookType != CONSTANT.BOOKTYPE_ALBUM) {
            BookshelfSync.downloadBook(item);
            return false;
        }
        return true;
    }

    /**
     * Returns early for a null item or a detached view. Orientation code 6 is passed in
     * multi-window mode or when isLandscape is false, and 4 only when landscape is asked for
     * outside multi-window. onBookChanged runs only if BookUtils.openBook reports success.
     */
    public void setBookOrientation(boolean isLandscape, BookShelfItem item) {
        if (item == null || !isViewAttached()) {
            return;
        }
        int orientation = 6;
        if (!APP.isInMultiWindowMode) {
            if (isLandscape) {
                orientation = 4;
            }
        }
        boolean result = BookUtils.openBook(item, orientation);
        if (result) {
            onBookChanged();
        }
    }

    /**
     * Hook for subclasses, called after a book opens successfully; empty here.
     */
    public void onBookChanged() {

    }

    /**
     * 删除书籍前，停止书架中相关书籍的朗读和播放。
     */
    private void checkPendingStates() {
        stopTtsIfInShelf();
        resetPendingPlayback();
    }

    /**
     * Releases all TTS only when the saved TTS state points at a file path equal to the uuid of a
     * selected shelf item. Exceptions are logged and swallowed so the delete still goes ahead.
     */
    private void stopTtsIfInShelf() {
        try {
            TTSSaveBean bean = TtsUtils.getSavedBean();
            if (bean == null || TextUtils.isEmpty(bean.getFilePath())) { // 保存值无效
                return;
            }
            if (!isPathInShelf(bean.getFilePath())) {
                return;
            }
            TtsManager.releaseAll();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Compares path with the uuid of each entry in the selected map; an empty map gives false.
     */
    private boolean isPathInShelf(String path) {
        boolean isInShelf = false;
        for (Map.Entry<Long, BookShelfItem> longBookShelfItemEntry : BookShelfManager.getInstance().getSelectedMap().entrySet()) {
            if (path.equals(longBookShelfItemEntry.getValue().uuid)) {
                isInShelf = true;
            }
        }
        return isInShelf;
    }


    /**
     * Closes the TTS float only when an album playback task exists and its last book id belongs to
     * a selected item; errors are logged, not thrown.
     */
    private void resetPendingPlayback() {
        try {
            if (!PlayFloatManager.getInstance().hasAlbumTask()) { // 没有相关的播放器播放数据，也就不去做下一步的处理
                return;
            }
            if (!hasProductInShelf(PlayFloatManager.getInstance().getLastBookId())) {
                return;
            }
            TtsUtils.closeTtsFloat();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Same scan as isPathInShelf, but it matches on bookId instead of uuid.
     */
    private boolean hasProductInShelf(int bookId) {
        boolean isInShelf = false;
        for (Map.Entry<Long, BookShelfItem> longBookShelfItemEntry : BookShelfManager.getInstance().getSelectedMap().entrySet()) {
            if (bookId == longBookShelfItemEntry.getValue().bookId) {
                isInShelf = true;
            }
        }
        return isInShelf;
    }

    /**
     * Confirmation for a book whose file is gone; it is shown only when the host activity is an
     * ActivityBase. The footer listener deletes the item only for event code 11, the same code
     * showDeleteAllDialog and showOpenFailDialog check.
     */
    private void showMissingFileDialog(BookShelfItem item) {
        if (!isViewAttached()) return;
        if (getView().getActivity() instanceof ActivityBase) {
            AlertDialogController dialog = ((ActivityBase) getView().getActivity()).getAlertDialogController();
            String message = APP.getString(R.string.bookshelf_local_book_check_fail);
            ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {

                @Override
                public void onEvent(int which, Object data) {
                    if (11 == which) {
                        deleteBook(item);
                    }
                }
            }, null);
            dialog.showDialog(getView().getActivity(), message, "", R.array.alert_btn_delete);
        }
    }

    /**
     * Tracks the event and stops related TTS and playback before any files are removed. It then
     * registers cancel handling under dialogToken and starts a new BookDeleteTask that reports to
     * the fragment's handler, replacing any earlier deleteTask reference.
     */
    private void deleteBook(BookShelfItem item) {
        if (!isViewAttached()) return;
        EventTracker.track(getView().getEventPageUrl(), null, "a_delete", "删除");
        checkPendingStates();
        getView().getProgressDialog().setDialogListener(new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object token) {
                // Cancels only for this presenter's token, but clears the field in either case.
                if (token.equals(dialogToken) && deleteTask != null) {
                    deleteTask.cancel();
                }
                deleteTask = null;
            }
        }, dialogToken);
        deleteTask = new BookDeleteTask(getView().getHandler());
        deleteTask.startDelete(item, getView().hasMultipleItems());
    }

    /**
     * Opens welfareUrl only after loadReadTime has filled it and only while the view is attached;
     * quick repeat taps are dropped.
     */
    public void openReadTimePage() {
        if (Util.inQuickClick()) {
            return;
        }
        if (!TextUtils.isEmpty(welfareUrl) && isViewAttached()) {
            PluginRely.startActivityOrFragment(getView().getActivity(), welfareUrl, null);
            EventTracker.track(getView().getEventPageUrl(), null, "readtime_thisweek", "本周已读时长");
        }
    }

    /**
     * Builds the calendar plugin URL with gestures turned off and has the router open it in a new
     * activity.
     */
    public void openCalendar() {
        if (!isViewAttached()) return;
        if (PluginRely.inQuickClick()) return;
        String calendar = PluginUtil.makePluginUrl("pluginweb_pub_calendar",
                "CalendarFragment") + "?enableGesture=false";
        Bundle bundle = new Bundle();
        bundle.putBoolean("newActivity", true);
        PageRouter.openUrl(getView().getActivity(), calendar, bundle);
        EventTracker.track(getView().getEventPageUrl(), null, "a_calendar", "日历");
    }

    /**
     * Passes the book type and id to RefundManager; null items, detached views and quick repeat
     * taps are ignored.
     */
    public void refundBook(BookShelfItem item) {
        if (!isViewAttached() || item==null){
            return;
        }
        if (Util.inQuickClick()) return;
        EventTracker.track(getView().getEventPageUrl(), null, "a_return", "退还");
        RefundManager.refund(item.bookType, item.bookId);
    }

    /**
     * The share link comes from BookUtils.buildSpannableLinks on the item's md5. If that gives
     * nothing, voice and album books fall back to sourceId, and other types are shared with an
     * empty URL.
     */
    public void shareBook(BookShelfItem item) {
        if (!isViewAttached() || item == null) return;
        if (Util.inQuickClick()) return;
        String bookUrl = "";
        SpannableStringBuilder builder = BookUtils.buildSpannableLinks(false, "", item.md5);
        if (builder != null) {
            bookUrl = builder.toString();
        }
        if (TextUtils.isEmpty(bookUrl)) {
            if (item.bookType == CONSTANT.BOOKTYPE_VOICE || item.bookType == CONSTANT.BOOKTYPE_ALBUM) {
                bookUrl = item.sourceId;
            }
        }
        EventTracker.track(getView().getEventPageUrl(), null, "share_book", "分享");
        ShareHelper.shareBook(item.bookType, item.bookId,
                "", item.bookName, bookUrl, null);
    }

    /**
     * The entries and click listener are created only on first use, so later calls with a
     * different isMultiEnabled keep the first set of entries. Each call works out again which
     * entries to disable for the given item.
     */
    public void showBookMenu(BookShelfItem item, boolean isMultiEnabled) {
        if (menuHelper == null) {
            Map<Integer, String> map = new ArrayMap<>();
            if (!isMultiEnabled) {
                map.put(ITEM_DELETE, APP.getString(R.string.bookshelf_main_bottom_del));
                map.put(ITEM_DETAIL, APP.getString(R.string.bookshelf_bottom_book_detail));
            }
            map.put(ITEM_SHARE, APP.getString(R.string.bookshelf_bottom_share));
            map.put(ITEM_REFUND, APP.getString(R.string.bookshelf_bottom_refund));
            map.put(ITEM_CANCEL, APP.getString(R.string.cancel));
            menuHelper = new BottomMenuDialogHelper(map);
            menuHelper.showExistLine();
            menuHelper.buildDialog(getView().getActivity(), new OnZYItemClickListener() {
                @Override
                public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View itemView, int position, long id) {
                    // Actions read getSelectedBook instead of the item argument, because this
                    // listener is built once and would otherwise keep the first call's item.
                    menuHelper.dismissDialog();
                    switch ((int) id) {
                        case ITEM_DELETE:
                            // Delete goes through a confirmation first; confirming deletes
                            // getCurrentBook.
                            showDeleteAllDialog();
                            break;
                        case ITEM_DETAIL:
                            BookUtils.openBookDetail(getSelectedBook(), getView().getActivity());
                            EventTracker.track(getView().getEventPageUrl(), null, "book_details", "书籍详情");
                            break;
                        case ITEM_SHARE:
                            shareBook(getSelectedBook());
                            break;
                        case ITEM_REFUND:
                            refundBook(getSelectedBook());
                            break;
                        case ITEM_CANCEL:
                            break;
                    }
                }
            });
        }
        // Refund is disabled when RefundManager refuses, for special types, or for local books;
        // local books also lose share and detail. Example: a local book gets [REFUND, SHARE,
        // DETAIL], while a refundable online book of type 1 gets an empty list, which is passed as
        // null.
        List<Integer> disableLst = new ArrayList<>();
        if (item != null) {
            if (!RefundManager.canRefund(item.bookId) || isSpecialType(item.bookType) || item.isLocal()) {
                disableLst.add(ITEM_REFUND);
            }
            if (item.isLocal()) {
                disableLst.add(ITEM_SHARE);
                disableLst.add(ITEM_DETAIL);
            }
        }
        menuHelper.setDisableLst(disableLst.size() == 0 ? null : disableLst);
        menuHelper.showDialog();
    }

    /**
     * Confirms deleting the current book. Like the other dialogs, it needs an ActivityBase host
     * and acts only on footer event 11.
     */
    public void showDeleteAllDialog() {
        if (!isViewAttached()) return;
        if (getView().getActivity() instanceof ActivityBase) {
            AlertDialogController dialog = ((ActivityBase) getView().getActivity()).getAlertDialogController();
            String message = APP.getString(R.string.bookshelf_all_del_confim);
            ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {

                @Override
                public void onEvent(int which, Object data) {
                    if (11 == which) {
                        deleteCurrentBook();
                    }
                }
            }, null);
            dialog.showDialog(getView().getActivity(), message, "", R.array.alert_btn_delete);
        }

    }

    /**
     * Shown when a local book fails to open. On confirm it deletes the first item in the current
     * list whose uuid equals path, and does nothing if none matches; an empty path or a detached
     * view returns early.
     */
    public void showOpenFailDialog(final String path) {
        if (TextUtils.isEmpty(path)) return;
        if (!isViewAttached()) return;
        if (getView().getActivity() instanceof ActivityBase) {
            AlertDialogController dialog = ((ActivityBase) getView().getActivity()).getAlertDialogController();
            String message = APP.getString(R.string.bookshelf_local_book_open_fail);
            ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {

                @Override
                public void onEvent(int which, Object data) {
                    if (11 == which) {
                        List<BookShelfItem> items = BookShelfManager.getInstance().getCurrentList(getView().hasMultipleItems());
                        for (BookShelfItem item : items) {
                            if (TextUtils.equals(item.uuid, path)) {
                                deleteBook(item);
                                break;
                            }
                        }
                    }
                }
            }, null);
            dialog.showDialog(getView().getActivity(), message, "", R.array.alert_btn_delete);
        }
    }

    /**
     * True only for types 26 and 27; showBookMenu uses it to disable refund.
     */
    @VersionCode(10610)
    public boolean isSpecialType(int type) {
        if (26 == type) {
            return true;
        } else if (27 == type) {
            return true;
        }
        return false;
    }

    /**
     * Subclasses return true to make onResume fetch read time; the base default skips the fetch.
     */
    public boolean shouldLoadReadTime() {
        return false;
    }

    /**
     * The book that the menu's detail, share and refund actions use; with this null default, share
     * and refund return early.
     */
    public BookShelfItem getSelectedBook() {
        return null;
    }


    /**
     * The book deleted after the delete confirmation; this null default is passed straight to
     * deleteBook, which then only checks that the view is attached.
     */
    public BookShelfItem getCurrentBook() {
        return null;
    }

    private void deleteCurrentBook() {
        deleteBook(getCurrentBook());
    }

    /**
     * Ends any bookshelf restore while the page is hidden; onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        BookshelfSync.endRestoring();
    }

    /**
     * Reopens the database, turns off online download dispatching, resumes restoring, then fetches
     * read time if the subclass asks for it.
     */
    @Override
    public void onResume() {
        super.onResume();
        DBAdapter.getInstance().open();
        OnlineDownloadManager.getInstance().setDispatching(false);
        BookshelfSync.resumeRestore();
        loadReadTime();
    }

    /**
     * Day of month, 1 to 31, taken from Util.getServerTimeOrPhoneTime in the default time zone.
     */
    public int getCurrentDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getServerTimeOrPhoneTime());
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * May be null when no view is attached, so callers check isViewAttached before using it.
     */
    @Override
    public V getView() {
        return super.getView() == null ? null : super.getView();
    }

    /**
     * Network-only request that sends the user name in a usr header. On success it stores
     * welfareUrl and passes the item to the fragment. On failure the fragment gets null only for
     * error code 50000, and other errors leave it unchanged. Both callbacks check attachment again
     * because the view may detach before the response comes back.
     */
    private void loadReadTime() {
        if (!isViewAttached()) return;
        if (!shouldLoadReadTime()) return;
        Map<String, String> header = new HashMap<>();
        header.put("usr", Account.getInstance().getUserName());
        NetHelper.getInstance().get(URL.URL_SHELF_READ_TIME, new IRequestCallback<ShelfReadTimeItem>() {
            @Override
            public void onSuccess(ShelfReadTimeItem result, boolean isCache) {
                if (!isViewAttached()) return;
                welfareUrl = result.welfareUrl;
                getView().onReadTimeItem(result);
            }

            @Override
            public void onFailed(NetException e) {
                if (!isViewAttached()) return;
                if (e.code == 50000) {
                    getView().onReadTimeItem(null);
                }
            }

        }, header, NetProxy.CacheMode.NET_ONLY);
    }

}
