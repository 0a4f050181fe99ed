/*
 * Gates push-notification and settings actions on privacy consent, reads the in-app push flags
 * from the general config and the system notification permission, and sends per-book new-release
 * push changes to the server. getSwitchPush and clickSwitchPush combine three conditions: privacy
 * agreed, the in-app push flag, and the system notification switch. Book-news changes go through
 * setPushBookNewsInner, which builds signed parameters and posts them with a submitting dialog;
 * setPushBookNews wraps it to forward the result to a PushBookNewsCallback. The start methods open
 * setting screens from the current activity and do nothing when there is none.
 */
package com.torbedor.iReader.setting.model;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.util.Pair;

import note.NoteUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.torbedor.iReader.setting.ui.fragment.PushSettingFragment;
import com.torbedor.iReader.setting.ui.fragment.ReadSettingFragment;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import privacy.PrivacyDialogHelper;

import app.reader.util.ApiUrlBuilder;

import app.main.NotificationSwitchHelper;

import app.util.NetworkTools;

import push.PushManager;

import java.util.Map;

public class SettingHelper {
    /**
     * 用户是否已经同意隐私协议 NO 则弹出提示框
     */
    public static boolean ensurePrivacyAccepted() {
        if (!PrivacyDialogHelper.isAgreed()) {
            APP.showToast(R.string.tip_not_allow_privacy);
            // On refusal the stored last-shown time of the privacy dialog is cleared before false
            // is returned, so callers only need to check the result.
            PrivacyDialogHelper.resetLastShownTimestamp();
            return false;
        }

        return true;
    }

    /**
     * 阅读 push 总开关是否开启
     */
    public static boolean isPushEnabled() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
    }

    /**
     * 检查 push 统计上报
     */
    public static void checkPushReport() {
        NoteUtils.getInstance().reportPushStatus(APP.getAppContext());
    }

    /**
     * 点击 push 日历提醒
     */
    public static void clickPushCalendar(boolean pushEnabled, boolean calendarSwitchOn) {
        // Only switching the reminder on is refused while push is off; for example (false, true)
        // shows the hint and returns, but (false, false) goes on to the device check and
        // PushManager.
        if (!pushEnabled && calendarSwitchOn) {
            APP.showToast(APP.getString(R.string.tips_open_system_push));
            return;
        }

        if (NetworkTools.isUnknownDevice()) {
            APP.showToast(APP.getString(R.string.network_general_error));
            return;
        }

        // Receives the target state of the calendar reminder, not the current one.
        PushManager.setPushEnabled(calendarSwitchOn);
    }

    /**
     * 点击 push 开关
     */
    public static boolean clickSwitchPush() {
        if (!ensurePrivacyAccepted()) {
            return false;
        }

        // Returns true only when privacy is agreed, the in-app flag was off and system
        // notifications are already allowed; the flag is then turned on and no settings screen
        // opens. If the flag was already on, or the system switch is off, the user is sent to
        // system notification settings and false is returned, even though the flag may have just
        // been switched on.
        if (!isPushEnabled()) {
            ConfigMgr.getInstance().getGeneralConfig().changePush(true);
            if (getSwitchPushSystem()) {
                return true;
            }
        }

        jumpSystemSettingPush();
        return false;
    }

    /**
     * push 开关 是否打开
     */
    public static boolean getSwitchPush() {
        // The && chain short-circuits, so when privacy is not agreed neither the config nor the
        // system switch is read.
        return PrivacyDialogHelper.isAgreed() && isPushEnabled() && getSwitchPushSystem();
    }

    /**
     * push 日历提醒 是否打开
     */
    public static boolean getSwitchPushCalendar() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePushCalendar;
    }

    /**
     * push 开关 的描述
     */
    public static String getSwitchPushDesc(boolean pushEnabled) {
        return APP.getString(pushEnabled ? R.string.push_setting_system_switch_on : R.string.push_setting_system_switch_off);
    }

    /**
     * push 系统开关 是否打开
     */
    public static boolean getSwitchPushSystem() {
        return NotificationSwitchHelper.isNotificationEnabled(APP.getAppContext());
    }

    /**
     * 打开系统 push设置
     */
    public static void jumpSystemSettingPush() {
        NotificationSwitchHelper.openNotificationSettings(APP.getCurrActivity());
    }

    /**
     * 设置书籍上新push
     */
    public static void setPushBookNews(final String bookId, final boolean on, final PushBookNewsCallback listener) {
        // The response data is dropped; only the book id and target state reach the listener, and
        // a null listener silently ignores the outcome.
        setPushBookNewsInner(bookId, on, new IRequestCallback<Object>() {
            @Override
            public void onFailed(NetException exception) {
                if (listener != null) {
                    listener.onFailed(bookId, on, exception);
                }
            }

            @Override
            public void onSuccess(Object data, boolean isCache) {
                if (listener != null) {
                    listener.onSuccess(bookId, on);
                }
            }
        });
    }

    /**
     * 设置书籍上新push
     */
    public static void setPushBookNewsInner(String bookId, boolean on, IRequestCallback<Object> callback) {
        // The push status report is sent only when subscribing, never when unsubscribing.
        if (on) {
            checkPushReport();
        }

        Map<String, String> signParams = ApiUrlBuilder.buildSignedParams(true,
                Pair.create("id", bookId),
                Pair.create("isNotice", on ? "1" : "0"));

        // The dialog setting is made on the shared NetHelper instance just before posting, so it
        // applies to this request.
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.tip_submit));
        NetHelper.getInstance().post(URL.URL_SET_SETTING_BOOKNEWS, signParams, callback);
    }

    /**
     * 首页设置
     */
    public static void startHomeSetting(Bundle bundle) {
        Activity act = APP.getCurrActivity();
        if (act == null) {
            return;
        }

        PluginRely.startActivityOrFragment(act, PluginUtil.makeClassUrl(HomeSettingFragment.class), bundle);
    }

    /**
     * 首页设置
     */
    public static void startHomeSettingForResult(Bundle bundle, int requestCode) {
        Activity act = APP.getCurrActivity();
        if (act == null) {
            return;
        }

        PluginRely.startActivityOrFragmentForResult(act, PluginUtil.makeClassUrl(HomeSettingFragment.class), bundle, requestCode, false);
    }

    /**
     * push 设置
     * @param act 上下文
     */
    public static void startPushSetting(final Activity act) {
        // The privacy check runs before login, so an unconsenting user never sees the login flow;
        // the fragment opens only once doAfterLogin runs the callback with the passed activity.
        if (!ensurePrivacyAccepted()) {
            return;
        }

        PluginRely.doAfterLogin(act, new Runnable() {
            @Override
            public void run() {
                PluginRely.startActivityOrFragment(act, PluginUtil.makeClassUrl(PushSettingFragment.class), null);
            }
        });
    }

    /**
     * 阅读设置
     */
    public static void startReadSettingForResult(Bundle bundle, int requestCode) {
        Activity act = APP.getCurrActivity();
        if (act == null) {
            return;
        }

        PluginRely.startActivityOrFragmentForResult(act, PluginUtil.makeClassUrl(ReadSettingFragment.class), bundle, requestCode, false);
    }

    /**
     * Subclasses must implement onSuccess; the default onFailed shows the server or network error
     * as a toast with a generic failure text.
     */
    public static abstract class PushBookNewsCallback {
        public void onFailed(String bookId, boolean on, NetException e) {
            NetHelper.handleFailedByToast(null, e, APP.getString(R.string.tips_setting_fail));
        }

        public abstract void onSuccess(String bookId, boolean on);
    }
}
