/*
 * Turns chapter and chapter-pack orders for online books into fee-page visits or queued downloads.
 * A fee request URL built from a book id and chapter index runs as a FeeTask. The JSON reply
 * becomes a ReadOrder, and its charging info decides between opening ActivityFee and building a
 * ChapDownloadTask for ValviVioTaskManager. Order bodies passed to handleOrderJson become
 * ReadOrders that dispatchReadOrder routes by action string on the main thread. The shared
 * singleton keeps a dispatching flag, one pending order that resumePendingOrder finishes, one
 * deferred pack task, and two "bookId_value" keys per last order.
 */
package app.valvivio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import callback.CallbackTask;
import callback.DownloadCallback;
import app.reader.ReadCoverHelper;
import read.file.ValviVioUtils;
import fee.FeeListener;
import order.FeeSuccessCallback;
import reader.overlay.FirstBuyDialog;
import pay.PayManager;
import app.reader.util.StringResources;
import tts2.TtsManager;
import app.util.StorageUtils;
import app.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through getInstance. The constructor is public, so another instance would carry its own
 * separate pending-order and key state.
 */
public final class OnlineDownloadManager {
    /**
     * Action strings are matched case-insensitively against ReadOrder.action, which is copied from
     * the reply's "Action" field before any dispatch.
     */
    public static final java.lang.String ACTION_DOWNLOAD = "download";
    public static final java.lang.String ACTION_ONLINE_READER = "onlineReader";
    public static final java.lang.String ACTION_QR_DOWNLOAD = "QRDownload";
    public static final java.lang.String ACTION_ORDER = "order";
    public static final java.lang.String ACTION_CHAP_PACK_DOWNLOAD = "chapPackDownload";
    public static final java.lang.String ACTION_READ_NOW = "readNow";
    /**
     * Holds "bookId_displayName" for the last order seen, as written by updateBookKeys. Only one
     * book is kept at a time, so getBookDisplayName answers for that book alone.
     */
    public String mBookAndDisplayeName;
    /**
     * Despite its use through getCacheLimit, this holds the book id of the last dispatched order
     * that asked to be added to the shelf, or 0 otherwise.
     */
    public int mCacheMaxNum;
    /**
     * Holds "bookId_feeUnit" for the last order, for example "12_10". getLastBookId and
     * getFeeUnitOf parse it back.
     */
    public String mBookAndFeeUnit;
    /**
     * Set to true next to every message 607 posted here. In this class only setDispatching changes
     * it, so clearing it is up to callers.
     */
    public boolean mDispathching;
    /**
     * Set by startDownload for an ACTION_ORDER chapter. It stays set until resumePendingOrder's
     * wait finishes or an order dialog is cancelled.
     */
    public boolean mHasPendingOrder;
    /**
     * Book file path that resumePendingOrder opens once queued tasks succeed.
     */
    public java.lang.String mPendingFilePath;
    public int mPendingChapterId;
    /**
     * One slot for a payType 3 pack task that was held back while the fee page was on top. A
     * second deferral overwrites the first, and resumePendingOrder runs it and empties the slot.
     */
    public ChapPackDownloadTask mChapPackDownloadTask;

    public OnlineDownloadManager() {
    }

    /**
     * Decides from a parsed ReadOrder whether the fee page is needed. It must run on the main
     * thread, and a null order or null chargingInfo throws instead of answering.
     */
    private boolean needsCharge(ReadOrder readOrder) {
        if (!isMainThread()) {
            throw new java.lang.RuntimeException("dispatchSingleDownload method should call in MainThread");
        }
        if ((readOrder != null) && (readOrder.chargingInfo != null)) {
            // Charge is needed only when the price is non-zero, the action is not "order" and
            // feeType is not -1. On top of that, the action must be "download", or feeType must
            // not be 2, or the book must not be on auto-order. For example, onlineReader with
            // feeType 2, price 3 and auto-order on gives false, so the chapter downloads without a
            // fee page.
            if ((readOrder.chargingInfo.price != 0.0F) && ((!readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_ORDER)) && ((readOrder.chargingInfo.feeType != -1) && (((readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD)) || ((readOrder.chargingInfo.feeType != 2) || (!PayManager.isAutoOrder(readOrder.downloadInfo.bookId))))) ? true : false))) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new java.lang.RuntimeException("no readOrder info!");
        }
    }

    /**
     * Packs a result into a JSONObject with errorMessage, errorCode and data. It always calls back
     * with a null task and success false, even for the 90071 "no fee needed" case, so callers must
     * tell outcomes apart by errorCode.
     */
    private void reportResult(DownloadCallback callback, int errorCode, String errorMsg, Object result) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("errorMessage", errorMsg);
            resultObj.put("errorCode", errorCode);
            // org.json drops the key when the value is null, so failure reports carry no "data"
            // entry at all.
            resultObj.put("data", result);
        } catch (JSONException e) {
            LOG.e(e);
        }
        if (callback != null) {
            callback.update(null, false, resultObj);
        }
    }

    /**
     * Fetches the order page text from chargingInfo.orderUrl behind a cancellable dialog, then
     * starts ActivityFee for result 4096. The page text goes in as feeInfo and the URL as feeUrl.
     * The pending TTS file is cleared first and restored only for a reader-started fee page.
     */
    private void openFeePage(final ReadOrder readOrder, final boolean isBookBrowser) {
        TtsManager.setPendingFile(null);
        APP.showProgressDialog(APP.getString(R.string.loading_order), new FeeProgressCancelListener());
        FeeTask task = new FeeTask(URL.appendURLParam(readOrder.chargingInfo.orderUrl));
        ValviVioTaskManager.getInstance().runTask(task, new DownloadCallback() {

            @Override
            public void update(CallbackTask t1, boolean t2, Object result) {
                if (t2) {
                    APP.hideProgressDialog();
                    // With no current activity the dialog is hidden and nothing opens, and the
                    // caller is not told.
                    if (APP.getCurrActivity() != null) {
                        // Only a reader-initiated call (isBookBrowser) whose reader is the TTS top
                        // screen remembers the current book as the pending TTS file.
                        if ((isBookBrowser) && (TtsManager.isBookBrowserTop())) {
                            TtsManager.setPendingFile(TtsManager.currentBookId());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("feeKey", "-1");
                        bundle.putString("feeUrl", readOrder.chargingInfo.orderUrl);
                        bundle.putString("feeInfo", ((String) result));
                        Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
                        // start_from is 1 from the TXT reader and 2 from anywhere else.
                        // getStartFrom() on ActivityFee is checked elsewhere here for 1 to pick a
                        // different download path.
                        if ((APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                            intent.putExtra("start_from", 1);
                        } else {
                            intent.putExtra("start_from", 2);
                        }
                        intent.putExtras(bundle);
                        APP.getCurrActivity().startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
                    }
                } else {
                    APP.hideProgressDialog();
                }
            }
        });
    }

    /**
     * Builds a pack download task and routes it by payType. 2 goes to the main queue and 1 to the
     * cache queue. 3 is deferred if the fee page is on top, otherwise it runs with a progress
     * dialog. 4, 5 and 6 execute at once. Any other value builds the task but never runs it.
     */
    private void dispatchChapPackTask(ChapPackFeeInfo packInfo, int payType, DownloadCallback callback, ChapPackDownloadTask.ProgressListener listener) {
        ChapPackDownloadTask downloadTask = new ChapPackDownloadTask(packInfo, payType);
        if (callback != null) {
            downloadTask.setCallback(callback);
        }
        if (listener != null) {
            downloadTask.setProgressListener(listener);
        }
        if (payType == 2) {
            ValviVioTaskManager.getInstance().addTask(downloadTask);
        } else {
            if (payType == 1) {
                ValviVioTaskManager.getInstance().addCacheTask(downloadTask);
            } else {
                if (payType == 3) {
                    // Deferred so the pack download starts from resumePendingOrder rather than
                    // under the fee page.
                    if ((APP.getCurrActivity() != null) && ((APP.getCurrActivity() instanceof ActivityFee))) {
                        mChapPackDownloadTask = downloadTask;
                    } else {
                        downloadChapPack(downloadTask);
                    }
                } else {
                    if ((payType == 5) || (payType == 4) || (payType == 6)) {
                        downloadTask.execute();
                    }
                }
            }
        }
        // Reached for every payType, including values that start no task.
        OnlineDownloadManager.getInstance().setDispatching(true);
        APP.sendEmptyMessage(607);
    }

    /**
     * No runner, so a chapter that needs a fee opens the fee page straight away.
     */
    private void dispatchOrderSimple(ReadOrder readOrder, DownloadCallback callback, boolean cache) {
        dispatchOrderWithRunner(readOrder, callback, cache, null);
    }

    /**
     * Repeats needsCharge's test inline. A chargeable chapter opens the fee page when not caching,
     * through the runner if one is given so a confirm handler can delay or drop it, and does
     * nothing when caching. A free chapter may set the dispatching flag and then goes to
     * startDownload.
     */
    private void dispatchOrderWithRunner(final ReadOrder readOrder, DownloadCallback callback, boolean cache, RunnableDispatcher runner) {
        if (!isMainThread()) {
            throw new java.lang.RuntimeException("dispatchSingleDownload method should call in MainThread");
        }
        // A null order or charging info is skipped silently here, while needsCharge throws for the
        // same input.
        if ((readOrder != null) && (readOrder.chargingInfo != null)) {
            if ((readOrder.chargingInfo.price != 0.0F) && ((!readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_ORDER)) && ((readOrder.chargingInfo.feeType != -1) && (((readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD)) || ((readOrder.chargingInfo.feeType != 2) || (!PayManager.isAutoOrder(readOrder.downloadInfo.bookId))))) ? true : false))) {
                if (!cache) {
                    if (runner != null) {
                        runner.dispatch(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                openFeePage(readOrder, false);
                            }
                        });
                    } else {
                        openFeePage(readOrder, false);
                    }
                }
            } else {
                // Case check for the flag. feeType -1 with price above 0 sets it. feeType -1 with
                // price 0 does not. feeType 0 does not. Any other feeType does.
                if ((readOrder.chargingInfo.feeType != -1) || (!(readOrder.chargingInfo.price > 0.0F))) {
                    int feeType = readOrder.chargingInfo.feeType;
                    if ((feeType != 0) && (feeType != -1)) {
                        OnlineDownloadManager.getInstance().setDispatching(true);
                        APP.sendEmptyMessage(607);
                    }
                } else {
                    OnlineDownloadManager.getInstance().setDispatching(true);
                    APP.sendEmptyMessage(607);
                }
                startDownload(readOrder, callback, cache);
            }
            // The next cache limit is passed on whenever charging info exists, including when the
            // fee page was opened instead of a download.
            ValviVioTaskManager.getInstance().setNextCacheMaxNum(readOrder.chargingInfo.nextCacheMaxNum);
        }
    }

    /**
     * Guards first: a missing or non-positive book id, no mounted SD card or low storage stop it,
     * the last two with a toast. The branches are tried in order: cache queue; fee page opened
     * from the reader for "download"; reader on top; "order" pending; local or on-disk copies; and
     * finally enqueue and open. The callback reaches the task only in the cache branch and the
     * reader branch.
     */
    private void startDownload(ReadOrder readOrder, DownloadCallback callback, boolean cache) {
        if ((readOrder == null) || ((readOrder.downloadInfo == null) || (readOrder.downloadInfo.bookId <= 0))) {
            return;
        }
        if (!StorageUtils.isSdCardMounted()) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
            return;
        }

        if (!StorageUtils.hasEnoughStorage()) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
            return;
        }

        ChapDownloadTask downloadTask = new ChapDownloadTask(readOrder.downloadInfo);
        if (cache) {
            downloadTask.setCallback(callback);
            ValviVioTaskManager.getInstance().addCacheTask(downloadTask);
            return;
        }

        // A "download" bought from a fee page opened by the reader (start_from 1) is cached in the
        // background with a success toast instead of opening the book.
        if ((readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD)) && ((APP.getCurrActivity() != null) && ((APP.getCurrActivity() instanceof ActivityFee)) && (1 == ((ActivityFee) APP.getCurrActivity()).getStartFrom()))) {
            APP.sendEmptyMessage(601);
            ValviVioTaskManager.getInstance().addCacheTask(downloadTask);
            APP.showToast(APP.getString(R.string.buy_sucess));
            return;
        }

        // skip a second progress dialog when one of ours is already shown
        boolean showing = (APP.getCurrActivity() != null) && ((APP.getCurrActivity() instanceof ActivityBase));
        // The dialog is shown unless an ActivityBase already shows one whose listener is a
        // FeeProgressCancelListener, which includes CancelListener and OrderCancelListener. A
        // dialog with some other listener still gets a new one on top.
        if (!(showing && ((ActivityBase) APP.getCurrActivity()).isDialogProgressShown())) {
            showing = true;
        } else {
            APP.ProgressDialogListener listener = ((ActivityBase) APP.getCurrActivity()).getDialogProgressListener();
            if ((listener != null) && ((listener instanceof FeeProgressCancelListener))) {
                showing = false;
            } else {
                showing = true;
            }
        }
        if (showing) {
            APP.showProgressDialog(StringResources.openingTip, new FeeProgressCancelListener());
        }
        // Inside the reader, the reader receives the result through the callback, so no book is
        // opened here.
        if ((APP.getCurrActivity() != null) && ((APP.getCurrActivity() instanceof Activity_BookBrowser_TXT))) {
            ValviVioTaskManager.getInstance().runTask(downloadTask, callback);
            return;
        }

        if (readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_ORDER)) {
            ValviVioTaskManager.getInstance().enqueueTask(downloadTask);
            // The order waits on the queue and is recorded. resumePendingOrder later waits for
            // queued tasks and opens this file at this chapter.
            mHasPendingOrder = true;
            mPendingChapterId = readOrder.downloadInfo.chapterId;
            mPendingFilePath = downloadTask.getFilePath();
            APP.sendEmptyMessage(601);
        } else {

            DownloadInfo info = readOrder.downloadInfo;
            // payType -1 marks a chapter request. A true result means a local copy was opened, so
            // nothing is downloaded.
            if (ValviVioUtils.tryOpenLocalBook(-1, info.chapterId, info.bookName, info.bookId)) {
                return;
            }
            if (readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD)) {
                DownloadInfo dI = readOrder.downloadInfo;
                String chapFile = PATH.getValviVioChapPathName(dI.bookId, dI.chapterId);
                // Both the book file and this chapter's file must exist before the download is
                // skipped.
                if (FILE.isExist(downloadTask.getFilePath()) && (FILE.isExist(chapFile))) {
                    ValviVioUtils.openBookFromStart(downloadTask.getFilePath(), readOrder.downloadInfo.chapterId, false);
                    return;
                }
            }
            if ((FILE.isExist(downloadTask.getFilePath())) && (readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_ONLINE_READER))) {
                // For online reading, an existing book file opens only when the book's zycp files
                // are present too.
                if (ValviVioUtils.hasZycpFiles(readOrder.downloadInfo.bookId)) {
                    ValviVioUtils.openBookFromStart(downloadTask.getFilePath(), readOrder.downloadInfo.chapterId, true);
                    return;
                }
            }
            if (readOrder.action.equalsIgnoreCase(OnlineDownloadManager.ACTION_ONLINE_READER)) {
                downloadTask.setNotifyOnFinish(true);
            }
            ValviVioTaskManager.getInstance().enqueueTask(downloadTask);
            String path = downloadTask.getFilePath();
            DownloadInfo di = readOrder.downloadInfo;
            // The book opens right after the task is enqueued, without waiting for the chapter to
            // finish.
            ValviVioUtils.openBook(path, di.bookId, di.chapterId, false);
        }
    }

    public static OnlineDownloadManager getInstance() {
        // The holder class is initialised on first call, and JVM class initialisation creates
        // INSTANCE exactly once.
        return InstanceHolder.get();
    }

    @VersionCode(10600)
    private void downloadChapPack(ChapPackDownloadTask downloadTask) {
        APP.showProgressDialog(StringResources.openingTip, new FeeProgressCancelListener());
        ValviVioTaskManager.getInstance().runTask(downloadTask, new DownloadCallback() {
            @Override
            public void update(CallbackTask t1, boolean t2, Object t3) {
                APP.hideProgressDialog();
                if (!t2) {
                    APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                }
            }
        });
    }

    public boolean isDispatching() {
        return mDispathching;
    }

    public boolean isMainThread() {
        // True only when the calling thread's Looper is the main Looper. A thread with no Looper
        // gets null, which never matches.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        return false;
    }

    public final boolean hasPendingOrder() {
        return this.mHasPendingOrder;
    }

    /**
     * Finishes a recorded order by waiting for all queued tasks, then opening the recorded file at
     * the recorded chapter. Failure shows a toast, and both results clear the order. A deferred
     * pack task, if any, starts in the same call whether or not an order was pending.
     */
    public final void resumePendingOrder() {
        if (mHasPendingOrder) {
            APP.showProgressDialog(StringResources.openingTip, new FeeProgressCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    // Cancelling hides the dialog, cancels the current task and also drops the
                    // pending order.
                    super.onCancel(obj);
                    clearPendingOrder();
                }
            }, null);
            ValviVioTaskManager.getInstance().waitForTasks(new DownloadCallback() {
                @Override
                public void update(CallbackTask t1, boolean t2, Object t3) {
                    APP.hideProgressDialog();
                    if (t2) {
                        // The fields are read when the wait ends. A clearPendingOrder before that
                        // would leave a null path here.
                        ValviVioUtils.openBookFromStart(mPendingFilePath, mPendingChapterId, false);
                    } else {
                        APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                    }
                    clearPendingOrder();
                }
            });
        }
        if (mChapPackDownloadTask != null) {
            downloadChapPack(mChapPackDownloadTask);
            mChapPackDownloadTask = null;
        }
    }

    public final void clearPendingOrder() {
        // Called after the wait completes and on cancel by the order dialog listeners.
        mHasPendingOrder = false;
        mPendingFilePath = null;
        mPendingChapterId = 0;
    }

    public void setDispatching(boolean dispatchd) {
        this.mDispathching = dispatchd;
    }

    /**
     * @param cache       true if download for cache,false download directly
     * @param callback    receives the result of the fee request
     * @param feeCallback called after the fee page is opened
     * @param dlCallback  callback for the cached download
     */
    public void requestChapFee(int bookId, int catalogIndex, final boolean cache, final DownloadCallback callback, final FeeSuccessCallback feeCallback, final DownloadCallback dlCallback) {
        if (!isMainThread()) {
            // The crash is reported through CrashHandler and also thrown, so the caller is stopped
            // as well.
            RuntimeException e = new RuntimeException("chapFee method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        // For book 12, chapter 5, auto-order on and a confirmed company id "7", the URL is the
        // base with parameters appended, followed by "&save_assets=1&companyId=7". Without
        // confirmation, or with an empty id, no companyId part is added.
        String _url = URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + catalogIndex + "&rt=3");
        if (PayManager.isAutoOrder(bookId)) {
            _url = _url + "&save_assets=1";
        } else {
            _url = _url + "&save_assets=0";
        }
        String companyId = "";
        if (PayManager.isAutoOrderConfirmed(bookId)) {
            companyId = Account.getInstance().getCompanyId();
        }
        if (!TextUtils.isEmpty(companyId)) {
            _url = _url + "&companyId=" + companyId;
        }

        final String feeUrl = _url;
        FeeTask feetask = new FeeTask(feeUrl);
        feetask.setCallback(new DownloadCallback() {
            @Override
            public void update(CallbackTask callbackTask, boolean success, Object ret) {
                if (success) {
                    try {
                        JSONObject object = new JSONObject(((String) ret));
                        int retcode = object.optInt("code");
                        object.optString("msg");
                        if (retcode == 0) {
                            JSONObject bodyjson = object.optJSONObject("body");
                            String actionStr = bodyjson.optString("Action");
                            String feeInfo = bodyjson.optString("Data");
                            if (StringUtil.isEmpty(actionStr) || StringUtil.isEmpty(feeInfo)) {
                                reportResult(callback, cache ? 1 : 90072, "章节下载失败，请稍后重试", null);
                                return;
                            }
                            ReadOrder readOrder = JSON.parseObject(feeInfo, ReadOrder.class);
                            if ((readOrder != null) && (readOrder.downloadInfo != null) && (readOrder.downloadInfo.bookId > 0)) {
                                readOrder.action = actionStr;
                                // Keys are updated before the charge check, so they describe this
                                // order even when it goes to the fee page.
                                updateBookKeys(readOrder.downloadInfo);
                                boolean needCharging = needsCharge(readOrder);
                                if (!needCharging) {
                                    if (cache) {
                                        ChapDownloadTask downloadTask = new ChapDownloadTask(readOrder.downloadInfo);
                                        if (dlCallback != null) {
                                            downloadTask.setCallback(dlCallback);
                                        }
                                        ValviVioTaskManager.getInstance().addCacheTask(downloadTask);
                                    } else {
                                        // The callback first receives 90071 with the order, and
                                        // later the download result, since the same callback is
                                        // set on the queued task.
                                        reportResult(callback, 90071, "", readOrder);
                                        ChapDownloadTask downloadTask = new ChapDownloadTask(readOrder.downloadInfo);
                                        downloadTask.setCallback(callback);
                                        ValviVioTaskManager.getInstance().addTask(downloadTask);
                                    }
                                    return;
                                }
                                if (!cache) {
                                    openFeePage(readOrder, true);
                                    if (feeCallback != null) {
                                        feeCallback.onSuccess();
                                    }
                                } else {
                                    // A cached request cannot open a fee page, so a paid chapter
                                    // is reported back as code 1 with the order.
                                    reportResult(callback, 1, "CHAP NEED FEE BUT IN CACHE!", readOrder);
                                }
                            } else {
                                reportResult(callback, cache ? 1 : 90072, "章节下载失败，请稍后重试", null);
                                return;
                            }
                        } else {
                            reportResult(callback, cache ? 1 : 90072, "章节下载失败，请稍后重试", null);
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                        reportResult(callback, cache ? 1 : 90072, "章节下载失败，请稍后重试", null);
                    }
                } else {
                    reportResult(callback, cache ? 1 : 90072, "章节下载失败，请稍后重试", null);
                }
            }
        });
        // The fee request uses the same queue, cache or main, as the download it may start.
        if (cache) {
            ValviVioTaskManager.getInstance().addCacheTask(feetask);
        } else {
            ValviVioTaskManager.getInstance().addTask(feetask);
        }
    }

    /**
     * @param listener receives the download task, or an error when the chapter needs a fee
     */
    public void requestChapFeeWithListener(int bookId, int catalogIndex, final FeeListener listener) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("chapFee method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        String _url = URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + catalogIndex + "&rt=3");
        if (PayManager.isAutoOrder(bookId)) {
            _url = _url + "&save_assets=1";
        } else {
            _url = _url + "&save_assets=0";
        }
        String companyId = "";
        if (PayManager.isAutoOrderConfirmed(bookId)) {
            companyId = Account.getInstance().getCompanyId();
        }
        if (!TextUtils.isEmpty(companyId)) {
            _url = _url + "&companyId=" + companyId;
        }

        final String feeUrl = _url;
        FeeTask feetask = new FeeTask(feeUrl);
        feetask.setCallback((callbackTask, success, ret) -> {
            if (success) {
                try {
                    JSONObject object = new JSONObject(((String) ret));
                    int retcode = object.optInt("code");
                    if (retcode == 0) {
                        // optJSONObject gives null for a missing body, and the next call then
                        // throws into the catch, which reports onFeeError.
                        JSONObject bodyjson = object.optJSONObject("body");
                        String actionStr = bodyjson.optString("Action");
                        String feeInfo = bodyjson.optString("Data");
                        if (StringUtil.isEmpty(actionStr) || StringUtil.isEmpty(feeInfo)) {
                            listener.onFeeError();
                            return;
                        }
                        ReadOrder readOrder = JSON.parseObject(feeInfo, ReadOrder.class);
                        if ((readOrder != null) && (readOrder.downloadInfo != null) && (readOrder.downloadInfo.bookId > 0)) {
                            readOrder.action = actionStr;
                            updateBookKeys(readOrder.downloadInfo);
                            boolean needCharging = needsCharge(readOrder);
                            if (!needCharging) {
                                listener.onFeeSuccess(new ChapDownloadTask(readOrder.downloadInfo));
                            } else {
                                listener.onFeeError();
                            }
                        } else {
                            listener.onFeeError();
                        }
                    } else {
                        listener.onFeeError();
                    }
                } catch (Exception e) {
                    LOG.e(e);
                    listener.onFeeError();
                }
            } else {
                listener.onFeeError();
            }
        });
        ValviVioTaskManager.getInstance().addTask(feetask);
    }


    @VersionCode(11200)
    public void updateBookKeys(DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            mBookAndFeeUnit = String.valueOf(downloadInfo.bookId) + "_" + String.valueOf(downloadInfo.feeUnit);
            mBookAndDisplayeName = String.valueOf(downloadInfo.bookId) + "_" + downloadInfo.bookDisplayName;
        } else {
            mBookAndFeeUnit = "";
            mBookAndDisplayeName = "";
        }
    }

    /**
     * Attaches a progress listener to the step-1 and step-2 pack tasks of a book path, found by
     * their task ids. It returns true if either exists. A task found under those ids must be a
     * ChapPackDownloadTask, or the cast throws.
     */
    public boolean attachListener(String bookPath, ChapPackDownloadTask.ProgressListener listener) {
        String task1Id = ValviVioUtils.getTaskIdStep1(bookPath);
        ValviVioTask task1 = ValviVioTaskManager.getInstance().findTask(task1Id);
        boolean result = false;
        if (task1 != null) {
            ((ChapPackDownloadTask) task1).setProgressListener(listener);
            result = true;
        }
        String task2Id = ValviVioUtils.getTaskIdStep2(bookPath);
        ValviVioTask task2 = ValviVioTaskManager.getInstance().findTask(task2Id);
        if (task2 != null) {
            ((ChapPackDownloadTask) task2).setProgressListener(listener);
            result = true;
        }
        return result;
    }

    /**
     * @param callback the callback when cache is done
     * @param cache    true for cache,false for direct download
     */
    public void requestFee(int bookId, int catalogIndex, DownloadCallback callback, boolean cache) {
        // No runner, so a paid chapter opens the fee page directly when not caching.
        requestFeeWithRunner(bookId, catalogIndex, callback, cache, null);
    }


    /**
     * Requests the chapter for reading now. Unless forced, a download already running for this
     * chapter is joined (the callback moves to it) instead of ordering again.
     */
    public void orderChapter(int bookId, int chapterIndex, DownloadCallback callback, boolean force) {
        if (!force) {
            // Book 12, chapter 5 looks for "ChapDownloadTask_12_5". Joining works only when the
            // running task is registered under exactly this id.
            ValviVioTask running = ValviVioTaskManager.getInstance().findTask("ChapDownloadTask_" + bookId + "_" + chapterIndex);
            if (running != null) {
                running.addCallback(callback);
                return;
            }
        }
        requestFee(bookId, chapterIndex, callback, false);
    }

    public void downloadChapter(int bookId, int chapterIndex, DownloadCallback callback) {
        // Not cached and with no confirm handler, so a paid chapter opens the fee page at once.
        downloadChapter(bookId, chapterIndex, callback, false, null);
    }

    /**
     * Like requestFee; when the chapter needs a fee, a confirm handler decides whether the fee
     * page opens (by running the runnable it gets).
     */
    public void downloadChapter(int bookId, int chapterIndex, DownloadCallback callback, boolean cache, final FeeConfirmHandler confirmHandler) {
        RunnableDispatcher runner = null;
        if (confirmHandler != null) {
            // Wraps the handler so dispatchOrderWithRunner hands it the open-fee-page runnable. If
            // the handler never runs it, the page never opens and no callback follows.
            runner = new RunnableDispatcher() {
                @Override
                public void dispatch(Runnable r) {
                    confirmHandler.onNeedFee(r);
                }
            };
        }
        requestFeeWithRunner(bookId, chapterIndex, callback, cache, runner);
    }

    /**
     * Opens a serialized book at a chapter. A shelf copy whose book file and chapter file are both
     * on disk opens at once; otherwise the chapter is requested, which opens the book once it can.
     */
    public void openBook(int bookId, int chapterId, DownloadCallback callback, boolean onlineRead) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        // The book must be on the shelf in the database and both files must exist. Otherwise it
        // falls back to a non-cached requestFee.
        if (book != null && FILE.isExist(book.mFile) && FILE.isExist(PATH.getValviVioChapPathName(bookId, chapterId))) {
            ValviVioUtils.openBook(book.mFile, bookId, chapterId, onlineRead);
            if (callback != null) {
                // Success here carries the book file path with a null task.
                callback.update(null, true, book.mFile);
            }
            return;
        }
        requestFee(bookId, chapterId, callback, false);
    }

    /**
     * Asked before the fee page of a chapter opens; run the runnable to open it.
     */
    public interface FeeConfirmHandler {
        /**
         * The runnable opens the fee page. Running it later is allowed, as it does not need to be
         * called at once.
         */
        void onNeedFee(Runnable runnable);
    }

    /**
     * Result of requestChapFeeWithListener(int, int, OrderCallback): SUCCESS with the book whose
     * chapter is now on disk, or FAIL with null.
     */
    public interface OrderCallback {
        int SUCCESS = 0;
        int FAIL = -1;

        void onComplete(int resultType, BookItem bookInfo);
    }

    /**
     * Orders the chapter without a fee page and downloads it; a chapter that needs a fee fails.
     */
    public void requestChapFeeWithListener(final int bookId, int catalogIndex, final OrderCallback callback) {
        requestChapFeeWithListener(bookId, catalogIndex, new FeeListener() {
            @Override
            public void onFeeSuccess(final ChapDownloadTask task) {
                ValviVioTaskManager.getInstance().runTask(task, new DownloadCallback() {
                    @Override
                    public void update(CallbackTask t, boolean success, Object data) {
                        if (success) {
                            BookItem item = new BookItem();
                            item.mBookID = bookId;
                            item.mFile = task.getFilePath();
                            callback.onComplete(OrderCallback.SUCCESS, item);
                        } else {
                            callback.onComplete(OrderCallback.FAIL, null);
                        }
                    }
                });
            }

            @Override
            public void onFeeError() {
                callback.onComplete(OrderCallback.FAIL, null);
            }
        });
    }

    @VersionCode(11400)
    public void requestFeeWithRunner(final int bookId, final int catalogIndex, final DownloadCallback callback, final boolean cache, final RunnableDispatcher runner) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("chapFee method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        if (ReadCoverHelper.isZeroType(bookId)) {
            return;
        }

        // Unlike the two requestChapFee variants, this URL carries no "&rt=3".
        String _url = URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + catalogIndex);
        if (PayManager.isAutoOrder(bookId)) {
            _url = _url + "&save_assets=1";
        } else {
            _url = _url + "&save_assets=0";
        }
        String companyId = "";
        if (PayManager.isAutoOrderConfirmed(bookId)) {
            companyId = Account.getInstance().getCompanyId();
        }
        if (!TextUtils.isEmpty(companyId)) {
            _url = _url + "&companyId=" + companyId;
        }

        final String feeUrl = _url;
        FeeTask feetask = new FeeTask(feeUrl);
        feetask.setCallback(new DownloadCallback() {
            @Override
            public void update(CallbackTask callbackTask, boolean success, Object ret) {
                if (success) {
                    boolean showToast = true;
                    try {
                        JSONObject object = new JSONObject(((String) ret));
                        int retcode = object.optInt("code");
                        String msg = object.optString("msg");
                        if (retcode == 0) {
                            JSONObject bodyjson = object.optJSONObject("body");
                            String actionStr = bodyjson.optString("Action");
                            String feeInfo = bodyjson.optString("Data");
                            // An empty Action or Data, or an order with no valid book id, falls
                            // through to the generic failure handling below.
                            if (!StringUtil.isEmpty(actionStr) && !StringUtil.isEmpty(feeInfo)) {
                                ReadOrder readOrder = JSON.parseObject(feeInfo, ReadOrder.class);
                                if ((readOrder != null) && (readOrder.downloadInfo != null) && (readOrder.downloadInfo.bookId > 0)) {
                                    updateBookKeys(readOrder.downloadInfo);
                                    readOrder.action = actionStr;
                                    APP.sendMessage(90071, readOrder);
                                    dispatchOrderWithRunner(readOrder, callback, cache, runner);
                                    return;
                                }
                            }
                        } else {
                            // A non-zero server code shows the server's own msg instead of the
                            // generic chapter-failure toast, in non-cache mode only.
                            if (!cache) {
                                showToast = false;
                                PluginRely.showToast(msg);
                            }
                        }
                        if (!cache) {
                            APP.hideProgressDialog();
                            if (showToast) {
                                APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                            }
                            APP.sendMessage(920005, ("feetask 2: feeUrl=" + feeUrl + " ; data=" + ret));
                        }
                        APP.sendMessage(90072, bookId, catalogIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The dialog is hidden on an exception even in cache mode.
                        APP.hideProgressDialog();
                        if (!cache) {
                            APP.hideProgressDialog();
                            APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                            APP.sendMessage(920005, ("feetask 3: feeUrl=" + feeUrl + " ; data=" + ret + " ; Exception=" + ex.getMessage()));
                        }
                        APP.sendMessage(90072, bookId, catalogIndex);
                    }
                } else {
                    if (!cache) {
                        APP.hideProgressDialog();
                        // A dead network gets the network error text instead of the
                        // chapter-failure text.
                        APP.showToast(PluginRely.isNetInvalid() ? APP.getString(R.string.network_general_error) : APP.getResources().getString(R.string.chapter_accept_fail));
                        APP.sendMessage(920005, ("feetask 4: feeUrl=" + feeUrl + " ; data=" + (ret == null ? "" : ret)));
                    }
                    APP.sendMessage(90072, bookId, catalogIndex);
                }
            }
        });
        if (cache) {
            ValviVioTaskManager.getInstance().addCacheTask(feetask);
        } else {
            ValviVioTaskManager.getInstance().addTask(feetask);
        }
    }

    /**
     * Lets a caller decide when, or whether, the fee-page runnable runs.
     */
    public interface RunnableDispatcher {
        void dispatch(Runnable r);
    }

    public void dispatchChapPackLater(final int payType, final ChapPackFeeInfo packInfo) {
        // Posted to the main thread with no pay URL, so no pack fee request runs and the task is
        // dispatched straight away.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dispatchChapPackDownload(payType, null, packInfo, null, null);
            }
        });
    }

    public void dispatchChapPackWithCallback(final int payType, final ChapPackFeeInfo packInfo, final DownloadCallback callback, final ChapPackDownloadTask.ProgressListener listener) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dispatchChapPackDownload(payType, null, packInfo, callback, listener);
            }
        });
    }

    /**
     * Must run on the main thread. A non-positive payType or null packInfo is ignored, and a book
     * that opens locally from chapter 1 stops here. Without a pay URL the task is dispatched
     * directly. Otherwise a ChapPackFeeTask runs first behind a dialog, and its returned pack info
     * replaces the given one.
     */
    public void dispatchChapPackDownload(final int payType, final String payURL, final ChapPackFeeInfo packInfo, final DownloadCallback callback, final ChapPackDownloadTask.ProgressListener listener) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("dispatchChapPackDownload method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        if (payType <= 0) {
            return;
        }

        if (packInfo == null) {
            return;
        }

        if (ValviVioUtils.tryOpenLocalBook(payType, 1, packInfo.bookName, packInfo.bookId)) {
            return;
        }

        if (StringUtil.isEmpty(payURL)) {
            dispatchChapPackTask(packInfo, payType, callback, listener);
            return;
        }

        ChapPackFeeTask packfeetask = new ChapPackFeeTask(payURL, payType, packInfo);
        APP.showProgressDialog(StringResources.dealingTip, new FeeProgressCancelListener());
        ValviVioTaskManager.getInstance().runTask(packfeetask, new DownloadCallback() {
            @Override
            public void update(CallbackTask t1, boolean t2, Object t3) {
                APP.hideProgressDialog();
                if (t2) {
                    ChapPackFeeInfo outinfo = ((ChapPackFeeInfo) t3);
                    // payType 1 does not download here. The returned info is posted as message
                    // 920018 instead.
                    if (payType == 1) {
                        APP.sendMessage(920018, outinfo);
                    } else {
                        dispatchChapPackTask(outinfo, payType, callback, listener);
                    }
                } else {
                    APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                }
            }
        });
    }

    /**
     * Routes by action on the main thread. A null action throws, and "download", "order" and
     * "QRDownload" need a non-null downloadInfo. "onlineReader", or "download"/"order" with type
     * 2, take the single-chapter path. "chapPackDownload" needs mChapPackInfo. "readNow", or
     * "order"/"download"/"QRDownload" with type 5, take a pack from a start chapter. Any other
     * combination does nothing.
     */
    public void dispatchReadOrder(final ReadOrder readOrder) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (readOrder == null) {
                    return;
                }
                String actionStr = readOrder.action;
                if (readOrder.mAddToBookshelf && (readOrder.downloadInfo != null)) {
                    mCacheMaxNum = readOrder.downloadInfo.bookId;
                } else {
                    mCacheMaxNum = 0;
                }
                // Auto-buy is recorded only for "order" with feeUnit 20 and only when
                // ignoreAutoBuy is false. It is written as both the pending and the stored
                // auto-order.
                if ((actionStr.equalsIgnoreCase(ACTION_ORDER)) && (readOrder.chargingInfo != null) && (readOrder.downloadInfo != null) && (20 == readOrder.downloadInfo.feeUnit)) {
                    if (!readOrder.chargingInfo.ignoreAutoBuy) {
                        final boolean autoPay = readOrder.chargingInfo.autoBuy;
                        PayManager.getInstance().setPendingAutoOrder(readOrder.downloadInfo.bookId, readOrder.chargingInfo.companyId, autoPay);
                        PayManager.updateAutoOrder(readOrder.downloadInfo.bookId, readOrder.chargingInfo.companyId, autoPay);
                    }
                }
                updateBookKeys(readOrder.downloadInfo);
                if ((actionStr.equalsIgnoreCase(ACTION_ORDER)) && ((readOrder.downloadInfo != null) && (readOrder.downloadInfo.feeUnit == 10))) {
                    PluginRely.mRefreshBookDetail = true;
                }

                if ((actionStr.equalsIgnoreCase(ACTION_ONLINE_READER)) || ((actionStr.equalsIgnoreCase(ACTION_DOWNLOAD)) && (readOrder.downloadInfo.type == 2)) || ((actionStr.equalsIgnoreCase(ACTION_ORDER)) && (readOrder.downloadInfo.type == 2))) {
                    dispatchOrderSimple(readOrder, null, false);
                } else {
                    if (actionStr.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) {
                        int payType = 3;
                        // Defaults to payType 3 and switches to 2, the main queue, when the fee
                        // page was opened from the reader.
                        if ((APP.getCurrActivity() != null) && ((APP.getCurrActivity() instanceof ActivityFee))) {
                            if (1 == ((ActivityFee) APP.getCurrActivity()).getStartFrom()) {
                                payType = 2;
                            }
                        }
                        OnlineDownloadManager.this.dispatchChapPackDownload(payType, readOrder.mChapPackInfo.payURL, readOrder.mChapPackInfo, null, null);
                    } else {
                        if ((actionStr.equalsIgnoreCase(ACTION_READ_NOW)) || ((actionStr.equalsIgnoreCase(OnlineDownloadManager.ACTION_ORDER)) && (readOrder.downloadInfo.type == 5)) || (((actionStr.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD)) || (actionStr.equalsIgnoreCase(OnlineDownloadManager.ACTION_QR_DOWNLOAD))) && (readOrder.downloadInfo.type == 5))) {
                            int chapterId = 1;
                            if (actionStr.equalsIgnoreCase(ACTION_READ_NOW)) {
                                String zycpName = PATH.getRealValvivioBookName(readOrder.downloadInfo.bookName);
                                String bookPath = PATH.getValviVioBookDir(readOrder.downloadInfo.bookId) + zycpName;
                                // "readNow" opens the stored copy at chapter 1 when the book file
                                // and its zycp files exist. Otherwise it downloads a pack from
                                // chapter 1.
                                if (FILE.isExist(bookPath) && ValviVioUtils.hasZycpFiles(readOrder.downloadInfo.bookId)) {
                                    ValviVioUtils.openBook(bookPath, readOrder.downloadInfo.bookId, 1, true);
                                    return;
                                }
                            } else {
                                if (actionStr.equalsIgnoreCase(ACTION_ORDER)) {
                                    APP.showToast(R.string.buy_success_read);
                                    APP.sendEmptyMessage(601);
                                    chapterId = readOrder.downloadInfo.chapterId;
                                    // The pack starts at the ordered chapter, with 0 or below
                                    // clamped to 1. For example, chapterId 0 starts the pack at 1.
                                    // This branch also needs chargingInfo to be non-null.
                                    if (chapterId < 1) {
                                        chapterId = 1;
                                    }
                                    if (readOrder.chargingInfo.firstPay) {
                                        FirstBuyDialog.markNeeded();
                                    }
                                } else {
                                    // An unpaid "download" with a positive price opens the fee
                                    // page instead of downloading.
                                    if (actionStr.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD) && (readOrder.chargingInfo != null) && (readOrder.chargingInfo.price > 0.0F)) {
                                        openFeePage(readOrder, false);
                                        return;
                                    }
                                }
                            }
                            ChapPackFeeInfo packinfo = new ChapPackFeeInfo();
                            packinfo.bookId = readOrder.downloadInfo.bookId;
                            packinfo.bookName = readOrder.downloadInfo.bookName;
                            packinfo.downloadURL = readOrder.downloadInfo.downloadUrl;
                            packinfo.startIndex = chapterId;
                            packinfo.endIndex = readOrder.downloadInfo.endChapterId;
                            packinfo.bookDisplayName = readOrder.downloadInfo.bookDisplayName;
                            packinfo.feeUnit = readOrder.downloadInfo.feeUnit;
                            // "download" or "QRDownload" with type 5 gives 4, which runs
                            // immediately. "readNow" and "order" give 3. Either becomes 2 when
                            // ActivityFee was opened from the reader.
                            int payType = (((actionStr.equalsIgnoreCase(OnlineDownloadManager.ACTION_DOWNLOAD)) || (actionStr.equalsIgnoreCase(OnlineDownloadManager.ACTION_QR_DOWNLOAD))) && (readOrder.downloadInfo.type == 5)) ? 4 : 3;
                            if ((APP.getCurrActivity() != null) && ((APP.getCurrActivity() instanceof ActivityFee))) {
                                if (1 == ((ActivityFee) APP.getCurrActivity()).getStartFrom()) {
                                    payType = 2;
                                }
                            }
                            OnlineDownloadManager.this.dispatchChapPackDownload(payType, null, packinfo, null, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Turns an order body into a ReadOrder and dispatches it. "Data" must parse as a JSON object
     * for every action. "chapPackDownload" builds a ReadOrder holding only pack info. "QRDownload"
     * builds DownloadInfo from BookId, FileName, Type and DownloadURL, with chapter 0. Every other
     * action requires a "Charging" object, and a missing one throws into the catch.
     */
    public final void handleOrderJson(JSONObject body) {
        if (body == null) {
            return;
        }
        try {
            String actionStr = body.optString("Action");
            String feeInfo = body.optString("Data");
            if (StringUtil.isEmpty(actionStr) || StringUtil.isEmpty(feeInfo)) {
                return;
            }
            JSONObject dataJson = new JSONObject(feeInfo);
            ReadOrder readOrder = null;
            if (actionStr.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) {
                dataJson.optString("bookCatalog");
                ChapPackFeeInfo packfeeinfo = JSON.parseObject(feeInfo, ChapPackFeeInfo.class);
                readOrder = new ReadOrder();
                readOrder.mChapPackInfo = packfeeinfo;
            } else {
                if (actionStr.equalsIgnoreCase(ACTION_QR_DOWNLOAD)) {
                    int bookId = dataJson.optInt("BookId", 0);
                    String bookName = dataJson.optString("FileName", "");
                    int bookType = dataJson.optInt("Type", 0);
                    String downloadUrl = dataJson.optString("DownloadURL", "");
                    DownloadInfo info = new DownloadInfo();
                    info.bookId = bookId;
                    info.bookName = bookName;
                    info.type = bookType;
                    info.downloadUrl = downloadUrl;
                    info.chapterId = 0;
                    dataJson.optString("bookCatalog");
                    readOrder = new ReadOrder();
                    readOrder.downloadInfo = info;
                } else {
                    JSONObject chargeJson = dataJson.getJSONObject("Charging");
                    int isBuy = chargeJson.optInt("isBuy", 0);
                    // An already bought order with FeeUnit 10, arriving while the fee page opened
                    // from the reader is on top, only posts 601 and is not dispatched.
                    if ((isBuy == 1) && ((APP.getCurrActivity() != null)) && ((APP.getCurrActivity() instanceof ActivityFee))) {
                        JSONObject downloadInfoJson = dataJson.getJSONObject("DownloadInfo");
                        int orderType = 0;
                        if (downloadInfoJson != null) {
                            orderType = downloadInfoJson.optInt("FeeUnit", 0);
                        }
                        ActivityFee feeActivity = ((ActivityFee) APP.getCurrActivity());
                        if ((orderType == 10) && (feeActivity.getStartFrom() == 1)) {
                            APP.sendEmptyMessage(601);
                            return;
                        }
                    }
                    readOrder = JSON.parseObject(feeInfo, ReadOrder.class);
                    // IsWarn, when present, sets the book's auto-order both as pending and as
                    // stored, using the parsed order's company id.
                    if (chargeJson.has("IsWarn")) {
                        boolean autoPay = chargeJson.getBoolean("IsWarn");
                        PayManager.getInstance().setPendingAutoOrder(readOrder.downloadInfo.bookId, readOrder.chargingInfo.companyId, autoPay);
                        PayManager.getInstance();
                        PayManager.updateAutoOrder(readOrder.downloadInfo.bookId, readOrder.chargingInfo.companyId, autoPay);
                    }
                }
            }
            if (readOrder == null) {
                return;
            }
            readOrder.action = actionStr;
            dispatchReadOrder(readOrder);
        } catch (Exception e) {
            // Any parse or dispatch failure goes to CrashHandler.throwCustomCrash and is printed,
            // and no order is dispatched.
            CrashHandler.throwCustomCrash(e);
            e.printStackTrace();
        }
    }

    public static class InstanceHolder {
        /**
         * Created once when the holder class is first used, which the JVM serialises across
         * threads.
         */
        public static final OnlineDownloadManager INSTANCE = new OnlineDownloadManager();

        public static OnlineDownloadManager get() {
            return INSTANCE;
        }
    }

    public static class FeeProgressCancelListener implements APP.ProgressDialogListener {

        @Override
        public void onCancel(Object obj) {
            APP.hideProgressDialog();
            ValviVioTaskManager.getInstance().cancelCurrentTask();
        }
    }


    /**
     * Progress dialog listener of a chapter download or chapter list sync: cancelling stops the
     * current task. Being a FeeProgressCancelListener, it keeps startDownload from stacking a
     * second dialog.
     */
    public static class CancelListener extends FeeProgressCancelListener {
    }

    /**
     * Progress dialog listener of a chapter order: cancelling also drops the pending order.
     */
    public static class OrderCancelListener extends FeeProgressCancelListener {
        @Override
        public void onCancel(Object obj) {
            // The base cancel runs first, hiding the dialog and stopping the task, before the
            // pending order is dropped.
            super.onCancel(obj);
            OnlineDownloadManager.getInstance().clearPendingOrder();
        }
    }

    public int getCacheLimit() {
        // Returns mCacheMaxNum, which holds a book id or 0, as set in dispatchReadOrder.
        return mCacheMaxNum;
    }


    @VersionCode(10500)
    public String getBookDisplayName(int bookId) {
        String bookDisplayName = "";
        String bookKey = String.valueOf(bookId) + "_";
        if ((mBookAndDisplayeName != null) && (mBookAndDisplayeName.startsWith(bookKey))) {
            bookDisplayName = mBookAndDisplayeName.substring(bookKey.length());
        }

        return bookDisplayName;
    }

    /**
     * The book of the last order seen, read from the book key: "12_10" gives 12. Without one, 0.
     */
    public int getLastBookId() {
        if (mBookAndFeeUnit != null) {
            // end must be above 0. An empty key (-1) or a key such as "_10" (0) both give 0.
            int end = mBookAndFeeUnit.indexOf('_');
            if (end > 0) {
                try {
                    return Integer.parseInt(mBookAndFeeUnit.substring(0, end));
                } catch (NumberFormatException e) {
                    // not a number: no book
                }
            }
        }
        return 0;
    }

    @VersionCode(10500)
    public int getFeeUnitOf(int bookId) {
        int feeUnit = 0;
        String bookKey = String.valueOf(bookId) + "_";
        if ((mBookAndFeeUnit != null) && (mBookAndFeeUnit.startsWith(bookKey))) {
            try {
                feeUnit = Integer.parseInt(mBookAndFeeUnit.substring(bookKey.length()));
            } catch (Exception e) {
                // not a number: fall back to 0
            }
        }
        return feeUnit;
    }
}
