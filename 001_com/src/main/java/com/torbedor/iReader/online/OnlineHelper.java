/*
 * Connects a hosted web page to native payment, popup-window and avatar-upload flows by handling
 * numbered messages and sending outcomes back to the page as javascript: URLs. handleMessage is
 * the hub: payment managers, broadcasts, dialogs and the popup-window listeners post codes to it.
 * It then starts a payment, opens a fee screen, builds or closes a popup window, shows the photo
 * dialog, or calls a page function such as alipay_status or wx_status. onResume and onPause attach
 * and detach listeners on the shared CityWindowManager and toggle mIsPause, which decides whether
 * fee screens open or the payment is cancelled. mFeePurpose/mIsFullOrder and the reorder flags
 * carry state between the start of a payment, its result and onActivityResult.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import citywindow.CityWindowManager;
import citywindow.CityWindowParams;
import citywindow.PayStatusListener;
import citywindow.ReOrderUrlListener;
import citywindow.WindowCloseListener;
import citywindow.WindowStateListener;
import citywindow.WindowVisibilityListener;

import org.json.JSONException;
import org.json.JSONObject;

import payment.PayResultHandler;
import payment.PayStatusManager;

import app.util.PackageUtils;
import app.util.StorageUtils;
import app.util.StringUtil;
import app.page.PageRouter;
import app.permission.PermissionUtils;
import pay.HuaFuBaoPay;
import pay.PayManager;

public class OnlineHelper<T> extends HandlerMessageHelper {
    /**
     * Codes placed in the "code" field by getPayResultJson; -8000 is used when a failure message
     * arrives without a payload.
     */
    public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
    public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";
    public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
    public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
    /**
     * Same value as Activity.RESULT_CANCELED; onActivityResult compares the fee screen's result
     * code against it.
     */
    public static final int RESULT_CANCELED = 0;

    /**
     * Photo-source dialog; showPhotoDialog returns early while it is showing, so a second one is
     * not stacked on top.
     */
    public AlertDialog dialog;
    /**
     * Kept so onConfigurationChanged can dismiss the list dialog it built.
     */
    public ListDialogHelper dialogHelper;
    /**
     * Held weakly, so loadUrl does nothing once the view is collected or when the constructor got
     * a null view and updateWebView was never called.
     */
    public WeakReference<CustomWebView> mWebView;
    /**
     * True between onPause and onResume; codes 600 and 627 then cancel the payment instead of
     * opening a fee screen.
     */
    public boolean mIsPause;
    public boolean mIsHuaFuBaoInstalling = false;
    /**
     * A cancelled fee screen opens the reorder screen only while both this flag and mIsCallBack
     * are true and mReOrderUrl is non-empty.
     */
    public boolean mIsReOrder = true;
    public String mReOrderUrl;
    public boolean mIsCallBack;

    /**
     * Set when a payment starts (611, 616, 617, 609) and later sent as arg1/arg2 with the 614/615
     * result posted from case 613.
     */
    public int mFeePurpose;
    public int mIsFullOrder;
    /**
     * The popup window currently built, or null; the window listeners, handleWindowResult and
     * onBackPress all read this field.
     */
    public CommonWindow mCityWindow;
    public WindowWebView mWindowWebView;

    /**
     * Receiver for the six payment-outcome actions; registerWxReceiver replaces it and the
     * final-result cases unregister it.
     */
    public WxBroadcastReceiver mWxBroadcastReceiver;


    /**
     * Turns popup-window status reports into handler messages, so the window is built and closed
     * inside handleMessage. Status 1 posts 10003 (show, url holds the window params); status 2
     * posts 10004 (close, url holds the result JSON). Both first drop any queued 10003, so an
     * older pending show never runs after a newer request. Other statuses leave the obtained
     * message unsent. The activity must be an ActivityBase.
     */
    public PayStatusListener mPayStatusListener = new PayStatusListener() {
        @Override
        public void onPayStatus(String url, int status) {
            Handler handler = ((ActivityBase) getActivity()).getHandler();
            Message msg = handler.obtainMessage();
            switch (status) {
                case 1:
                    handler.removeMessages(10003);
                    msg.obj = url;
                    msg.what = 10003;
                    handler.sendMessage(msg);
                    break;
                case 2:
                    handler.removeMessages(10003);
                    msg.obj = url;
                    msg.what = 10004;
                    handler.sendMessage(msg);
                    break;
            }
        }
    };

    /**
     * onDismiss detaches and forgets the window only when it has a parent; a window that was never
     * attached stays referenced.
     */
    public WindowVisibilityListener mWindowVisibilityListener = new WindowVisibilityListener() {

        @Override
        public void onShow() {
            if (null != mCityWindow) {
                mCityWindow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDismiss() {
            if (mCityWindow != null) {
                ViewGroup parent = (ViewGroup) mCityWindow.getParent();
                if (parent != null) {
                    parent.removeView(mCityWindow);
                    mCityWindow = null;
                }
            }
        }
    };

    /**
     * State 1 shows the window and moves it to its web view's top. States 2 and 3 switch a
     * full-screen window's background between half-transparent and transparent. State 4 detaches
     * it but leaves mCityWindow set.
     */
    public WindowStateListener mWindowStateListener = new WindowStateListener() {

        @Override
        public void onWindowState(int state) {
            CommonWindow wind = mCityWindow;
            if (null == wind) {
                return;
            }
            switch (state) {
                case 1: {
                    wind.setVisibility(View.VISIBLE);
                    mCityWindow.moveTo(mWindowWebView.getTop());
                }
                break;
                case 2: {
                    if (wind.isFullScreen()) {
                        int color = APP.getResources().getColor(R.color.search_harf_transparent_bg);
                        mCityWindow.setBackgroundColor(color);
                    }
                }
                break;
                case 3: {
                    if (null != wind && wind.isFullScreen()) {
                        int color = APP.getResources().getColor(R.color.transparent);
                        mCityWindow.setBackgroundColor(color);
                    }
                }
                break;
                case 4: {
                    // Posted to the main handler so the view is removed on the main thread,
                    // whatever thread reported the state.
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (mCityWindow != null) {
                                ViewGroup parent = (ViewGroup) mCityWindow.getParent();
                                if (parent != null) {
                                    parent.removeView(mCityWindow);
                                }
                            }
                        }
                    });
                }
                break;
            }
        }
    };

    /**
     * Expects JSON with a "url" field. A missing or empty url clears both flags, so the next
     * cancelled fee screen does not reorder. A non-empty one arms mIsCallBack. Malformed JSON is
     * logged and leaves the previous values in place.
     */
    public ReOrderUrlListener mReOrderUrlListener = new ReOrderUrlListener() {
        @Override
        public void onReOrderUrl(String jsonStr) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                mReOrderUrl = jsonObject.optString("url", "");
                if (TextUtils.isEmpty(mReOrderUrl)) {
                    mIsReOrder = false;
                    mIsCallBack = false;
                } else {
                    mIsCallBack = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };




    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            // 112 and 119 only close the progress dialog and show a failure toast.
            case 112: {
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.chapter_accept_fail));
            }
            break;
            case 119: {
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
            }
            break;
            case 612: {
                hideProgressDialog();
                // Without mounted external storage only a toast appears; the install prompt for
                // the bundled APK is skipped.
                if (!StorageUtils.isSdCardMounted()) {
                    APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                    return false;
                } else {
                    String str = APP.getString(R.string.zhifubao_install_tip);
                    showInstallDialog(str, "alipay.apk");
                }
            }
            break;
            case 610: {
                hideProgressDialog();
                String str = APP.getString(R.string.huafubao_install_tip);
                showInstallDialog(str, "huafubao.apk");
            }
            break;
            case 611: {
                // 611, 616 and 617 fix purpose 2 and full-order 0 before passing the order string
                // from msg.obj to the payment manager, so the later result carries these values.
                APP.hideProgressDialog();
                mFeePurpose = 2;
                mIsFullOrder = 0;
                String orderInfo = (String) msg.obj;
                PayStatusManager.getInstance().startAlipayPay(orderInfo);
            }
            break;
            case 613: {
                String result = (String) msg.obj;
                // Success needs a ';' in the result and "9000" in its first segment. "x9000;y"
                // splits to ["x9000","y"] and posts 614; "9000" alone has no ';' and posts 615, as
                // does a null result.
                boolean bRet = false;
                if (result != null) {
                    if (result.indexOf(";") >= 0) {
                        String[] airrRet = result.split(";");
                        if (airrRet != null && airrRet.length > 0) {
                            if (airrRet[0].indexOf("9000") >= 0) // 成功,其它的都是失败
                            {
                                bRet = true;
                            }
                        }
                    }
                }
                APP.sendMessage(bRet ? 614 : 615, mFeePurpose, mIsFullOrder);
            }
            break;
            case 626: {
                APP.hideProgressDialog();
                // 626, 631 and 632 re-register the broadcast receiver so the next payment-outcome
                // broadcast reaches this helper.
                registerWxReceiver();
            }
            break;
            case 616: {
                APP.hideProgressDialog();
                mFeePurpose = 2;
                mIsFullOrder = 0;
                String orderInfo = (String) msg.obj;
                PayStatusManager.getInstance().startWxPay(orderInfo);
            }
            break;
            case 617: {
                APP.hideProgressDialog();
                mFeePurpose = 2;
                mIsFullOrder = 0;
                new PayResultHandler().dispatch(getActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
            }
            break;
            case 614: {
                loadUrl("javascript:alipay_status(true)");
                hideProgressDialog();
            }
            break;
            case 615: {
                Object obj = msg.obj;
                // A failure with no payload sends the default JSON {"code":-8000,"msg":""}.
                // Otherwise msg.obj's string form is pasted verbatim as the second script
                // argument, so it has to be a valid script expression such as a JSON object.
                String json = "";
                if (obj == null) {
                    json = getPayResultDefaultJson();
                } else {
                    json = String.valueOf(obj);
                }
                loadUrl("javascript:alipay_status(false," + json + ")");
                hideProgressDialog();
            }
            break;
            case 624: {
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:wx_status(true)");
            }
            break;
            case 625: {
                Object obj = msg.obj;
                String json = "";
                if (obj == null) {
                    json = getPayResultDefaultJson();
                } else {
                    json = String.valueOf(obj);
                }

                // The receiver is dropped once an outcome is reported, before the page is told.
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:wx_status(false," +
                        json +
                        ")");
            }
            break;
            case 633: {
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:payeco_status(true)");
            }
            break;
            case 634: {
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:payeco_status(false)");
            }
            break;

            case 628: {
                // The token is inserted as is, between single quotes, as a string argument to
                // getTokenResult.
                loadUrl("javascript:getTokenResult('" + (String) msg.obj + "')");
            }
            break;
            case 631: {
                APP.hideProgressDialog();
                registerWxReceiver();
            }
            break;
            case 632: {
                APP.hideProgressDialog();
                registerWxReceiver();
            }
            break;
            // 601/605 confirm and 602/603 reject the SMS step on the page. 603 is also what the
            // install dialog sends when the non-"alipay.apk" install is declined.
            case 601:
            case 605: {
                loadUrl("javascript:smsSendConfirm(true)");
                hideProgressDialog();
            }
            break;
            case 602:
            case 603: {
                loadUrl("javascript:smsSendConfirm(false)");
                hideProgressDialog();
            }
            break;
            case 629: {
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:qq_wallet_status(true)");
            }
            break;
            case 630: {
                Object obj = msg.obj;
                String json = "";
                if (obj == null) {
                    json = getPayResultDefaultJson();
                } else {
                    json = String.valueOf(obj);
                }

                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:qq_wallet_status(false," +
                        json +
                        ")");
            }
            break;
            case 609: {
                APP.hideProgressDialog();
                // The payment object comes from the bundle key "feeHuaFuBao". Full order is 1 when
                // isOverLimit() is false, 0 otherwise. reset() runs after its values are read.
                HuaFuBaoPay huaFuBao = (HuaFuBaoPay) msg.getData()
                        .getSerializable("feeHuaFuBao");
                mFeePurpose = huaFuBao.payType;
                mIsFullOrder = !huaFuBao.isOverLimit() ? 1 : 0;
                huaFuBao.reset();
            }
            break;
            case 600: {
                APP.hideProgressDialog();
                // While paused, the pending payment is cancelled instead of opening ActivityFee.
                if (mIsPause) {
                    PayManager.getInstance().cancelPayment();
                } else {
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    // start_from is 1 when the current activity is the TXT reader and 2 for any
                    // other; it is left out when there is no current activity. The message bundle
                    // is added afterwards and can override it.
                    if (APP.getCurrActivity() != null) {
                        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            intent.putExtra("start_from", 1);
                        } else {
                            intent.putExtra("start_from", 2);
                        }
                    }
                    Bundle data = msg.getData();
                    if (data != null) {
                        intent.putExtras(data);
                    }
                    // Request code 4096 is the one onActivityResult checks to decide whether to
                    // post 627.
                    startActivityForResultSafely(intent, 1024 * 4);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
            }
            break;
            case 627: {
                APP.hideProgressDialog();
                // Reordering needs a stored URL and a net type other than -1; otherwise nothing
                // happens.
                if (TextUtils.isEmpty(mReOrderUrl)) {
                    return false;
                }
                if (Device.getNetType() == -1) {
                    return false;
                }

                if (mIsPause) {
                    PayManager.getInstance().cancelPayment();
                } else {
                    // The pending payment is cancelled in both branches. Only when not paused is
                    // ActivityReFee opened with the stored URL, under request code 4097.
                    PayManager.getInstance().cancelPayment();
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", mReOrderUrl);
                    startActivityForResultSafely(intent, 1024 * 4 + 1);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
            }
            break;
            case 10003: {// 弹出城市窗口
                // 10003 and 10004 arrive from mPayStatusListener with the params or result string
                // in msg.obj.
                String url = (String) msg.obj;
                showCityWindow(url);
            }
            break;
            case 10004:// 关闭城市窗口并回调
            {
                String url = (String) msg.obj;
                handleWindowResult(url);
            }
            break;
            case 621: {
                // Reloads the reader config and reapplies its skin version to the theme.
                ConfigMgr.getInstance().load();
                APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
            }
            break;
            case 8101: {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
            }
            break;
            case 910028: {
                // Reads the upload URL and "position" (used as fromType); a message without a
                // bundle is ignored.
                Bundle data = msg.getData();
                if (data != null) {
                    String uploadUrl = data.getString("uploadUrl");
                    int fromType = data.getInt("position");
                    showPhotoDialog(uploadUrl, fromType);
                }
            }
            break;
            case 173: {
                // When the weakly held controller is a WebFragment, the URL goes through its
                // loadURL with arg1; otherwise through this helper's web view.
                WeakReference<?> weakReference = this.mControler;
                Object object = null;
                if (null != weakReference) {
                    object = weakReference.get();
                }
                if (null != object && object instanceof WebFragment) {
                    ((WebFragment) object).loadURL(String.valueOf(msg.obj), msg.arg1);
                } else {
                    loadUrl(String.valueOf(msg.obj));
                }
            }
            break;
            case 13:
            case 100: {
                // 13 and 100 load msg.obj directly into the page's web view.
                loadUrl((String) msg.obj);
            }
            break;
            default:
                return false;
        }
        return true;
    }

    private void copyAssetAndInstall(String name) {
        // The installing flag is set before the asset is opened, so it stays true even when
        // opening fails and the method returns after logging.
        mIsHuaFuBaoInstalling = true;
        InputStream in = null;
        try {
            in = APP.getAppContext()
                    .getAssets()
                    .open(name);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }

        // The asset name is appended directly to the cache directory path, then the copy is handed
        // to the package installer.
        String fullname = PATH.getCacheDir() + name;
        FILE.copy(in, fullname);
        PackageUtils.installApk(getActivity().getApplicationContext(), fullname);
    }

    private void showInstallDialog(String str, String type) {
        // The asset name goes in as the dialog's tag and comes back as obj; a null obj is ignored.
        // Event 11 installs the asset. Any other event reports failure: 615 for "alipay.apk", 603
        // for any other name.
        APP.showDialog(str, new IDefaultFooterListener() {
            @Override
            public void onEvent(int msg, Object obj) {
                if (obj == null) {
                    return;
                }
                String type = (String) obj;
                if (msg == 11) {
                    copyAssetAndInstall(type);
                } else {
                    if (type.equals("alipay.apk")) {
                        APP.sendEmptyMessage(615);
                    } else {
                        APP.sendEmptyMessage(603);
                    }
                }
            }
        }, type);
    }

    private void registerWxReceiver() {
        // The previous receiver is unregistered before the new one is created, so only the latest
        // one is held and registered.
        unregisterWxReceiver();
        mWxBroadcastReceiver = new WxBroadcastReceiver();
        LocalBroadcastManager.registerReceiver(mWxBroadcastReceiver, new String[]{"com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK",
                "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL",
                "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK",
                "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL",
                "com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK",
                "com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"});
    }

    private void unregisterWxReceiver() {
        // Clearing the field lets the next registerWxReceiver start fresh.
        LocalBroadcastManager.unregisterReceiver(mWxBroadcastReceiver);
        mWxBroadcastReceiver = null;
    }

    private void startActivityForResultSafely(Intent intent, int requestCode) {
        // Starts the screen from the live controller, so the result reaches that Activity's or
        // BaseFragment's onActivityResult. If the controller is gone or is neither type, the
        // intent is silently dropped.
        if (mControler != null && mControler.get() != null) {
            if (mControler.get() instanceof Activity) {
                ((Activity) mControler.get()).startActivityForResult(intent, requestCode);
            } else if (mControler.get() instanceof BaseFragment) {
                ((BaseFragment) mControler.get()).startActivityForResult(intent, requestCode);
            }
        }
    }

    public OnlineHelper(Activity activity, CustomWebView webview, Handler.Callback back, T controler) {
        super(activity, back, controler);
        // The web view is optional here; with null, mWebView stays null until updateWebView
        // supplies one.
        if (webview != null) {
            mWebView = new WeakReference<CustomWebView>(webview);
        }
        isWebPage = true;
    }

    @VersionCode(20100)
    public void updateWebView(CustomWebView webview) {
        mWebView = new WeakReference<CustomWebView>(webview);
    }

    public void loadUrl(String url) {
        if (mWebView != null && mWebView.get() != null) {
            mWebView.get()
                    .loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        // The listeners are installed on the CityWindowManager singleton only while resumed;
        // onPause sets them to null, so popup status and reorder URLs are not delivered to a
        // paused page.
        mIsPause = false;

        CityWindowManager.getInstance()
                .setPayStatusListener(mPayStatusListener);

        CityWindowManager.getInstance()
                .setReOrderUrlListener(mReOrderUrlListener);
    }

    @Override
    public void onPause() {
        mIsPause = true;
        CityWindowManager.getInstance()
                .setPayStatusListener(null);

        CityWindowManager.getInstance()
                .setReOrderUrlListener(null);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Dismisses the photo-source dialog when the configuration changes.
        if (dialogHelper != null) {
            dialogHelper.tryDimissAlertDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the ActivityFee request (4096) is handled. Posting 627 clears mIsCallBack, so one
        // armed callback triggers at most one reorder. mIsReOrder is reset to true after every
        // result, so an empty reorder URL suppresses only the next cancellation. Any exception,
        // for example from a non-ActivityBase activity, is swallowed.
        if (requestCode == 1024 * 4) {
            try {
                if (resultCode == RESULT_CANCELED && mIsCallBack && mIsReOrder) {
                    ((ActivityBase) getActivity()).getHandler()
                            .sendEmptyMessage(627);

                    mIsCallBack = false;
                }
                mIsReOrder = true;
            } catch (Exception ex) {
            }
        }
    }

    public void showPhotoDialog(String uploadUrl, final int fromType) {
        // Only one photo dialog at a time. fromType 2 adds a third option (avatar frame) to the
        // two photo sources.
        if (dialog != null && dialog.isShowing())
            return;
        Map<Integer, String> map = new ArrayMap<Integer, String>();
        map.put(1, APP.getString(R.string.upload_icon_take_photo));
        map.put(2, APP.getString(R.string.upload_icon_take_local));
        if (fromType == 2) {
            map.put(3, APP.getString(R.string.avart_frame_select));
        }
        dialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view,
                                    int position, long ID) {
                dialogHelper.updateView(position);
                // The switch uses the item ID, not the list position; the map keys are 1, 2 and 3.
                switch ((int) ID) {
                    case 1:// 个人图像-拍照
                        // The permission request is tagged "7" for fromType 1, "6" for fromType 2
                        // and "" otherwise. The runnable it receives starts the camera intent
                        // under request code 186.
                        String url = "";
                        if (fromType == 1) {
                            url = "7";
                        } else if (fromType == 2) {
                            url = "6";
                        }
                        PermissionUtils.requestCameraPermission(url, new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResultSafely(UploadIconUtil.getPhotoIntent(), 186);
                            }
                        });
                        break;
                    case 2:// 个人图像-选取本地照片
                        // Picking a local photo uses request code 187.
                        Intent intent = new Intent(getActivity(), ActivityUploadIcon.class);
                        startActivityForResultSafely(intent, 187);
                        break;
                    case 3: {
                        // Case 3 opens the avatar-frame page with the right icon hidden, then
                        // falls into the default break.
                        Bundle data = new Bundle();
                        data.putBoolean("hideRightIcon", true);
                        PageRouter.openUrl(getActivity(),
                                Util.pinUrlParam(URL.appendURLParamNoSign(
                                        URL.URL_AVATAR_FRAME_INDEX), ""), data);
                    }
                    default:
                        break;
                }
            }
        };
        dialog = dialogHelper.buildDialogSys(getActivity(), listener);
        dialog.show();
    }

    private void showCityWindow(String windowParamsStr) {
        // Does nothing when the manager reports the window as unavailable.
        if (!CityWindowManager.getInstance()
                .isAvailable()) {// 窗口不可用
            return;
        }
        CityWindowParams params = new CityWindowParams();
        params.parse(windowParamsStr);

        // Built with the application context from the parsed params. The title bar shows when
        // there is a title or the window is full screen.
        mCityWindow = new CommonWindow(APP.getAppContext());
        boolean hasTitleStr = !StringUtil.isEmpty(params.title);
        boolean bIsFullScreen = params.fullScreen;
        mCityWindow.setWindowHeight(params.height);
        mCityWindow.setAnimationType(params.animationType);
        mCityWindow.setPosition(params.position);
        mCityWindow.setShowTitleBar(hasTitleStr || bIsFullScreen);
        mCityWindow.setFullScreen(bIsFullScreen);
        mCityWindow.setWindowType(params.windowType);
        mCityWindow.setTitle(hasTitleStr, params.title);
        mCityWindow.setVisibilityListener(mWindowVisibilityListener);
        mCityWindow.setStateListener(mWindowStateListener);
        mCityWindow.setCloseListener(new WindowCloseListener() {

            @Override
            public void onWindowClose() {
                CityWindowManager.getInstance()
                        .dismiss(2, mCityWindow);
            }
        });
        mWindowWebView = mCityWindow.getWebView();
        // Inline HTML takes priority over the URL; with neither, the web view stays empty.
        if (!StringUtil.isEmpty(params.htmlData)) {
            mWindowWebView.loadDataWithBaseURL(null, params.htmlData, "text/html", "utf-8", null);
        } else if (!StringUtil.isEmpty(params.url)) {
            mWindowWebView.loadUrl(params.url);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.BOTTOM;
        // Added hidden (GONE), matching the parent and bottom-aligned; the manager's show and the
        // visibility listener's onShow make it visible.
        mCityWindow.setVisibility(View.GONE);
        // If the controller is gone, the window is built and kept in mCityWindow but never
        // attached or shown.
        if (null == mControler || null == mControler.get()) {
            return;
        }
        if (mControler.get() instanceof Activity) {
            ((Activity) mControler.get()).addContentView(mCityWindow, layoutParams);
        } else if (mControler.get() instanceof BaseFragment) {
            ((ViewGroup) ((BaseFragment) mControler.get()).getView()).addView(
                    mCityWindow, layoutParams);
        }
        CityWindowManager.getInstance()
                .show(2, mCityWindow);
    }

    private void handleWindowResult(String url) {
        // For {"before_close":"b","data":"{x:1}","callback":"c"}, the window runs
        // javascript:b({x:1}), is dismissed, then the page runs javascript:c({x:1}). A non-empty
        // "location" is loaded instead of any callback. Invalid JSON is only logged and the window
        // stays open.
        try {
            JSONObject json = new JSONObject(url);
            String callBackUrl = json.optString("callback", null);
            String data = json.optString("data", "");
            String beforeClose = json.optString("before_close", "");
            String newWindowUrl = json.optString("location", "");
            if (!StringUtil.isEmpty(beforeClose) && !StringUtil.isEmpty(data)) {
                mWindowWebView.loadUrl("javascript:" + beforeClose + "(" + data + ")");
            } else if (!StringUtil.isEmpty(beforeClose)) {
                mWindowWebView.loadUrl("javascript:" + beforeClose + "()");
            }
            CityWindowManager.getInstance()
                    .dismiss(2, mCityWindow);
            if (!StringUtil.isEmpty(newWindowUrl)) {// 新窗口
                loadUrl(newWindowUrl);
            } else if (!StringUtil.isEmpty(callBackUrl) && !StringUtil.isEmpty(data)) {
                loadUrl("javascript:" + callBackUrl + "(" + data + ")");
            } else if (!StringUtil.isEmpty(callBackUrl)) {
                loadUrl("javascript:" + callBackUrl + "()");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean onBackPress() {
        // Back first steps through the popup's web history, then closes a visible popup. false
        // leaves the key to the caller.
        if (null != mWindowWebView && mWindowWebView.canGoBack()) {
            mWindowWebView.goBack();
            return true;
        } else if (null != mCityWindow && mCityWindow.isShown()) {
            CityWindowManager.getInstance()
                    .dismiss(2, mCityWindow);
            return true;
        }
        return false;
    }

    public static String getPayResultDefaultJson() {
        // Yields {"code":-8000,"msg":""}, because codes other than -9001 and -9000 get an empty
        // message.
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }

    public static String getPayResultJson(int code) {
        // For -9000 the result is {"code":-9000,"msg":<user-cancel text>}; -9001 takes the
        // network-error text.
        String msg = "";
        switch (code) {
            case PAY_RESULT_CODE_NET_ERROR:
                msg = APP.getString(R.string.pay_result_fail_net_error);
                break;
            case PAY_RESULT_CODE_USER_CANCEL:
                msg = APP.getString(R.string.pay_result_fail_user_cancel);
                break;
            default:

        }

        JSONObject param = new JSONObject();
        try {
            param.put("code", code);
            param.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    @Override
    public void hideProgressDialog() {
        // Does nothing unless the activity is an ActivityBase, which owns the progress dialog.
        if (getActivity() != null && getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).hideProgressDialog();
        }
    }

}
