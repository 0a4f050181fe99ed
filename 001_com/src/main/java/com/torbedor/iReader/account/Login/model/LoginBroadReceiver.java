/*
 * Turns a login-result intent into a call on LoginResultListener, reading the success flag and
 * picking the animated or plain callback by the finish-animation extra.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

public class LoginBroadReceiver extends ActionObservable.ActionReceiver {

    public static final String LOGIN_FINISH_ACTION = "MSG_NOTIFIY_LOGIN_FINISH";
    public static final String EXTRA_LOGIN_SUCCESS = "loginSuccess";
    public static final String EXTRA_NEED_FINISH_ANIMATION = "needFinishAnimation";

    public LoginResultListener listener;

    public LoginBroadReceiver(LoginResultListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener, each broadcast is ignored.
        if (null == listener) {
            return;
        }
        // Missing extras read as false, so an intent without them reports failure through the
        // plain onLoginSuccess callback.
        boolean loginSuccess = intent.getBooleanExtra(EXTRA_LOGIN_SUCCESS, false);
        boolean needFinishAnim = intent.getBooleanExtra(EXTRA_NEED_FINISH_ANIMATION, false);
        if (needFinishAnim) {
            listener.onLoginSuccessAnimated(loginSuccess);
        } else {
            listener.onLoginSuccess(loginSuccess);
        }
    }

    public interface LoginResultListener {
        void onLoginSuccessAnimated(boolean success);

        void onLoginSuccess(boolean success);
    }
}
