/*
 * A phone-and-password login form. It inflates its layout, sets one LoginEditText to phone mode
 * and one to password mode, and after every edit in either field it enables submit only while
 * AccountController accepts both values. Submit passes true with the space-free phone and the
 * password to the ShareCallback, and the forget link calls the CompleteCallback. setPhone
 * pre-fills the form and moves focus to the field that still needs input.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.AccountController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import login.CompleteCallback;
import login.ShareCallback;

import app.util.StringUtil;

public class LoginViewPassword extends RelativeLayout {

    public TextView submitView;
    public TextView forgetView;
    public LoginEditText phoneField;
    public LoginEditText pwdField;

    public ShareCallback loginListener;
    public CompleteCallback forgetCallback;

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoginViewPassword(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Field initializers run before the constructor body, so this watcher and the listeners below
     * already exist when initViews attaches them.
     */
    public TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including the programmatic ones from setPhone, re-runs the check on both
            // fields.
            updateSubmitState();
        }
    };

    public TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    public OnClickListener forgetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (forgetCallback != null) {
                forgetCallback.onComplete();
            }
        }
    };

    public OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (loginListener != null) {
                // true marks a password login; the code login view passes false through the same
                // callback.
                loginListener.onShareResult(true, phoneField.getTextValue().toString(), pwdField.getTextValue().toString());
            }
        }
    };

    private void initViews(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.account_login_pwd, this);
        phoneField = (LoginEditText) findViewById(R.id.account_block_phonenum_login_name);
        phoneField.setHint(APP.getString(R.string.login_tip_phone_number));
        phoneField.setInputMode(InputType.TYPE_CLASS_PHONE);
        pwdField = (LoginEditText) findViewById(R.id.account_block_phonenum_login_password);
        pwdField.setHint(APP.getString(R.string.login_password_tip));
        pwdField.setInputMode(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        forgetView = (TextView) findViewById(R.id.account_block_phonenum_login_forget);
        submitView = (TextView) findViewById(R.id.account_block_phonenum_login_submit);
        // The submit state is first computed on the first edit, so until then the button keeps
        // whatever enabled state the layout gives it.
        phoneField.addTextWatcher(phoneWatcher);
        pwdField.addTextWatcher(pwdWatcher);
        forgetView.setOnClickListener(forgetClickListener);
        submitView.setOnClickListener(submitClickListener);
    }

    private void updateSubmitState() {
        boolean phoneCheck = isPhoneValid();
        boolean pwdCheck = isPwdValid();
        submitView.setEnabled(phoneCheck && pwdCheck);
    }

    private boolean isPwdValid() {
        return AccountController.isValidPassword(pwdField.getTextValue());
    }

    private boolean isPhoneValid() {
        return AccountController.isValidPhone(phoneField.getTextValue());
    }

    public String getPhone() {
        if (phoneField != null) {
            return phoneField.getTextValue();
        }
        return "";
    }

    public void setForgetCallback(CompleteCallback forgetCallback) {
        this.forgetCallback = forgetCallback;
    }

    public void setLoginListener(ShareCallback loginListener) {
        this.loginListener = loginListener;
    }

    public void setPhone(String ptext) {
        // A pre-filled phone puts the caret at the end of the given text, clears the password and
        // focuses it; an empty value clears both fields and focuses the phone.
        if (!StringUtil.isEmpty(ptext)) {
            phoneField.setTextValue(ptext);
            phoneField.setCursorPosition(ptext.length());
            pwdField.setTextValue("");
            pwdField.requestFocus();
        } else {
            phoneField.setTextValue("");
            phoneField.requestFocus();
            pwdField.setTextValue("");
        }
    }
}
