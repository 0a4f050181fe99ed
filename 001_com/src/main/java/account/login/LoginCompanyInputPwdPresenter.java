/*
 * Handles the password step of company login. onCreate reads the account, company id, name and
 * logo from the fragment arguments and closes the page if the account or id is missing. A
 * submitted password is sent, with device fields and a signature, to the check-login endpoint. A
 * success response is handed on, error 70022 opens the code page over this one, and other errors
 * show a toast.
 */
package account.login;

import android.os.Bundle;

import account.AccountTaskBase;

import app.account.AccountController;
import app.util.NetworkTools;
import app.util.StringUtil;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.fragment.LoginCompanyInputPwdFragment;
import com.torbedor.iReader.account.ui.fragment.LoginPcodeFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.util.HashMap;

public class LoginCompanyInputPwdPresenter extends FragmentPresenter<LoginCompanyInputPwdFragment> {

    public String companyAccount;
    public String companyId;
    public String companyLogo;
    public String companyName;

    public LoginCompanyInputPwdPresenter(LoginCompanyInputPwdFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getView().getArguments();
        if (args != null) {
            companyAccount = args.getString("BUNDLE_COMPANY_ACCOUNT");
            companyId = args.getString("BUNDLE_COMPANY_ID");
            companyName = args.getString("BUNDLE_COMPANY_NAME");
            companyLogo = args.getString("BUNDLE_COMPANY_LOGO");
        }
        if (StringUtil.isEmpty(companyAccount) || StringUtil.isEmpty(companyId)) {
            // finish is posted to the fragment's handler instead of called directly, so it runs
            // after onCreate returns.
            getView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    getView().finish();
                }
            });
        }

    }

    /**
     * Uses AccountController's password rule; this class adds no checks of its own.
     */
    public boolean isPasswordValid(String password) {
        return AccountController.isValidPassword(password);
    }

    public void submitLogin(String password) {
        checkLogin(password);
    }

    private void checkLogin(String password) {
        // An empty password returns without a request or any message.
        if (StringUtil.isEmpty(password)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("companyUser", companyAccount);
        params.put("companyId", companyId);
        // The password is added through AccountTaskBase rather than put into params directly.
        AccountTaskBase.putEncryptedPassword(params, password);
        params.put("channelId", Device.channel);
        params.put("versionId", Device.APP_UPDATE_VERSION);
        params.put("device", DeviceInfor.mModelNumber);
        // The signature is added before ip, so ip is not in the map when the signature step runs.
        AccountTaskBase.putSignature(params);
        params.put("ip", NetworkTools.getLocalIp());
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.common_tip_progress));
        NetHelper.getInstance().post(URL.URL_LOGIN_COMPANY_CHECK_LOGIN, params, new IRequestCallback<Object>() {
            @Override
            public void onFailed(NetException error) {
                // this code asks for a verification code before login
                if (error.code == 70022) {
                    // The page switch is posted to the UI thread and checks attachment again
                    // first.
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            Bundle args = new Bundle();
                            // The code page receives type 8 plus the account and company id, so it
                            // can continue this login.
                            args.putInt("pcodeFragmentType", 8);
                            args.putString("companyAccount", companyAccount);
                            args.putString("companyId", companyId);
                            getView().getCoverFragmentManager().startFragment(new LoginPcodeFragment(), args);
                        }
                    });
                } else {
                    // Other failures toast the server message, or a generic one when the message
                    // is blank.
                    APP.showToast(StringUtil.isBlank(error.msg) ? APP.getString(R.string.error_common_progress) : error.msg);
                }
            }

            @Override
            public void onSuccess(Object result, boolean fromCache) {
                // The whole success response goes to LoginPcodePresenter; this presenter does
                // nothing more.
                LoginPcodePresenter.loginWithResponse(result);
            }

        });
    }
}
