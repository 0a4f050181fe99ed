/*
 * Presenter for the main login screen, registering itself with one AccountController as both its
 * auth callback and its result listener. Third-party login starts in weixinLogin and reports
 * through onAuthStart, onAuthFinished and onAuthCancel; account and password login goes through
 * loginWithAccount, with results arriving in onLoggedIn or onFailed. A successful login either
 * opens the type 2 SMS-code page when the account has no phone, or runs
 * LoginHelper.finishLoginResult and sends a delayed MSG_NOTIFIY_LOGIN_FINISH broadcast. SMS-code
 * login is handed to a type 1 code page through startPcodeFragment.
 */
package account.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import account.AuthCallback;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.fragment.LoginCarsiFragment;
import com.torbedor.iReader.account.ui.fragment.LoginCompanyInputAccountFragment;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.account.AccountController;
import app.page.PageRouter;
import app.util.StringUtil;

import account.LoginEventReporter;
import account.LoginHelper;

public class LoginPresenter extends FragmentPresenter<LoginFragment> implements
        AuthCallback, AccountController.ResultListener {
    public AccountController loginHelper;
    /**
     * Bound to the looper of the thread that constructs the presenter; onLoggedIn posts to it.
     */
    public Handler handler = new Handler(Looper.myLooper());

    public LoginPresenter(LoginFragment view) {
        super(view);
        // Built in the constructor, so it exists before onViewCreated; the SMS callback is added
        // there once the view can supply it.
        loginHelper = new AccountController(view.getActivity());
        loginHelper.setAuthCallback(this);
        loginHelper.setResultListener(this);
    }

    public static Handler getHandler(LoginPresenter presenter) {
        return presenter.handler;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().getArguments();

        refreshLoginView();

        loginHelper.setPcodeCallback(getView().getPcodeOptionsListener());

        // Stores the time this screen was shown, in milliseconds, under login_remind_time.
        SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());

    }

    private void refreshLoginView() {
        getView().setupViews();
    }

    @Override
    public void onDestroy() {
        getView().hideProgressDialog();
        super.onDestroy();
    }

    /**
     * Reports a failed login result to LoginHelper and always answers false.
     */
    public boolean shouldSkipLogin() {
        LoginHelper.finishLoginResult(false);
        return false;
    }

    public void goBack() {
        getView().getActivity().onBackPressed();
    }

    /**
     * Only a number accepted by AccountController.isValidPhone is passed on; otherwise the code
     * page opens without a phoneNum argument.
     */
    public void startPcodeFragment(String phoneNum) {
        if (getView() != null) {
            String url = PageRouter.buildPageUrl("LoginPcodeFragment");
            Bundle bundle = new Bundle();
            bundle.putInt("pcodeFragmentType", 1);
            if (AccountController.isValidPhone(phoneNum)) {
                bundle.putString("phoneNum", phoneNum);
            }

            PageRouter.openUrl(getView().getActivity(), url, bundle);
        }
    }

    public void sendPcode(final String phoneNum, final int sendType) {
        // Passes SMS code type -1, not the 0 that a type 1 code page sends.
        loginHelper.sendSmsCode(phoneNum, sendType, -1);
    }

    public void startCarsiLogin() {
        if (getView() != null) {
            getView().getCoverFragmentManager().startFragment(new LoginCarsiFragment());
        }
    }

    public void startCompanyLogin(){
        if (getView() != null) {
            getView().getCoverFragmentManager().startFragment(new LoginCompanyInputAccountFragment());
        }
    }

    public void weixinLogin() {
        LoginEventReporter.reportWechatLogin();
        loginHelper.loginAccount("weixin");
    }

    @Override
    public void onAuthStart() {
        if (isViewAttached()) {
            getView().showProgressDialog(APP.getString(R.string.progressing));
        }
    }

    @Override
    public void onAuthFinished(boolean loginSuccess, int authFrom, String msg) {
        // The progress dialog is hidden before the outcome is checked. A success with no phone on
        // the account opens the type 2 bind page instead of finishing; a success with a phone
        // finishes through onLoggedIn(true).
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }

        if (loginSuccess) {
            if (StringUtil.isEmpty(Account.getInstance().getPhone())) {
                if (!isViewAttached()) {
                    return;
                }
                String url = PageRouter.buildPageUrl("LoginPcodeFragment");
                Bundle bundle = new Bundle();
            	bundle.putInt("pcodeFragmentType", 2);
                PageRouter.openUrl(getView().getActivity(), url, bundle);
            } else {
                onLoggedIn(loginSuccess);
            }
        } else {
            APP.showToast(R.string.authorize_failure);
        }
    }

    @Override
    public void onAuthCancel() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onStateChanged(boolean stateValid) {
    }

    /**
     * 结束登录结果
     * @param isSuccess：是否成功
     */
    @Override
    public void  onLoggedIn(final boolean isSuccess) {
        // Same two-step post as the code page's finish broadcast, but isSuccess goes to both
        // finishLoginResult and the loginSuccess extra; needFinishAnimation is true only when the
        // returned delay is 0.
        if (!isViewAttached()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int delay = LoginHelper.finishLoginResult(isSuccess);

                if (!isViewAttached()) {
                    return;
                }

                getHandler(LoginPresenter.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }

                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", isSuccess);
                        intent.putExtra("needFinishAnimation", delay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }


                }, delay);
            }
        });
    }

    /**
     * Hides the keyboard before handing the credentials to the controller; nothing happens once
     * the view is gone.
     */
    public void loginWithAccount(final boolean isPhone, final String userName, final String password) {
        if (getView() != null) {
            Util.hideSoftKeyboard(getView().getView());
            loginHelper.bindPhoneAccount(isPhone, userName, password);
        }
    }

    /**
     * -2 is dropped silently and -1 maps to the generic network toast; any other code shows msg.
     */
    public void handleError(int errCode, String msg) {
        if (!isViewAttached()) {
            return;
        }

        if (-2 == errCode) {
            return;
        }

        if (-1 == errCode) {
            APP.showToast(R.string.network_general_error);
            return;
        }

        APP.showToast(msg);
    }

    /**
     * 50008 opens the register dialog with the phone typed on this screen and returns. 90001
     * switches to the code tab after 800 ms and, since it breaks rather than returns, still shows
     * msg. 70004 shows its dialog only when the host is an ActivityBase and returns either way
     * without a toast. Other codes toast a non-empty msg.
     */
    @Override
    public void onFailed(int errorCode, String msg, String action) {
        if (!isViewAttached()) {
            return;
        }

        switch(errorCode) {
            case 50008:
                AccountController.showRegisterDialog(getView().getActivity(), msg, getView().getCurrentPhone());
                return;
            case 90001:
                getView().getHandler().postDelayed(new Runnable() {
                    public void run() {
                        getView().showPcodeTab();
                    }
                }, 800);
                break;
            case 70004:
                if (getView().getActivity() == null || (!(getView().getActivity() instanceof ActivityBase))) {
                    return;
                }
                AlertDialogController alertDialogController = null;
                // 如果超过了次数直接引导用户使用验证码登陆
                alertDialogController = ((ActivityBase) getView().getActivity()).getAlertDialogController();
                String title = APP.getString(R.string.account_dialog_title_login_limit);
                String leftBtnText = APP.getString(R.string.cancel);
                String rightBtnText = APP.getString(R.string.account_login_with_pcode);
                alertDialogController.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object msg) {
                        if (!isViewAttached()) {
                            return;
                        }

                        // Footer event 11 switches the screen to the code tab; other events are
                        // ignored.
                        if (11 == type) {
                            getView().showPcodeTab();
                        }
                    }
                });
                alertDialogController.showDialog(getView().getActivity(), msg, title, leftBtnText, rightBtnText, true, false);
                return;
        }
        if (!TextUtils.isEmpty(msg)) {
            APP.showToast(msg);
        }
    }
}
