/*
 * Carries out JSON commands from a web page: it opens a listening app or its download page, starts
 * third-party or in-app login, logs out of a platform and updates the account token. Weibo and QQ
 * logins are posted to the main thread and report back through LoginCallback. On success,
 * LoginCallback may close the current activity and open the URL named in the original command.
 * Every login request built here shares one static account-change callback.
 */
package app.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.collection.ArrayMap;

import account.AuthCallback;
import account.LaunchSource;
import account.LoginHelper;
import account.LoginRequest;
import account.WeixinAuthHelper;

import app.launch.OnlineNavigator;
import app.thirdauth.ThirdAuthManager;
import app.util.PackageUtils;
import app.util.StringUtil;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class JsBridgeHandler {


	/**
	 * The four keys are required; a missing one throws, which the catch reports as a toast.
	 */
	public static final void startListening(Activity context, WebView webView,
			JSONObject json) {
		try {
			int minVersion = json.getInt("minVersion");
			String pkg = json.getString("packageName");
			String downloadUrl = json.getString("downloadUrl");
			String referUrl = json.getString("data");
			// isExist decides both the "tg" value logged with the event ("1" or "0") and which
			// branch runs next.
			boolean isExist = PackageUtils.isInstalledAtLeast(context, pkg, minVersion);
			ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
			eventMap.put("tg", isExist ? "1" : "0");
			BEvent.event("go_listening", eventMap);
			if (isExist) {
				// The "data" value is passed to the installed app as its launch parameter.
				PackageUtils.launchAppWithParam(context, pkg, referUrl);
			} else {
				// WebView calls must run on the UI thread, so the download page is loaded through
				// runOnUiThread.
				context.runOnUiThread(new Runnable() {
                    public void run() {
                    	webView.loadUrl(downloadUrl);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			APP.showToast("启动听书失败");
		}
	}


	/**
	 * "weibo" and "qq" start third-party auth on the main handler; "ireader" opens LoginActivity;
	 * any other Type does nothing.
	 */
	public void handleLogin(final Activity activity, final JSONObject json) {
		String type = json.optString("Type", "");
		if (type.equalsIgnoreCase("weibo")) {

			IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					LoginRequest lr = new LoginRequest();
					// The whole command JSON goes into LoginCallback, which reads ActionType, Url
					// and NavIndex from it after a successful login.
					lr.setCallback(new LoginCallback(json.toString()));
					lr.setAccountChangeCallback(getAccountCallback());

					WeixinAuthHelper helper = new WeixinAuthHelper(lr);
					helper.startAuth(APP.getAppContext(), "weibo");
				}
			});

		} else if (type.equalsIgnoreCase("qq")) {

			IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					LoginRequest lr = new LoginRequest();
					lr.setCallback(new LoginCallback(json.toString()));
					lr.setAccountChangeCallback(getAccountCallback());

					WeixinAuthHelper helper = new WeixinAuthHelper(lr);
					helper.startAuth(APP.getAppContext(), "qq");
				}
			});

		} else if (type.equalsIgnoreCase("ireader")) {
			// The launch source is JSAuthor unless the command sets BySwitchUser to true.
			LaunchSource launcherBy = LaunchSource.JSAuthor;
			if (json != null) {
				if (json.optBoolean("BySwitchUser")) {
					launcherBy = LaunchSource.JSSwitchUser;
				}
			}
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("data", json.toString());
			intent.putExtra("LauncherBy", launcherBy);
			// The result comes back to the activity under request code 28672, and the command JSON
			// travels in the "data" extra.
			activity.startActivityForResult(intent, 28672);
			Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
		}
	}


	public void handleSession(final Activity activity, final JSONObject json) {
		// Both arguments are ignored; the call opens the code-based login.
		LoginHelper.openPcodeLogin();
	}


	/**
	 * Clears the stored auth for the named platform ("" when the key is absent), and any exception
	 * is swallowed.
	 */
	public void logoutPlatform(JSONObject json) {
		try {
			String platform = json.optString("platform", "");
			ThirdAuthManager.clearAuth(APP.getAppContext(), platform);
		} catch (Exception e) {
		}

	}

	/**
	 * Only a non-empty JSON string is passed to parseLoginToken, so a null json leaves the account
	 * untouched.
	 */
	public void updateAccount(JSONObject json) {
		String jsonP = "";
		if (json != null && !json.toString().equals("")) {
			jsonP = json.toString();
		}
		if (!StringUtil.isEmpty(jsonP)) {
			Account.getInstance().parseLoginToken(jsonP, false);
		}
	}




	/**
	 * 页面跳转
	 */
	public static class LoginCallback implements AuthCallback {
		/**
		 * When data is not valid JSON, these three fields remain null.
		 */
		public String actionType;
		public String url;
		public String navIndex;


		public LoginCallback(String data) {
			try {
				JSONObject json = new JSONObject(data);
				actionType = json.optString("ActionType", "");
				url = json.optString("Url", "");
				// NavIndex defaults to "0", which selects the branch that opens the page from a
				// new screen instead of the current one.
				navIndex = json.optString("NavIndex", "0");
			} catch (Exception e) {
			}

		}

		@Override
		public void onAuthStart() {

		}


		@Override
		public void onAuthFinished(boolean isSuccess, int errorCode, String msg) {
			// Failure and cancellation do nothing; on success a toast shows, and navigation runs
			// only if a current handler exists.
			if (isSuccess) {

				APP.showToast(APP.getString(R.string.authorize_sucess));
				Handler curHandler = APP.getCurrHandler();
				if (curHandler == null) {
					return;
				}
				curHandler.post(new Runnable() {
					@Override
					public void run() {
						try {

							// The activity is captured before it may be finished below, so the
							// page is opened from that same activity.
							Activity webActivity = APP.getCurrActivity();

							// Only a "goUrl" action with a non-empty URL navigates; the current
							// activity is closed unless it is the bookshelf.
							if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
								if (!(APP.getCurrActivity() instanceof ActivityBookShelf)) {
									APP.getCurrActivity().finish();
								}
								//NavIndex为-1时在当前Activity中打开url
								if (navIndex.equalsIgnoreCase("-1")) {

									if (webActivity != null) {
										OnlineNavigator.openWebPage(webActivity, url, false);
									}
								}
								else {
									// When the bookshelf is current and NavIndex is not "-1", no
									// page is opened.
									if (APP.getCurrActivity() instanceof ActivityBookShelf) {
										ActivityBookShelf bookShelf = (ActivityBookShelf) APP.getCurrActivity();
									}
									else {
										OnlineNavigator.openOnlineWithRightText(webActivity, url, "");
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

		}

		@Override
		public void onAuthCancel() {

		}
	}

	/**
	 * Both hooks return true, and this single instance is shared by every LoginRequest that
	 * handleLogin builds.
	 */
	public static IAccountChangeCallback accountCallback = new IAccountChangeCallback() {
		@Override
		public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
			return true;
		}

		@Override
		public boolean onAfterAccountChange(String oldAccount, String newAccount) {
			return true;
		}
	};

	public static IAccountChangeCallback getAccountCallback(){
		return accountCallback;
	}
}
