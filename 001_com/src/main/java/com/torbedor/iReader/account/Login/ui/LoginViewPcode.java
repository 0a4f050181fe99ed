/*
 * A phone-and-SMS-code login form with a phone field, a code field, a get-code button and submit.
 * The get-code click passes the phone to an ErrorCallback requester and sets pcodeSent; while that
 * flag is set, phone edits no longer update the buttons, and only resetPcodeButton clears it.
 * pcodeResultListener is the SmsCodeListener for the code request: an error resets the button and
 * is forwarded to PcodeErrorListener, countdown ticks update the button's text and enabled state,
 * and a delivered code fills the code field. Submit passes false with the phone and the code to
 * the ShareCallback, and a ValidityListener hears each change in form validity.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AccountController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import login.ErrorCallback;
import login.ShareCallback;

public class LoginViewPcode extends LinearLayout {

    public TextView submitButton;
    public TextView getPcodeButton;
    public EditText pcodeField;
    public LoginEditText phoneField;
    public ErrorCallback pcodeRequester;
    public PcodeErrorListener pcodeListener;
    public ShareCallback loginListener;
    public ValidityListener stateListener;

    /**
     * Set when a code is requested and cleared only by resetPcodeButton; while it is true,
     * phoneWatcher leaves both buttons untouched.
     */
    public boolean pcodeSent = false;
    public String pcodeButtonText;

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoginViewPcode(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        pcodeButtonText = APP.getString(R.string.login_get_pcode);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.account_login_pcode, this);
        phoneField = (LoginEditText) findViewById(R.id.account_block_phonenum_login_name);
        phoneField.setHint(getResources().getString(R.string.login_tip_phone_number));
        phoneField.setInputMode(InputType.TYPE_CLASS_PHONE);
        pcodeField = (EditText) findViewById(R.id.account_block_phonenum_login_password);
        submitButton = (TextView) findViewById(R.id.account_block_phonenum_login_submit);
        getPcodeButton = (TextView) findViewById(R.id.account_block_phonenum_login_getPcd);
        getPcodeButton.setOnClickListener(pcodeClickListener);
        submitButton.setOnClickListener(submitClickListener);
        phoneField.addTextWatcher(phoneWatcher);
        pcodeField.addTextChangedListener(pcodeWatcher);
        getPcodeButton.setText(pcodeButtonText);
    }

    /**
     * lock phone input
     */
    public void lockPhoneField(boolean focusable) {
        EditText phoneTxt = phoneField.getEditText();
        // Focus is cleared before the field becomes non-focusable, and the grey text and removed
        // clear button mark it as read-only.
        phoneTxt.clearFocus();
        phoneTxt.setFocusable(false);
        phoneTxt.setEnabled(false);
        phoneTxt.setFocusableInTouchMode(false);
        phoneTxt.setTextColor(getResources().getColor(R.color.color_common_text_disable));
        phoneField.setClearable(false);
    }

    public void setPcodeRequester(ErrorCallback requestCallback) {
        this.pcodeRequester = requestCallback;
    }

    public void setPhone(String ptext) {
        if (TextUtils.isEmpty(ptext)) {
            return;
        }
        // Every "+86" in the string is removed. The caret then uses the formatted length:
        // 13812345678 is stored as "138 1234 5678", so the caret lands at 13.
        if (ptext.contains("+86")) {
            ptext = ptext.replace("+86", "");
        }
        phoneField.setTextValue(ptext);
        phoneField.setCursorPosition(phoneField.getRawLength());
    }

    public void showDisconnectHelp() {
        View disconnect = findViewById(R.id.login_pcode_phone_disconnect);
        disconnect.setVisibility(VISIBLE);
        disconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.showDialogWithPhoneCustomer("", APP.getString(R.string.account_phone_disconnect));
            }
        });
    }

    public void setPcode(String pt) {
        if (!TextUtils.isEmpty(pt)) {
            pcodeField.setText(pt);
            pcodeField.setSelection(pt.length());
        }
    }

    public void setSubmitText(String text) {
        submitButton.setText(text);
    }

    public void setStateListener(ValidityListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Unlike setPhone, this skips the empty check and the "+86" stripping and does not move the
     * caret.
     */
    public void setPhoneRaw(String phone) {
        phoneField.setTextValue(phone);
    }

    public void submitLogin() {
        if (loginListener != null) {
            // Sends the same values as the submit click, so callers can log in without the button.
            loginListener.onShareResult(false, phoneField.getTextValue().toString(), pcodeField.getText().toString());
        }
    }

    /**
     * Any non-empty code counts; the phone must pass AccountController.isValidPhone.
     */
    public boolean isFormValid() {
        return isPhoneValid() && isPcodeValid();
    }

    /**
     * Disables the LoginEditText wrapper and its parent group, while lockPhoneField disables the
     * inner EditText.
     */
    public void disablePhoneField() {
        phoneField.setEnabled(false);
        ViewGroup phone = (ViewGroup) phoneField.getParent();
        phone.setSelected(false);
        phone.setEnabled(false);
    }

    public String getPhone() {
        if (phoneField != null) {
            return phoneField.getTextValue();
        }
        return "";
    }

    public String getPcode() {
        if (pcodeField != null) {
            return pcodeField.getText().toString();
        }
        return "";
    }

    public void hideSubmit() {
        submitButton.setVisibility(GONE);
    }

    /**
     * phone有数据时隐藏PhoneNum, topMargin = 0;
     */
    public void fillPhoneIfValid(String phone) {
        // Only a number accepted by Util.isPhoneNumber is filled in. The phone field is then
        // hidden, and the code block's top margin is set to 0 so it moves up into the space.
        if (!Util.isPhoneNumber(phone)) {
            return;
        }
        setPhone(phone);
        phoneField.setVisibility(GONE);
        LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.login_pcode_layout).getLayoutParams();
        mLayoutParams.topMargin = 0;
    }

    public void focusPhone() {
        this.phoneField.requestFocus();
    }

    /**
     * when get pcode failed;
     */
    public void resetPcodeButton(int errorCode) {
        // The get-code button is enabled again only if the current phone is valid, and its label
        // goes back to the default text.
        pcodeSent = false;
        getPcodeButton.setEnabled(isPhoneValid());
        getPcodeButton.setText(pcodeButtonText);
    }

    /**
     * when send pcode sucess, init countdown
     */
    public void onPcodeSent(boolean show, boolean enable, String remainText) {
        // An empty remainText keeps the current label; onSmsSent uses this to mark the code sent
        // and enable the button without changing its text.
        pcodeSent = true;
        getPcodeButton.setEnabled(enable);
        if (!TextUtils.isEmpty(remainText)) {
            getPcodeButton.setText(remainText);
        }
    }

    public void setPcodeResultListener(PcodeErrorListener listener) {
        this.pcodeListener = listener;
    }

    public void setLoginListener(ShareCallback listener) {
        this.loginListener = listener;
    }

    /******* listeners *********/
    public TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // While a code request is in progress, phone edits don't change the buttons or notify
            // the validity listener.
            if (pcodeSent) {
                return;
            }
            boolean isPhoneValid = isPhoneValid();
            boolean isPcodeValid = isPcodeValid();

            getPcodeButton.setEnabled(isPhoneValid);
            submitButton.setEnabled(isPhoneValid && isPcodeValid);
            if (stateListener != null) {
                stateListener.onValidityChanged(isPhoneValid && isPcodeValid);
            }
        }
    };

    public TextWatcher pcodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Unlike phoneWatcher, this is not gated by pcodeSent, so typing a code always updates
            // submit.
            boolean enable = isFormValid();
            submitButton.setEnabled(enable);
            if (stateListener != null) {
                stateListener.onValidityChanged(enable);
            }
        }
    };

    public OnClickListener pcodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pcodeRequester != null) {
                // The flag is set before the request goes out, so phone edits made after it cannot
                // re-enable the button. Focus moves to the code field even when no requester is
                // set.
                pcodeSent = true;
                pcodeRequester.onError(phoneField.getTextValue().toString(), 0);
            }
            pcodeField.requestFocus();
        }
    };

    public OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (loginListener != null) {
                loginListener.onShareResult(false, phoneField.getTextValue().toString(), pcodeField.getText().toString());
            }
        }
    };

    public AccountController.SmsCodeListener pcodeResultListener = new AccountController.SmsCodeListener() {
        @Override
        public void onSmsError(int errorCode, String msg) {
            // Clears pcodeSent and restores the button before the error reaches the outer
            // listener.
            resetPcodeButton(0);
            if (pcodeListener != null) {
                pcodeListener.onPcodeError(errorCode, msg);
            }
        }

        @Override
        public void onCountdown(boolean showCountdown, boolean enable, String remainText) {
            onPcodeSent(showCountdown, enable, remainText);
        }

        @Override
        public void onSmsSent(String pcode) {
            // A delivered code fills the field, which runs pcodeWatcher and updates submit; an
            // empty code is ignored.
            setPcode(pcode);
            onPcodeSent(false, true, "");
        }
    };

    public interface PcodeErrorListener {
        void onPcodeError(int retCode, String msg);
    }

    private boolean isPcodeValid() {
        return !TextUtils.isEmpty(pcodeField.getText());
    }

    private boolean isPhoneValid() {
        return AccountController.isValidPhone(phoneField.getTextValue());
    }

    public interface ValidityListener {
        public void onValidityChanged(boolean valid);
    }
}
