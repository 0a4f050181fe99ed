/*
 * Shows a password-setting screen whose title depends on a step number, and hands the new password
 * from LoginViewSetPwd to a LoginSetpwdPresenter. The presenter is created in onAttach and the
 * submit listener is wired in onCreateView. updateTitle is usable once titleView has been assigned
 * there.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import account.login.LoginSetpwdPresenter;

/**
 * 设置安全密码页面
 */
public class LoginSetpwdFragment extends BaseFragment<LoginSetpwdPresenter> {
    public static final int STEP_FORGET_PWD = 1;  // 忘记密码
    public static final int STEP_SET_PWD = 2;   // 设置密码

    public TextView titleView;
    /**
     * Receives the new password on submit and passes it unchanged to submitPassword.
     */
    public LoginViewSetPwd.OnSubmitListener pwdListener = new LoginViewSetPwd.OnSubmitListener() {
        @Override
        public void onSubmit(String newPWD) {
            mPresenter.submitPassword(newPWD);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginSetpwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the title view is kept in a field; the password view is reached only through the
        // listener set on it.
        View rootView = inflater.inflate(R.layout.account_main_setpwd, null);
        titleView = rootView.findViewById(R.id.setpwd_title);
        LoginViewSetPwd pwdView = rootView.findViewById(R.id.setpwd_view);
        pwdView.setSubmitListener(pwdListener);
        return rootView;
    }

    @Override
    public void onNavigationClick(View v) {
        mPresenter.goBack();
    }

    /**
     * STEP_FORGET_PWD shows a 20sp bold title and leaves the toolbar title alone. STEP_SET_PWD
     * also sets the toolbar title and uses 16sp. Any other value changes nothing.
     */
    public void updateTitle(int step) {
        switch (step) {
            case STEP_FORGET_PWD:  // 忘记密码
                titleView.setTextSize(20);
                titleView.getPaint().setFakeBoldText(true);
                titleView.setText(APP.getString(R.string.account_title_setpwd_forget));
                break;
            case STEP_SET_PWD:   // 设置密码
                mToolbar.setTitle(APP.getString(R.string.account_safety_pwd));
                titleView.setTextSize(16);
                titleView.setText(APP.getString(R.string.account_title_setpwd_set));
                break;
        }
    }
}
