package com.torbedor.iReader.account;

import android.app.Activity;

import account.LoginCallback;
import account.LoginHelper;

/**
 * Asks the user to sign in again (for example when the server answers that the session ran out)
 * and reports the outcome to a LoginCallback: onLoginStart when the login page opens,
 * onLoginFinished when the login succeeded or was given up.
 */
public class AccountLoginHelper {

    public static void login(Activity activity, final LoginCallback callback) {
        if (activity == null) {
            return;
        }
        callback.onLoginStart();
        LoginHelper.startLoginForResult(activity, 0, new LoginHelper.LoginResultCallback() {
            @Override
            public void onLoginResult(boolean isSuccess) {
                callback.onLoginFinished(isSuccess, Account.getInstance().getUserName(), isSuccess ? 0 : -1, "");
            }
        });
    }
}
