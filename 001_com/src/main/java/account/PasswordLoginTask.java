/*
 * Sends password logins, SMS-code logins and phone registrations, and feeds the reply through
 * AccountTaskBase. login and register validate their input and call reset so this task becomes the
 * active one. They then build and sign the parameters, record the login type, notify onLoginStart
 * and post. The single listener built in the constructor drops replies once isActive is false;
 * otherwise it processes the reply and reports to the LoginCallback.
 */
package account;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import java.util.Map;

import privacy.PrivacyDialogHelper;

public class PasswordLoginTask extends AccountTaskBase
{
    /**
     * Created once in the constructor and shared by every request this task posts.
     */
    public HttpEventListener2 responseListener;

    public LoginCallback loginCallback;
    public HttpRequest3 request;

    public PasswordLoginTask()
    {
        responseListener = new HttpEventListener2()
        {
            @Override
            public void onHttpEvent(int what, Object msg)
            {
                if (what == 5)
                {
                    // Drops the reply if a newer task has called reset since this request, so a
                    // stale response cannot overwrite the login.
                    if (!isActive()) return;
                    String json = (String) msg;
                    boolean isSuccess = processLoginResult(json);
                    // A successful login also records privacy agreement when it was not yet given.
                    if (isSuccess && !PrivacyDialogHelper.isAgreed()) {
                        PrivacyDialogHelper.applyPrivacyChoice(true);
                    }
                    if (loginCallback != null)
                        loginCallback.onLoginFinished(isSuccess, json, resultCode, resultMsg);
                }
                else if (what == 0)
                {
                    if (!isActive()) return;
                    // A network failure reports success false, no body and code -1.
                    if (loginCallback != null)
                        loginCallback.onLoginFinished(false, null, -1, resultMsg);
                }
            }
        };
    }

    /** 构建登录请求参数，pwdLogin=true 时加密密码，否则传 pCode（短信验证码） */
    private Map<String, String> buildLoginParams(boolean pwdLogin, String phone, String credential) {
        ArrayMap<String, String> body = new ArrayMap<String, String>();
        body.put("phone", phone);
        body.put("channelId", Device.channel);
        body.put("versionId", Device.APP_UPDATE_VERSION);
        body.put("imei", DeviceInfor.getIMEI());
        body.put("device", DeviceInfor.mModelNumber);
        // Password logins send only the encrypted data field; code logins send the SMS code plus
        // the current account's user name.
        if (pwdLogin) {
            putEncryptedPassword(body, credential);
        } else {
            body.put("pCode", credential);
            body.put("userName", Account.getInstance().getUserName());
        }
        // Signed last so every field above is covered.
        putSignature(body);
        return body;
    }

    public void login(boolean pwdLogin, String phone, String credential)
    {
        // Empty input returns before reset, so no callback fires and any earlier request stays
        // active.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(credential))
            return;

        reset();

        String url=pwdLogin ? URL.URL_ACCOUNT_PWD_LOGIN : URL.URL_ACCOUNT_PHONENUM_LOGIN;
        url = URL.appendURLParamNoSign(url);
        Map<String, String> body = buildLoginParams(pwdLogin, phone, credential);
        // Set before posting because processLoginResult reads loginType when the reply arrives.
        setLoginType(pwdLogin ? LOGIN_TYPE_PASSWORD : LOGIN_TYPE_PHONE);
        request = new HttpRequest3(responseListener);
        if (loginCallback != null) loginCallback.onLoginStart();
        request.post(url, body);
    }

	public void register(String phone, String verifyCode, String newPassword)
	{
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(newPassword)) return;

		reset();

		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_REGIST);
		ArrayMap<String, String> data = new ArrayMap<String, String>();
		data.put("phone", phone);
		data.put("channelId", Device.channel);
		data.put("versionId", Device.APP_UPDATE_VERSION);
		data.put("imei", DeviceInfor.getIMEI());
		data.put("device", DeviceInfor.mModelNumber);
		data.put("pCode", verifyCode);
		data.put("userName", Account.getInstance().getUserName());
		// The same fields as an SMS-code login, plus the new password in encrypted form, signed
		// last.
		putEncryptedPassword(data, newPassword);
		putSignature(data);

		setLoginType(LOGIN_TYPE_PASSWORD);
		request = new HttpRequest3(responseListener);
		if (loginCallback != null) loginCallback.onLoginStart();
		request.post(url, data);
	}

    public void setLoginCallback(LoginCallback loginCallback)
    {
        this.loginCallback = loginCallback;
    }
}
