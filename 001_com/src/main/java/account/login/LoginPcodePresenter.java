/*
 * Drives the SMS-code page, whose behaviour is chosen by an integer page type read from the
 * fragment arguments in initArguments. sendPcode maps that type to an SMS code type for the
 * AccountController, and submit maps it to one action: opening the set-password page, binding a
 * phone, checking the current phone, changing to a new phone, or binding a company account's
 * phone. The change-phone flow spans two pages: type 4 verifies the current number through
 * checkChangePhone, which opens a type 5 page carrying it as oldPhoneNum, and that page refuses to
 * send a code to the same number. Successful logins end with LoginHelper.finishLoginResult and a
 * delayed ordered broadcast of MSG_NOTIFIY_LOGIN_FINISH.
 */
package account.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import account.UserInfoManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.ui.fragment.LoginPcodeFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import net.jalvovia.HttpRequest3;
import net.jalvovia.HttpEventListener2;

import app.account.AccountController;
import app.page.PageRouter;
import app.util.NetworkTools;
import app.util.StringUtil;

import account.AccountTaskBase;
import account.LoginHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 验证码登录界面
 */
public class LoginPcodePresenter extends FragmentPresenter<LoginPcodeFragment> {

    /**
     * Created in initArguments, so it is null until onViewCreated has run; sendPcode calls it
     * directly.
     */
    public AccountController loginHelper;

    /**
     * Page type that selects the branch taken in sendPcode, submit, handleError, isBackable and
     * the bind-phone success handler; see initArguments for how its default is set.
     */
    public int fragmentType;


    /**
     * Number verified by the type 4 page and handed to the type 5 page; sendPcode compares the
     * newly entered number against it.
     */
    public String oldPhoneNum;
    /**
     * 企业的用户信息
     */
    public String companyAccount;
    /**
     * companyAccount and companyId come from the arguments and are sent only by bindCompanyPhone
     * for type 8.
     */
    public String companyId;
    /**
     * Registered with loginHelper in initArguments; only onLoggedIn acts, closing this fragment
     * through the cover fragment manager whether or not loginSuccess is true.
     */
    public AccountController.ResultListener helperListener = new AccountController.ResultListener() {

        @Override
        public void onStateChanged(boolean stateValid) {
            if (stateValid) {
                if (!isViewAttached())
                    return;
            }
        }

        @Override
        public void onLoggedIn(boolean loginSuccess) {
            if (!isViewAttached())
                return;

            getView().getCoverFragmentManager().finishFragment(getView());
        }

        @Override
        public void onFailed(int errorCode, String msg, String action) {
        }
    };

    public LoginPcodePresenter(LoginPcodeFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initArguments();
    }

    /**
     * Type 1 survives only when there are no arguments at all; with a Bundle that lacks
     * pcodeFragmentType, Bundle.getInt returns 0, which matches no case in sendPcode or submit, so
     * sendPcode passes -1 and submit does nothing.
     */
    private void initArguments() {
        fragmentType = 1;

        String phoneNum = "";
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            fragmentType = bundle.getInt("pcodeFragmentType");
            phoneNum = bundle.getString("phoneNum");
            oldPhoneNum = bundle.getString("oldPhoneNum");
            companyAccount = bundle.getString("companyAccount");
            companyId = bundle.getString("companyId");
        }
        getView().updateStep(fragmentType, phoneNum);
        // The controller is built after updateStep, and its SMS callback comes from the view, so
        // code-sending results report back to the fragment.
        loginHelper = new AccountController(getView().getActivity());
        loginHelper.setPcodeCallback(getView().getPcodeCallback());
        loginHelper.setResultListener(helperListener);
    }

    /**
     * The first post runs finishLoginResult on the view's handler, and its return value is the
     * delay in milliseconds before the broadcast; needFinishAnimation is true only when that delay
     * is 0. Attachment is checked again inside each Runnable because the view can detach between
     * posts.
     */
    public void sendLoginFinishBroadcast() {
        if (!isViewAttached()) {
            return;
        }

        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                final int delay = LoginHelper.finishLoginResult(true);

                if (!isViewAttached()) {
                    return;
                }
                getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", true);
                        intent.putExtra("needFinishAnimation", delay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delay);
            }
        });
    }

    /**
     * Types 2 and 8 cannot be left with back; every other type, including 0, can.
     */
    public boolean isBackable() {
        return 2 != fragmentType && 8 != fragmentType;
    }

    public void goBack() {
        getView().getActivity().onBackPressed();
    }
    
    /**
     * -2 is ignored silently and -1 becomes the generic network toast. For types 2, 3, 5, 6 and 8,
     * code 50003 opens a dialog instead of a toast, with a default text when msg is empty; type 2
     * gets the change-or-login dialog, the others Util.showDialogWithPhoneCustomer. For type 1,
     * 50008 opens the register dialog with the view's getPcode() value. Anything else shows msg as
     * a toast.
     */
    public void handleError(final int errCode, String msg) {
    	
    	if (!isViewAttached()) {
            return;
        }
    	
    	if (-2 == errCode)
    		return;

    	if (-1 == errCode) {
    		APP.showToast(R.string.network_general_error);
            return;
        }
    	
    	if (fragmentType != 1) {
        	if ((fragmentType == 2
                    || fragmentType == 3
                    || fragmentType == 5
                    || fragmentType == 6
                    || fragmentType == 8)
                    && 50003 == errCode) {
            	
            	if (StringUtil.isEmpty(msg)) {
            		msg = APP.getString(R.string.account_dialog_phone_bind);
            	}
            	
            	if (2 == fragmentType) {
            		showPhoneBoundDialog(msg);
            	} else {
		    Util.showDialogWithPhoneCustomer("",msg);
			}
            	
            	return;
            }
        } else {
        	if (50008 == errCode)
        	{
        		AccountController.showRegisterDialog(getView().getActivity(), msg,
                        getView().getPcode());
                return;
        	}
        }

        APP.showToast(msg);
    }
    
    /**
     * Used for types 2, 3 and 6. The progress dialog is shown before postParams, and cancelling it
     * cancels the request.
     */
    private void bindPhone(final String phone, final String pCode) {
    	if (!checkNetwork())
    		return;

        ArrayMap<String, String> params = buildPhoneParams(phone, pCode);

        final HttpRequest3 localHTTP3 = new HttpRequest3(new HttpEventListener2() {

            @Override
            public void onHttpEvent(int curType, final Object arg1) {
                // Event 0 shows the network error; event 5 carries the response body as a String,
                // parsed by UserInfoManager into the bundle. This listener hides the progress
                // dialog only for events 0 and 5.
                switch (curType) {
                case 0:
                    APP.hideProgressDialog();
                    APP.showToast(R.string.network_general_error);
                    break;
                case 5:
                    APP.hideProgressDialog();
                    Bundle bundle = new Bundle();
                    boolean isSuccess = UserInfoManager.parseUserInfo((String) arg1, bundle);

                    if (isSuccess) {
                        // On success type 6 goes on to set a password with setpwdFragmentType 2,
                        // type 3 closes the whole activity, and type 2 finishes the login through
                        // the broadcast.
                        if (6 == getFragmentType(LoginPcodePresenter.this)) {
                            startSetPasswordFor(LoginPcodePresenter.this, false, phone, pCode);
                        } else if(3 == getFragmentType(LoginPcodePresenter.this))
                        {
                            APP.showToast(R.string.tip_bind_phone_success);
                            getView().getActivity().finish();
                        }
                        else if(2 == getFragmentType(LoginPcodePresenter.this))
                        {
                            APP.showToast(R.string.tip_bind_phone_success);
                            sendLoginFinishBroadcast();
                        }
                    } else {
                    	// On failure the server message stored under jsonMsg is shown, or the
                    	// default bind error when it is empty.
                    	String jsonMsg = bundle.getString("jsonMsg");
                    	
                    	APP.showToast(StringUtil.isEmpty(jsonMsg) ? APP.getString(R.string.account_error_bind_phone) : jsonMsg);
                    }

                    break;
                }
            }

        });

        APP.showProgressDialog(APP.getString(R.string.progress_bind_phone),
                new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object dialog) {
                        localHTTP3.cancel();
                    }
                });
        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_BIND_PHONE);
        localHTTP3.postParams(url, params);
    }

    // 根据页面类型确定发送的验证码类型
    public void sendPcode(String phoneNum, int sendType) {
        int smsCodeType;
        // Example: on a type 5 page, entering the number the type 4 page verified shows a tip and
        // returns before any request; a different number is sent with type 3. Type 0 or any
        // unlisted type sends -1.
        switch (fragmentType) {
        case 1:
            smsCodeType = 0;
            break;
        case 2:
        case 3:
            smsCodeType = 2;
            break;
        case 5:
            if (phoneNum != null && phoneNum.equals(oldPhoneNum)) {
                APP.showToast(R.string.account_change_phone_tip_same);
                return;
            }
            smsCodeType = 3;
            break;
        case 6:
            smsCodeType = 4;
            break;
        case 8:
            smsCodeType = 5;
            break;
        default:
            smsCodeType = -1;
            break;
        }
        loginHelper.sendSmsCode(phoneNum, sendType, smsCodeType);
    }

    public void submit(String phone, String pCode) {
        // Type 1 opens set-password as registration and type 7 as the other variant; 2, 3 and 6
        // bind the phone; 4 checks the current phone; 5 changes it; 8 binds a company phone; any
        // other type, such as 0, does nothing.
        switch (fragmentType) {
        case 1:
            startSetPassword(true,phone, pCode);
            break;
        case 2:
        case 3:
        case 6:
            bindPhone(phone, pCode);
            break;
        case 4:
            checkChangePhone(phone, pCode);
            break;
        case 5:
            changePhone(phone, pCode);
            break;
        case 7:
            startSetPassword(false, phone, pCode);
            break;
    	case 8:
   			bindCompanyPhone(phone, pCode);
			break;
        default:
            break;
        }

    }

    /**
     * Last step of the change-phone flow on the type 5 page; success closes the whole activity
     * rather than just this fragment.
     */
    private void changePhone(final String newNum, final String pCode) {
        if (!checkNetwork()) {
            return;
        }

        ArrayMap<String, String> params = buildPhoneParams(newNum, pCode);

        final HttpRequest3 localHTTP3 = new HttpRequest3(new HttpEventListener2() {

            @Override
            public void onHttpEvent(int curType, final Object arg1) {
                switch (curType) {
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.network_general_error);
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        Bundle bundle = new Bundle();
                        boolean isSuccess = UserInfoManager.parseUserInfo((String) arg1, bundle);

                        if (isSuccess) {
                            APP.showToast(R.string.tip_change_phone_success);
                            getView().getActivity().finish();
                        } else {
                            String jsonMsg = bundle.getString("jsonMsg");
                        	APP.showToast(StringUtil.isEmpty(jsonMsg) ? APP.getString(R.string.account_error_bind_phone) : jsonMsg);
                        }
                        break;
                }
            }

        });

        APP.showProgressDialog(APP.getString(R.string.bksh_dialog_processing),
                new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object dialog) {
                        localHTTP3.cancel();
                    }
                });
        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_CHANGE_PHONE_DONE);
        localHTTP3.postParams(url, params);
    }

    /**
     * Type 4 step. The response is read directly as JSON rather than through UserInfoManager, and
     * code 0 opens a new type 5 page with this number as oldPhoneNum. A non-zero code shows the
     * server msg, and a body that fails to parse or lacks code lands in the catch with a generic
     * error.
     */
    private void checkChangePhone(final String phone, final String pCode) {
        if (!checkNetwork())
            return;

        ArrayMap<String, String> params = buildPhoneParams(phone, pCode);

        final HttpRequest3 localHTTP3 = new HttpRequest3(new HttpEventListener2() {

            @Override
            public void onHttpEvent(int curType, final Object arg1) {
                switch (curType) {
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.network_general_error);
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        try {
                            JSONObject json = new JSONObject((String) arg1);
                            int code = json.getInt("code");
                            if (code == 0) {
                                String url = PageRouter.buildPageUrl("LoginPcodeFragment");
                                Bundle bundle = new Bundle();
                                bundle.putInt("pcodeFragmentType", 5);
                                bundle.putString("oldPhoneNum", phone);
                                PageRouter.openUrl(getView().getActivity(), url, bundle);
                            } else {
                                String msg = json.optString("msg");
                                APP.showToast(StringUtil.isEmpty(msg) ? APP.getString(R.string.error_common_progress) : msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            APP.showToast(R.string.error_common_progress);
                        }
                        break;
                }
            }
        });

        APP.showProgressDialog(APP.getString(R.string.bksh_dialog_processing),
                new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object dialog) {
                        localHTTP3.cancel();
                    }
                });
        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_CHANGE_PHONE_CHECK);
        localHTTP3.postParams(url, params);
    }

    /**
     * Sends through NetHelper instead of HttpRequest3, with its progress dialog enabled by
     * setShowDialog, and builds a HashMap with company fields instead of using buildPhoneParams,
     * so token and userName are not sent.
     */
    private void bindCompanyPhone(String phone, String pCode) {
    	if (!checkNetwork())
    		return;
    	
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("phone", phone);
    	params.put("pCode", pCode);
    	params.put("companyUser", companyAccount);
    	params.put("companyId", companyId);
    	params.put("channelId", Device.channel);
    	params.put("versionId", Device.APP_UPDATE_VERSION);
    	params.put("device", DeviceInfor.mModelNumber);
    	
        AccountTaskBase.putSignature(params);
        
        // ip is put after putSignature has run, so the map putSignature received did not contain
        // it.
        params.put("ip", NetworkTools.getLocalIp());
        
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.common_tip_progress));
    	NetHelper.getInstance().post(URL.URL_LOGIN_COMPANY_BIND_LOGIN, params, new IRequestCallback<Object>() {
			
			@Override
			public void onSuccess(Object data, boolean isFromCache) {
				// The response goes to the static login handler, which works from the current
				// activity rather than this presenter's view.
				LoginPcodePresenter.loginWithResponse(data);
			}
			
			@Override
			public void onFailed(NetException e) {
				APP.showToast(StringUtil.isEmpty(e.msg) ? APP.getString(R.string.error_common_progress) : e.msg);
			}
		});
    }
    
    public static void loginWithResponse(Object responseData){
    	handleLoginResponse(responseData, null);
    }
    
    /**
     * Static so it can run without a presenter; its UI work uses APP.getCurrActivity and
     * APP.getCurrHandler instead of a view.
     */
    public static void handleLoginResponse(Object responseData, final IAccountChangeCallback changeCallback){
    	if (null == responseData) {
        	APP.showToast(R.string.error_data);
			return;
		}
    	
        Bundle bundle = new Bundle();
        // AccountTaskBase parses the response and fills the bundle; the jsonMsg it stores is shown
        // below on failure.
        boolean isSuccess = AccountTaskBase.handleLoginResponse(responseData.toString(), bundle, changeCallback, false, 4);

        // A successful login whose account has no phone is not finished here: a type 2 page is
        // opened to bind one, and that page's bind success sends the finish broadcast.
        if (isSuccess && StringUtil.isEmpty(Account.getInstance().getPhone())) {
        	String url = PageRouter.buildPageUrl("LoginPcodeFragment");
            Bundle args = new Bundle();
            args.putInt("pcodeFragmentType", 2);
            PageRouter.openUrl(APP.getCurrActivity(), url, args);
        	
        	return;
		}

		if (isSuccess) {
			Util.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final int delay = LoginHelper.finishLoginResult(true);
					// With no current handler finishLoginResult has still run, but no broadcast is
					// sent.
					Handler handler = APP.getCurrHandler();
					if (null != handler) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
								intent.putExtra("loginSuccess", true);
								intent.putExtra("needFinishAnimation", delay == 0);
								ActionManager.sendOrderedBroadcast(intent);
							}
						}, delay);
					}
				}
			});


		} else {
			String msg = bundle.getString("jsonMsg", "");
			APP.showToast(StringUtil.isEmpty(msg) ? APP.getString(R.string.error_common_progress) : msg);
		}
    }
    
    /**
     * Static wrapper over startSetPassword, used by bindPhone's listener for type 6.
     */
    public static void startSetPasswordFor(LoginPcodePresenter presenter, boolean isfromRegist,String phoneNum, String pCode) {
        presenter.startSetPassword(isfromRegist, phoneNum, pCode);
    }

    /**
     * setpwdFragmentType is 1 for the registration path from type 1 and 2 otherwise, as from types
     * 6 and 7; the phone and code are passed on to the next page.
     */
    private void startSetPassword(boolean isfromRegist,String phoneNum, String pCode) {
        String url;
        url = PageRouter.buildPageUrl("LoginSetpwdFragment");
        Bundle bundle = new Bundle();

        bundle.putInt("setpwdFragmentType",
                isfromRegist ? 1 : 2);
        bundle.putString("phoneNum", phoneNum);
        bundle.putString("phonePcode", pCode);

        PageRouter.openUrl(getView().getActivity(), url, bundle);
    }
    
    /**
     * Shows the network toast itself, so callers only need to return on false.
     */
    private boolean checkNetwork() {
    	if (PluginRely.isNetInvalid()) {
			APP.showToast(R.string.network_general_error);
			return false;
		}
    	
    	return true;
    }
    
    /**
     * putAccountSignature is called last so it sees every other field; token and userName come
     * from the current Account.
     */
    private ArrayMap<String, String> buildPhoneParams(String newNum, String pCode) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("phone", newNum);
        params.put("pCode", pCode);
        params.put("token", Account.getInstance().getToken());
        params.put("userName", Account.getInstance().getUserName());
        params.put("channelId", Device.channel);
        params.put("versionId", Device.APP_UPDATE_VERSION);
        params.put("device", DeviceInfor.mModelNumber);
        params.put("imei", DeviceInfor.getIMEI());
        AccountTaskBase.putAccountSignature(params);
        return params;
    }
    
    /**
     * Static read of fragmentType, used by bindPhone's listener.
     */
    public static int getFragmentType(LoginPcodePresenter presenter) {
		return presenter.fragmentType;
	}

    /**
     * Reached only for type 2. Footer event 11 sets result 1000 with the view's getPcode() value
     * under phoneNum and finishes the view; other events are ignored. Both button labels get three
     * leading spaces.
     */
    private void showPhoneBoundDialog(String message) {
        if (!isViewAttached()) {
            return;
        }

        getView().hideKeyboard();
    	AlertDialogController controller = ((ActivityBase)getView().getActivity()).getAlertDialogController();
    	String title = "";
    	ViewGroup contentViewGroup = DefaultView.getDefaultContent(title, Util.getSpanJumpDial(message,APP.getString(R.string.account_phone_customer)));
    	String leftBtnText = "   " + APP.getString(R.string.account_bind_change_phone);
        String rightBtnText = "   " + APP.getString(R.string.account_login_this_phone);
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object msg) {
                if (!isViewAttached())
                    return;

                if (11 == type) {
                    Intent intent = new Intent();
                	intent.putExtra("phoneNum", getView().getPcode());
                	getView().setResult(1000, intent);
                	getView().finish();
                }
            }
        });

        controller.showDialog(getView().getActivity(),
                contentViewGroup,
                title, leftBtnText,rightBtnText ,
                true, false);
    }
}
