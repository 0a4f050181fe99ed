/*
 * Backs the account-and-safety screen by copying the phone, password flag, wx id, company name and
 * privilege flag from the shared Account singleton into fields, then pushing them to the fragment
 * through updateSafetyInfo. A UserInfoManager re-requests user info on every resume. Its callback,
 * WxBindListener, shows a cancellable progress dialog and, once the request ends either way,
 * reloads the fields on the main thread. Click handlers skip repeated quick taps through
 * PluginRely.inQuickClick and route to other pages by URL and Bundle. Binding wx goes through a
 * lazily built AccountController; unbinding goes through a confirmation dialog and
 * UserInfoManager, then refreshes only the wx text.
 */
package account.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import account.AuthCallback;
import account.UserInfoCallback;
import account.UserInfoManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.fragment.AccountsAndSafetyFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.account.AccountController;
import app.page.PageRouter;
import app.util.StringUtil;

import java.lang.ref.WeakReference;

public class AccountSafetyPresenter extends FragmentPresenter<AccountsAndSafetyFragment> {

    /**
     * Created in the constructor with progressListener as its user-info callback. The resume
     * refresh, the unbind request and the cancel in onDestroy all share it.
     */
    public UserInfoManager accountManager;
    /**
     * Holds this presenter only through a weak reference, so the callback stored in accountManager
     * does not by itself keep the presenter reachable.
     */
    public WxBindListener progressListener = new WxBindListener(this);
    /**
     * Taken from Account.isPasswordSet, not from the phone number. All five cached fields are
     * overwritten together in loadAccountInfo.
     */
    public boolean phoneBound;
    public String phoneNumber;
    public boolean companyBound;
    public String companyName;
    public String wxId;
    /**
     * Stays null until getWxAuthHelper is first called by a bind tap.
     */
    public AccountController wxAuthHelper;

    public AccountSafetyPresenter(AccountsAndSafetyFragment view) {
        super(view);
        accountManager = new UserInfoManager();
        accountManager.setUserInfoCallback(progressListener);
    }

    /**
     * Builds the helper once, with the current activity, and registers a callback. The callback
     * shows a progress dialog on start, reloads all account fields on success, and toasts the
     * message on failure. Each step returns early when the view is detached, so nothing touches a
     * fragment that has gone.
     */
    private AccountController getWxAuthHelper() {
        if (wxAuthHelper == null) {
            wxAuthHelper = new AccountController(getView().getActivity());
            wxAuthHelper.setAuthCallback(new AuthCallback() {
                @Override
                public void onAuthStart() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().showProgressDialog(APP.getString(R.string.progressing));
                }

                @Override
                public void onAuthFinished(boolean success, int code, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().hideProgressDialog();
                    if (success) {
                        // The reload is posted to the main thread and checks attachment again,
                        // because the view can detach between posting and running.
                        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isViewAttached()) {
                                    return;
                                }
                                loadAccountInfo();
                            }
                        });
                    } else {
                        APP.showToast(msg);
                    }
                }

                @Override
                public void onAuthCancel() {

                }

            });
        }
        return wxAuthHelper;
    }

    private void initAccountInfo() {
        loadAccountInfo();
    }

    /**
     * Starts the async user-info request. Results arrive at WxBindListener, which re-reads Account
     * rather than using the returned Bundle.
     */
    private void resumeAccountSync() {
        accountManager.requestUserInfo();
    }

    public void logout() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        PluginRely.startWebFragment(getView(), URL.URL_PAGE_ACCOUNT_LOGOUT);
    }

    public void openCompanyList() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        // Opens the company list only for accounts with privilege; other accounts get no feedback.
        if (Account.getInstance().hasPrivilege()) {
            String url = PageRouter.buildPageUrl("CompanyListFragment");
            PageRouter.openUrl(getView().getActivity(), url, null);
        }
    }

    public void openBindPhone() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        String url = PageRouter.buildPageUrl("LoginPcodeFragment");
        Bundle args = new Bundle();
        // With no saved phone number the code page opens as type 3; with one it opens as type 4
        // and receives the number. The newActivity flag is set in both cases.
        if (StringUtil.isBlank(phoneNumber)) {
            args.putInt("pcodeFragmentType", 3);
        } else {
            args.putInt("pcodeFragmentType", 4);
            args.putString("phoneNum", phoneNumber);
        }
        args.putBoolean("newActivity", true);
        PageRouter.openUrl(getView().getActivity(), url, args);
    }

    public void openChangePhone() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        String url = PageRouter.buildPageUrl("LoginPcodeFragment");
        Bundle args = new Bundle();
        // Routes the same way as openBindPhone, but uses types 6 and 7.
        if (StringUtil.isBlank(phoneNumber)) {
            args.putInt("pcodeFragmentType", 6);
        } else {
            args.putInt("pcodeFragmentType", 7);
            args.putString("phoneNum", phoneNumber);
        }
        args.putBoolean("newActivity", true);
        PageRouter.openUrl(getView().getActivity(), url, args);
    }

    public void onWxBindClick() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        // With no wx id the tap starts binding. With an id, unbinding needs a phone number;
        // without one a toast asks the user to bind a phone first.
        if (StringUtil.isBlank(wxId)) {
            getWxAuthHelper().registerAccount("weixin");
        } else {
            if (StringUtil.isBlank(phoneNumber)) {
                APP.showToast(R.string.tip_bind_phone);
            } else {
                showUnbindWxDialog();
            }
        }
    }

    /**
     * Does nothing unless the host activity is an ActivityBase, because both the dialog controller
     * and the listener hook come from it.
     */
    private void showUnbindWxDialog() {
        if (!(getView().getActivity() instanceof ActivityBase)) {
            return;
        }
        AlertDialogController controller = ((ActivityBase) getView().getActivity()).getAlertDialogController();
        String message = APP.getString(R.string.account_safety_desc_unbind_wx);
        ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventId, Object obj) {
                // Only event 11 starts the unbind; every other event is ignored here.
                if (11 == eventId) {
                    // Cancelling this progress dialog aborts the pending unbind request.
                    PluginRely.showProgressDialog(APP.getString(R.string.progress_unbind_phone), new PluginRely.IPluginOnDialogEventListener() {
                        @Override
                        public void onCancel(Object data) {
                            accountManager.cancelUnbindRequest();
                        }
                    });
                    accountManager.requestUnbindWx(new UserInfoManager.UnbindCallback() {

                        @Override
                        public void onSuccess(int code, String msg) {
                            // The local bind is cleared before the UI refresh, so
                            // refreshWxNickname reads the emptied value from Account.
                            Account.getInstance().clearBindWx();
                            PluginRely.hideProgressDialog();
                            if (!TextUtils.isEmpty(msg)) {
                                APP.showToast(msg);
                            }
                            // Only the wx text is refreshed, not the whole panel.
                            // refreshWxNickname checks attachment itself.
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshWxNickname();
                                }
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            PluginRely.hideProgressDialog();
                            if (!TextUtils.isEmpty(msg)) {
                                APP.showToast(msg);
                            }
                        }
                    });
                }
            }
        }, null);
        controller.showDialog(getView().getActivity(), message, "", R.array.alert_btn_d);
    }


    /**
     * Copies five values from Account into fields, which the click handlers read later
     * (phoneNumber, wxId), then pushes them all to the view. The view must be attached when this
     * is called.
     */
    private void loadAccountInfo() {
        phoneBound = Account.getInstance().isPasswordSet();
        phoneNumber = Account.getInstance().getPhone();
        wxId = Account.getInstance().getBindWx();
        companyName = Account.getInstance().getCompanyShortName();
        companyBound = Account.getInstance().hasPrivilege();
        getView().updateSafetyInfo(phoneBound, phoneNumber, wxId, companyName, companyBound);
    }

    private void refreshWxNickname() {
        if (!isViewAttached()) {
            return;
        }
        wxId = Account.getInstance().getBindWx();
        getView().updateWxDesc(wxId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-requests user info, so changes made on pages opened from here show up
        // when the user returns.
        resumeAccountSync();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the screen from cached Account data at once, before the resume request returns.
        initAccountInfo();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending unbind request before the base teardown.
        if (accountManager != null) {
            accountManager.cancelUnbindRequest();
        }
        super.onDestroy();
    }

    /**
     * Static, and holds the presenter weakly, so accountManager's reference to this listener does
     * not pin the presenter.
     */
    public static class WxBindListener implements UserInfoCallback {

        public WeakReference<AccountSafetyPresenter> ownerRef;

        public WxBindListener(AccountSafetyPresenter owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onStart() {
            // The dialog is shown only while the presenter exists and its view is attached.
            // Cancelling it aborts the user-info request.
            if (ownerRef.get() == null || !ownerRef.get().isViewAttached()) {
                return;
            }
            ownerRef.get().getView().showProgressDialog(APP.getString(R.string.account_safety_tip_loading), new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object data) {
                    ownerRef.get().accountManager.cancelUserInfoRequest();
                }
            }, null);
        }

        @Override
        public void onResult(boolean success, Bundle params) {
            // Success and failure are handled alike: the dialog closes and the fields are re-read
            // from Account, so after a failure the screen shows the cached data.
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (ownerRef.get() == null || !ownerRef.get().isViewAttached()) {
                        return;
                    }
                    ownerRef.get().getView().hideProgressDialog();
                    ownerRef.get().loadAccountInfo();
                }
            });
        }
    }

}
