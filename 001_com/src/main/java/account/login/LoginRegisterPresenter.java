/*
 * Drives a phone login and registration fragment. When the view is created, it reads an optional
 * prefilled phone number from the fragment arguments and builds an AccountController that reports
 * back through loginListener; login and requestCode only forward to that controller.
 * showLoginError turns an error code into nothing, a toast, or a dialog that moves the user to the
 * login screen. After a login result, work is posted to the view's handler, waits the delay
 * LoginHelper returns, then sends an ordered login-finish broadcast. Deferred callbacks recheck
 * isViewAttached because they may run after the view is gone.
 */
package account.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.account.ui.fragment.LoginRegisterFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import account.LoginHelper;
import app.account.AccountController;
import app.util.StringUtil;

public class LoginRegisterPresenter extends FragmentPresenter<LoginRegisterFragment> {
	
	/**
	 * Null until onViewCreated runs setupFromArguments, so login and requestCode need the view to
	 * have been created first.
	 */
	public AccountController accountApi;

	public LoginRegisterPresenter(LoginRegisterFragment view) {
		super(view);
	}
	
	//设置登录的手机号码
	private void setupFromArguments() {
		// Arguments may be null when the fragment was built without a Bundle, and an empty
		// phoneNum leaves the view's code as it was.
		Bundle arguments = getView().getArguments();
		if (arguments!=null){
			String phoneNum = arguments.getString("phoneNum");
			if (!StringUtil.isEmpty(phoneNum)) {
				getView().setPcode(phoneNum);
			}
		}
		accountApi = new AccountController(getView().getActivity());
		// Both the view's pcode callback and this presenter's listener are attached before any
		// request can go out, so no result is missed.
		accountApi.setPcodeCallback(getView().getPcodeCallback());
		accountApi.setResultListener(loginListener);
	}
	
	public void login(String phone,String code,String phonePcode) {
		accountApi.loginWithPhone(phone, code, phonePcode);
	}
	
	public void requestCode(String phoneNumTemp, int phoneType) {
		accountApi.sendSmsCode(phoneNumTemp, phoneType, 1);
	}
	
	public void showLoginError(final int errorCode, String errorMsg) {
		if (!isViewAttached()) {
			return;
		}
		// -2 shows nothing, -1 shows the generic network toast, 90000 and 90001 offer a
		// switch-to-login dialog, and any other code shows errorMsg as given.
		if (-2 == errorCode) {// 无提示
		} else if (-1 == errorCode) {
            APP.showToast(R.string.network_general_error);
		} else if (90000 == errorCode
				|| 90001 == errorCode) {
			// The dialog needs an ActivityBase for its controller; with any other current activity
			// this error produces no message.
			if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
				AlertDialogController dialogController = ((ActivityBase) APP.getCurrActivity())
						.getAlertDialogController();
				String msg = APP.getString(R.string.account_dialog_regist_to_login);
				String btnLeft = APP.getString(R.string.cancel);
				String btnRight = APP.getString(R.string.account_login_now);
				dialogController.setListenerResult(new IDefaultFooterListener() {
					@Override
					public void onEvent(int eventCode, Object msg) {
						if (!isViewAttached()) {
							return;
						}else if (eventCode == 11) {
							// If the fragment at last index 1 is a LoginFragment, the phone number
							// goes back to it as a result and the fragments above are cleared;
							// otherwise a new LoginActivity is started. Either way 90000 maps to
							// type 1001 and 90001 to 1000.
							BaseFragment lastFragment = getView().getCoverFragmentManager().getFragmentByLastIndex(1);
							if (lastFragment!=null&&lastFragment instanceof LoginFragment){
								Intent intent = new Intent();
								intent.putExtra("phoneNum", getView().getPcode());
								int type = 90000 == errorCode ? 1001 : 1000;
								getView().setResult(type,intent);
								getView().getCoverFragmentManager().clearTop();
							}else {
								Intent intent = new Intent(getView().getActivity(), LoginActivity.class);
								intent.putExtra("phoneNum", getView().getPcode());
								int type = 90000 == errorCode ? 1001 : 1000;
								intent.putExtra("loginType", type);
								getView().getActivity().startActivity(intent);
								Util.overridePendingTransition(getView().getActivity(),
										R.anim.push_bottom_in, R.anim.options_panel_out);
								// This view finishes 2 * 250 = 500 ms after the new activity
								// starts, once its slide-in has begun.
								getView().getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!isViewAttached()){
											return;
										}
										getView().finishWithoutAnimation();
									}
								}, 2 * 250);
							}
						}
					}
				});
				dialogController.showDialog((APP.getCurrActivity()), msg, "",
						btnLeft, btnRight, true, false);
			}
		} else {
			APP.showToast(errorMsg);
		}
	}
	
    /**
     * Failures reported by the controller show errorMsg directly rather than going through
     * showLoginError.
     */
    public AccountController.ResultListener loginListener = new AccountController.ResultListener() {
        @Override
        public void onFailed(int errorCode, String errorMsg, String errorDetail) {
        	APP.showToast(errorMsg);
        }

        @Override
        public void onStateChanged(boolean isLoggedIn) {
        }

        @Override
        public void onLoggedIn(final boolean success) {
        	if (!isViewAttached()){
        		return;
        	}
        	getView().getHandler().post(new Runnable() {// 主线程发消息
				@Override
				public void run() {
					// The returned delay schedules the broadcast; for example 0 posts it at once
					// and sets needFinishAnimation to true.
					final int delayMillis = LoginHelper.finishLoginResult(success);
					if (!isViewAttached()){
						return;
					}
					getView().getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isViewAttached()){
								return;
							}
							Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
							intent.putExtra("loginSuccess", success);
							intent.putExtra("needFinishAnimation", delayMillis==0);
							ActionManager.sendOrderedBroadcast(intent);
						}
					}, delayMillis);
				}
			});
		}
    };

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupFromArguments();
	}
}
