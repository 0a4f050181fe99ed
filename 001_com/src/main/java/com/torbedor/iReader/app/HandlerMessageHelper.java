/*
 * Routes Android Handler messages for an Activity and an optional controller object. Messages
 * posted to mHandler reach handleMessage, which first offers them to the wrapped Callback. It then
 * handles progress dialogs, toasts, alert dialogs, book opening and floating-view codes, and,
 * unless isWebPage is set, runs a second switch over payment codes. The payment fields
 * mFeePurpose, mIsFullOrder and mFeeResult are shared by onActivityResult and the payment cases.
 * Pay results arrive through WxBroadcastReceiver, which is registered when a pay flow starts (626,
 * 631, 632) and unregistered when a result code arrives or in onDestroy.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.ZYToast;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import pay.HuaFuBaoPay;
import app.launch.BookBrowserLauncher;
import payment.PayResultHandler;
import payment.PayStatusManager;
import app.promo.BookStorePopupHelper;
import app.promo.PopupDispatcher;
import tts2.TtsManager;
import app.util.PackageUtils;
import app.util.StorageUtils;
import app.util.StringUtil;

/**
 * T is the type of the controller object; activity, callback and controller are all held through
 * WeakReference, so this helper does not keep them from being collected, and each use must cope
 * with a cleared reference.
 */
public class HandlerMessageHelper<T> implements Callback {
    public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";
    /**
     * Error codes for getPayResultJson: -9001 and -9000 map to string resources, while -8000 (and
     * any other value) produces an empty message.
     */
    public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
    public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
    public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
    public WeakReference<Activity> mActivity = null;
    public WeakReference<Callback> mCallback = null;
    /**
     * When true, handleMessage skips the whole payment switch and returns the result of the first
     * switch.
     */
    public boolean isWebPage = false;
    /**
     * Purpose of the current payment: copied from HuaFuBaoPay.payType in case 609 or fixed to 2 by
     * the direct-pay cases, then forwarded as arg1 with codes 614/615 from onActivityResult.
     */
    public int mFeePurpose;
    /**
     * Starts at -1; onActivityResult sets it to 0 when a non-empty pay_result extra arrives and to
     * 1 when that extra equals "success" ignoring case.
     */
    public int mFeeResult = -1;
    /**
     * 1 when the HuaFuBaoPay order is within its limit, 0 when over the limit or for direct pay
     * flows.
     */
    public int mIsFullOrder;

    public WxBroadcastReceiver mWxBroadcastReceiver;
    public WeakReference<T> mControler = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * helper; every message is delegated to handleMessage(Message) below.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            HandlerMessageHelper.this.handleMessage(msg);
        }
    };

    public HandlerMessageHelper(Activity act, Callback callback, T controler) {
        mActivity = new WeakReference<Activity>(act);
        mCallback = new WeakReference<Callback>(callback);
        mControler = new WeakReference<T>(controler);
    }

    /**
     * Returns null both when no reference was set and when the activity has been collected.
     */
    public Activity getActivity() {
        if (mActivity == null || mActivity.get() == null) {
            return null;
        }
        return mActivity.get();
    }

    /**
     * Two result paths: an intent whose action contains the pay action prefix is turned into code
     * 614 or 615 and sent through APP with the current purpose and order flag; otherwise the
     * pay_result extra updates mFeeResult. Intents with no extras are ignored, even if they carry
     * an action.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getExtras() != null) {
            String strAction = data.getAction();
            if (!StringUtil.isEmpty(strAction) && strAction.indexOf("com.alipay.android.app.pay") > -1) {
                // Only the exact success action maps to 614; any other action with the prefix,
                // such as a cancel action, maps to 615 (failure).
                int message = strAction.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614 : 615;
                APP.sendMessage(message, mFeePurpose, mIsFullOrder);
            } else {
                // An empty or missing pay_result leaves mFeeResult and mFeePurpose unchanged.
                if (TextUtils.isEmpty(data.getExtras().getString("pay_result")))
                    return;
                String payResult = data.getExtras().getString("pay_result");
                mFeeResult = 0;
                mFeePurpose = 2;
                if (payResult.equalsIgnoreCase("success")) {
                    mFeeResult = 1;
                }
            }
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns true (consumed) without doing anything once the callback or activity is gone, so no
     * case runs against a collected activity. The wrapped callback gets the first chance; if it
     * returns true, nothing below runs.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (mCallback == null || mCallback.get() == null || mActivity == null || mActivity.get() == null) {
            return true;
        }
        if (mCallback != null && mCallback.get() != null) {
            if (mCallback.get().handleMessage(msg))
                return true;
        }
        // An activity embedded in a parent activity uses its parent as the context for alert
        // dialogs.
        Activity callingActivity = mActivity.get();
        if (mActivity.get().getParent() != null) {
            callingActivity = mActivity.get().getParent();
        }
        // Result returned after both switches; cases that set it to false still act but report the
        // message as not consumed.
        boolean handled = true;
        switch (msg.what) {
            // Consumed with no further action.
            case 123:
            case 920026:
                break;
            case 120:
            case 920023:
                APP.hideProgressDialog();
                break;
            // Codes 3, 5 and 4 show, cancel or hide the progress dialog, and only when the
            // activity is an ActivityBase; for 3, msg.obj must be the String text.
            case 3:
                if (mActivity.get() instanceof ActivityBase) {
                    ((ActivityBase) mActivity.get()).showProgressDialog((String) msg.obj);
                }
                break;
            case 5:
                if (mActivity.get() instanceof ActivityBase) {
                    ((ActivityBase) mActivity.get()).cancelProgressDialog();
                }
                break;
            case 4:
                if (mActivity.get() instanceof ActivityBase) {
                    ((ActivityBase) mActivity.get()).hideProgressDialog();
                }
                break;
            // Codes 2, 20 and 9 pick the toast overload by the type in msg.obj: String, Spanned or
            // Integer; a wrong type throws ClassCastException.
            case 2:
                ZYToast.Toast((String) msg.obj);
                break;
            case 20:
                ZYToast.Toast((Spanned) msg.obj);
                break;
            case 9:
                ZYToast.Toast((Integer) msg.obj);
                break;
            // Codes 3100 to 3103 need msg.obj to be a String[] of at least two entries; info[1] is
            // passed before info[0]. 3101 adds the R.array.btn_ok buttons and 3102 the
            // R.array.btn_cancel buttons.
            case 3100:
                if (mActivity.get() instanceof ActivityBase) {
                    String[] info = (String[]) msg.obj;
                    AlertDialogController alert = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (alert != null) {
                        alert.showDialog(callingActivity, info[1], info[0]);
                    }
                }
                break;
            case 3101:
                if (mActivity.get() instanceof ActivityBase) {
                    String[] info = (String[]) msg.obj;
                    AlertDialogController alert = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (alert != null) {
                        alert.showDialog(callingActivity, info[1], info[0], R.array.btn_ok);
                    }
                }
                break;
            case 3102:
                if (mActivity.get() instanceof ActivityBase) {
                    String[] info = (String[]) msg.obj;
                    AlertDialogController alert = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (alert != null) {
                        alert.showDialog(callingActivity, info[1], info[0], R.array.btn_cancel);
                    }
                }
                break;
            case 3103:
                if (mActivity.get() instanceof ActivityBase) {
                    // Fading is on when arg2 is 0 or negative; for example arg2 = 1 gives isfade =
                    // false. arg1 is forwarded unchanged to showDialog.
                    boolean isfade = msg.arg2 > 0 ? false : true;
                    String[] info = (String[]) msg.obj;
                    AlertDialogController alert = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (alert != null) {
                        alert.showDialog(callingActivity, info[1], info[0], msg.arg1, isfade);
                    }
                }
                break;
            // Advances the popup queue, and refreshes the book store popup only when the
            // userNewGuideDialogShown flag in SPHelperTemp is true; otherwise just logs.
            case 920046:
                LOG.E(BookStorePopupHelper.TAG, "MSG_SHOW_NEW_GUIDE_DIALOG");
                PopupDispatcher.showNextPopup(true);
                if (SPHelperTemp.getInstance().getBoolean("userNewGuideDialogShown", false)) {
                    BookStorePopupHelper.refresh();
                } else {
                    LOG.E(BookStorePopupHelper.TAG, " 新用户注册引导弹窗还没显示呢");
                }
                handled = false;
                break;
            // Opens a book from the Bundle keys BookPathName, BookId, ChapID, OnlineRead and
            // FromWeb. If there is no current activity, the reader activity is already current, or
            // the TTS player is on top, it only hides the progress dialog and returns false,
            // because 110 matches no payment case.
            case 110:
                if (mActivity.get() instanceof ActivityBase) {
                    ((ActivityBase) mActivity.get()).hideProgressDialog();
                }
                if (APP.getCurrActivity() == null || APP.getCurrActivity() instanceof Activity_BookBrowser_TXT || TtsManager.isTtsPlayerTop()) {
                    handled = false;
                    break;
                } else {
                    // The pending flag is set before the launch, and the return true skips the
                    // payment switch.
                    Activity_BookBrowser_TXT.sPendingFlag = true;
                    BookBrowserLauncher.openBookWithFlags(
                            msg.getData().getString("BookPathName"),
                            msg.getData().getInt("BookId"),
                            msg.getData().getInt("ChapID"),
                            msg.getData().getBoolean("OnlineRead"), false, msg.getData().getBoolean("FromWeb"));
                    APP.clearBookStatus();
                    return true;
                }
            // Codes 920010 to 920013 act only on a BaseFragment controller; a cleared controller
            // returns false at once, skipping the payment switch. 920010 checks for a floating
            // view, 920011 collapses and 920012 expands mFloatView, and 920013 checks for a
            // dialog, using the fragment's simple class name and fragment key.
            case 920010:
                if (mControler.get() == null)
                    return false;
                if (mControler.get() instanceof BaseFragment) {
                    GlobalDialogMgr.getInstance().checkToShowFloat(((BaseFragment) mControler.get()), mControler.get().getClass().getSimpleName(), ((BaseFragment) mControler.get()).getFragmentKey(), true);
                }
                handled = false;
                break;
            case 920011:
                if (mControler.get() == null)
                    return false;
                if (mControler.get() instanceof BaseFragment) {
                    FloatViewGroup view = ((BaseFragment) mControler.get()).mFloatView;
                    if (view != null) {
                        view.setExpanded(false);
                    }
                }
                handled = false;
                break;
            case 920012:
                if (mControler.get() == null)
                    return false;
                if (mControler.get() instanceof BaseFragment) {
                    FloatViewGroup view = ((BaseFragment) mControler.get()).mFloatView;
                    if (view != null) {
                        view.setExpanded(true);
                    }
                }
                handled = false;
                break;

            case 920013:
                if (mControler.get() == null)
                    return false;
                if (mControler.get() instanceof BaseFragment) {
                    GlobalDialogMgr.getInstance().checkToShowDialog(mControler.get().getClass().getSimpleName(), ((BaseFragment) mControler.get()).getFragmentKey());
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // payment messages are not handled on web pages
        if (!isWebPage) {
            switch (msg.what) {
                // Reads the HuaFuBaoPay stored under feeHuaFuBao; an over-limit order gives
                // mIsFullOrder = 0, otherwise 1, and the object is reset after its values are
                // copied.
                case 609:
                    APP.hideProgressDialog();
                    Bundle dataBundle = msg.getData();
                    HuaFuBaoPay obj = (HuaFuBaoPay) dataBundle.getSerializable("feeHuaFuBao");
                    mFeePurpose = obj.payType;
                    mIsFullOrder = obj.isOverLimit() ? 0 : 1;
                    obj.reset();
                    return true;

                // Without a mounted SD card it toasts an error and breaks, so the result comes
                // from the first switch, which set false via its default case; with a card it
                // shows the install prompt for the bundled alipay.apk asset and consumes the
                // message.
                case 612:
                    hideProgressDialog();
                    if (!StorageUtils.isSdCardMounted()) {
                        APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                    } else {
                        showInstallDialog(APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                        return true;
                    }
                    break;
                // 614 and 615 only post a success or failure toast through sendPayResult and hide
                // the progress dialog.
                case 614:
                    sendPayResult(true);
                    hideProgressDialog();
                    return true;
                case 615:
                    Object obj1 = msg.obj;
                    String payResultJson1 = obj1 == null ? getPayResultDefaultJson() : String.valueOf(obj1);
                    sendPayResult(false);
                    hideProgressDialog();
                    return true;

                // Prompts to install the bundled huafubao.apk asset.
                case 610:
                    hideProgressDialog();
                    showInstallDialog(APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
                    return true;

                // 611, 616 and 617 start a direct payment with the order String in msg.obj, first
                // setting purpose 2 and order flag 0, which 617 also passes to
                // PayResultHandler.dispatch with the current activity.
                case 611:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    PayStatusManager.getInstance().startAlipayPay((String) msg.obj);
                    return true;
                case 616:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    PayStatusManager.getInstance().startWxPay((String) msg.obj);
                    return true;
                case 617:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    PayResultHandler payResultDispacher = new PayResultHandler();
                    payResultDispacher.dispatch(APP.getCurrActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
                    return true;

                // Result codes re-posted by WxBroadcastReceiver: 624, 629 and 633 report success,
                // 625, 630 and 634 failure. Each one unregisters the receiver first, so later
                // broadcasts are not received.
                case 624:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResult(true);
                    return true;
                case 625:
                    Object obj2 = msg.obj;
                    String payResultJson2 = obj2 == null ? getPayResultDefaultJson() : String.valueOf(obj2);
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResult(false);
                    return true;
                case 629:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResult(true);
                    return true;
                case 630:
                    Object obj3 = msg.obj;
                    String payResultJson3 = obj3 == null ? getPayResultDefaultJson() : String.valueOf(obj3);
                    unregisterWxReceiver();
                    hideProgressDialog();
                    // Logs the JSON from the broadcast, or the default JSON with code -8000 when
                    // none was attached.
                    LOG.I("GlobalPay", "qq fail : " + payResultJson3);
                    sendPayResult(false);
                    return true;
                // 626, 631 and 632 register the result receiver so the pay outcome broadcast can
                // come back as one of the result codes above.
                case 626:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    return true;
                case 631:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    return true;
                case 632:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    return true;

                case 634:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResult(false);
                    return true;
                case 633:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResult(true);
                    return true;
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * If the asset cannot be opened, it logs and returns without installing. Otherwise it copies
     * the asset into the cache directory and installs that copy, which needs the activity to still
     * be referenced for its application context.
     */
    private void copyAssetAndInstall(String fileName) {
        InputStream in = null;
        try {
            in = APP.getAppContext().getAssets().open(fileName);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }

        String destFileName = PATH.getCacheDir() + fileName;
        FILE.copy(in, destFileName);
        PackageUtils.installApk(getActivity().getApplicationContext(), destFileName);
    }

    /**
     * apkName is handed to the dialog as its event object and comes back in onEvent. Event 11
     * installs from the asset; any other event posts 615 (pay failure) for alipay.apk or 603 for
     * other names. A null object is ignored.
     */
    private void showInstallDialog(String message, final String apkName) {
        APP.showDialog(message, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object obj) {
                if (obj == null)
                    return;
                String strApkName = (String) obj;
                if (what == 11) {
                    installFromAsset(HandlerMessageHelper.this, strApkName);
                } else {
                    if (strApkName.equals("alipay.apk")) {
                        APP.sendEmptyMessage(615);
                    } else {
                        APP.sendEmptyMessage(603);
                    }

                }
            }
        }, apkName);
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Drops pending progress and alert dialog messages (3, 4, 3100 to 3103) so they cannot run
     * after the activity is destroyed, and stops listening for pay results.
     */
    public void onDestroy() {
        mHandler.removeMessages(3102);
        mHandler.removeMessages(3101);
        mHandler.removeMessages(3100);
        mHandler.removeMessages(3103);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        unregisterWxReceiver();
    }

    /**
     * Maps the six fee result actions to handler codes: the OK actions post 624, 629 or 633, and
     * the FAIL actions for WX and QQ post 625 or 630 with the KEY_PAY_RESULT_JSON extra as
     * msg.obj. The PAYECO actions are compared ignoring case. Messages are sent through the
     * activity's own handler, so the activity must be an ActivityBase.
     */
    public class WxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || getActivity() == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(624);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
                // Obtained from this helper's handler, but sendMessage on the activity's handler
                // sets the target to that handler.
                Message message = getHandler().obtainMessage();
                message.what = 625;
                message.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
                ((ActivityBase) getActivity()).getHandler().sendMessage(message);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(629);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
                Message message = getHandler().obtainMessage();
                message.what = 630;
                message.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
                ((ActivityBase) getActivity()).getHandler().sendMessage(message);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK")) {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(633);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL")) {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(634);
            }
        }

    }

    /**
     * Unregisters any earlier receiver first, so repeated start codes leave one receiver
     * listening.
     */
    private void registerWxReceiver() {
        unregisterWxReceiver();
        mWxBroadcastReceiver = new WxBroadcastReceiver();
        LocalBroadcastManager.registerReceiver(mWxBroadcastReceiver, "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK",
                "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL",
                "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK",
                "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL",
                "com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK",
                "com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
    }

    /**
     * Posts code 2 through the activity's handler, so case 2 shows the success or failure text as
     * a toast.
     */
    private void sendPayResult(boolean isPassed) {
        Message message = getHandler().obtainMessage();
        message.what = 2;
        if (isPassed) {
            message.obj = "支付成功";
        } else {
            message.obj = "充值失败";
        }
        ((ActivityBase) getActivity()).getHandler().sendMessage(message);
    }

    private void unregisterWxReceiver() {
        LocalBroadcastManager.unregisterReceiver(mWxBroadcastReceiver);
        mWxBroadcastReceiver = null;
    }

    /**
     * Posts code 4 through APP, so the dialog is hidden when that message is handled rather than
     * immediately.
     */
    public void hideProgressDialog() {
        APP.sendEmptyMessage(4);
    }

    /**
     * Builds a JSON object with "code" and "msg" fields; for example, -9001 gives code -9001 with
     * the network error text, while -8000 or an unknown code gives an empty msg. A JSONException
     * is only printed.
     */
    public static String getPayResultJson(int errorCode) {
        JSONObject result = new JSONObject();
        String error = "";
        switch (errorCode) {
            case PAY_RESULT_CODE_NET_ERROR:
                error = APP.getString(R.string.pay_result_fail_net_error);
                break;
            case PAY_RESULT_CODE_USER_CANCEL:
                error = APP.getString(R.string.pay_result_fail_user_cancel);
                break;
            case PAY_RESULT_CODE_UNHANDLE:
            default:
                break;
        }
        try {
            result.put("code", errorCode);
            result.put("msg", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Uses code -8000, so msg is empty.
     */
    public static String getPayResultDefaultJson() {
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }

    /**
     * Static entry point that lets the dialog listener reach the private copyAssetAndInstall.
     */
    public static void installFromAsset(HandlerMessageHelper handler, String apkName) {
        handler.copyAssetAndInstall(apkName);
    }
}
