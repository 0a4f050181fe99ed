/*
 * Builds click events for the login screen and hands each one to EventTracker.track. Each method
 * fills a fresh EventInfo with report_type click plus a fixed resource type and name, so nothing
 * is shared between calls.
 */
package account;

import com.torbedor.iReader.Platform.Collection.EventInfo;

import event.EventTracker;

public class LoginEventReporter {
    public static void reportLogin(boolean isPwdLogin, String channel) {
        EventInfo info = new EventInfo();
        info.report_type = "click";
        if (isPwdLogin) {
            info.res_type = "a_phone_pwd";
            info.res_name = "手机号密码登录";

        } else {
            info.res_type = "a_phone_code";
            info.res_name = "手机号验证码登录按钮";

        }
        // The channel lands in res_id, which only this password-or-code event sets.
        info.res_id = channel;
        EventTracker.track(info);
    }

    public static void reportWechatLogin() {
        EventInfo info = new EventInfo();
        info.report_type = "click";
        info.res_type = "a_wechat_sign_in";
        info.res_name = "微信登录";
        EventTracker.track(info);
    }

    public static void reportIncognito() {
        EventInfo info = new EventInfo();
        info.report_type = "click";
        info.res_type = "a_incognito";
        info.res_name = "随便逛逛";
        EventTracker.track(info);
    }
}
