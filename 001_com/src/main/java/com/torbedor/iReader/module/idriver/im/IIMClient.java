/*
 * Contract for an IM client: it is set up with an application context and a connection listener,
 * then logs in and out, with the async forms reporting through IMCallBack. It also answers user
 * and login-state queries and unread counts, and fetches group info for one or several ids through
 * request callbacks.
 */
package com.torbedor.iReader.module.idriver.im;

import android.content.Context;

import com.torbedor.iReader.module.idriver.im.bean.GroupInfo;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.netHelper.IRequestCallback;

import java.util.List;

public interface IIMClient {

    void clearCache();

    void logoutAsync(boolean manual, IMCallBack callBack);

    int logoutSync(boolean manual);

    void init(Context appCtx, IIMConnectionListener connectionListener);

    String getLogFilePath();

    String getImUserName(String username, boolean book);

    boolean isInit();

    boolean isLogin();

    String getCurUserName();

    void getGroupInfo(String groupId, IRequestCallback<GroupInfo> requestCallback);

    @VersionCode(20100)
    void getGroupInfo(List<String> groupIds, IRequestCallback<List<GroupInfo>> requestCallback);

    void login(String username, String isbn, IMCallBack callBack);

    @Deprecated
    boolean changeAppKey(String appKey);

    int getUnreadMsgCount();
}
