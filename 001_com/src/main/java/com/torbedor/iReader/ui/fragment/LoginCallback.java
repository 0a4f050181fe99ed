package com.torbedor.iReader.ui.fragment;

/**
 * Started when a message load answers that the session is no longer valid (code 50000): once the
 * login succeeds the tab loads again; the refresh spinner runs while the login is open.
 */
public class LoginCallback implements account.LoginCallback {

    public final MessageBaseFragment fragment;

    public LoginCallback(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoginFinished(boolean success, String uin, int code, String msg) {
        if (success) {
            fragment.loadData();
        } else {
            fragment.updateRefreshing(false);
        }
    }

    @Override
    public void onLoginStart() {
        fragment.updateRefreshing(true);
    }
}
