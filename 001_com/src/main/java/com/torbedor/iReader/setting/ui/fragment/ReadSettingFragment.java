/*
 * Shows the reader's settings screen as a fragment whose switch rows and style row are bound in
 * initViews to a ReadSettingPresenter created in onAttach. Each switch tap requests the opposite
 * of the row's shown state from the presenter, and the row only flips when the presenter returns
 * true. For eye protection and brightness following the system, a refused request is marked
 * pending. onResume then applies it once the overlay or write-settings permission is present, or
 * turns the setting off if the permission is absent. setResultWithData hands the presenter's
 * change record back to the host activity under result code 8484.
 */
package com.torbedor.iReader.setting.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.setting.ui.view.SettingItemRowSpace;
import com.torbedor.iReader.setting.ui.view.SettingItemView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import settings.presenter.ReadSettingPresenter;

import app.permission.PermissionUtils;

public class ReadSettingFragment extends BaseFragment<ReadSettingPresenter> {
    public SettingItemRowSpace rowSpace;
    public SettingItemView eyeProtectItem;
    public SettingItemView brightnessItem;
    public SettingItemView screenItem;
    public SettingItemView turnPageVolumeItem;
    public SettingItemView turnPageFullItem;
    public SettingItemView hideTimeItem;
    public SettingItemView hideNoteItem;
    public SettingItemView notePrivateItem;
    /**
     * Created on the first setResultWithData call and reused after that, so the KEY_DATA extra is
     * put only once.
     */
    public Intent intent;
    /**
     * Set when a brightness-follow request is refused and cleared on every tap; onResume consumes
     * it once write-settings permission exists, so it is applied at most once.
     */
    public boolean brightnessPending = false;
    /**
     * Same role as brightnessPending, for eye protection and the overlay permission.
     */
    public boolean eyeProtectPending = false;

    @Override
    public String getEventPageName() {
        return APP.getString(R.string.read_setting_page_name);
    }

    @Override
    public String getTitle() {
        return APP.getString(R.string.setting_read_setting);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mPresenter already exists when initViews reads the
        // stored settings.
        setPresenter(new ReadSettingPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_read, container, false);
        // The row fields must be bound here, before onViewCreated, because applyNightTheme
        // dereferences every one of them.
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A switch the user turned on while the permission was missing is applied once it has been granted
        if (PermissionUtils.canWriteSettings(getActivity())) {
            if (brightnessPending) {
                brightnessPending = false;
                brightnessItem.setSwitchChecked(true);
                mPresenter.setBrightnessFollowSys(true);
            }
        } else if (mPresenter.isBrightnessFollowSys()) {
            brightnessItem.setSwitchChecked(false);
            mPresenter.setBrightnessFollowSys(false);
        }
        if (PermissionUtils.canDrawOverlays()) {
            if (eyeProtectPending) {
                eyeProtectPending = false;
                eyeProtectItem.setSwitchChecked(true);
                mPresenter.setProtectEyes(true);
            }
        } else if (mPresenter.isProtectEyes()) {
            eyeProtectItem.setSwitchChecked(false);
            mPresenter.setProtectEyes(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyNightTheme();
    }

    /**
     * The host activity receives the change record as the KEY_DATA extra with result code 8484.
     */
    public void setResultWithData() {
        if (intent == null) {
            intent = new Intent();
            intent.putExtra("KEY_DATA", mPresenter.getChangeRecorder());
        }
        getActivity().setResult(8484, intent);
    }

    private void applyNightTheme() {
        // Outside night mode nothing is restyled.
        if (!mPresenter.isNightMode()) {
            return;
        }
        mToolbar.applyNightMode();
        findViewById(R.id.setting_scrollview).setBackgroundColor(Color.BLACK);
        rowSpace.applyNightMode();
        eyeProtectItem.applyNightMode();
        brightnessItem.applyNightMode();
        screenItem.applyNightMode();
        turnPageVolumeItem.applyNightMode();
        turnPageFullItem.applyNightMode();
        hideTimeItem.applyNightMode();
        hideNoteItem.applyNightMode();
        notePrivateItem.applyNightMode();
    }

    /**
     * One listener serves all switch rows and picks the branch by comparing the clicked view's
     * identity.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing both flags on every tap keeps only the latest refused request. For example,
            // a refused eye-protect tap followed by a screen-row tap leaves nothing pending.
            brightnessPending = false;
            eyeProtectPending = false;
            if (v == eyeProtectItem) {
                // The requested state is the opposite of what is shown: a row shown off asks for
                // true.
                boolean switchOn = !eyeProtectItem.isSwitchOn();
                boolean settingResult = mPresenter.setProtectEyes(switchOn);
                if (settingResult) {
                    eyeProtectItem.setSwitchChecked(switchOn);
                } else {
                    // The row stays off on screen; onResume turns it on if overlay permission has
                    // appeared by then.
                    eyeProtectPending = true;
                }
            } else if (v == brightnessItem) {
                boolean switchOn = !brightnessItem.isSwitchOn();
                boolean settingResult = mPresenter.setBrightnessFollowSys(switchOn);
                if (settingResult) {
                    brightnessItem.setSwitchChecked(switchOn);
                } else {
                    brightnessPending = true;
                }
            } else if (v == screenItem) {
                boolean switchOn = !screenItem.isSwitchOn();
                // For the remaining rows a refused request simply leaves the switch unchanged,
                // with nothing pending.
                if (mPresenter.setCustomLightUpTime(switchOn)) {
                    screenItem.setSwitchChecked(switchOn);
                }
            } else if (v == turnPageVolumeItem) {
                boolean switchOn = !turnPageVolumeItem.isSwitchOn();
                if (mPresenter.setVolumeKey(switchOn)) {
                    turnPageVolumeItem.setSwitchChecked(switchOn);
                }
            } else if (v == turnPageFullItem) {
                boolean switchOn = !turnPageFullItem.isSwitchOn();
                if (mPresenter.setFullScreenNextPage(switchOn)) {
                    turnPageFullItem.setSwitchChecked(switchOn);
                }
            } else if (v == hideTimeItem) {
                boolean switchOn = !hideTimeItem.isSwitchOn();
                if (mPresenter.setShowTimeBattery(switchOn)) {
                    hideTimeItem.setSwitchChecked(switchOn);
                }
            } else if (v == hideNoteItem) {
                boolean switchOn = !hideNoteItem.isSwitchOn();
                if (mPresenter.setShowPublicNote(switchOn)) {
                    hideNoteItem.setSwitchChecked(switchOn);
                }
            } else if (v == notePrivateItem) {
                boolean switchOn = !notePrivateItem.isSwitchOn();
                if (mPresenter.setNoteDefaultPrivate(switchOn)) {
                    notePrivateItem.setSwitchChecked(switchOn);
                }
            }
        }
    };

    private void initViews(View view) {
        rowSpace = view.findViewById(R.id.setting_row_space);
        eyeProtectItem = view.findViewById(R.id.setting_eye_protect);
        brightnessItem = view.findViewById(R.id.setting_brightness);
        screenItem = view.findViewById(R.id.setting_screen);
        turnPageVolumeItem = view.findViewById(R.id.setting_turn_page_volume);
        turnPageFullItem = view.findViewById(R.id.setting_turn_page_full);
        hideTimeItem = view.findViewById(R.id.setting_hide_time);
        hideNoteItem = view.findViewById(R.id.setting_hide_note);
        notePrivateItem = view.findViewById(R.id.setting_note_private);
        // The style row forwards the tapped style's summary straight to the presenter.
        rowSpace.setListener(new SettingItemRowSpace.OnStyleSelectListener() {
            @Override
            public void onStyleSelected(Config_Read_Summary summary) {
                mPresenter.applyStyle(summary);
            }
        });
        eyeProtectItem.setOnClickListener(clickListener);
        brightnessItem.setOnClickListener(clickListener);
        screenItem.setOnClickListener(clickListener);
        turnPageVolumeItem.setOnClickListener(clickListener);
        turnPageFullItem.setOnClickListener(clickListener);
        hideTimeItem.setOnClickListener(clickListener);
        hideNoteItem.setOnClickListener(clickListener);
        notePrivateItem.setOnClickListener(clickListener);
        // Switches start from the presenter's stored values. Only taps and onResume change them
        // afterwards.
        eyeProtectItem.setSwitchChecked(mPresenter.isProtectEyes());
        brightnessItem.setSwitchChecked(mPresenter.isBrightnessFollowSys());
        screenItem.setSwitchChecked(mPresenter.isCustomLightUpTime());
        turnPageVolumeItem.setSwitchChecked(mPresenter.isVolumeKeyEnabled());
        turnPageFullItem.setSwitchChecked(mPresenter.isFullScreenNextPage());
        hideTimeItem.setSwitchChecked(mPresenter.isHideTimeBattery());
        hideNoteItem.setSwitchChecked(mPresenter.isHidePublicNote());
        notePrivateItem.setSwitchChecked(mPresenter.isNoteDefaultPrivate());
        // In this mode the style row, time/battery row and both note rows are hidden, together
        // with the dividers this code looks up.
        if (mPresenter.isTypeOne()) {
            view.findViewById(R.id.setting_divider_row_space).setVisibility(View.GONE);
            rowSpace.setVisibility(View.GONE);
            view.findViewById(R.id.setting_divider_hide_time).setVisibility(View.GONE);
            hideTimeItem.setVisibility(View.GONE);
            hideNoteItem.setVisibility(View.GONE);
            view.findViewById(R.id.setting_divider_note_private).setVisibility(View.GONE);
            notePrivateItem.setVisibility(View.GONE);
        }
        // Teenager mode hides the two note rows regardless of the mode check above.
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            hideNoteItem.setVisibility(View.GONE);
            notePrivateItem.setVisibility(View.GONE);
        }
    }
}
