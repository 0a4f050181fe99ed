/*
 * Wraps three account requests: user info via HttpRequest3 with a signed parameter map, reporting
 * to one settable UserInfoCallback, plus a paged company list and a WeChat unbind via PluginRely,
 * each reporting to a callback passed per call. Each request stores its handle in a field so the
 * matching cancel method can stop the most recent one. The static parseUserInfo writes profile and
 * company data into Account on a code 0 reply and otherwise records the code and message in a
 * bundle. The page field is state shared between requestCompanyList and buildCompanyListUrl.
 */
package account;

import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.model.CompanyList;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;

import app.dorsalor.JsonResponse;
import app.promo.PopupDispatcher;
import app.reader.util.ApiUrlBuilder;
import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 用户信息管理器。
 * <p>
 * 封装了用户信息、公司列表、取消绑定相关请求。
 */
public class UserInfoManager {
    /**
     * Read when each event arrives, so replacing it after sending changes who receives pending
     * results.
     */
    public UserInfoCallback userInfoCallback;
    /**
     * Holds only the most recent user info request; earlier ones are no longer reachable for
     * cancelling.
     */
    public HttpRequest3 userInfoTask;
    /**
     * Handle of the latest company list request, replaced on each requestCompanyList call.
     */
    public PluginRely.HttpChannelContainer companyListChannel;
    /**
     * Handle of the latest unbind request, replaced on each requestUnbindWx call.
     */
    public PluginRely.HttpChannelContainer unbindChannel;
    /**
     * Last page requested; starts at 0, set to 1 on a fresh load and incremented on load-more.
     */
    public int page = 0;

    /**
     * Result of the WeChat unbind request: onSuccess carries the server code and message, onError
     * a message for display.
     */
    public interface UnbindCallback {
        void onSuccess(int code, String msg);

        void onError(String msg);
    }

    /**
     * Result of one company list page; loadMore echoes the flag passed to requestCompanyList.
     */
    public interface CompanyListCallback {
        void onCompanyList(CompanyList companyList, boolean loadMore);

        void onFailure(boolean loadMore);
    }

    /**
     * 取消用户信息请求
     */
    public void cancelUserInfoRequest() {
        if (userInfoTask != null) {
            userInfoTask.cancel();
        }
    }

    /**
     * 取消公司列表请求
     */
    public void cancelCompanyListRequest() {
        if (companyListChannel != null) {
            companyListChannel.cancel();
        }
    }

    /**
     * 取消解绑请求
     */
    public void cancelUnbindRequest() {
        if (unbindChannel != null) {
            unbindChannel.cancel();
        }
    }

    /**
     * 请求用户信息
     */
    public void requestUserInfo() {
        // Signs the token, IMEI, timestamp and common parameters, then hands the map to
        // removeCommonParams; the sign value is already computed at that point.
        Map<String, String> params = buildSignedParams();
        ApiUrlBuilder.removeCommonParams(params);
        userInfoTask = new HttpRequest3(new HttpEventListener2() {
            @Override
            public void onHttpEvent(int id, Object param) {
                // 5：收到响应；0：请求失败
                switch (id) {
                    case 5: {
                        String responseStr = (String) param;
                        handleUserInfoResponse(responseStr);
                        break;
                    }
                    // jsonCode -1 marks a transport failure, distinct from any code parsed by
                    // parseUserInfo, whose default is 0.
                    case 0: {
                        if (userInfoCallback != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("jsonCode", -1);
                            userInfoCallback.onResult(false, bundle);
                        }
                        break;
                    }
                }
            }
        });

        // Fires after the listener is built but before sendRequest, so it precedes any result.
        if (userInfoCallback != null) {
            userInfoCallback.onStart();
        }

        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO);
        userInfoTask.sendRequest(url, params);
    }

    /**
     * 请求公司列表
     */
    public void requestCompanyList(NetProxy.CacheMode cacheMode, final boolean loadMore, final CompanyListCallback callback) {
        // Example: a fresh load requests page 1, and two load-more calls then request pages 2 and
        // 3; a load-more before any fresh load requests page 1, since page starts at 0.
        if (loadMore) {
            page++;
        } else {
            page = 1;
        }
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int id, Object param, Object... userObject) {
                // Only id 5 carries a body; id 0 reports failure through onFailure and any other
                // id is ignored.
                if (id != 5) {
                    if (id == 0) {
                        dispatchCompanyList(callback, loadMore);
                    }
                    return;
                }
                try {
                    JsonResponse jsonResponse = JsonResponse.fromObjectBody(String.valueOf(param));
                    // A successful code without an object body also counts as failure.
                    if (jsonResponse.isSuccess() && jsonResponse.objectBody != null) {
                        // Deserialized with fastjson into CompanyList; a parse exception falls
                        // through to the catch and reports failure.
                        CompanyList companyList = com.alibaba.fastjson.JSON.parseObject(jsonResponse.objectBody.toString(), CompanyList.class);
                        if (callback != null) {
                            callback.onCompanyList(companyList, loadMore);
                        }
                    } else {
                        dispatchCompanyList(callback, loadMore);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dispatchCompanyList(callback, loadMore);
                }
            }
        };

        String url = buildCompanyListUrl();
        // Request type comes from the caller's cache mode; the returned channel is kept for
        // cancelCompanyListRequest.
        companyListChannel = PluginRely.getUrlString(cacheMode.getRequstType(), url, listener, null);
    }

    /**
     * 处理用户信息响应
     */
    public boolean handleUserInfoResponse(String responseStr) {
        // On success the bundle reaches the callback empty, since parseUserInfo fills it only on
        // failure.
        Bundle bundle = new Bundle();
        boolean success = parseUserInfo(responseStr, bundle);

        if (userInfoCallback != null) {
            userInfoCallback.onResult(success, bundle);
        }
        return success;
    }

    /**
     * 设置用户信息回调
     */
    public void setUserInfoCallback(UserInfoCallback callback) {
        this.userInfoCallback = callback;
    }

    /**
     * 请求解绑微信
     */
    public void requestUnbindWx(final UnbindCallback callback) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int id, Object param, Object... userObject) {
                if (id != 5) {
                    if (id == 0) {
                        // Chooses the network error text when PluginRely reports no network,
                        // otherwise the generic unbind failure text.
                        String msg = PluginRely.isNetInvalid() ? com.torbedor.iReader.app.APP.getString(R.string.network_general_error)
                                : com.torbedor.iReader.app.APP.getString(R.string.account_safety_desc_unbind_wx_fail);
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }
                    return;
                }
                try {
                    JsonResponse jsonResponse = JsonResponse.fromObjectBody(String.valueOf(param));
                    // Server code and message pass through unchanged on success; on a failing code
                    // only the message reaches onError.
                    if (jsonResponse.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess(jsonResponse.code, jsonResponse.msg);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(jsonResponse.msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(com.torbedor.iReader.app.APP.getString(R.string.account_safety_desc_unbind_wx_fail));
                    }
                }
            }
        };

        String unbindUrl = buildUnbindWxUrl();
        // Sent with the NET_ONLY request type whatever the caller's situation; the channel is kept
        // for cancelUnbindRequest.
        unbindChannel = PluginRely.getUrlString(NetProxy.CacheMode.NET_ONLY.getRequstType(), unbindUrl, listener, null);
    }

    /**
     * Reports failure for the given mode; used for transport errors, unsuccessful replies and
     * parse exceptions alike.
     */
    private void dispatchCompanyList(CompanyListCallback callback, boolean loadMore) {
        if (callback != null) {
            callback.onFailure(loadMore);
        }
    }

    private String buildUnbindWxUrl() {
        StringBuilder stringBuilder = new StringBuilder(URL.URL_UNBIND_WX).append("platform=").append("weixin");
        return PluginRely.appendURLParamWithSign(stringBuilder.toString(), "platform", "usr");
    }

    private String buildCompanyListUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: page 3 yields URL_COMPANY_LIST followed directly by page=3, with no separator
        // inserted here, before signing with the names page and usr.
        String pageStr = "page=" + page;
        stringBuilder.append(URL.URL_COMPANY_LIST + pageStr);
        return PluginRely.appendURLParamWithSign(stringBuilder.toString(), "page", "usr");
    }

    /**
     * 构建包含 token/imei/timestamp/签名 的参数
     */
    public Map<String, String> buildSignedParams() {
        // TreeMap keeps keys sorted, so getSortedParamStr builds the same string for the same
        // values whatever the insertion order.
        SortedMap<String, String> stringStringSortedMap = new TreeMap<>();
        stringStringSortedMap.put("token", Account.getInstance().getToken());
        stringStringSortedMap.put("imei", DeviceInfor.getIMEI());
        stringStringSortedMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        ApiUrlBuilder.addCommonParams(stringStringSortedMap, false, false);

        String s = com.torbedor.iReader.tools.Util.getSortedParamStr(stringStringSortedMap);
        // sign is added after the string is built, so it is not part of the signed text; the
        // returned map is this same TreeMap.
        stringStringSortedMap.put("sign", Account.getInstance().encryptWithPrivateKey(s));
        return stringStringSortedMap;
    }

    /**
     * Used by handleUserInfoResponse. On code 0 with body and usrMsg it passes any welfare object
     * to PopupDispatcher.handleOldUser, copies profile fields and companyInfo into Account, stores
     * the uin, and returns true without touching bundle. Otherwise it returns false and writes
     * jsonCode and jsonMsg into bundle when bundle is non-null.
     */
    public static boolean parseUserInfo(String responseStr, Bundle bundle) {
        String jsonMsg = "";
        // Stays 0 if the JSON cannot be read, so an unreadable reply reports jsonCode 0 with an
        // empty jsonMsg.
        int jsonCode = 0;
        try {
            JSONObject obj = new JSONObject(responseStr);
            jsonCode = obj.getInt("code");
            JSONObject bodyObj = null;
            JSONObject usrMsgObj = null;
            if (jsonCode == 0) {
                // A code 0 reply lacking body or usrMsg throws here or at usrMsg and also ends
                // with jsonCode 0 and an empty jsonMsg.
                bodyObj = obj.getJSONObject("body");
                if (null != bodyObj) {
                    JSONObject welfare = bodyObj.optJSONObject("welfare");
                    if (null != welfare) {
                        PopupDispatcher.handleOldUser(welfare.toString());
                    }
                    usrMsgObj = bodyObj.getJSONObject("usrMsg");
                    if (null != usrMsgObj) {
                        String usrName = usrMsgObj.optString("nick");
                        String logo = usrMsgObj.optString("avatar");
                        String bindPhone = usrMsgObj.optString("bindPhone");
                        String bindWechat = usrMsgObj.optString("bindWechat");
                        boolean haspwd = usrMsgObj.optBoolean("havePwd");
                        String uin = usrMsgObj.optString("zyeid");
                        String displayName = "";
                        String displayZyName = "";
                        String responsiblePerson = "";
                        String companyUserName = "";
                        String endDate = "";
                        String suborderNo = "";
                        boolean offSwitches = false;
                        int communitySwitch = 0;
                        String biCompanyId = "";
                        String companyName = "";
                        int privilegeBug = 0;
                        boolean imFlag = true;
                        String appKey = "";
                        int imStatus = 0;
                        // Defaults used when companyInfo is absent: empty strings, zero counts,
                        // offSwitches false, imFlag true and historySource 1.
                        int historySource = 1;

                        JSONObject companyInfo = usrMsgObj.optJSONObject("companyInfo");
                        if (null != companyInfo) {
                            displayName = companyInfo.optString("displayName", "");
                            displayZyName = companyInfo.optString("displayZyName", "");
                            responsiblePerson = companyInfo.optString("companyUser", "");
                            suborderNo = companyInfo.optString("companyUserName", "");
                            companyUserName = companyInfo.optString("companyUserName", "");
                            endDate = companyInfo.optString("expireTime", "");
                            offSwitches = companyInfo.optBoolean("offSwitches", false);
                            communitySwitch = companyInfo.optInt("communitySwitch", 0);
                            biCompanyId = companyInfo.optString("companyId", "");
                            companyName = companyInfo.optString("shortName", "");
                            privilegeBug = companyInfo.optInt("privilegeCount", 0);
                            historySource = companyInfo.optInt("recommendSource", 1);
                            JSONObject imInfoObject = companyInfo.optJSONObject("imInfo");
                            // imFlag reflects only whether imInfo is present inside companyInfo;
                            // with no companyInfo at all it stays true.
                            if (null != imInfoObject) {
                                imFlag = true;
                                appKey = imInfoObject.optString("appKey", "");
                                imStatus = imInfoObject.optInt("imStatus", 0);
                            } else {
                                imFlag = false;
                            }
                        }
                        // Keys mirror the server field names, not the local variable names; for
                        // example companyName is stored under shortName and privilegeBug under
                        // privilegeCount.
                        Bundle companyBundle = new Bundle();
                        companyBundle.putString("displayName", displayName);
                        companyBundle.putString("displayZyName", displayZyName);
                        companyBundle.putString("companyUser", responsiblePerson);
                        companyBundle.putString("companyUserName", suborderNo);
                        companyBundle.putString("companyUserName", companyUserName);
                        companyBundle.putString("expireTime", endDate);
                        companyBundle.putBoolean("offSwitches", offSwitches);
                        companyBundle.putString("companyId", biCompanyId);
                        companyBundle.putString("shortName", companyName);
                        companyBundle.putInt("privilegeCount", privilegeBug);
                        companyBundle.putInt("recommendSource", historySource);
                        companyBundle.putInt("communitySwitch", communitySwitch);
                        companyBundle.putBoolean("imFlag", imFlag);
                        companyBundle.putString("appKey", appKey);
                        companyBundle.putInt("imStatus", imStatus);
                        // Keeps Account's current user name; setUser on the next line stores the
                        // zyeid value as uin under that same name.
                        Account.getInstance().updateAccountInfo(Account.getInstance().getUserName(), logo, usrName, bindPhone, haspwd, bindWechat, null, companyBundle);
                        Account.getInstance().setUser(Account.getInstance().getUserName(), uin);
                        return true;
                    }
                }
            } else {
                // Only a non-zero code reads msg; a code 0 reply that fails later keeps jsonMsg
                // empty.
                jsonMsg = obj.optString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bundle != null) {
            bundle.putInt("jsonCode", jsonCode);
            bundle.putString("jsonMsg", jsonMsg);
        }
        return false;
    }
}
