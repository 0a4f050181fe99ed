package com.torbedor.iReader.account.ui.fragment;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginEditText;
import com.torbedor.iReader.app.APP;

import account.login.LoginCompanyInputPresenter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtil;

public class LoginCompanyInputAccountFragment extends AbsLoginCompanyFragment<LoginCompanyInputPresenter> {

    public LoginEditText inputEditText;

    @Override
    public void onSubmit() {
        mPresenter.onAccountInput(inputEditText.getTextValue());
    }

    public TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String account = inputEditText.getTextValue();
            setSubmitEnabled(account != null && account.trim().length() > 0);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginCompanyInputPresenter(this));
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.login_company_title_input_account);
    }

    @Override
    public View createContentView() {
        inputEditText = (LoginEditText) LayoutInflater.from(getContext()).inflate(R.layout.account_login_company_input_account, null);
        inputEditText.setHint(APP.getString(R.string.login_company_title_input_account));
        inputEditText.setSingleLine(true);
        inputEditText.getEditText().setFilters(new InputFilter[]{new RegexInputFilter(".*([\\s\\u4e00-\\u9fa5]+|[^\\u0000-\\uFFFF]+).*")});
        inputEditText.addTextWatcher(inputWatcher);
        return inputEditText;
    }

    @Override
    public String getSubmitText() {
        return APP.getString(R.string.next_step);
    }

    public String getInputAccount() {
        return inputEditText.getTextValue();
    }

    public class RegexInputFilter implements InputFilter {
        public Pattern pattern;

        public RegexInputFilter(String regex) {
            if (!StringUtil.isEmpty(regex)) {
                pattern = Pattern.compile(regex);
            }
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            if (pattern == null || source == null) {
                return null;
            }

            Matcher matcher = pattern.matcher(source);
            if (matcher.matches()) {
                return "";
            }

            return null;
        }
    }
}
