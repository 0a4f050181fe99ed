/*
 * Drives the account screens' phone login, registration, third-party binding, SMS code and WeChat
 * authorization flows. Each request builds a new task, wires it to one of this controller's
 * callbacks and starts it. Results come back through taskListener, passwordChangeListener and
 * sendCodeListener, which show or hide the progress dialog, map error code -1 to a generic network
 * message and pass the outcome to the ResultListener or SmsCodeListener the caller set, mostly by
 * posting to handler on the main thread. A successful SMS send starts a CountdownThread that posts
 * a tick each second until the code's expiry time. Static helpers validate input and show the
 * privacy and register dialogs.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import account.AuthCallback;
import account.ImExtendedStatusListener;
import account.ImStatusListener;
import account.LoginCallback;
import account.LoginRequest;
import account.PasswordLoginTask;
import account.PasswordResetTask;
import account.SmsCodeTask;
import account.WeixinAuthHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.page.PageRouter;
import com.torbedor.iReader.app.URL;
import privacy.PrivacyDialogHelper;

public class AccountController {
    /**
     * Bound to the main looper in the constructor, so every Runnable posted through it, countdown
     * ticks included, runs on the main thread.
     */
    public Handler handler;
    public Context context;

    /**
     * Each entry point replaces the matching field with a fresh task; the earlier task is not
     * cancelled here.
     */
    public LoginRequest accountTask;
    public PasswordLoginTask passwordTask;
    public SmsCodeTask phoneTask;
    public PasswordResetTask thirdPartyTask;


    public AuthCallback accountListener;
    public SmsCodeListener smsListener;
    /**
     * Background thread that posts tick to handler once per second until cancel() is called.
     * startCountdown calls start(), and a Thread can be started only once, so sendCodeListener
     * builds a new instance for every countdown.
     */
    public class CountdownThread extends Thread {
        /**
         * Volatile so that a cancel() from the main thread is seen by the loop in run() on its
         * next pass.
         */
        public volatile boolean stopped;
        public Runnable tick;


        public void cancel() {
            stopped = true;
        }

        public void startCountdown(Runnable update) {
            this.tick = update;
            this.stopped = false;
            this.start();
        }

        @Override
        public void run() {
            // stopped is checked once per pass, so after cancel() no new tick is posted, though
            // one posted earlier may still be queued on handler.
            while(!stopped) {
                handler.post(tick);
                // An interrupt only cuts the current sleep short; the loop keeps going until
                // stopped is set.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Fed by sendCodeListener: onCountdown gets the remaining-time text each second, and
     * onSmsError gets send failures and also code -2 with empty text when the countdown runs out.
     */
    public interface SmsCodeListener {
        void onCountdown(boolean enabled, boolean finished, String text);
        void onSmsError(int errorCode, String desc);
        void onSmsSent(String phone);
    }
    public ResultListener resultListener;

    /**
     * Receives login outcomes; onFailed gets the resolved error text and, from taskListener, the
     * username as source.
     */
    public interface ResultListener {
        void onStateChanged(boolean running);
        void onFailed(int errorCode, String errorString, String source);
        void onLoggedIn(boolean finish);
    }


    /**
     * uptimeMillis value at which the current SMS code expires. Each tick measures against it
     * instead of counting ticks, so a late tick still shows the right remaining time.
     */
    public long countdownDeadline;
    public CountdownThread countdownThread;

    /**
     * Callback for the PasswordLoginTask started by loginWithPhone and bindPhoneAccount.
     */
    public LoginCallback taskListener = new LoginCallback() {
        @Override
        public void onLoginFinished(boolean succeeded, String username, int code, String msg) {
            APP.hideProgressDialog();

            // Success is reported at once on the calling thread, not through handler.
            if(succeeded){
                resultListener.onLoggedIn(true);
                return;
            }

            // A failure with code 0 is dropped without notifying resultListener.
            if(code == 0){
                return;
            }

            // The error text is resolved on the main thread; e.g. code -1 with msg "x" reaches
            // onFailed as the generic network-error string, while any other code keeps "x".
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String errorString = resolveErrorText(code, msg) ;
                    resultListener.onFailed(code, errorString, username);
                }
            });
        }

        @Override
        public void onLoginStart() {
            APP.showProgressDialog(APP.getString(R.string.loading));
        }
    };

    /**
     * Shared by the password tasks and loginAccount; it answers true before and false after every
     * account change, whatever the names.
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            return false;
        }
    }
            ;

    /**
     * Callback for the PasswordResetTask started by bindThirdParty. Success shows a toast and
     * reports onLoggedIn(true); failure only shows the resolved error text as a toast.
     */
    public ImStatusListener passwordChangeListener = new ImStatusListener() {
        @Override
        public void onStart() {
            APP.showProgressDialog(APP.getString(R.string.progressing));
        }

        @Override
        public void onResult(final boolean succeeded, final int errorCode, final String errorString) {
            APP.hideProgressDialog();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(succeeded){
                        APP.showToast(R.string.tip_change_pwd_success);
                        resultListener.onLoggedIn(true);
                    }else{
                        APP.showToast(resolveErrorText(errorCode, errorString));
                    }
                }
            });
        }
    };

    /**
     * Callback for SmsCodeTask: on success it records the number and restarts the countdown,
     * otherwise it posts the error to smsListener.
     */
    public ImExtendedStatusListener sendCodeListener = new ImExtendedStatusListener() {
        @Override
        public void onStart() {
            // do nothing
        }

        @Override
        public void onSmsResult(final boolean succeeded, final int errorCode, final String errorString, int reserved, final int expireTime, String loginName) {
            // Both the success flag and a zero error code are needed for the send to count.
            if(errorCode == 0 && succeeded){
                // A reserved value of 1 returns early: no toast, no lastPhone update and no
                // countdown.
                if (reserved == 1){
                    return;
                }
                APP.showToast(R.string.pcode_send_success);
                lastPhone = loginName;
                // expireTime is in seconds; e.g. 60 gives a deadline 60000 ms after now.
                countdownDeadline = SystemClock.uptimeMillis() + expireTime * 1000;

                // Stops any running countdown first so two threads never post ticks to smsListener
                // at the same time.
                if(countdownThread != null) {
                    countdownThread.cancel();
                }

                countdownThread = new CountdownThread();
                countdownThread.startCountdown(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread via handler; e.g. 59400 ms left gives 59400/1000
                        // = 59, shown as "59" followed by the fixed suffix.
                        long remaining = countdownDeadline - SystemClock.uptimeMillis();
                        // 小于一秒不再刷新
                        if(remaining < 1000){
                            // The countdown ends here: smsListener gets error -2 with empty text
                            // and the thread is cancelled, so no further ticks are posted.
                            smsListener.onSmsError(-2, "");
                            if(countdownThread != null) {
                                countdownThread.cancel();
                            }
                            return;
                        }

                        String displayText = String.valueOf(remaining/1000) + "s重新获取";
                        smsListener.onCountdown(true, false, displayText);
                    }
                });
            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        smsListener.onSmsError(errorCode, errorString);
                    }
                });
            }
        }
    };

    /**
     * Only the context is taken here; the listeners must be set through the setters before the
     * matching flows start, because the callbacks call them without null checks.
     */
    public AccountController(Context context){
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Static, so the last number a code was sent to is shared by every instance; it is set only
     * after a successful send with reserved not 1.
     */
    public static String lastPhone = null;

    public static boolean isValidUsername(String name){
        // More than three characters, so "abcd" passes and "abc" fails.
        return !TextUtils.isEmpty(name) && name.length() > 3;
    }

    public static boolean isValidPhone(String phone){
        return !TextUtils.isEmpty(phone) && Util.isPhoneNumber(phone);
    }

    public static boolean isValidPassword(String password){
        return !TextUtils.isEmpty(password) && password.length() >= 8;
    }

    public static void initPrivacyHelper(){
        PrivacyDialogHelper.init();
    }

    public static void releasePrivacyHelper(){
        PrivacyDialogHelper.release();
    }

    /**
     * Does nothing unless the current activity is an ActivityBase, since the dialog comes from its
     * AlertDialogController. Only footer event type 11 runs doWhenAgree, and a null doWhenAgree is
     * skipped.
     */
    public static void showPrivacyDialog(final Runnable doWhenAgree){
        if(!(APP.getCurrActivity() instanceof ActivityBase)){
            return;
        }

        AlertDialogController controller = ((ActivityBase)APP.getCurrActivity()).getAlertDialogController();
        String title = APP.getString(R.string.login_privacy_dialog_title);
        View content = PrivacyDialogHelper.createLinkedText(APP.getString(R.string.login_privacy_dialog_content), APP.getResources().getColor(R.color.common_text_tertiary));

        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object data) {
                if(type == 11 && doWhenAgree != null){
                    doWhenAgree.run();
                }
            }
        });

        controller.showDialog(APP.getCurrActivity(), content, title, R.array.agree_disagree, false, false);
    }

    /**
     * Same pattern as showPrivacyDialog, but on the given activity: footer event 11 opens the
     * register page with loginName, and a null or non-ActivityBase activity is ignored.
     */
    public static void showRegisterDialog(final Activity activity, String messageHtml, final String loginName){
        if(activity == null || !(activity instanceof ActivityBase)){
            return;
        }
        AlertDialogController dialogContoller = ((ActivityBase)activity).getAlertDialogController();
        String cancel = APP.getString(R.string.cancel);
        String regist = APP.getString(R.string.account_regist_now);

        dialogContoller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object data) {
                if(type == 11){
                    openRegisterPage(activity, loginName);
                }
            }
        });

        dialogContoller.showDialog(activity, messageHtml, "", cancel, regist, true, false);
    }

    /**
     * The login pages' user-agreement link: opens the user agreement.
     */
    public static void disableAccountUi() {
        PageRouter.openUrl(APP.getCurrActivity(), URL.URL_PAGE_USER_AGREEMENT, null);
    }

    /**
     * The login pages' privacy-policy link: opens the privacy policy.
     */
    public static void enableAccountUi() {
        PageRouter.openUrl(APP.getCurrActivity(), URL.URL_PAGE_PRIVACY_POLICY, null);
    }

    public static void openRegisterPage(Activity activity, String loginName) {
        Bundle bundle = new Bundle();
        // The login name goes in as phoneNum only when it passes isValidPhone; otherwise the
        // bundle stays empty.
        if(isValidPhone(loginName))
            bundle.putString("phoneNum", loginName);

        PageRouter.openUrl(activity, PageRouter.buildPageUrl("LoginRegisterFragment"), bundle);
    }

    /**
     * Maps error code -1 to the generic network error string and passes any other code's text
     * through unchanged.
     */
    private String resolveErrorText(int errorCode, String err) {
        return errorCode == -1?APP.getString(R.string.network_general_error): err;
    }

    public void loginWithPhone(String phone, String phoneCode, String loginPassword) {
        // Calls caught by Util.inQuickClick(200) are dropped and no listener hears of them. The
        // same applies to every entry point below but the WeChat ones, whose taps are guarded by
        // their click handlers.
        if(Util.inQuickClick(200)){
            return;
        }

        // Results reach taskListener, so the caller sees them through resultListener.
        passwordTask = new PasswordLoginTask();
        passwordTask.setLoginCallback(taskListener);
        passwordTask.setAccountChangeCallback(accountChangeCallback);
        passwordTask.register(phone, phoneCode, loginPassword);
    }

    public void bindThirdParty(boolean toBind, String phone, String phoneCode, String type) {
        if(Util.inQuickClick(200)){
            return;
        }
        thirdPartyTask = new PasswordResetTask();
        thirdPartyTask.setCallback(passwordChangeListener);
        thirdPartyTask.resetPassword(toBind, phone, phoneCode, type);
    }

    /**
     * errorCode and usage are forwarded unchanged to sendSms; the result arrives in
     * sendCodeListener.
     */
    public void sendSmsCode(String phone, int errorCode, int usage){
        if(Util.inQuickClick(200)){
            return;
        }

        phoneTask = new SmsCodeTask();
        phoneTask.setCallback(sendCodeListener);
        phoneTask.sendSms(phone, errorCode, usage);
    }

    /**
     * Starts WeChat authorization with a LoginRequest marked setBind(true). Unlike loginAccount it
     * sets no account change callback, and results go straight to accountListener.
     */
    public void registerAccount(String phone){
        accountTask = new LoginRequest();
        accountTask.setBind(true);
        accountTask.setCallback(accountListener);
        WeixinAuthHelper helper = new WeixinAuthHelper(accountTask);
        helper.startAuth(context, phone);
    }

    public void loginAccount(String phone){
        accountTask = new LoginRequest();
        accountTask.setCallback(accountListener);
        accountTask.setAccountChangeCallback(accountChangeCallback);

        WeixinAuthHelper helper = new WeixinAuthHelper(accountTask);
        helper.startAuth(context, phone);
    }

    public void setAuthCallback(AuthCallback accountListener) {
        this.accountListener = accountListener;
    }

    public void setPcodeCallback(SmsCodeListener listener){
        this.smsListener = listener;
    }

    public void setResultListener(ResultListener listener) { this.resultListener = listener;}

    /**
     * Same wiring as loginWithPhone, but calls login with the bind flag instead of register.
     */
    public void bindPhoneAccount(boolean toBind, String phone, String phoneCode){
        if(Util.inQuickClick(200)){
            return;
        }

        passwordTask = new PasswordLoginTask();
        passwordTask.setLoginCallback(taskListener);
        passwordTask.setAccountChangeCallback(accountChangeCallback);

        passwordTask.login(toBind, phone,phoneCode);
    }
}
