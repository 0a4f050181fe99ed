/*
 * Sets or resets the account password. resetPassword records the mode in forgetMode, then builds,
 * signs and posts the form. The constructor's listener reads forgetMode when the reply comes: in
 * forget mode the reply is handled as a login through processLoginResult, otherwise only code and
 * msg are read. The outcome goes to the ImStatusListener.
 */
package account;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetTask extends AccountTaskBase {
	public HttpEventListener2 responseListener;

	public boolean forgetMode;
	public HttpRequest3 request;
	public ImStatusListener callback;

	public PasswordResetTask() {
		responseListener = new HttpEventListener2() {
			@Override
			public void onHttpEvent(int what, Object msg) {
				if (what == 5) {
					boolean status = false;
					// In forget mode a successful reply logs the user in, so loginType is set to
					// password first.
					if (forgetMode) {
						setLoginType(LOGIN_TYPE_PASSWORD);
						status = processLoginResult((String) msg);
					} else {
						try {
							JSONObject json = new JSONObject((String) msg);
							resultCode = json.optInt("code");
							resultMsg = json.optString("msg");
							// Outside forget mode, success means code 0; a body that is not JSON
							// gives code -1, an empty message and status false.
							status = (resultCode == 0);
						} catch (JSONException e) {
							e.printStackTrace();
							resultCode = -1;
							resultMsg = "";
						}
					}
					if (callback != null)
						callback.onResult(status, resultCode, resultMsg);
				} else if (what == 0) {
					if (callback != null)
						callback.onResult(false, -1,
								resultMsg);
				}
			}
		};
	}

	public void resetPassword(boolean forget, String phone, String pw,
			String pwCode) {
		forgetMode = forget;

		ArrayMap<String, String> body = new ArrayMap<String, String>();
		body.put("phone", phone);
		body.put("pCode", pwCode);
		body.put("channelId", Device.channel);
		body.put("versionId", Device.APP_UPDATE_VERSION);
		body.put("device", DeviceInfor.mModelNumber);
		putEncryptedPassword(body, pw);

		// When logged in, userName and token are added before signing so the private-key signature
		// covers both.
		if (!forgetMode) {
			body.put("userName", Account.getInstance().getUserName());
			body.put("token", Account.getInstance().getToken());
		}

		// Forget mode has no account to sign with, so it uses the hash signature; otherwise
		// putAccountSignature is used.
		if (forget)
			putSignature(body);
		else
			putAccountSignature(body);

		request = new HttpRequest3(responseListener);
		if (callback != null)
			callback.onStart();
		String url = forgetMode ? URL.URL_ACCOUNT_PWD_FORGET
				: URL.URL_ACCOUNT_PWD_SET;
		request.post(URL.appendURLParamNoSign(url), body);
	}

	public void setCallback(ImStatusListener listener) {
		callback = listener;
	}
}
