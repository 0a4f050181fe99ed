/*
 * Shared base for account network tasks. Its static helpers build the encrypted and signed request
 * parameters, and handleLoginResponse turns a server login reply into saved account state.
 * Subclasses fill a parameter map, add the encrypted password with putEncryptedPassword, sign last
 * with putSignature or putAccountSignature, and post it. The reply string goes to
 * processLoginResult, which reads the instance's callback, checkOnly flag and loginType, then
 * copies the error code and message into resultCode and resultMsg. A static lastRequestTime,
 * shared by every instance and compared with each task's ownRequestTime, makes only the task that
 * most recently called reset count as active, so older replies can be dropped.
 */
package account;

import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.netHelper.NetData;

import java.util.Map;

import org.json.JSONObject;

import app.promo.PopupDispatcher;
import app.util.AesCrypto;
import app.util.RsaUtil;
import app.util.StringUtil;
import privacy.PrivacyDialogHelper;

public abstract class AccountTaskBase implements Resettable
{
    /**
     * Login method values passed to handleLoginResponse as method; on success the value is stored
     * under loginLastType.
     */
    public static final int LOGIN_TYPE_PHONE = 1;
    public static final int LOGIN_TYPE_PASSWORD = 2;
    public static final int LOGIN_TYPE_THIRD = 3;
    @VersionCode(11200)
    public static final int LOGIN_TYPE_OTHER = 4;

    // ==================== 公共状态字段 ====================

    /** 并发控制：记录最后一次请求的时间 */
    public static long lastRequestTime;
    /** 自身请求的时间戳 */
    public long ownRequestTime;

    /** 账户变更监听器 */
    public IAccountChangeCallback accountCallback;

    /** 监听器拒绝切换账号时，是否按账号未变视为成功 */
    public boolean checkOnly;

    /** 登录结果码 */
    public int resultCode;

    /** 登录结果消息 */
    public String resultMsg;

    /** 登录方式类型 */
    public int loginType;

    /**
     * Base64 public key handed to RsaUtil.encryptWithPublicKey to wrap the random AES key
     * generated in putEncryptedPassword.
     */
    private static final String RSA_PUBLIC_KEY_BASE64 =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDK4eB6nUMQKpRJim9NFCTHgkQMDFIkW181RHhsqYq1hf5ZmHkyDdlDKZJJB8rpnAfZZV4VkX+PNli/+F0OZr7H/0bXmqUqchvb0ZyfB1D2YzQ8gReUHyo+s/IWfHA0xcHqN/leLF7zIarBn6guIE+Fspjn7Fgp5fYit0Uvuy/PSQIDAQAB";

    // ==================== 公共静态工具方法 ====================

    /**
     * 用 RSA 公钥加密密码字段。
     * 流程：JSON({"password":pwd}) → AES加密 → RSA公钥加密AES密钥 → data=JSON({"aesKey":"...","data":"..."})
     */
    public static void putEncryptedPassword(Map<String, String> data, String password) {
        // Any exception is only printed, so on failure the map is left without a data entry, and
        // callers still sign and post it.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("password", password);
            String jsonString = jsonObject.toString();
            // A fresh AES key per call: the password JSON is encrypted with it, and the key itself
            // is RSA-encrypted so both travel together in one data field.
            String aesKey = AesCrypto.generateKey();
            String aesKeyEncrypted = RsaUtil.encryptWithPublicKey(aesKey, RSA_PUBLIC_KEY_BASE64);
            JSONObject dataObject = new JSONObject();
            dataObject.put("aesKey", aesKeyEncrypted);
            dataObject.put("data", AesCrypto.encryptString(jsonString, aesKey));
            // The password never enters the map in plain form; only the JSON holding aesKey and
            // data is stored, under the key data.
            data.put("data", dataObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 计算签名（无用户Token时使用）*/
    public static void putSignature(Map<String, String> data) {
        // The timestamp is added before the sorted parameter string is built, so the hash covers
        // it; sign is added afterward and is not part of its own input. Call this after all other
        // parameters are in the map, otherwise later ones are unsigned.
        long timestamp = System.currentTimeMillis();
        data.put("timestamp", String.valueOf(timestamp));
        data.put("sign", Security.hash(Util.getSortedParamStr(data)));
    }

    /** 计算签名（携带用户Token时使用） */
    public static void putAccountSignature(Map<String, String> data) {
        long timestamp = System.currentTimeMillis();
        data.put("timestamp", String.valueOf(timestamp));
        String paramStr = Util.getSortedParamStr(data);
        // Unlike putSignature, the sorted string is encrypted with the current account's private
        // key instead of hashed; PasswordResetTask uses this after adding userName and token.
        data.put("sign", Account.getInstance().encryptWithPrivateKey(paramStr));
    }

    public static void markRequestTime() {
        // Locks the class, the same monitor isActive and reset use, so the shared timestamp is
        // read and written consistently across threads. Setting it makes every task whose
        // ownRequestTime differs report inactive.
        synchronized (AccountTaskBase.class) {
            lastRequestTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * 处理登录响应 JSON，成功时保存用户信息并返回 true。
     *
     * @param jsonStr    服务器返回的 JSON
     * @param outBundle  若不为 null，写入 jsonCode/jsonMsg（失败时有错误信息）
     * @param listener   不为 null 时校验是否允许切换账号
     * @param loginOnly  监听器拒绝时，若为 true 则账号未变（或任一账号为空）视为成功
     * @param method     登录方式常量（LOGIN_TYPE_PHONE 等）
     * @return 登录是否成功
     */
    public static boolean handleLoginResponse(String jsonStr, Bundle outBundle,
                                              IAccountChangeCallback listener,
                                              boolean loginOnly, int method) {
        // When parsing throws, outBundle receives the parse error code and this empty
        // message.
        String errorMsg = "";
        // Starts at 0; it is overwritten with the server code or the parse error code before
        // outBundle is filled.
        int errorCode = 0;
        try {
            NetData result = NetData.parse(jsonStr);
            errorCode = result.code;
            // On a non-OK code only msg is kept, and control falls through to the outBundle block
            // below.
            if (result.isCodeOk()) {
                JSONObject body = result.body;
                String userName = body.optString("userName");

                // 处理福利数据
                JSONObject checkInObj = body.optJSONObject("welfare");
                if (checkInObj!=null){
                    PopupDispatcher.handleOldUser(checkInObj.toString());
                }
                String t = body.optString("token");
                // usrMsg is read without a null check; if it is absent, the next call on user
                // throws and the catch reports CODE_ERROR_JSON_PARSE.
                JSONObject user = body.optJSONObject("usrMsg");
                String nickName = user.optString("nick");
                String userHead = user.optString("avatar");
                String phoneNum = user.optString("bindPhone");
                String weChatName = user.optString("bindWechat");
                boolean isSetPassword = user.optBoolean("havePwd");
                String zyeid = user.optString("zyeid", "");

                // 处理企业用户数据
                JSONObject company = user.optJSONObject("companyInfo");
                // Company fields go into this bundle, which stays empty when companyInfo is absent
                // and is passed to updateAccountInfo either way.
                Bundle bundle = new Bundle();
                if (company != null) {
                    String companyUser = company.optString("displayName", "");
                    String companyUserZyName = company.optString("displayZyName", "");
                    String companyUserName = company.optString("companyUser", "");
                    String companyHeader = company.optString("companyUserName", "");
                    String companyfooter = company.optString("companyUserName", "");
                    String companyExpireTime = company.optString("expireTime", "");
                    boolean isCompanyOffSwitches = company.optBoolean("offSwitches", false);
                    int communitySwitch = company.optInt("communitySwitch", 0);
                    String shortName = company.optString("shortName", "");
                    String companyId = company.optString("companyId", "");
                    int recommendSource = company.optInt("recommendSource", 1);
                    bundle.putString("displayName", companyUser);
                    bundle.putString("displayZyName", companyUserZyName);
                    bundle.putString("companyUser", companyUserName);
                    bundle.putString("companyUserName", companyHeader);
                    bundle.putString("companyUserName", companyfooter);
                    bundle.putString("expireTime", companyExpireTime);
                    bundle.putBoolean("offSwitches", isCompanyOffSwitches);
                    bundle.putString("companyId", companyId);
                    bundle.putString("shortName", shortName);
                    bundle.putInt("recommendSource", recommendSource);
                    bundle.putInt("communitySwitch", communitySwitch);

                    // imFlag is set only when imInfo exists, so its absence from the bundle means
                    // the reply carried no IM data.
                    JSONObject imData = company.optJSONObject("imInfo");
                    if (imData != null) {
                        bundle.putBoolean("imFlag", true);
                        bundle.putString("appKey", imData.optString("appKey", ""));
                        bundle.putInt("imStatus", imData.optInt("imStatus", 0));
                    }
                }


                // With no listener the switch is always allowed; otherwise the listener sees the
                // current and incoming user names and may veto the change.
                boolean allowLogin = listener == null || listener.onBeforeAccountChange(
                        Account.getInstance().getUserName(), userName);

                if (allowLogin) {
                    // 保存登录用户信息
                    Account.getInstance().updateAccountInfo(userName, userHead, nickName, phoneNum, isSetPassword, weChatName, t, bundle);

                    // 保存 zyeid
                    Account.getInstance().setUser(userName, zyeid);


                    // Runs after the new account info is saved, so its logged-in and zyeid checks
                    // see the incoming user.
                    onLoginSucceeded();

                    SPHelperTemp.getInstance().setInt("loginLastType", method);

                    // Both the success and veto paths return before the outBundle block, so
                    // processLoginResult then reads its defaults, code 0 and an empty message.
                    return true;
                }

                // Example: current user a and reply user a gives true; current a and reply b gives
                // false; an empty name on either side gives true.
                if (loginOnly) {
                    return StringUtil.isEmpty(Account.getInstance().getUserName())
                            || (StringUtil.isEmpty(userName)
                            || Account.getInstance().getUserName().equals(userName));
                }
                return false;
            } else {
                // 失败时读取错误信息
                errorMsg = result.msg;
            }
        } catch (Exception e) {
            // 解析异常，保持默认空错误信息
            e.printStackTrace();
            // Any exception while reading the reply ends here with the parse error code and the
            // empty message set above.
            errorCode = NetData.CODE_ERROR_JSON_PARSE;
        }
        if (outBundle != null) {
            outBundle.putInt("jsonCode", errorCode);
            outBundle.putString("jsonMsg", errorMsg);
        }
        return false;
    }

    /**
     * 登录成功后触发：未登录时注册游客账号，已登录但缺少 zyeid 时请求 zyeid。
     */
    public static void onLoginSucceeded() {
        // Does nothing until the privacy helper reports initialization. After that, a
        // not-logged-in state registers a guest account, and a logged-in user without a zyeid has
        // one fetched by user name.
        if (!PrivacyDialogHelper.isInitialized2()) {
            return;
        }
        if (!Account.getInstance().isLoggedIn()) {
           new GuestRegistTask().requestRegist();
        }else if (!Account.getInstance().hasZyEid()){
            new ZyeidFetcher().requestZyeid(Account.getInstance().getUserName());
        }
    }

    // ==================== Resettable 接口 ====================

    @Override
    public boolean isActive() {
        synchronized (AccountTaskBase.class) {
            // True only while no other task has called reset or markRequestTime since this one's
            // reset. Example: task A resets at 1000 and task B at 1500, so lastRequestTime is 1500
            // and A's later reply is dropped.
            return lastRequestTime == ownRequestTime;
        }
    }

    @Override
    public void reset() {
        synchronized (AccountTaskBase.class) {
            // Both fields get the same uptime value under one lock, which makes this task the
            // active one.
            ownRequestTime = SystemClock.uptimeMillis();
            lastRequestTime = ownRequestTime;
        }
    }

    // ==================== 公共响应处理 ====================

    /**
     * 调用 handleLoginResponse 并将错误码/消息写入本类字段。
     *
     * @return 登录是否成功
     */
    public boolean processLoginResult(String jsonStr) {
        Bundle outBundle = new Bundle();
        // Reads accountCallback, checkOnly and loginType, so their setters must run before the
        // reply arrives.
        boolean success = handleLoginResponse(jsonStr, outBundle, accountCallback, checkOnly, loginType);
        // The defaults of 0 and an empty string apply when handleLoginResponse returned without
        // writing the bundle, that is, on success or a listener veto.
        resultCode = outBundle.getInt("jsonCode", 0);
        resultMsg = outBundle.getString("jsonMsg", "");
        return success;
    }

    // ==================== Setter ====================

    public void setAccountChangeCallback(IAccountChangeCallback listener) {
        accountCallback = listener;
    }

    public void setCheckOnly(boolean check) {
        checkOnly = check;
    }

    /** 设置登录方式类型 */
    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
