/*
 * Static entry points that gate actions behind login and phone binding, and that open the login
 * screen. The start methods store the success runnable, result value and delay in static fields
 * and open LoginActivity. finishLoginResult later consumes and clears them, posts the runnable on
 * the main handler after the stored delay and notifies the optional result callback; both sides
 * must run on the main thread. runWhenPhoneBound checks login, then the bound phone, then the
 * network, and falls through to checkAuthAndBindPhone. The server reply there decides between
 * running the action, prompting the user to bind a phone through showBindPhoneAlert, or showing an
 * error toast.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.netHelper.NetHelper;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import app.util.StringUtil;

/**
 * 登录辅助类
 */
public class LoginHelper {

    /**
     * Pending login state written by startLoginWithDelayAndFlag and read by finishLoginResult;
     * only one login flow can be pending, because a new start overwrites these.
     */
    public static Runnable sOnLoginSuccess;
    public static int sOnLoginResult;
    public static int sDelayTime;

    public interface LoginResultCallback {
        void onLoginResult(boolean isSuccess);
    }

    /**
     * Set only by startLoginForResult; finishLoginResult tells it the outcome once and then clears
     * it.
     */
    public static LoginResultCallback sLoginResultCallback;

    /**
     * 提示网络错误
     */
    public static void showNetworkError() {
        toastNetworkError();
    }

    /**
     * 显示绑定手机号弹窗
     */
    public static void showBindPhoneDialog(String msg) {
        showBindPhoneAlert(msg);
    }

    /**
     * 显示 alertDialog
     *
     * @param title   弹窗标题 可传 null
     * @param msg     弹窗文案
     * @param btnRes  弹窗按钮数组资源id
     * @param onOk    确认按钮点击回调 可传 null
     */
    public static void showAlertDialog(final String title, final String msg, int btnRes,
                                       final Runnable onOk) {
        // Only an ActivityBase has the alert controller, so with no current activity, or another
        // kind, nothing is shown and onOk never runs.
        Activity activity = APP.getCurrActivity();
        if (activity == null || !(activity instanceof ActivityBase)) {
            return;
        }
        ((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object obj) {
                // The listener is replaced on each call; onOk runs only for event 11, and other
                // events are ignored.
                if (onOk != null && event == 11) {
                    onOk.run();
                }
            }
        });
        ((ActivityBase) activity).getAlertDialogController().showDialog(activity, msg, title, btnRes);
    }

    /**
     * 在用户已登录且手机号已绑定后执行指定回调，未登录则先执行登录，网络不可用则提示网络错误。
     *
     * @param onSuccess 校验通过后执行的回调，不可为 null
     */
    public static void runWhenLoggedIn(Runnable onSuccess) {
        runWhenPhoneBound(onSuccess, null, "");
    }

    /**
     * 在用户已登录且手机号已绑定后执行指定回调。
     * 若未登录则触发登录流程；若网络不可用则执行 onNoNetwork 或提示网络错误；
     * 若未绑定手机号则调用 checkAuthAndBindPhone，校验通过后再执行 onSuccess。
     *
     * @param onSuccess   校验通过后执行的回调，不可为 null
     * @param onNoNetwork 无网络时执行的回调，null 则提示网络错误 Toast
     * @param phoneDesc   绑定手机号弹窗的文案，可传空字符串（使用默认文案）
     */
    public static void runWhenPhoneBound(final Runnable onSuccess, Runnable onNoNetwork, final String phoneDesc) {
        // Without a current activity no login screen or dialog can be shown, so the call is
        // dropped without running either callback.
        Activity activity = PluginRely.getCurrActivity();
        if (activity == null) {
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            // onSuccess is not passed on here, so after logging in the caller has to trigger the
            // action again.
            PluginRely.login(activity);
        } else {
            // The bound phone is checked before the network, so a user with a phone gets onSuccess
            // at once, on the calling thread, even when offline.
            if (TextUtils.isEmpty(ProxyFactory.createProxy(AccountProxy.class).getUserPhone())) {
                if (PluginRely.isNetInvalid()) {
                    if (onNoNetwork != null) {
                        onNoNetwork.run();
                    } else {
                        toastNetworkError();
                    }
                } else {
                    checkAuthAndBindPhone(onSuccess, onNoNetwork, phoneDesc);
                }
            } else {
                onSuccess.run();
            }
        }
    }

    public static void requireLogin(Activity activity, Runnable runnable) {
        // Defaults: result 500, no delay, opened for result with the animation, and no launch
        // source.
        requireLoginWithOptions(activity, runnable, 500, 0, true, null);
    }

    public static void requireLoginWithOptions(Activity activity, Runnable onLoginSuccess, int result, int delayTime, boolean needStartAnimation, LaunchSource launchSource) {
        if (activity != null && onLoginSuccess != null) {
            // With a token and key present the runnable runs at once and synchronously; otherwise
            // it is stored and runs only after finishLoginResult reports success.
            if (Account.getInstance().hasTokenAndKey()) {
                onLoginSuccess.run();
            } else {
                startLoginWithDelayAndFlag(activity, onLoginSuccess, result, delayTime, launchSource, needStartAnimation);
            }
        }
    }

    /**
     * 调用登录校验接口，通过则执行 onSuccess，未绑定手机号则指引用户绑定，请求失败则执行 onNoNetwork 或提示网络错误，其他失败提示错误信息。
     *
     * @param onSuccess   校验通过后执行的回调
     * @param onNoNetwork 请求失败时执行的回调，null 则提示网络错误 Toast
     * @param phoneDesc   绑定手机号弹窗的文案
     */
    public static void checkAuthAndBindPhone(final Runnable onSuccess, final Runnable onNoNetwork, final String phoneDesc) {
         // The listener is attached before posting. Event 0 is handled as a request failure and
         // event 5 as a received body, and both hide the progress dialog first.
         HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, int eventType, Object data) {
                if (eventType == 0) {
                    APP.hideProgressDialog();
                    if (onNoNetwork != null) {
                        IreaderApplication.getInstance().runOnMainThread(onNoNetwork);
                    } else {
                        showNetworkError();
                    }
                } else if (eventType == 5) {
                    APP.hideProgressDialog();
                    // A null body only hides the dialog; no callback or toast follows.
                    if (data == null) return;
                    try {
                        final JSONObject json = new JSONObject(data.toString());
                        int code = json.optInt("code", -1);
                        // A missing code reads as -1 and counts as a failure. Codes that
                        // NetHelper.handleLogin consumes get no further handling here.
                        if (code == 0) {
                            if (onSuccess != null) {
                                IreaderApplication.getInstance().runOnMainThread(onSuccess);
                            }
                        } else if (!NetHelper.handleLogin(code)) {
                            // code=50001 用户未绑定手机号：弹窗提示并导航至绑定页
                            if (code == 50001) {
                                showBindPhoneDialog(phoneDesc);
                            } else {
                                // Other codes show the server msg, falling back to the generic
                                // auth-failure string when msg is absent.
                                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(json.optString("msg", APP.getAppContext().getString(R.string.account_auth_fail)));
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // JSON 解析异常时提示校验失败
                        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(APP.getAppContext().getString(R.string.account_auth_fail));
                            }
                        });
                    }
                }
            }
        });
        String mURL = URL.URL_ACCOUNT_AUTH;
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("usr", PluginRely.getUserName());
        PluginRely.addSignParam(params);
        // The dialog is shown before posting so it covers the whole request, and cancelling it
        // cancels the request.
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object p0) {
                request.cancel();
            }
        });
        request.postForm(URL.appendURLParam(mURL), params);
    }

    /**
     * 跳转到手机绑定页面（LoginPcodeFragment），用于用户需要绑定手机号时引导操作。
     */
    public static void openPcodeLogin() {
        String pluginID = PluginUtil.makePageUrl("LoginPcodeFragment");
        Bundle bundle = new Bundle();
        bundle.putInt("pcodeFragmentType", 3);
        bundle.putBoolean("newActivity", true);
        PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), pluginID, bundle);
    }

    /**
     * 弹出绑定手机号提示 AlertDialog，用户点确认后跳转到绑定页面。
     *
     * @param msg 弹窗文案，为空时使用默认文案
     */
    public static void showBindPhoneAlert(final String msg) {
        // Posted to the main thread so callers on any thread, such as the HTTP listener in
        // checkAuthAndBindPhone, can use it.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String name = msg;
                // An empty message, as passed by runWhenLoggedIn, falls back to the default
                // bind-phone text.
                if (StringUtil.isEmpty(name)) {
                    name = APP.getString(R.string.account_bindphone);
                }
                showAlertDialog("", name, R.array.alert_btn_account_bindphone, new Runnable() {
                    @Override
                    public void run() {
                        openPcodeLogin();
                    }
                });
            }
        });
    }

    // ==================== 登录底层方法 ====================

    public static void loginOnUiThread() {
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PluginRely.login(PluginRely.getCurrActivity());
            }
        });
    }

    public static void toastNetworkError() {
        PluginRely.showToast(R.string.network_general_error);
    }

    public static boolean isForceLogin() {
        // Defaults to true when the flag has never been stored.
        return SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_forceLogin", true);
    }

    public static void startLogin(Activity activity) {
        startLoginWithFlag(activity, null, 0);
    }

    public static void startLoginForResult(Activity activity, int result, LoginResultCallback loginResultCallback) {
        // Stored before the login starts so finishLoginResult can report to it; finishLoginResult
        // clears it afterwards.
        sLoginResultCallback = loginResultCallback;
        startLoginWithFlag(activity, null, result);
    }

    public static void startLoginWithSource(Activity activity, LaunchSource source, Runnable onSuccess) {
        startLoginWithDelayAndFlag(activity, onSuccess, 0, 0, source, true);
    }

    public static void startLoginThen(Activity activity, Runnable onSuccess) {
        startLoginWithFlag(activity, onSuccess, 0);
    }

    public static void startLoginWithFlag(Activity activity, Runnable onSuccess, int result) {
        startLoginWithDelayAndFlag(activity, onSuccess, result, 0, null, true);
    }

    public static void startLoginWithDelayAndFlag(Activity activity, Runnable onSuccess, int result, int delayTime, LaunchSource launchSource, boolean needStartAnimation) {
        // The pending static fields are shared without locking, so any thread other than the main
        // thread gets an IllegalMonitorStateException.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke  methods in main thread");
        }
        if (activity == null) {
            return;
        }
        // Overwrites any earlier pending login, so only the latest onSuccess, result and delay
        // survive.
        sOnLoginSuccess = onSuccess;
        sOnLoginResult = result;
        sDelayTime = delayTime;
        Intent intent = new Intent(activity, LoginActivity.class);
        if (launchSource != null) {
            intent.putExtra("LauncherBy", launchSource);
        }
        // Only the for-result path uses request code 28672; the transition below is applied on
        // both paths.
        if (needStartAnimation) {
            activity.startActivityForResult(intent, 28672);
        } else {
            activity.startActivity(intent);
        }
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static int finishLoginResult(boolean isLoginResult) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke  methods in main thread");
        }
        int result = 0;
        // The stored result and runnable are used only on success; on failure the caller gets 0
        // and the runnable is dropped.
        if (isLoginResult) {
            result = sOnLoginResult;
        }
        if (sOnLoginSuccess != null && isLoginResult) {
            // Example: requireLoginWithOptions with delay 300 posts the runnable 300 ms after the
            // successful finish.
            IreaderApplication.getInstance().getMainHandler().postDelayed(sOnLoginSuccess, sDelayTime);
        }
        if (sLoginResultCallback != null) {
            sLoginResultCallback.onLoginResult(isLoginResult);
        }
        // Cleared so a later login does not rerun this flow; sDelayTime keeps its value until the
        // next start overwrites it.
        sOnLoginSuccess = null;
        sOnLoginResult = 0;
        sLoginResultCallback = null;

        return result;
    }
}
