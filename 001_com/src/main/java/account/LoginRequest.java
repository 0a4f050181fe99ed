/*
 * Sends a third-party platform login or bind request and reports the outcome through an
 * AuthCallback. submitLogin checks its inputs, resets the inherited task state, builds a form map,
 * and posts it to the login or bind URL chosen by isBind. The map's data field holds the
 * AES-encrypted login details plus the RSA-encrypted AES key. httpListener then turns the reply
 * into onAuthFinished, parsing user info for a bind and login results otherwise. setBind and
 * setCallback take effect only if called before submitLogin, since both are read while the request
 * is built and sent.
 */
package account;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import app.util.AesCrypto;
import app.util.RsaUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 发起账号登录
 */
public class LoginRequest extends AccountTaskBase {
	public HttpRequest3 http;
	public AuthCallback callback;
	public boolean isBind = false;

	/**
	 * Event 0 reports a network error and event 5 a response; other events are ignored. When
	 * isActive() is false, onAuthStart is invoked and the result is dropped without
	 * onAuthFinished.
	 */
	public HttpEventListener2 httpListener = new HttpEventListener2() {
		@Override
		public void onHttpEvent(int event, Object msg) {
			boolean ret = false;
			switch (event) {
			case 0: // error
				LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
				if (!isActive()) {
					if (callback != null)
						callback.onAuthStart();
					return;
				}

				if (callback != null) {
					callback.onAuthFinished(
							false,
							-1,
							APP.getString(R.string.network_general_error));
				}

				break;
			case 5: // response
				if (!isActive()) {
					if (callback != null)
						callback.onAuthStart();
					return;
				}

				// For a bind, the reply is parsed into a bundle. The code and message are copied
				// into resultCode and resultMsg only when parsing fails.
				if (isBindOf(LoginRequest.this)) {
					Bundle bundle = new Bundle();
					ret = UserInfoManager.parseUserInfo((String) msg, bundle);
					if (!ret) {
						resultCode = bundle
								.getInt(AccountKeys.JSON_CODE);
						resultMsg = bundle.getString(AccountKeys.JSON_MSG);
					}
				} else {
					setLoginType(3);
					ret = processLoginResult((String) msg);
				}

				LOG.I("LOG", "Ret:" + ret + " mErrorno:" + resultCode);

				if (callback != null) {
					callback.onAuthFinished(ret, resultCode, resultMsg);
				}

				break;
			}
		}
	};

	public void login(String platform, int authMode, String uid, String accessToken, String unionId) {
		submitLogin(platform, authMode, uid, accessToken, unionId, null, null);
	}

	public void submitLogin(String platform, int authMode, String uid, String accessToken, String unionId, String nickname, String avatar) {
		// An empty platform, uid or accessToken sends nothing: only onAuthStart fires, and
		// onAuthFinished never follows.
		if (TextUtils.isEmpty(platform)
				|| TextUtils.isEmpty(uid)
				|| TextUtils.isEmpty(accessToken)) {
			if (callback != null)
				callback.onAuthStart();
			return;
		}

		reset();
		Map<String, String> map = buildParams(platform, authMode, uid, accessToken, unionId, nickname, avatar);

		http = new HttpRequest3(this.httpListener);
		// onAuthStart is called on every submission, before the request is posted.
		if (this.callback != null) {
			this.callback.onAuthStart();
		}

		String url = isBind ? URL.URL_ACCOUNT_PLATFORM_BIND : URL.URL_ACCOUNT_PLATFORM_LOGIN;
		this.http.post(URL.appendURLParamNoSign(url), map);
	}

	public void setCallback(AuthCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns null if anything throws, including the JSON puts or either encryption step.
	 */
	private Map<String, String> buildParams(String platform, int authMode, String uid, String token, String unionId, String nickname, String avatar) {
		Map<String, String> map = new ArrayMap<String, String>();
		try {
			JSONObject json = new JSONObject();
			json.put(AccountKeys.PARAM_PKG_NAME, DeviceInfor.getApkPackageName());
			json.put(AccountKeys.PARAM_PLATFORM, platform);
			json.put(AccountKeys.PARAM_AUTH_MODE, authMode);
			json.put(AccountKeys.PARAM_UID, uid);
			json.put(AccountKeys.PARAM_AUTH_TOKEN, token);
			String content = json.toString();

			// A new AES key is generated for each request and the payload is encrypted with it.
			// The key itself is encrypted with the embedded RSA public key, so both travel
			// together in the data wrapper.
			String aesKey = AesCrypto.generateKey();
			String encryptedKey = RsaUtil.encryptWithPublicKey(aesKey,
					"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDK4eB6nUMQKpRJim9NFCTHgkQMDFIkW181RHhsqYq1hf5ZmHkyDdlDKZJJB8rpnAfZZV4VkX+PNli/+F0OZr7H/0bXmqUqchvb0ZyfB1D2YzQ8gReUHyo+s/IWfHA0xcHqN/leLF7zIarBn6guIE+Fspjn7Fgp5fYit0Uvuy/PSQIDAQAB");
			String encrypted = AesCrypto.encryptString(content, aesKey);

			JSONObject param = new JSONObject();
			param.put("aesKey", encryptedKey);
			param.put(AccountKeys.PARAM_DATA, encrypted);
			map.put(AccountKeys.PARAM_DATA, param.toString());

			map.put(AccountKeys.PARAM_IMEI, DeviceInfor.getIMEI());
			map.put(AccountKeys.PARAM_CHANNEL_ID, Device.channel);
			map.put(AccountKeys.PARAM_VERSION_ID, Device.APP_UPDATE_VERSION);
			map.put(AccountKeys.PARAM_DEVICE, DeviceInfor.mModelNumber);

			map.put(AccountKeys.PARAM_USER_NAME, Account.getInstance().getUserName());
			// Binding adds the current account token and uses the account signature helper; a
			// plain login uses putSignature. Either helper runs after every other entry is in the
			// map.
			if (isBind) {
				map.put(AccountKeys.PARAM_TOKEN, Account.getInstance().getToken());
				putAccountSignature(map);
			} else {
				putSignature(map);
			}

			return map;
		} catch (Exception e) {
			return null;
		}
	}

	public void setBind(boolean bind) {
		this.isBind = bind;
	}

	public static boolean isBindOf(LoginRequest loginRequest) {
		return loginRequest.isBind;
	}

	public static AuthCallback getCallback(LoginRequest loginRequest) {
		return loginRequest.callback;
	}
}
