/*
 * Abstract base for the company-login screens. onCreateView inflates one shared layout and calls
 * initView. initView puts the subclass's createContentView result into the content slot, sets the
 * title and button text from getPageTitle and getSubmitText, and sends submit clicks to onSubmit.
 * The subclass hooks therefore run during view creation, so any state they read must be ready by
 * then. The two open helpers pack account and company values into a Bundle under the keys below
 * and start the next login fragment on the cover fragment manager.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.util.StringUtil;

public abstract class AbsLoginCompanyFragment<P extends FragmentPresenter> extends BaseFragment<P> {
    /**
     * 账号 Key
     */
    public static final String ACCOUNT_KEY = "BUNDLE_COMPANY_ACCOUNT";
    /**
     * 使用该账号能登录的公司数组 Key
     */
    public static final String JSON_ARRAY_KEY = "BUNDLE_COMPANY_JSONARRAY";

    /**
     * 企业用户企业 ID Key
     */
    public static final String COMPANY_ID_KEY = "BUNDLE_COMPANY_ID";
    /**
     * 企业用户企业名称 Key
     */
    public static final String COMPANY_NAME_KEY = "BUNDLE_COMPANY_NAME";
    /**
     * 企业用户企业 Logo Key
     */
    public static final String COMPANY_LOGO_KEY = "BUNDLE_COMPANY_LOGO";

    // JSON 字段的 Key
    public static final String COMPANY_ID_FIELD_KEY = "companyId";
    public static final String DISPLAY_NAME_FIELD_KEY = "displayName";
    public static final String LOGO_FIELD_KEY = "logo";

    /**
     * ContentView
     */
    public View rootView;
    /**
     * 标题
     */
    public TextView titleView;
    /**
     * 提交按钮
     */
    public TextView submitView;

    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    public String getEventPageName() {
        // Joins the shared screen title and the subclass page title with " - ".
        return getTitle() + " - " + getPageTitle();
    }

    @Override
    public String getTitle() {
        return APP.getString(R.string.login_company_page_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root is not attached to the container here.
        rootView = inflater.inflate(R.layout.account_login_company_main, null);
        initView();

        return rootView;
    }

    @Override
    public void onNavigationClick(View v) {
        finish();
    }

    /**
     * 打开输入密码页面
     *
     * @param account     账号
     * @param companyId   当前选择的公司的 ID
     * @param companyName 当前选择的公司的名称
     * @param logoUrl     当前选择的公司的 Logo
     */
    public void openPasswordFragment(String account, String companyId, String companyName, String logoUrl) {
        // Returns without navigating when the account fails StringUtil.isBlank or the company ID
        // fails StringUtil.isEmpty. The name and logo are stored as given, even when empty.
        if (StringUtil.isBlank(account) || StringUtil.isEmpty(companyId)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(ACCOUNT_KEY, account);
        bundle.putString(COMPANY_ID_KEY, companyId);
        bundle.putString(COMPANY_NAME_KEY, companyName);
        bundle.putString(COMPANY_LOGO_KEY, logoUrl);

        // Each call starts a new fragment instance, which receives the bundle as its arguments.
        getCoverFragmentManager().startFragment(new LoginCompanyInputPwdFragment(), bundle);
    }

    /**
     * 打开选择公司页面
     *
     * @param account   账号
     * @param resultStr 可选企业的 JSON 数组
     */
    public void openSelectCompanyFragment(String account, String resultStr) {
        // The account and the JSON array string must both pass their checks, or nothing opens.
        if (StringUtil.isBlank(account) || StringUtil.isEmpty(resultStr)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(ACCOUNT_KEY, account);
        bundle.putString(JSON_ARRAY_KEY, resultStr);
        getCoverFragmentManager().startFragment(new LoginCompanySelectCompanyFragment(), bundle);
    }

    /**
     * submitView is only assigned in initView, so calling this before onCreateView throws
     * NullPointerException.
     */
    public void setSubmitEnabled(boolean enabled) {
        submitView.setEnabled(enabled);
    }

    /**
     * 页面标题
     */
    public abstract String getPageTitle();

    /**
     * 获取 ContentView
     */
    public abstract View createContentView();

    /**
     * 获取提交按钮 Title
     */
    public abstract String getSubmitText();

    public abstract void onSubmit();

    private void initView() {
        titleView = (TextView) rootView.findViewById(R.id.tv_login_company_title);
        submitView = (TextView) rootView.findViewById(R.id.tv_login_company_submit);

        ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.layout_login_company_content);
        View contentView = createContentView();
        // The subclass content fills the container's width and wraps its own height.
        contentContainer.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView.setText(getPageTitle());
        submitView.setText(getSubmitText());

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap inside Util's quick-click window is dropped, so onSubmit does not run
                // twice for a double tap.
                if (Util.inQuickClick()) {
                    return;
                }

                // The keyboard is hidden before onSubmit runs, so a subclass's submit handling
                // starts with it closed.
                Util.hideSoftKeyboard(submitView);
                onSubmit();
            }
        });
    }
}
