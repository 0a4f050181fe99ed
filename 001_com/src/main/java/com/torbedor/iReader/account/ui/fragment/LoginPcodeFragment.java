/*
 * Hosts a verification-code screen whose wording and phone handling change with a step number, and
 * passes every event of the embedded LoginViewPcode to a LoginPcodePresenter. The presenter is
 * created in onAttach, and the layout is inflated and the code view wired in onCreateView. After
 * that the presenter drives the screen through updateStep, getPcodeCallback, getPcode and
 * hideKeyboard. Requests to send a code, error reports and submissions reach the presenter through
 * the three listener fields, and both back navigation and gesture permission defer to the
 * presenter's isBackable.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.AccountController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import login.ErrorCallback;
import login.ShareCallback;

import account.login.LoginPcodePresenter;

public class LoginPcodeFragment extends BaseFragment<LoginPcodePresenter> {
    /**
     * Step values accepted by updateStep, where each one's title, phone handling and submit label
     * are decided; STEP_SAFETY_PWD_CHANGE shares its branch with STEP_BIND_PHONE.
     */
    public static final int STEP_CHECK_PHONE = 1;  // 检查手机号
    public static final int STEP_BIND_PHONE = 2;  // 第三方登录后绑定手机号
    public static final int STEP_BIND_PHONE_THIRD = 3;  // 绑定手机号
    public static final int STEP_BIND_PHONE_DONE = 4;   // 换绑手机第一步
    public static final int STEP_CHANGE_PHONE = 5;   // 换绑手机第二步
    public static final int STEP_CHANGE_PHONE_TWO = 6;   // 安全密码，未填充手机号
    public static final int STEP_SAFETY_PWD = 7;   // 安全密码，填充当前手机号
    public static final int STEP_SAFETY_PWD_CHANGE = 8;   // 同第三方登录后绑定手机号

    public View rootView;
    public LoginViewPcode pcodeView;
    public TextView titleView;
    /**
     * Called by the code view when a code must be requested for a number. mPresenter is read only
     * when the callback fires, so onAttach has already set it before any view can call this.
     */
    public ErrorCallback pcodeListener = new ErrorCallback() {
        @Override
        public void onError(String number, int errorCode) {
            mPresenter.sendPcode(number, errorCode);
        }
    };
    // 验证码错误返回默认判断
    public LoginViewPcode.PcodeErrorListener pcodeKeyListener = new LoginViewPcode.PcodeErrorListener() {
        @Override
        public void onPcodeError(int errorCode, String msg) {
            mPresenter.handleError(errorCode, msg);
        }
    };
    // 提交验证码后返回
    public ShareCallback pcodeSubmitListener = new ShareCallback() {
        @Override
        public void onShareResult(boolean success, String pcode, String number) {
            mPresenter.submit(pcode, number);
        }
    };

    /**
     * Creating the presenter here, before onCreateView, makes mPresenter non-null for every
     * listener and override below.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginPcodePresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root's XML layout params are not applied; the lint
        // warning for this is suppressed above.
        rootView = inflater.inflate(R.layout.account_common_pcode, null);
        initView();
        return rootView;
    }

    @Override
    public void onNavigationClick(View v) {
        mPresenter.goBack();
    }

    @Override
    public boolean onBackPress() {
        // Returns true exactly when the presenter reports the screen is not backable, for example
        // isBackable false gives true.
        return !enableGesture();
    }

    @Override
    public boolean enableGesture() {
        return mPresenter.isBackable();
    }

    /**
     * Must run after inflation: it looks up the title and code views and gives the code view all
     * three listeners, so send, error and submit events all reach the presenter.
     */
    private void initView() {
        titleView = rootView.findViewById(R.id.pcode_title);
        pcodeView = rootView.findViewById(R.id.pcode_view_pcode);
        pcodeView.setPcodeRequester(pcodeListener);
        pcodeView.setPcodeResultListener(pcodeKeyListener);
        pcodeView.setLoginListener(pcodeSubmitListener);
    }

    // 标题栏右侧的“跳过”按钮
    private void addSkipButton() {
        // Builds a horizontal text-plus-arrow button with 8dp padding and adds it at the right end
        // of the toolbar; tapping it asks the presenter to send its login-finished broadcast.
        int padding = Util.dipToPixel(8);
        LinearLayout skipLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        skipLayout.setOrientation(LinearLayout.HORIZONTAL);
        skipLayout.setPadding(padding, padding, padding, padding);
        TextView skipText = new TextView(getActivity());
        skipText.setText(APP.getString(R.string.skip_step));
        skipText.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_disable)));
        skipText.setTextSize(16);
        skipText.setLayoutParams(params);
        skipLayout.addView(skipText);
        ImageView arrowView = new ImageView(getActivity());
        arrowView.setImageResource(R.drawable.icon_arrow_gray);
        params.leftMargin = padding / 2;
        params.gravity = Gravity.CENTER_VERTICAL;
        arrowView.setLayoutParams(params);
        skipLayout.addView(arrowView);
        skipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.sendLoginFinishBroadcast();
            }
        });
        Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT);
        toolbarParams.gravity = Gravity.RIGHT;
        toolbarParams.rightMargin = padding;
        mToolbar.addCustomView(skipLayout, toolbarParams);
    }

    /**
     * Returns the code view's pcodeResultListener field, typed as
     * AccountController.SmsCodeListener.
     */
    public AccountController.SmsCodeListener getPcodeCallback() {
        return pcodeView.pcodeResultListener;
    }

    /**
     * Returns the phone number held by the code view through getPhone, not an entered code.
     */
    public String getPcode() {
        return pcodeView.getPhone();
    }

    public void hideKeyboard() {
        Util.hideSoftKeyboard(pcodeView);
    }


    /**
     * Requests focus on the root first, then sets title, phone field and submit label for the
     * step. The title is 20sp bold only for STEP_CHECK_PHONE and 16sp otherwise. Steps 4 and 7
     * show the phone masked in the title and fill the field only through fillPhoneIfValid, while
     * steps 5 and 6 leave the phone field as it is. Any other value only changes focus.
     */
    public void updateStep(int step, String phone) {
        rootView.requestFocus();
        switch (step) {
            case STEP_CHECK_PHONE:
                titleView.setTextSize(20);
                titleView.getPaint().setFakeBoldText(true);

                titleView.setText(APP.getString(R.string.login_title_check_phone));
                pcodeView.showDisconnectHelp();
                pcodeView.setPhone(phone);
                pcodeView.setSubmitText(APP.getString(R.string.next_step));
                break;
            case STEP_BIND_PHONE:
            case STEP_SAFETY_PWD_CHANGE:
                // Removing the navigation icon leaves these two steps with no toolbar back button.
                mToolbar.setNavigationIcon(null);
                titleView.setTextSize(16);
                titleView.setText(APP.getString(R.string.account_title_bind_phone_third_login));
                pcodeView.setPhone(phone);
                pcodeView.setSubmitText(APP.getString(R.string.done));
                break;
            case STEP_BIND_PHONE_THIRD:
                mToolbar.setTitle(APP.getString(R.string.account_titlebar_bind_phone));
                titleView.setTextSize(16);
                titleView.setText(APP.getString(R.string.account_title_bind_phone));
                pcodeView.setPhone(phone);
                pcodeView.setSubmitText(APP.getString(R.string.done));
                break;
            case STEP_BIND_PHONE_DONE:  // 换绑手机第一步
                mToolbar.setTitle(APP.getString(R.string.account_titlebar_change_phone));
                titleView.setTextSize(16);
                // The title format receives the masked phone from Util.getPhoneWithMask rather
                // than the raw number.
                titleView.setText(String.format(APP.getString(R.string.account_title_change_phone_one), Util.getPhoneWithMask(phone)));
                pcodeView.fillPhoneIfValid(phone);
                pcodeView.showDisconnectHelp();
                pcodeView.setSubmitText(APP.getString(R.string.next_step));
                break;
            case STEP_CHANGE_PHONE:  // 换绑手机第二步
                mToolbar.setTitle(APP.getString(R.string.account_titlebar_change_phone));
                titleView.setTextSize(16);
                titleView.setText(APP.getString(R.string.account_title_change_phone_two));
                pcodeView.setSubmitText(APP.getString(R.string.done));
                break;
            case STEP_CHANGE_PHONE_TWO:
                mToolbar.setTitle(APP.getString(R.string.account_safety_pwd));
                titleView.setTextSize(16);
                titleView.setText(APP.getString(R.string.account_title_setpwd_unbind_phone));
                pcodeView.setSubmitText(APP.getString(R.string.next_step));
                break;
            case STEP_SAFETY_PWD:
                mToolbar.setTitle(APP.getString(R.string.account_safety_pwd));
                titleView.setTextSize(16);
                titleView.setText(String.format(APP.getString(R.string.account_title_change_phone_one), Util.getPhoneWithMask(phone)));
                pcodeView.fillPhoneIfValid(phone);
                pcodeView.showDisconnectHelp();
                pcodeView.setSubmitText(APP.getString(R.string.next_step));
                break;
        }
    }
}
