/*
 * Connects the reading-settings fragment to the read config: every setter except setProtectEyes
 * writes through configChanger, and the getters read ConfigMgr's read config. Setters that affect
 * an open reader mark a field in changeRecorder and call setResultWithData, so the caller can
 * learn what changed. Four boolean flags flip on each toggle, so an even number of toggles cancels
 * out, and onDestroy logs an event only for flags left set. onCreate must run before any setter,
 * because it creates configChanger and changeRecorder and reads the night-mode and type arguments.
 */
package settings.presenter;

import android.os.Bundle;

import app.permission.PermissionUtils;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.setting.bean.ReadSettingChangeRecorder;
import com.torbedor.iReader.setting.ui.fragment.ReadSettingFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import tracking.BrightnessLogger;

public class ReadSettingPresenter extends FragmentPresenter<ReadSettingFragment> {

    public boolean nightMode = false;
    public boolean isTypeOne = false;

    /**
     * Toggled rather than set, so switching a setting on and back off leaves the flag false and
     * nothing is logged.
     */
    public boolean brightnessChanged = false;
    public boolean timeBatteryChanged = false;
    public boolean publicNoteChanged = false;
    public boolean notePrivateChanged = false;

    public ConfigChanger configChanger;
    public ReadSettingChangeRecorder changeRecorder;

    public ReadSettingPresenter(ReadSettingFragment fragment) {
        super(fragment);
    }

    public boolean setBrightnessFollowSys(boolean enable) {
        // Enabling needs write-settings permission; without it the activity shows its
        // system-settings prompt, and false tells the caller the change was not made.
        if (enable && !PermissionUtils.canWriteSettings(getView().getActivity())) {
            ((ActivityBase) getView().getActivity()).showSystemSettingConfimAlert();
            return false;
        }
        configChanger.enableBrightnessFollowSys(enable);
        changeRecorder.brightnessFollowSysChanged = true;
        getView().setResultWithData();
        brightnessChanged = !brightnessChanged;
        return true;
    }

    public boolean setShowPublicNote(boolean show) {
        // The argument is negated, so passing true calls enableShowPublicNote(false); this matches
        // isHidePublicNote, which negates the stored flag.
        configChanger.enableShowPublicNote(!show);
        publicNoteChanged = !publicNoteChanged;
        return true;
    }

    public boolean setShowTimeBattery(boolean show) {
        // Negated like setShowPublicNote, pairing with isHideTimeBattery.
        configChanger.enableShowTimeBattery(!show);
        timeBatteryChanged = !timeBatteryChanged;
        return true;
    }

    public boolean setNoteDefaultPrivate(boolean show) {
        configChanger.enableNoteDefaultPrivate(show);
        notePrivateChanged = !notePrivateChanged;
        return true;
    }

    public boolean setProtectEyes(boolean protectEyes) {
        // Returns true when protect-eyes was on before the call or is on after it; the result is
        // false only if it was off and stayed off.
        boolean oldValue = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        Util.changeProtectEyesMIUILocal(protectEyes);
        boolean hasReset = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        return oldValue || hasReset;
    }

    public void applyStyle(Config_Read_Summary summary) {
        if (summary == null) {
            return;
        }
        // The user theme is neither restyled nor re-laid out, but it is still recorded below as
        // the chosen summary.
        if (!summary.file.equalsIgnoreCase("theme_user")) {
            configChanger.styleTo(summary.file);
            // The layout switch passes 0 and the render config that the changer holds after
            // styleTo.
            ConfigMgr.getInstance().getReadConfig()
                    .changeLayoutTo(summary.file, 0, configChanger.getRenderConfig());
        }
        changeRecorder.rowSpaceChanged = true;
        changeRecorder.summary = summary;
        getView().setResultWithData();
    }

    public boolean setCustomLightUpTime(boolean custom) {
        // Custom means exactly 12000 and off stores 0; isCustomLightUpTime tests for 12000, so any
        // other stored value reads as not custom.
        configChanger.customLightUpTimeTo(custom ? 12000 : 0);
        return true;
    }

    public boolean setFullScreenNextPage(boolean enable) {
        configChanger.enableFullScreenNextPage(enable);
        changeRecorder.fullScreenTurnPageChanged = true;
        getView().setResultWithData();
        return true;
    }

    public boolean setVolumeKey(boolean enable) {
        configChanger.enableVolumeKey(enable);
        changeRecorder.volumeTurnPageChanged = true;
        getView().setResultWithData();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configChanger = new ConfigChanger();
        changeRecorder = new ReadSettingChangeRecorder();
        // Without arguments both flags stay false, and 1 is the only type value that sets
        // isTypeOne.
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            nightMode = bundle.getBoolean("isNightMode", false);
            int type = bundle.getInt("type", 0);
            isTypeOne = type == 1;
        }
    }

    public boolean isHidePublicNote() {
        return !ConfigMgr.getInstance().getReadConfig().mEnableShowPublicNote;
    }

    public boolean isHideTimeBattery() {
        return !ConfigMgr.getInstance().getReadConfig().mEnableShowTimeBattery;
    }

    public boolean isNoteDefaultPrivate() {
        return ConfigMgr.getInstance().getReadConfig().mEnableNoteDefaultPrivate;
    }

    public boolean isProtectEyes() {
        return ConfigMgr.getInstance().getReadConfig().mProtectEyes;
    }

    public ReadSettingChangeRecorder getChangeRecorder() {
        return changeRecorder;
    }

    public boolean isBrightnessFollowSys() {
        return ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys();
    }

    public boolean isCustomLightUpTime() {
        return ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime == 12000;
    }

    public boolean isFullScreenNextPage() {
        return ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
    }

    public boolean isVolumeKeyEnabled() {
        return ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each event reads the config at destroy time, so it records the final state rather than
        // each toggle.
        if (brightnessChanged) {
            boolean enable = isBrightnessFollowSys();
            String btnName = (enable ? "设置亮度随系统开" : "亮度跟随系统设置关");
            BrightnessLogger.logEvent(getView().getEventPageUrl(), "", enable ? "setting_lightby_system_on" : "setting_lightby_system_off", btnName);
        }

        if (timeBatteryChanged) {
            // Here show is true when the hide option is on, since isHideTimeBattery negates the
            // stored flag.
            boolean show = isHideTimeBattery();
            String btnName = (show ? "隐藏时间电量开启" : "隐藏时间电量关闭");
            BrightnessLogger.logEvent(getView().getEventPageUrl(), "", show ? "hide_time_battery_on" : "hide_time_battery_off", btnName);
        }

        if (publicNoteChanged) {
            boolean show = isHidePublicNote();
            String btnName = (show ? "阅读设置-阅读页隐藏他人批注-开" : "阅读设置-阅读页隐藏他人批注-关");
            BrightnessLogger.logEvent(getView().getEventPageUrl(), "", show ? "hide_note_on" : "hide_note_off", btnName);
        }

        if (notePrivateChanged) {
            boolean show = isNoteDefaultPrivate();
            String btnName = (show ? "阅读设置-发表批注默认为私密-开" : "阅读设置-发表批注默认为私密-关");
            BrightnessLogger.logEvent(getView().getEventPageUrl(), "", show ? "setting_note_private_on" : "setting_note_private_off", btnName);
        }
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isTypeOne() {
        return isTypeOne;
    }

}
