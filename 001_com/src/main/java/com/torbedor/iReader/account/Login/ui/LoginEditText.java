/*
 * A compound input field that inflates its own layout and wraps an EditText with a clear button, a
 * password show/hide toggle and a phone prefix. setInputMode selects the behaviour: phone mode
 * shows the prefix, limits input to 13 characters and regroups digits as 3-4-4 with spaces while
 * typing, and the password modes show a toggle and turn clearing off. InputWatcher and
 * FocusListener keep the clear button and the toggle visible only when there is text and focus.
 * getTextValue removes the grouping spaces again for phone input.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

public class LoginEditText extends RelativeLayout {
    public View phonePrefix;
    public EditText editText;
    public View clearButton;
    public TextView pwdSwitch;
    public boolean clearable;

    public String showPwdHint;
    public String hidePwdHint;
    public String formattedText;

    public LoginEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // clearable must be set before initViews, because updateClearButton reads it; the
        // one-argument constructor leaves it false, so that view starts with the clear button
        // hidden.
        clearable = true;
        initViews();
    }

    public LoginEditText(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // The clear button's click handler reads editText only when clicked, so wiring it before
        // editText is looked up is fine.
        LayoutInflater.from(getContext()).inflate(R.layout.edittext_layout, this);

        clearButton = findViewById(R.id.clear);
        updateClearButton();

        pwdSwitch = (TextView) findViewById(R.id.pwd_switch);
        editText = (EditText) findViewById(R.id.editText);
        phonePrefix = findViewById(R.id.phone_pre);
        editText.addTextChangedListener(new InputWatcher());
        editText.setOnFocusChangeListener(new FocusListener());
    }

    private void updateMaxLength() {
        // 13 holds an 11-digit number plus its two grouping spaces; setMaxLength replaces every
        // filter on the field.
        setMaxLength(editText.getInputType() == InputType.TYPE_CLASS_PHONE ? 13 : 16);
    }

    public class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While the field is focused, the clear button appears only when the field holds text.
            if (clearable && editText.isFocused() && clearButton != null) {
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
            if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
                formatPhoneText(s, start, before, count);
            } else if (isPasswordInput()) {
                pwdSwitch.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private boolean isPasswordInput() {
        // Matches exactly the two type values this class sets; a password type with any other
        // flags added is not treated as a password.
        return (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) == editText
                .getInputType() || InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == editText.getInputType();
    }

    private void updateClearButton() {
        // When not clearable, the button is hidden, and the watcher and focus listener leave it
        // alone because they also check clearable.
        if (!clearable) {
            clearButton.setVisibility(View.GONE);
            return;
        }
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    public class FocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (clearable && clearButton != null) {
                if (hasFocus) {
                    clearButton.setVisibility(editText.getText().length() > 0 ? VISIBLE : GONE);
                } else {
                    clearButton.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * A failing setInputType is printed and swallowed, and the field keeps its previous type.
     */
    private void setInputTypeSafe(int type) {
        try {
            editText.setInputType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the text with spaces after the 3rd and 7th digit, for example 13812345678 becomes
     * "138 1234 5678". setText re-enters onTextChanged; on that pass the text already matches its
     * formatted form, so the equality test stops the recursion.
     */
    private void formatPhoneText(CharSequence s, int start, int before, int count) {
        if (s == null || s.length() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Existing spaces are stripped first, so formatting always starts from bare digits and can
        // run again on its own output.
        sb.append(s.toString().replace(" ", ""));
        // The space at 7 goes in first so that this index still counts digits only; inserting at 3
        // first would shift it.
        if (sb.length() > 7 && sb.charAt(7) != ' ') {
            sb.insert(7, ' ');
        }

        if (sb.length() > 3 && sb.charAt(3) != ' ') {
            sb.insert(3, ' ');
        }
        if (!sb.toString().equals(s.toString())) {
            if (sb.length() == 0) {
                return;
            }
            // i is the caret position in the edited text, just past the inserted characters.
            int i = start + count;
            try {
                // location is the caret position minus the spaces before it, i.e. the count of
                // digits before the caret. spaceCount adds back one position per inserted space before it.
                // Example: typing the 5th digit gives i=5, location=5, spaceCount=1, caret 6 in "138 12".
                int location = i - (s.toString().substring(0, i).length() - s
                        .toString().substring(0, i).replace(" ", "").length());
                int spaceCount = location > 7 ? 2 : location > 3 ? 1 : 0;
                formattedText = sb.toString();
                editText.setText(formattedText);
                // The text is read back because the length filter can shorten what setText stores,
                // and the selection is clamped to the stored length for the same reason.
                formattedText = editText.getText().toString();
                editText.setSelection(Math.min(location + spaceCount, editText.length()));
            } catch (Exception e) {
                e.toString();
            }
        } else if (sb.length() > 13) {
            formattedText = sb.substring(0, 13);
            editText.setText(formattedText);
            editText.setSelection(13);
        }
    }

    /**
     * The toggle's label names the next action: hidden input shows the "show" hint, and visible
     * input shows the "hide" hint. The caret is moved to the end after the type change.
     */
    private void togglePasswordVisibility() {
        if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            pwdSwitch.setText(showPwdHint);
            setInputTypeSafe(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            pwdSwitch.setText(hidePwdHint);
            setInputTypeSafe(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        this.editText.setSelection(this.editText.length());
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        this.editText.addTextChangedListener(textWatcher);
    }

    public EditText getEditText() {
        return this.editText;
    }


    /**
     * In phone mode this drops the grouping spaces, so callers get bare digits.
     */
    public String getTextValue() {
        String ret = editText.getText().toString();
        if (editText.getInputType() == InputType.TYPE_CLASS_PHONE && !TextUtils.isEmpty(ret)) {
            ret = ret.replaceAll(" ", "");
        }
        return ret;
    }

    /**
     * Gives the length of the last text formatPhoneText stored, spaces included, not of the
     * current field text; it is 0 before any formatting.
     */
    public int getRawLength() {
        return TextUtils.isEmpty(formattedText) ? 0 : formattedText.length();
    }

    /*
     * clearable action
     */
    public void setClearable(boolean flag) {
        this.clearable = flag;
        updateClearButton();
    }

    public void setHint(CharSequence hint) {
        this.editText.setHint(hint);
    }

    /*
     * PASSWORD , PHONE
     */
    public void setInputMode(int mode) {
        // The input type must be set first, because updateMaxLength and isPasswordInput both read
        // it back from the EditText.
        this.phonePrefix.setVisibility(mode == InputType.TYPE_CLASS_PHONE ? VISIBLE : GONE);
        setInputTypeSafe(mode);
        updateMaxLength();
        if (isPasswordInput()) {
            showPwdHint = APP.getString(R.string.login_btn_pwd_show);
            hidePwdHint = APP.getString(R.string.login_btn_pwd_hide);
            // Password fields are never clearable, which hides the clear button.
            setClearable(false);
            pwdSwitch.setText(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == mode ? hidePwdHint : showPwdHint);
            pwdSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePasswordVisibility();
                }
            });
        }
    }

    public void setMaxLength(int length) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }


    public void setCursorPosition(int pos) {
        try {
            this.editText.setSelection(pos);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setSingleLine(boolean singleLine) {
        editText.setSingleLine(singleLine);
    }

    public void setTextValue(String text) {
        this.editText.setText(text);
    }
}
