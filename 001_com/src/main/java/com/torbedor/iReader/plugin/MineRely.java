/*
 * Gives plugin code static access to the host app's account, avatar, URL and guide services. Most
 * methods pass straight through to a singleton. buildSignMap fills a caller's map with user name,
 * session token and timestamp, then signs the sorted parameters under the RequestJson keys.
 * Several methods have empty bodies or return a fixed null or false.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import avatar.AvatarFrame;
import avatar.AvatarManager;

import guide.GuideManager;

public class MineRely {

    @VersionCode(730)
    public static Bundle getMineActivityData() {
        // Always null, so callers must handle a missing bundle.
        return null;
    }

    @VersionCode(730)
    public static void clearMineActNew() {
    }

    @VersionCode(730)
    public static void fetchMineActivity(PluginRely.IPluginHttpListener httpListener, Object... params) {
    }

    @VersionCode(730)
    public static void startMyBookList(Activity ct) {
    }

    @VersionCode(730)
    public static String getConversionUrl(String url) {
        // Appends the unsigned parameters first; URL.toConversion then receives the extended URL.
        return URL.toConversion(URL.appendURLParamNoSign(url));
    }

    @VersionCode(730)
    public interface IRequestListener {
        void onLoadComplete();
    }

    @Deprecated
    @VersionCode(730)
    public static void setAvatarRequestListener(IRequestListener listener) {
        AvatarManager.getInstance().setRequestListener(listener);
    }

    // 这里只返回了账号头像
    @VersionCode(730)
    public static String getUserAvatar() {
        return Account.getInstance().getAvatar();
    }

    @VersionCode(730)
    public static boolean isShowMsgRedPoint() {
        return false;
    }

    @VersionCode(730)
    public static void requestNewMsgNum() {
    }

    @VersionCode(730)
    public static void saveMsgNum(int num) {
    }

    @VersionCode(730)
    public static void setRedPointLastUpdateTime(String time) {
    }

    @VersionCode(730)
    public static void buildSignMap(Map param) {
        // Writes into the caller's map in place, so any keys the caller added beforehand are part
        // of the signed string.
        param.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
        param.put(RequestJson.USER_SSID, Account.getInstance().getToken());
        String timestamp = String.valueOf(System.currentTimeMillis());
        param.put(RequestJson.TIMESTAMP, timestamp);
        String sign = Util.getSortedParamStr(param);
        // The sign is the sorted parameter string encrypted with the account's private key, so it
        // changes with every timestamp.
        sign = Account.getInstance().encryptWithPrivateKey(sign);
        param.put(RequestJson.SIGN, sign);
    }

    @Deprecated
    @VersionCode(730)
    public static String getAvatarFrameUrl() {
        AvatarFrame avatarFrame = AvatarManager.getInstance().getAvatarFrame();
        // Returns null both when no frame is set and when the frame reports itself invalid.
        if (avatarFrame != null && avatarFrame.isValid()) {
            return avatarFrame.url;
        }

        return null;
    }

    @VersionCode(730)
    public static void uploadTasks() {
    }

    /**
     * 全局注册账号变化
     */
    @VersionCode(730)
    public static void addGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().addAccountChangeCallback(callback);
    }

    @VersionCode(730)
    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().removeAccountChangeCallback(callback);
    }

    @VersionCode(730)
    public static void logout() {
        Account.getInstance().logout();
    }

    @VersionCode(730)
    public class RequestJson {
        public static final String USER_NAME = "user_name";
        public static final String USER_SSID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
    }

    @VersionCode(730)
    public class ResponseJson {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String PHONE = "phone";
        public static final String SEX = "SEX";
    }

    @VersionCode(730)
    public static boolean needShowGuideForNewUser(String readSource) {
        // The new-user and old-user checks differ only in the id passed to
        // GuideManager.shouldShow.
        return GuideManager.shouldShow(readSource, 1001);
    }

    @VersionCode(730)
    public static boolean needShowGuideForOldUser(String readSource) {
        return GuideManager.shouldShow(readSource, 1002);
    }
}
