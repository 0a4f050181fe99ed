/*
 * Builds the settings home screen: it inflates setting_home, binds thirteen views to one shared
 * click listener, and forwards each tap to a HomeSettingPresenter. The presenter is created in
 * onAttach, before any view exists, so view setup can already read it. refreshCacheSize and
 * setLogoutVisible are public entry points for updating those two rows. On each resume the logout
 * row is shown only while the account holds both a token and a key.
 */
package com.torbedor.iReader.setting.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beyongdodo.jni.JNIUtil;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.setting.ui.view.SettingItemView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import settings.presenter.HomeSettingPresenter;

public class HomeSettingFragment extends BaseFragment<HomeSettingPresenter> {
    public SettingItemView accountSafeView;
    public SettingItemView readView;
    public SettingItemView pushView;
    public SettingItemView privacyView;
    public SettingItemView bookshelfBackupView;
    public SettingItemView clearCacheView;
    public SettingItemView childModeView;
    public SettingItemView privacyAbstractView;
    public SettingItemView privacyPersonalView;
    public SettingItemView privacyThirdShareView;
    public SettingItemView scoreView;
    public SettingItemView aboutView;
    public TextView logoutView;
    /**
     * Kept as a field so the state survives between separate long presses. Nothing else resets it,
     * so a single press stays armed until the next one, however much later that comes.
     */
    public boolean longPressArmed = false;

    /**
     * One listener serves all thirteen views. It dispatches by comparing the clicked view's
     * identity with each field, so a view that matches none of them falls through and does
     * nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When Util.inQuickClick(200L) is true the click is dropped before any branch runs.
            if (Util.inQuickClick(200L)) {
                return;
            }

            if (v == accountSafeView) {
                mPresenter.openAccountsAndSafety();
            } else if (v == readView) {
                mPresenter.openReadSetting();
            } else if (v == pushView) {
                mPresenter.openPushSetting();
            } else if (v == privacyView) {
                // The privacy row opens PrivacySettingFragment by a class URL built at click time
                // rather than by a fixed address. This row and the personal-info page pass true to
                // openUrl; the abstract and third-party pages pass false.
                String url = PluginUtil.makeClassUrl(PrivacySettingFragment.class);
                mPresenter.openUrl(url, true);
            } else if (v == bookshelfBackupView) {
                mPresenter.showBackupRestoreMenu();
            } else if (v == clearCacheView) {
                mPresenter.startCacheClean();
            } else if (v == childModeView) {
                mPresenter.openTeenagerMode();
            } else if (v == privacyAbstractView) {
                mPresenter.openUrl(URL.URL_PRIVACY_ABSTRACT, false);
            } else if (v == privacyPersonalView) {
                mPresenter.openUrl(URL.URL_PRIVACY_PERSONAL, true);
            } else if (v == privacyThirdShareView) {
                mPresenter.openUrl(URL.URL_PRIVACY_THIRD_SHARE, false);
            } else if (v == scoreView) {
                mPresenter.rateApp();
            } else if (v == aboutView) {
                mPresenter.openAboutUs();
            } else if (v == logoutView) {
                mPresenter.confirmLogout();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.setting_home, container, false);
        // initViews reads mPresenter. This works because onAttach has already set it, and onAttach
        // runs before onCreateView.
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        accountSafeView = rootView.findViewById(R.id.setting_account_safe);
        readView = rootView.findViewById(R.id.setting_read);
        pushView = rootView.findViewById(R.id.setting_push);
        privacyView = rootView.findViewById(R.id.setting_privcay);
        bookshelfBackupView = rootView.findViewById(R.id.setting_bookshelf_backup_recover);
        clearCacheView = rootView.findViewById(R.id.setting_clear_cache);
        childModeView = rootView.findViewById(R.id.setting_child_mode);
        privacyAbstractView = rootView.findViewById(R.id.setting_privacy_abstract);
        privacyPersonalView = rootView.findViewById(R.id.setting_privacy_personal);
        privacyThirdShareView = rootView.findViewById(R.id.setting_privacy_third_share);
        scoreView = rootView.findViewById(R.id.setting_score);
        aboutView = rootView.findViewById(R.id.setting_abount);
        logoutView = rootView.findViewById(R.id.setting_logout);

        accountSafeView.setOnClickListener(clickListener);
        readView.setOnClickListener(clickListener);
        pushView.setOnClickListener(clickListener);
        privacyView.setOnClickListener(clickListener);
        bookshelfBackupView.setOnClickListener(clickListener);
        clearCacheView.setOnClickListener(clickListener);
        childModeView.setOnClickListener(clickListener);
        privacyAbstractView.setOnClickListener(clickListener);
        privacyPersonalView.setOnClickListener(clickListener);
        privacyThirdShareView.setOnClickListener(clickListener);
        scoreView.setOnClickListener(clickListener);
        aboutView.setOnClickListener(clickListener);
        logoutView.setOnClickListener(clickListener);

        // Every second long press shows whether the native library is arm64-v8a
        aboutView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!longPressArmed) {
                    longPressArmed = true;
                } else {
                    longPressArmed = false;
                    APP.showToast(JNIUtil.isArm64V8a() ? "arm64-v8a" : "armabi");
                }
                // Returning false leaves the long press unconsumed, so the view's default
                // long-click handling may still run.
                return false;
            }
        });
        // When imSupported is false, the current cache size is shown with no arrow. Otherwise
        // there is no size text and only the arrow appears.
        if (!mPresenter.imSupported) {
            clearCacheView.setRightDescAndArrow(mPresenter.getCacheSize(), false);
        } else {
            clearCacheView.setRightDescAndArrow(null, true);
        }
    }

    /**
     * Re-reads the size from the presenter and shows it without an arrow. This matches the
     * imSupported-false display in initViews, even when imSupported is true.
     */
    public void refreshCacheSize() {
        clearCacheView.setRightDescAndArrow(mPresenter.getCacheSize(), false);
    }

    public void setLogoutVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden row takes no layout space.
        logoutView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new HomeSettingPresenter(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume, so a change in login state made while away shows on return.
        setLogoutVisible(Account.getInstance().hasTokenAndKey());
    }

    @Override
    public String getEventPageName() {
        return APP.getString(R.string.home_setting_page_name);
    }

    @Override
    public String getTitle() {
        return APP.getString(R.string.dialog_menu_setting);
    }
}
