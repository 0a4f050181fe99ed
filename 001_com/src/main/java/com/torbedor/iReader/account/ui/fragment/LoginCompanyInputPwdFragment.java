/*
 * Collects the password for a company login whose company was already chosen and hands it to the
 * presenter. onAttach creates the presenter before createContentView, which reads the company logo
 * and name from it. The text watcher keeps the submit button enabled only while the field holds
 * text, and onSubmit passes that text to the presenter's login call.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginEditText;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import account.login.LoginCompanyInputPwdPresenter;

public class LoginCompanyInputPwdFragment extends AbsLoginCompanyFragment<LoginCompanyInputPwdPresenter>
{
    public ImageView     logoView;
    public TextView      companyNameView;
    public LoginEditText pwdEditText;

    /**
     * The state is recomputed after every edit, so clearing the field disables submit again.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            setSubmitEnabled(!TextUtils.isEmpty(pwdEditText.getTextValue()));
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This must happen before createContentView, which reads companyLogo and companyName from
        // mPresenter.
        setPresenter(new LoginCompanyInputPwdPresenter(this));
    }

    @Override
    public void onSubmit()
    {
        // No emptiness check is made here; the only check on the text is the one in textWatcher.
        mPresenter.submitLogin(pwdEditText.getTextValue());
    }

    @Override
    public String getPageTitle()
    {
        return APP.getString(R.string.login_company_title_input_pwd);
    }

    @Override
    public View createContentView()
    {
        View     pageView = LayoutInflater.from(getContext()).inflate(R.layout.account_login_company_input_pwd, null);
        logoView = pageView.findViewById(R.id.iv_input_pwd_company_logo);
        companyNameView = pageView.findViewById(R.id.tv_input_pwd_company_name);
        pwdEditText = pageView.findViewById(R.id.loginEditText_pwd);

        // The same dp_24 pixel size is used for width and height, so the logo loads as a square.
        int logoSize = APP.getResources().getDimensionPixelSize(R.dimen.dp_24);
        PluginRely.loadImage(logoView, mPresenter.companyLogo, logoSize, logoSize, Bitmap.Config.ARGB_8888);
        companyNameView.setText(mPresenter.companyName);

        pwdEditText.setHint(APP.getString(R.string.login_password_tip_company));
        pwdEditText.setInputMode(129); //文本 + 密码
        // Submit state is only updated by the watcher, so it changes once the text first changes.
        pwdEditText.addTextWatcher(textWatcher);
        return pageView;
    }

    @Override
    public String getSubmitText()
    {
        return APP.getString(R.string.login);
    }
}
