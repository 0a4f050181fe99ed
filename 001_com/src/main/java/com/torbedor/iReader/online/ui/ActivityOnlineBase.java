/*
 * Base activity for screens that host a CustomWebView, bridging native payment, install and upload
 * flows back to the page through JavaScript calls. Payment SDK results arrive as local broadcasts,
 * activity results or handler messages, and handleMessage turns each into a javascript: URL loaded
 * into webView. The fields payChannel and payState are set when a payment starts and are carried
 * along with later result messages, while payResult and needsRefresh hold outcomes until onResume
 * reports them. The error view is attached to the web view's parent, and its presence is judged by
 * that parent having more than two children.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import java.io.InputStream;
import java.util.Map;

import app.charge.JsActionHandler;
import app.page.PageRouter;
import app.permission.PermissionUtils;
import app.util.PackageUtils;
import app.util.StorageUtils;
import app.util.StringUtil;

import pay.HuaFuBaoPay;
import pay.PayManager;

import payment.PayResultHandler;
import payment.PayStatusManager;

@SuppressLint("Registered")
public class ActivityOnlineBase extends ActivityBase {

    /**
     * Set by subclasses; most handlers here check it for null before loading JavaScript into it.
     */
    public CustomWebView webView;

    /**
     * Not read or written by the code in this class.
     */
    public boolean isInitialized = false;

    public boolean isReloading = false;
    /**
     * Created lazily by initErrorView and reused, so repeated errors attach the same view
     * instance.
     */
    public View errorView = null;
    // 支付相关参数
    public int payResult = -1;
    /**
     * Both are passed on as the two extra arguments of every result message this class sends
     * through APP.sendMessage.
     */
    public int payChannel, payState;
    /**
     * Set when an APK install starts; onResume clears it and notifies the page through
     * JsActionHandler.
     */
    public boolean needsRefresh = false;

    /**
     * Only non-null between registerPayReceiver and the next unregisterPayReceiver.
     */
    public PayResultReceiver payResultReceiver;

    /**
     * Kept so showUploadDialog can refuse to open a second dialog while this one is showing.
     */
    public AlertDialog alertDialog;

    /**
     * Turns wallet payment broadcasts into handler messages, so the results are handled in
     * handleMessage on the handler's thread rather than in the receiver.
     */
    public class PayResultReceiver extends BroadcastReceiver {
        public PayResultReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored; an intent with an unlisted action also sends nothing.
            if (intent == null)
                return;
            String action = intent.getAction();
            if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {
                getHandler().sendEmptyMessage(624);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
                // Failure broadcasts forward the result JSON extra as msg.obj, which handleMessage
                // passes to the page, or replaces with a default when it is null.
                Message msg = getHandler().obtainMessage();
                msg.what = 625;
                msg.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
                getHandler().sendMessage(msg);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {
                getHandler().sendEmptyMessage(629);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
                Message msg = getHandler().obtainMessage();
                msg.what = 630;
                msg.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
                getHandler().sendMessage(msg);
            }
            else if(action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK")){
            	getHandler().sendEmptyMessage(633);
            }
            else if(action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL")){
            	getHandler().sendEmptyMessage(634);
            }
        }
    }

    private void registerPayReceiver() {
        // Unregistering first ensures that a second start of a payment leaves only one receiver
        // listening.
        unregisterPayReceiver();
        payResultReceiver = new PayResultReceiver();
        LocalBroadcastManager.registerReceiver(payResultReceiver, "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK", "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL",
                "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK", "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL",
                "com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK", "com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
    }

    /**
     * Called after each wallet result and in onDestroy, so the receiver does not outlive a single
     * payment or the activity.
     */
    private void unregisterPayReceiver() {
        LocalBroadcastManager.unregisterReceiver(payResultReceiver);
        payResultReceiver = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null)
            webView.unregisterDownloadJS();
        unregisterPayReceiver();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    // 处理支付及网页回调消息，未处理的交给父类
    @Override
    public boolean handleMessage(Message msg) {
        // Codes with no case here fall through to ActivityBase; every handled code returns true.
        switch (msg.what) {
            case 13:
            // msg.obj must be a URL String, loaded as is.
            case 100:
                if (webView != null)
                    webView.loadUrl((String) msg.obj);
                break;
            case 600:
                APP.hideProgressDialog();
                // When the activity is stopped the fee page is not opened and the pending payment
                // is cancelled instead.
                if (!isStoped()) {
                    Activity parent;
                    // When hosted inside a parent activity, the parent is used for the intent
                    // context and the transition animation.
                    if (getParent() != null) {
                        parent = getParent();
                    } else {
                        parent = this;
                    }
                    Intent intent = new Intent(parent, ActivityFee.class);
                    // start_from is 1 when the current activity is the TXT book browser, 2 for any
                    // other, and is left out when no current activity is known.
                    if (APP.getCurrActivity() != null) {
                        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            intent.putExtra("start_from", 1);
                        } else {
                            intent.putExtra("start_from", 2);
                        }
                    }
                    // Request 4096 is the one ActivityBase handles in onActivityResult.
                    startActivityForResult(intent, 4096);
                    Util.overridePendingTransition(parent, R.anim.slide_in_bottom_500, 0);
                } else {
                    PayManager.getInstance().cancelPayment();
                }
                break;
            case 601:
            case 605:
                if (webView != null)
                    webView.loadUrl("javascript:smsSendConfirm(true)");
                hideProgressDialog();
                break;
            case 602:
            case 603:
                if (webView != null)
                    webView.loadUrl("javascript:smsSendConfirm(false)");
                hideProgressDialog();
                break;
            case 609: {
                APP.hideProgressDialog();
                // The bundle must hold a HuaFuBaoPay under this key; a missing entry would make
                // the field reads fail.
                HuaFuBaoPay huaFuBaoPay = (HuaFuBaoPay) msg.getData().getSerializable("feeHuaFuBao");
                payChannel = huaFuBaoPay.payType;
                // payState is 1 within the price limit and 0 over it.
                payState = !huaFuBaoPay.isOverLimit() ? 1 : 0;
                // Reset only after payType and the limit check have been copied into the fields.
                huaFuBaoPay.reset();
                break;
            }
            case 610:
                hideProgressDialog();
                // The last argument is the asset name that installApkFromAssets copies and
                // installs if the user accepts.
                showInstallDialog(APP.getString(R.string.install_hfb), APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
                break;
            case 611:
                APP.hideProgressDialog();
                payChannel = 2;
                payState = 0;
                PayStatusManager.getInstance().startAlipayPay((String) msg.obj);
                break;
            case 612:
                hideProgressDialog();
                // Without a mounted SD card no install dialog is shown, only a toast.
                if (!StorageUtils.isSdCardMounted()) {
                    APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                    break;
                }
                // Declining this dialog sends 615, so the page receives a failed alipay_status.
                showInstallDialog(APP.getString(R.string.install_zfb), APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                break;
            case 613: {
                String result = (String) msg.obj;
                String[] parts;
                // Success needs a ';' in the result and "9000" within the text before the first
                // ';', for example "9000;ok" sends 614 while "9000" alone or "4000;ok" sends 615.
                boolean success = result != null && result.indexOf(";") >= 0 && (parts = result.split(";")) != null
                        && parts.length > 0 && parts[0].indexOf("9000") >= 0;
                APP.sendMessage(success ? 614 : 615, payChannel, payState);
                break;
            }
            case 614:
                if (webView != null)
                    webView.loadUrl("javascript:alipay_status(true)");
                hideProgressDialog();
                break;
            case 615:
                if (webView != null) {
                    Object obj = msg.obj;
                    // A null obj is replaced by the default JSON from OnlineHelper; any other
                    // object is inserted as its String.valueOf text, so it must already be a valid
                    // JavaScript literal.
                    String json = obj == null ? OnlineHelper.getPayResultDefaultJson() : String.valueOf(obj);
                    webView.loadUrl("javascript:alipay_status(false," + json + ")");
                }
                hideProgressDialog();
                break;
            case 616:
                APP.hideProgressDialog();
                // Channel 2 and state 0 are recorded before the wallet starts so the later result
                // messages carry them.
                payChannel = 2;
                payState = 0;
                PayStatusManager.getInstance().startWxPay((String) msg.obj);
                break;
            case 617:
                APP.hideProgressDialog();
                payChannel = 2;
                payState = 0;
                // This path hands the raw result string straight to PayResultHandler together with
                // the channel and state just set.
                new PayResultHandler().dispatch(this, (String) msg.obj, payChannel, payState);
                break;
            case 624:
                // Wallet results end the wait, so the broadcast receiver is released before the
                // page is told.
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null)
                    webView.loadUrl("javascript:wx_status(true)");
                break;
            case 625:
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    Object obj = msg.obj;
                    String json = obj == null ? OnlineHelper.getPayResultDefaultJson() : String.valueOf(obj);
                    webView.loadUrl("javascript:wx_status(false," + json + ")");
                }
                break;
            case 626:
            case 631:
            // These codes only prepare for a wallet payment by listening for its result
            // broadcasts; the result itself arrives later through PayResultReceiver.
            case 632:
                APP.hideProgressDialog();
                registerPayReceiver();
                break;
            case 628: {
                String token = (String) msg.obj;
                if (webView != null)
                    webView.loadUrl("javascript:getTokenResult('" + token + "')");
                break;
            }
            case 629:
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null)
                    webView.loadUrl("javascript:qq_wallet_status(true)");
                break;
            case 630:
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    Object obj = msg.obj;
                    String json = obj == null ? OnlineHelper.getPayResultDefaultJson() : String.valueOf(obj);
                    webView.loadUrl("javascript:qq_wallet_status(false," + json + ")");
                }
                break;
            case 633:
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null)
                    webView.loadUrl("javascript:payeco_status(true)");
                break;
            case 634:
                unregisterPayReceiver();
                hideProgressDialog();
                // Unlike the other result cases this call does not check webView for null.
                webView.loadUrl("javascript:payeco_status(false)");
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityBase resumes an order paid on the fee page (request 4096).
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getExtras() != null) {
            String action = data.getAction();
            // Matching by substring catches any com.alipay.android.app.pay action, and only
            // ACTION_PAY_SUCCESS counts as success, giving 614; every other one gives 615.
            if (!StringUtil.isEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
                APP.sendMessage(action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614 : 615, payChannel, payState);
            } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
                String result = data.getExtras().getString("pay_result");
                // Any non-empty pay_result other than "success" (in any letter case) is stored as
                // failure 0.
                payResult = 0;
                payChannel = 2;
                if (result.equalsIgnoreCase("success")) {
                    payResult = 1;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fee-page result is reported here rather than in onActivityResult, as 601 for success
        // or 602 for failure, and reset to -1 so it is reported once.
        if (payResult != -1) {
            APP.sendMessage(payResult == 1 ? 601 : 602, payChannel, payState);
            payResult = -1;
        }
        if (needsRefresh) {
            needsRefresh = false;
            JsActionHandler.notifyClientUnClock(webView);
        }
        Device.refreshState();
        // The page only receives onResume() if the web view was registered for it.
        if (webView != null && webView.isRegistOnResume())
            webView.loadUrl("javascript:onResume()");
    }

    public void installApkFromAssets(String apkName) {
        // Set before the asset is opened, so even a failed open still triggers the onResume
        // notification.
        needsRefresh = true;
        InputStream inputStream;
        try {
            inputStream = APP.getAppContext().getAssets().open(apkName);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }
        // The target path is the cache directory string joined directly to the asset name.
        String apkPath = PATH.getCacheDir() + apkName;
        FILE.copy(inputStream, apkPath);
        PackageUtils.installApk(getApplicationContext(), apkPath);
    }

    public void showInstallDialog(String title, String message, String apkName) {
        APP.showDialog(title, message, R.array.alert_btn_install, new IDefaultFooterListener() {

            @Override
            public void onEvent(int index, Object obj) {
                // obj is the apkName passed as the last argument to APP.showDialog; without it the
                // click does nothing.
                if (obj == null)
                    return;
                String apkStr = (String) obj;
                // Index 11 starts the install; any other button sends a failure, 615 for the
                // Alipay package and 603, which reports a failed SMS confirm, for any other.
                if (index == 11) {
                    installApkFromAssets(apkStr);
                } else {
                    if (apkStr.equals("alipay.apk")) {
                        APP.sendEmptyMessage(615);
                    } else {
                        APP.sendEmptyMessage(603);
                    }
                }
            }
        }, apkName);
    }

    /**
     * Despite the field name, the posted task removes the error view after 200 ms; showErrorView
     * cancels it, so a new error within that delay keeps the view shown.
     */
    public void showErrorViewDelayed() {
        getHandler().postDelayed(hideErrorTask, 200L);
    }

    public Runnable hideErrorTask = new Runnable() {
        @Override
        public void run() {
            ViewGroup parent = (ViewGroup) webView.getParent();
            // More than two children means the error view is attached, since showErrorView only
            // adds it while the count is two or fewer.
            if (parent.getChildCount() > 2) {
                parent.removeView(errorView);
                try {
                    ((MultiSwipeRefreshLayout) parent).setSwipeableChildren(errorView);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
            parent.postInvalidate();
        }
    };

    public void initErrorView() {
        if (errorView == null) {
            errorView = View.inflate(this, R.layout.online_error, null);
            View.OnClickListener retryListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stopping first ends any load still running before the page is requested
                    // again.
                    webView.stopLoading();
                    webView.reload();
                }
            };
            View online_error_img_retry = errorView.findViewById(R.id.online_error_img_retry);
            View online_error_btn_retry = errorView.findViewById(R.id.online_error_btn_retry);
            online_error_btn_retry.setOnClickListener(retryListener);
            online_error_img_retry.setOnClickListener(retryListener);
        }
    }

    /**
     * Reloads only while the error view is attached, so a healthy page is not reloaded.
     */
    public void reloadWebViewIfError() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent.getChildCount() > 2) {
            webView.reload();
        }
    }

    public void showErrorView() {
        // Cancelling a pending delayed removal keeps a delayed hide from undoing this show.
        getHandler().removeCallbacks(hideErrorTask);
        ViewGroup parent = (ViewGroup) webView.getParent();
        // Already attached, so a second error does not add a duplicate view.
        if (parent.getChildCount() > 2)
            return;
        initErrorView();
        // The cached view may still belong to an old parent; it must be detached before addView,
        // which rejects a view that already has a parent.
        if (errorView.getParent() != null)
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        parent.addView(errorView);
        try {
            ((MultiSwipeRefreshLayout) parent).setSwipeableChildren(errorView);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Measuring and laying out by hand to the parent's current size lets the view appear at
        // full size right away instead of waiting for the next layout pass.
        errorView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
        errorView.layout(0, 0, errorView.getMeasuredWidth(), errorView.getMeasuredHeight());
        parent.postInvalidate();
    }

    public void showUploadIconDialog(String onCallBack) {
        // Type 0 matches neither upload constant, so a photo choice later passes an empty request
        // code to the permission request.
        showUploadDialog(onCallBack, 0);//调用的返回类型的初始值为0
    }

    private static final int UPLOAD_CALL_BACK_TAKE_CAMERA = 1;//拍照返回
    private static final int UPLOAD_CALL_BACK_TAKE_LOCAL = 2; //本地返回

    public void showUploadDialog(final String onCallBack,  final int type) {
        // Returns without rebuilding while a dialog from an earlier call is still showing.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        Map<Integer, String> map = new ArrayMap<>();
        map.put(1, APP.getString(R.string.upload_icon_take_photo));
        map.put(2, APP.getString(R.string.upload_icon_take_local));
        map.put(3, APP.getString(R.string.avart_frame_select));
        // mListDialogHelper is replaced on every call, and the click listener reads it back
        // through getListDialogHelper.
        mListDialogHelper = new ListDialogHelper(this, map);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int i, long l) {
                getListDialogHelper(ActivityOnlineBase.this).updateView(i);
                // The cases 1, 2 and 3 match the keys put into the map above.
                switch ((int) l) {
                    case 1:
                        //拍照
                        String requestCode = "";
                        int returnTypeTakePhoto = type;
                        // Type 1 gives request code "7", type 2 gives "6", and any other type
                        // leaves it empty.
                        if (returnTypeTakePhoto == UPLOAD_CALL_BACK_TAKE_CAMERA) {
                            requestCode = "7";
                        } else if (returnTypeTakePhoto == UPLOAD_CALL_BACK_TAKE_LOCAL) {
                            requestCode = "6";
                        }
                        PermissionUtils.requestCameraPermission(requestCode, new Runnable() {
                            @Override
                            public void run() {
                                // Runs only once the camera permission request calls back; the
                                // photo result comes back with request code 186.
                                startActivityForResult(UploadIconUtil.getPhotoIntent(), 186);
                            }
                        });

                        break;
                    case 2:
                        Intent mIntent = new Intent(ActivityOnlineBase.this, ActivityUploadIcon.class);
                        // Local images are picked in ActivityUploadIcon, which returns with
                        // request code 187.
                        startActivityForResult(mIntent, 187);
                        break;
                    case 3:
                        Bundle outBundle = new Bundle();
                        outBundle.putBoolean("hideRightIcon", true);
                        PageRouter.openUrl(ActivityOnlineBase.this,Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX),""),outBundle);
                        break;
                }

            }
        };
        // As with the fee page, a hosting parent activity is used as the dialog's context when
        // present.
        Activity activity = getParent() != null ? getParent() : this;
        alertDialog = mListDialogHelper.buildDialogSys(activity, listener);
        alertDialog.show();

    }

    public static ListDialogHelper getListDialogHelper(ActivityOnlineBase activity) {
        return activity.mListDialogHelper;
    }


}
