/*
 * Drives a set-password fragment. Once the view exists, it reads the type, phone number and code
 * from the arguments, titles the view by type, and submitPassword sends them with the password to
 * AccountController.bindThirdParty. On a login result it finishes the activity, unless the screen
 * was opened for a forgotten password. In that case it posts to the view's handler, waits the
 * delay LoginHelper returns, then sends an ordered login-finish broadcast.
 */
package account.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.account.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import account.LoginHelper;
import app.account.AccountController;

public class LoginSetpwdPresenter extends FragmentPresenter<LoginSetpwdFragment> {
	
	public String phoneNum;
	public String phonePcode;
	public int setpwdType;
	public boolean isForgetPwd;
	public int delayMillis;
	public final AccountController accountApi;

	public LoginSetpwdPresenter(LoginSetpwdFragment view) {
		super(view);
		accountApi = new AccountController(view.getActivity());
		accountApi.setResultListener(accountListener);
		// getBoolean is called on the arguments directly here, so the fragment must be given a
		// non-null arguments Bundle before this presenter is built.
		isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");
	}
	
	private void initFromArguments(){
		// 2 survives only when there is no Bundle; a Bundle lacking the key gives 0 from getInt.
		setpwdType =  2;
		Bundle arguments = getView().getArguments();
		if (arguments!=null){
			setpwdType = arguments.getInt("setpwdFragmentType");
			phoneNum = arguments.getString("phoneNum");
			phonePcode = arguments.getString("phonePcode");
		}
		getView().updateTitle(setpwdType);
	}

	public void submitPassword(String password){
		// setpwdType 1 passes true as the first flag; any other type passes false.
		accountApi.bindThirdParty(1 == setpwdType,phoneNum,password,phonePcode);
	}
	
	public void goBack(){
		if (isViewAttached()){
			getView().getActivity().onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public AccountController.ResultListener accountListener = new AccountController.ResultListener() {
        @Override
        public void onFailed(int errorCode, String errorMsg, String errorDetail) {
        }

        @Override
        public void onStateChanged(boolean isLoggedIn) {
        }

        @Override
        public void onLoggedIn(final boolean success){
			if (!isViewAttached()){
				return;
			}if (!isForgetPwd){
				getView().getActivity().finish();
			}else {
				getView().getHandler().post(new Runnable() {// 主线程发消息
					@Override
					public void run() {
						// Stored in the field so the delayed runnable can read it; a delay of 0
						// marks needFinishAnimation true.
						delayMillis = LoginHelper.finishLoginResult(success);
						if (!isViewAttached()){
							return;
						}
						getView().getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isViewAttached()){
									return;
								}
								Intent intent = new Intent();
								intent.setAction("MSG_NOTIFIY_LOGIN_FINISH");
								intent.putExtra("loginSuccess", success);
								intent.putExtra("needFinishAnimation", delayMillis==0);
								ActionManager.sendOrderedBroadcast(intent);
							}
						}, delayMillis);
					}
				});
			}
        }
    };
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFromArguments();
	}
}
