/*
 * Account-and-security screen with rows for organization, password, phone, wx binding and logout.
 * The presenter is set in onAttach, and onCreateView inflates the layout, caches drawables and
 * looks up the rows. The presenter then pushes data through updateSafetyInfo and updateWxDesc.
 * Those calls need onCreateView to have run first, because every row field is null until initView
 * assigns it. A single shared listener forwards row taps back to the presenter.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ListItemLineView;

import account.login.AccountSafetyPresenter;

import app.util.StringUtil;

/**
 * "账号与安全"样式页
 */
public class AccountsAndSafetyFragment extends BaseFragment<AccountSafetyPresenter> {
    public ListItemLineView orgItem;
    public ListItemLineView pwdItem;
    public ListItemLineView phoneItem;
    public ListItemLineView wxItem;
    public ListItemLineView logoutItem;
    /**
     * Placeholder strings, loaded in initView, are shown when the matching value is missing.
     */
    public String noPwdText;
    public String noPhoneText;
    public String noWxText;

    public View rootView;

    /**
     * These are cached in onCreateView before initView, so updateSafetyInfo can restyle the org
     * row without reloading resources.
     */
    public Drawable arrowIcon;
    public Drawable selectBgDrawable;
    public int colorWhite;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.account_safety_title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Setting the presenter on attach means it exists before view creation and before any row
        // can be tapped.
        setPresenter(new AccountSafetyPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_safety, null);
        arrowIcon = getResources().getDrawable(R.drawable.icon_arrow_gray);
        selectBgDrawable = getResources().getDrawable(R.drawable.select_bg_listitem_line);
        colorWhite = getResources().getColor(com.vellelor.iReaderFree.R.color.white);

        initView();

        return rootView;
    }

    @Override
    public String getEventPageName() {
        return "账号与安全页";
    }

    private void initView() {
        noPwdText = APP.getString(R.string.account_safety_no_pwd);
        noPhoneText = APP.getString(R.string.account_safety_no_bind_phone);
        noWxText = APP.getString(R.string.account_safety_no_bind_wx);

        orgItem = (ListItemLineView) rootView.findViewById(R.id.safety_org);
        pwdItem = (ListItemLineView) rootView.findViewById(R.id.safety_pwd);
        phoneItem = (ListItemLineView) rootView.findViewById(R.id.safety_phone);
        wxItem = (ListItemLineView) rootView.findViewById(R.id.safety_wx);
        logoutItem = (ListItemLineView) rootView.findViewById(R.id.safety_logout);

        orgItem.setOnClickListener(itemClickListener);
        pwdItem.setOnClickListener(itemClickListener);
        phoneItem.setOnClickListener(itemClickListener);
        wxItem.setOnClickListener(itemClickListener);
        logoutItem.setOnClickListener(itemClickListener);
    }

    public void updateSafetyInfo(boolean hasPassword, String phoneTxt, String wxDesc, String orgName, boolean isLogoutEnable) {
        // The boolean passed to setDesc is true with placeholder texts and the locked org name,
        // and false with normal values.
        if (hasPassword) {
            pwdItem.setDesc("", false);
        } else {
            pwdItem.setDesc(noPwdText, true);
        }

        if (StringUtil.isEmpty(phoneTxt)) {
            phoneItem.setDesc(noPhoneText, true);
        } else {
            // A non-empty phone number is shown only in the masked form from
            // Util.getPhoneWithMask.
            phoneItem.setDesc(Util.getPhoneWithMask(phoneTxt), false);
        }

        updateWxDesc(wxDesc);

        // The org row is visible only for company users with a non-empty orgName. When
        // isLogoutEnable is true it gets the arrow and a selectable background. When false it gets
        // no arrow and a plain white background, but the click listener stays attached.
        if (PluginRely.isCompanyUser() && !TextUtils.isEmpty(orgName)) {
            orgItem.setVisibility(View.VISIBLE);
            orgItem.setRightIcon(isLogoutEnable ? arrowIcon : null);
            if (isLogoutEnable) {
                orgItem.setBackgroundDrawable(selectBgDrawable);
                orgItem.setDesc(orgName, false);
            } else {
                orgItem.setDesc(orgName, true);
                orgItem.setBackgroundColor(colorWhite);
            }
        } else {
            orgItem.setVisibility(View.GONE);
        }
    }

    /**
     * Public so the wx row can be refreshed alone, without redoing the other rows.
     */
    public void updateWxDesc(String desc) {
        if (StringUtil.isEmpty(desc)) {
            wxItem.setDesc(noWxText, true);
        } else {
            wxItem.setDesc(desc, false);
        }
    }

    /**
     * Dispatches by comparing the tapped view with each row field, so taps on any other view do
     * nothing. The fields are read at click time, so creating this before initView assigns them is
     * harmless.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == pwdItem) {
                mPresenter.openChangePhone();
            } else if (v == phoneItem) {
                mPresenter.openBindPhone();
            } else if (v == wxItem) {
                mPresenter.onWxBindClick();
            } else if (v == logoutItem) {
                mPresenter.logout();
            } else if (v == orgItem) {
                mPresenter.openCompanyList();
            }
        }
    };
}
