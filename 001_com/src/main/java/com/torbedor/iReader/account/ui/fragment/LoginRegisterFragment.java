/*
 * Runs a registration form that combines a phone-and-code LoginViewPcode, a password field and an
 * agreement check box, and sends phone, code and password to a LoginRegisterPresenter on submit.
 * The submit button is enabled only while both the code form and the password are valid, and it is
 * rechecked whenever either one changes. A soft-keyboard listener moves the submit block between
 * sitting below the form and being pinned above the keyboard. Each move re-places the guide bubble
 * beside the check box. Submitting without the box checked shows that bubble instead of
 * registering.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.account.AccountController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginEditText;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;

import login.ErrorCallback;

import account.login.LoginRegisterPresenter;

import app.util.ResourceHelper;

/**
 * 注册页面
 */
public class LoginRegisterFragment extends BaseFragment<LoginRegisterPresenter> {
    public View rootView;
    public CheckBox agreeCheckBox; // 同意协议中的check，
    public View guideBubbleLayout; //引导气泡
    public View submitButton;
    public View submitLayout;
    public LoginViewPcode pcodeView;
    public LoginEditText pwdEdit;
    public ViewSoftKeyboard softKeyboard;
    /**
     * Rechecks on every password edit; passing true as isPcode makes updateSubmitEnabled also
     * require the code form to be valid.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitEnabled(true, isPwdValid());
        }
    };
    /**
     * Asked by the code view to request a code for a number; the number and error code are
     * forwarded to the presenter's requestCode.
     */
    public ErrorCallback pcodeListener = new ErrorCallback() {
        @Override
        public void onError(String number, int errorCode) {
            mPresenter.requestCode(number, errorCode);
        }
    };
    public LoginViewPcode.PcodeErrorListener pcodeKeyListener = new LoginViewPcode.PcodeErrorListener() {
        @Override
        public void onPcodeError(int errorCode, String msg) {
            mPresenter.showLoginError(errorCode, msg);
        }
    };
    /**
     * Keyboard hide and show both go to adjustForKeyboard, with hide mapped to height 0.
     */
    public ViewSoftKeyboard.IUIListener keyboardListener = new ViewSoftKeyboard.IUIListener() {
        @Override
        public void hide() {
            adjustForKeyboard(0);
        }

        @Override
        public void show(int height) {
            adjustForKeyboard(height);
        }
    };
    /**
     * Enables the button only when both inputs are valid: the caller passes one side's validity as
     * enable, and isPcode chooses which other side to check. For example, with a valid password
     * but an invalid code form, the text watcher calls (true, true), isFormValid() returns false,
     * and the button is disabled. A false enable disables the button without any further check.
     */
    private void updateSubmitEnabled(boolean isPcode, boolean enable) {
        if (enable) {
            enable = isPcode ? pcodeView.isFormValid() : isPwdValid();
        }
        submitButton.setEnabled(enable);
    }

    /**
     * 密码是否合法
     */
    private boolean isPwdValid() {
        // Validity depends only on AccountController.isValidPassword applied to the field's
        // current text.
        String pwd = pwdEdit.getTextValue();
        return AccountController.isValidPassword(pwd);
    }

    /**
     * Extra gap, in pixels from dp_26, added under the main layout when the submit block sits
     * below it.
     */
    private int getGuideOffset() {
        return ResourceHelper.getDimensionPixelSize(R.dimen.dp_26);
    }

    private void submitRegister() {
        mPresenter.login(pcodeView.getPhone(), pcodeView.getPcode(), pwdEdit.getTextValue());
    }

    /**
     * Posted so it runs after layout, when the check box's on-screen rectangle is known; the
     * bubble is then offset from the box's top-left by dp_38 upward and dp_36 leftward.
     */
    private void positionGuideBubble() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                agreeCheckBox.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) guideBubbleLayout
                        .getLayoutParams();
                lParams.topMargin = rect.top - ResourceHelper.getDimensionPixelSize(R.dimen.dp_38);
                lParams.leftMargin = rect.left - ResourceHelper.getDimensionPixelSize(R.dimen.dp_36);
                guideBubbleLayout.setLayoutParams(lParams);
            }
        });
    }

    /**
     * Height 0 means no keyboard: the submit block is anchored below the title, with a top margin
     * equal to the main layout's height plus the guide offset. Any other height pins it to the
     * parent bottom with a bottom margin equal to the keyboard height, but only when the scroll
     * view's content is taller than the scroll view; otherwise nothing changes. Both branches post
     * their work so measured heights are used.
     */
    private void adjustForKeyboard(final int height) {
        if (height == 0) {
            final View mainLayout = rootView.findViewById(R.id.reg_layout_main);
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) submitLayout.getLayoutParams();
                    // A rule value of 0 removes bottom alignment so that BELOW can take effect.
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    lp.addRule(RelativeLayout.BELOW, R.id.reg_title);
                    lp.topMargin = mainLayout.getHeight() + getGuideOffset();
                    lp.bottomMargin = 0;
                    submitLayout.requestLayout();
                    positionGuideBubble();
                }
            });
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.reg_scrollview);
                    if (scrollView.getHeight() < scrollView.getChildAt(0).getHeight()) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) submitLayout.getLayoutParams();
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.BELOW, 0);
                        lp.topMargin = 0;
                        lp.bottomMargin = height;
                        // With the password focused, scrolls down by content height minus view
                        // height; for example, 900px of content in a 700px view scrolls by 200px.
                        if (pwdEdit.hasFocus()) {
                            scrollView.scrollBy(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
                        }
                        submitLayout.requestLayout();
                        positionGuideBubble();
                    }
                }
            });
        }
    }

    /**
     * Lookups and wiring must follow inflation. adjustForKeyboard(0) is called before pcodeView,
     * pwdEdit and agreeCheckBox are assigned, which works because its work is posted and runs
     * after initView returns.
     */
    private void initView() {
        rootView.requestFocus();

        softKeyboard = (ViewSoftKeyboard) rootView.findViewById(R.id.reg_view_softkeyboard);
        softKeyboard.setUiListener(keyboardListener);

        submitLayout = rootView.findViewById(R.id.reg_submit_layout);

        adjustForKeyboard(0);

        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.reg_view_pcode);
        // The code view's own submit button is hidden, so registration goes through reg_submit
        // instead.
        pcodeView.hideSubmit();
        // When the code form's validity changes, passing isPcode false makes the password the
        // other side that must be valid.
        pcodeView.setStateListener(new LoginViewPcode.ValidityListener() {
            @Override
            public void onValidityChanged(boolean isValid) {
                updateSubmitEnabled(false, isValid);
            }
        });
        pcodeView.setPcodeRequester(pcodeListener);
        pcodeView.setPcodeResultListener(pcodeKeyListener);

        pwdEdit = (LoginEditText) rootView.findViewById(R.id.reg_pwd);
        pwdEdit.setInputMode(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEdit.setHint(APP.getString(R.string.login_tip_phone_pwd));

        submitButton = rootView.findViewById(R.id.reg_submit);
        guideBubbleLayout = rootView.findViewById(R.id.guide_bobble_layout);

        pwdEdit.addTextWatcher(textWatcher);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without agreement, the guide bubble is shown after 300 ms and no request is
                // sent.
                if (!agreeCheckBox.isChecked()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            guideBubbleLayout.setVisibility(View.VISIBLE);
                        }
                    }, 300);
                } else {
                    submitRegister();
                }
            }
        });

        agreeCheckBox = (CheckBox) rootView.findViewById(R.id.sc_check);
        // Tapping the row around the check box toggles it through performClick, which also fires
        // the change listener below.
        rootView.findViewById(R.id.sc_check_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeCheckBox.performClick();
            }
        });
        agreeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box hides the bubble; unchecking it does not show the bubble again.
                if (isChecked) {
                    guideBubbleLayout.setVisibility(View.GONE);
                }
            }
        });

        TextView tipAgreement = (TextView) rootView.findViewById(R.id.register_useAgreement);
        tipAgreement.getPaint().setAntiAlias(true);
        tipAgreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountController.disableAccountUi();
            }
        });

        TextView tipPrivacyPolicy = (TextView) rootView.findViewById(R.id.register_privacy_policy);
        tipPrivacyPolicy.getPaint().setAntiAlias(true);
        tipPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountController.enableAccountUi();
            }
        });
    }

    /**
     * Returns the code view's pcodeResultListener field as an SMS code listener.
     */
    public AccountController.SmsCodeListener getPcodeCallback() {
        return pcodeView.pcodeResultListener;
    }

    /**
     * Both getPcode and setPcode read or write the phone number on the code view, not a
     * verification code.
     */
    public String getPcode() {
        return pcodeView.getPhone();
    }

    public void setPcode(String pcode) {
        pcodeView.setPhone(pcode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginRegisterPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and wired by initView before being returned.
        rootView = inflater.inflate(R.layout.account_register, null);
        initView();
        return rootView;
    }

    @Override
    public String getEventPageName() {
        // Page name used for events on this screen; it means the registration page.
        return "注册页";
    }
}
