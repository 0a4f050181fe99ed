/*
 * A password-entry panel that inflates the account_setpwd layout and keeps its submit button
 * enabled only while AccountController.isValidPassword accepts the typed text. A click hands the
 * current text to the OnSubmitListener set through setSubmitListener. About 600 ms after
 * construction, a task posted on the application's main handler opens the soft keyboard on the
 * password field.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.AccountController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

public class LoginViewSetPwd extends RelativeLayout {

    public LoginEditText passwordInput;
    public TextView submitButton;
    public OnSubmitListener submitListener;

    /**
     * Runs after every edit, so the button's enabled state always follows the latest text. An edit
     * that makes the password fail the check disables the button again.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            submitButton.setEnabled(checkPasswordInput());
        }
    };
    /**
     * Listeners are held in fields so that initView can attach them once to the views it finds.
     */
    public OnClickListener submitClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // With no listener set, a click does nothing, so setSubmitListener may be called any
            // time after construction.
            if (null != submitListener) {
                submitListener.onSubmit(passwordInput.getTextValue().toString());
            }
        }
    };
    /**
     * The input's parent is marked selected only while the input is both enabled and focused. The
     * cast assumes the parent is a ViewGroup.
     */
    public OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ((ViewGroup) v.getParent()).setSelected(v.isEnabled() && hasFocus);
        }
    };

    public LoginViewSetPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The check works on the raw value from getTextValue, before any toString conversion.
     */
    private boolean checkPasswordInput() {
        return AccountController.isValidPassword(passwordInput.getTextValue());
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_setpwd, this);

        // 密碼
        passwordInput = (LoginEditText) findViewById(R.id.account_block_phonenum_login_password);
        passwordInput.setHint(APP.getString(R.string.account_setpwd_hint));
        // The password variation masks the typed characters.
        passwordInput.setInputMode(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // 提交
        submitButton = (TextView) findViewById(R.id.account_block_phonenum_login_submit);
        // submitButton is assigned before the text watcher is added below. Without that order, an
        // early afterTextChanged call would dereference a null button.
        submitButton.setOnClickListener(submitClickListener);

        passwordInput.addTextWatcher(textWatcher);
        passwordInput.setOnFocusChangeListener(focusListener);

        // Show softInput after 0.6s
        IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // By the time the delayed task runs, the input or its inner EditText may be gone,
                // so both are checked before the keyboard is shown.
                if (passwordInput != null && passwordInput.getEditText() != null)
                    Util.showSoftKeyboard(passwordInput.getEditText(), true);
            }
        }, 600);
    }

    public void setSubmitListener(OnSubmitListener listener) {
        this.submitListener = listener;
    }

    public interface OnSubmitListener {
        public void onSubmit(String password);
    }
}
