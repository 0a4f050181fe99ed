/*
 * Runs a book refund: refund() requires login, requestRefund asks the server for the book's refund
 * status behind a cancellable progress dialog, and handleRefundStatus then opens the refund page
 * or shows a dialog and records the outcome. All state is static: refunding stops overlapping
 * checks, refundBookIds holds books refunded during this process, and per-book lists of login ids
 * with a permanent asset persist in TmpBookPrefs. canRefund combines these records with the local
 * book's fee unit, where 20 marks a book as non-refundable. Changes to refundBookIds are posted
 * through IreaderApplication.post.
 */
package com.torbedor.iReader.core.fee;

import app.reader.ReadCoverHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;

import account.LoginHelper;

import app.reader.notes.BookSession;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.reader.util.ApiUrlBuilder;

import app.db.TmpBookPrefs;

import app.page.PageRouter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 退款管理类
 */

public class RefundManager {
    /**
     * Joins login ids in a stored asset list, e.g. "userA,userB".
     */
    public static final String separator = ",";
    /**
     * Set before the network call and cleared on success, failure or dialog cancel; while true,
     * requestRefund returns at once.
     */
    public static volatile boolean refunding;
    /**
     * Held only in memory and created lazily by refundSuccess, so it is empty after a restart.
     */
    public static volatile Set<Integer> refundBookIds;
    /**
     * Kept in a field so the progress dialog's cancel handler can cancel it.
     */
    public static HttpRequest2 refundRequest;

    /**
     * 请求退款,包括验证书籍能够够退款，如果可以退款弹出退款页面
     */

    public static void requestRefund(final int feeUnit, final int bookId) {
        // The flag is set before anything else, so a repeated tap during a check returns here.
        if (refunding) {
            return;
        }
        refunding = true;
        String refundCheckUrl = ApiUrlBuilder.buildRefundStatusUrl(feeUnit, bookId);
        refundRequest = new HttpRequest2();
        refundRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest req, int what, Object obj) {
                switch (what) {
                    // 请求成功返回
                    case 5:
                        APP.hideProgressDialog();
                        setRefunding(false);
                        try {
                            JSONObject jsonObject = new JSONObject((String) obj);
                            // Only code 0 reaches dispatchRefundStatus. A missing body makes bObj
                            // null, the exception is swallowed and the error toast is shown; a
                            // missing status becomes -1 and takes the non-refundable branch.
                            if (jsonObject.optInt("code", -1) == 0) {
                                JSONObject bObj = jsonObject.optJSONObject("body");
                                dispatchRefundStatus(bObj.optInt("status", -1), bObj.optString("text", ""), feeUnit, bookId);
                                // Returning here skips the error toast below.
                                return;
                            }

                        } catch (Exception e) {
                        }
                        APP.showToast(R.string.refund_check_asset_error);
                        break;
                    // 请求失败
                    case 0:
                        APP.hideProgressDialog();
                        setRefunding(false);
                        APP.showToast(R.string.network_general_error);
                        break;
                }

            }
        });
        // Cancelling the dialog cancels the request and clears refunding so a new check can start.
        APP.showProgressDialog(APP.getString(R.string.progressing), new APP.ProgressDialogListener() {

            @Override
            public void onCancel(Object object) {
                if (getRefundRequest() != null) {
                    getRefundRequest().cancel();
                }
                setRefunding(false);
            }
        });
        refundRequest.requestUrl(refundCheckUrl);
    }

    /**
     * 根据服务器返回状态显示退款面板
     */
    public static void dispatchRefundStatus(final int status, final String msg, final int feeUnit, final int bookId) {
        handleRefundStatus(status, msg, feeUnit, bookId);
    }


    /**
     * Only bookId goes into the bundle; the page opens from the current activity under request
     * code 8467.
     */
    public static void openRefundFragment(final int feeUnit, final int bookId) {
        String refundLogUrl = PageRouter.buildPageUrl("RefundFragment");
        Bundle bundle = new Bundle();
        bundle.putInt("refundBookId", bookId);
        PageRouter.openUrlAtRequestCode(APP.getCurrActivity(), refundLogUrl, bundle, 8467);


    }

    /**
     * 发起退款逻辑
     */
    public static void refund(final int feeUnit, final int bookId) {
        // With no current activity or a non-positive bookId nothing happens; when not logged in,
        // login starts and the refund is not retried afterwards.
        if (APP.getCurrActivity() != null && bookId > 0) {
            if (!PluginRely.isLoginSuccess()) {
                LoginHelper.startLogin(APP.getCurrActivity());
            } else { //已登录， 请求退款流程
                requestRefund(feeUnit, bookId);
            }
        }
    }

    public static void refundSuccess(final int feeUnit, final int bookId) {
        // Deletes the local book record first; the id is added to refundBookIds in a posted
        // runnable, so isRefund turns true only after that runnable runs.
        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, feeUnit);
        if (bookItem != null) {
            BookSession.deleteBookRecord(bookItem);
        }

        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (getRefundBookIds() == null) {
                    setRefundBookIds(new HashSet());
                }
                getRefundBookIds().add(bookId);
            }
        });
    }

    /**
     * Checks run in order: refunded in this process, asset held by the current user, then a local
     * book with fee unit 20. A book missing from the database passes the last check, so the result
     * is true.
     */
    @VersionCode(10500)
    public static boolean canRefund(final int bookId) {

        //已退款
        if (isRefund(bookId)) {
            return false;
        }

        // 已有资产
        if (hasAsset(bookId)) {
            return false;
        }

        // feeUnit为20的书籍不可退款
        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
        if (bookItem != null && 20 == bookItem.mFeeUnit) {
            return false;
        }

        return true;
    }

    /**
     * Adds the current login id to the book's list. Example: stored "userA" and login "userB" give
     * "userA,userB"; login "userA" leaves it unchanged. Presence is a substring test on the whole
     * string, so an id contained in a stored id counts as present.
     */
    public static void saveAsset(int bookId) {
        if (bookId <= 0) {
            return;
        }

        String loginId = Account.getInstance().getUserName();
        String assets = TmpBookPrefs.getInstance().getString(getAssetKey(bookId), "");
        boolean needSave = false;
        String value = "";
        if ("".equals(assets)) {
            value = loginId;
            needSave = true;
        } else {

            if (assets.contains(loginId)) {
                value = assets;
            } else {
                value = assets + separator + loginId;
                needSave = true;
            }
        }
        if (needSave)
            TmpBookPrefs.getInstance().putString(getAssetKey(bookId), value);

    }

    /**
     * Books for which ReadCoverHelper.isZeroType is true never report an asset; otherwise the same
     * substring test is made against the current user name.
     */
    public static boolean hasAsset(int bookId) {

        if (ReadCoverHelper.isZeroType(bookId)) {
            return false;
        }
        String assets = TmpBookPrefs.getInstance().getString(getAssetKey(bookId), "");
        return assets.contains(Account.getInstance().getUserName());
    }


    /**
     * Book 7 gives key "assetPermanent_7"; saveAsset and hasAsset must use the same key.
     */
    public static String getAssetKey(int bookId) {
        return "assetPermanent_" + bookId;
    }


    /**
     * The contains check runs on the calling thread, while the removal runs later in a posted
     * runnable.
     */
    public static void clearRefundLog(final int bookId) {
        if (refundBookIds != null && refundBookIds.contains(bookId)) {
            Log.e("tester", "handleAddBookShelf=" + bookId);
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    getRefundBookIds().remove(bookId);
                }
            });
        }
    }

    public static boolean isRefund(final int bookId) {
        return refundBookIds != null && refundBookIds.contains(bookId);
    }

    /**
     * Writes to the database only when the fee unit differs; after this canRefund returns false
     * for the book.
     */
    @VersionCode(10500)
    public static void updateBookFeeUnit(final int bookId) {
        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
        if (bookItem != null && 20 != bookItem.mFeeUnit) {
            bookItem.mFeeUnit = 20;
            DBAdapter.getInstance().updateBook(bookItem);
        }
    }

    /**
     * Status 1 opens the refund page. Any other status shows a dialog with the server text, or a
     * default tip when it is empty, but only when the current activity is an ActivityBase. Status
     * 2 then saves the asset and sends message 920034 with the book id, and status 6 sets fee unit
     * 20; this bookkeeping runs even when no dialog is shown.
     */
    public static void handleRefundStatus(final int status, final String msg, final int feeUnit, final int bookId) {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (1 == status) { //可退款
                    showRefundPage(feeUnit, bookId);
                } else {

                    if (null != APP.getCurrActivity() && APP.getCurrActivity() instanceof ActivityBase) {
                        AlertDialogController alertDialogControlle = ((ActivityBase) APP.getCurrActivity()).getAlertDialogController();
                        String text = APP.getString(R.string.dialog_i_know);
                        String hitText = TextUtils.isEmpty(msg) ? APP.getString(R.string.refund_disable_tip) : msg;
                        alertDialogControlle.showDialog(APP.getCurrActivity(), hitText, "", text, "", true);
                    }
                    if (2 == status) {  // 记录退款书籍资产信息

                        RefundManager.saveAsset(bookId);
                        APP.sendMessage(920034, bookId);

                    } else if (6 == status) { // 更新feeUnit为20
                        RefundManager.updateFeeUnit(bookId);
                    }
                }
            }
        });

    }

    public static void showRefundPage(final int feeUnit, final int bookId) {
        openRefundFragment(feeUnit, bookId);
    }


    public static void updateFeeUnit(final int bookId) {
        updateBookFeeUnit(bookId);
    }


    public static Set getRefundBookIds() {
        return refundBookIds;
    }

    /**
     * Returns the value it was given, as does setRefunding.
     */
    public static Set setRefundBookIds(Set refundBookIds) {
        RefundManager.refundBookIds = refundBookIds;
        return refundBookIds;
    }

    public static HttpRequest2 getRefundRequest() {
        return refundRequest;
    }

    public static boolean setRefunding(boolean refunding) {
        RefundManager.refunding = refunding;
        return refunding;
    }

}
