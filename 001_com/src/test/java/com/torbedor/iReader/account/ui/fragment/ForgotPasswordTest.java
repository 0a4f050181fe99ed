package com.torbedor.iReader.account.ui.fragment;

import static org.junit.Assert.*;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.account.ui.activity.LoginActivityTest;

import com.vellelor.iReaderFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import onacct.LoginPageTestBase;

/** Set a new password through the forgot-password flow (SMS code, then the new password). */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends LoginPageTestBase {

    static final String SEND_SMS = "/nd_usr/out/sms/sendSms";
    static final String FIND_PWD = "/nd_usr/out/login/findPwd";


    /** From the password page's "forgot" link through the SMS code to the new-password page. */
    private LoginViewSetPwd reachNewPasswordPage() throws Exception {
        LoginFragment login = (LoginFragment) top();
        login.switchLoginTypeText.performClick();
        AppUi.idle();
        login.passwordView.phoneField.setTextValue("13800138000");
        AppUi.tap(login.passwordView.forgetView);
        AppUi.idle();
        final LoginPcodeFragment pcode = (LoginPcodeFragment) top();
        assertEquals(1, pcode.getArguments().getInt("pcodeFragmentType"));
        assertEquals("13800138000", pcode.pcodeView.getPhone());

        server.enqueue(SEND_SMS, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"remains\":60}}"));
        AppUi.tap(pcode.pcodeView.getPcodeButton);
        RecordedRequest sms = server.awaitRequest(SEND_SMS);
        AppUi.await(() -> !pcode.pcodeView.getPcodeButton.isEnabled());
        pcode.getPresenter().loginHelper.countdownThread.cancel();
        HttpUrl smsForm = HttpUrl.get("http://f.example/?" + sms.getBody().readUtf8());
        assertEquals("13800138000", smsForm.queryParameter("phone"));
        // The forgot-password page asks for SMS type 0.
        assertEquals("0", smsForm.queryParameter("smsType"));

        pcode.pcodeView.pcodeField.setText("5566");
        AppUi.tap(pcode.pcodeView.submitButton);
        AppUi.idle();
        LoginSetpwdFragment setpwd = (LoginSetpwdFragment) top();
        assertEquals(1, setpwd.getPresenter().setpwdType);
        LoginViewSetPwd view = setpwd.getView().findViewById(R.id.setpwd_view);
        view.passwordInput.setTextValue("newpass99");
        assertTrue(view.submitButton.isEnabled());
        return view;
    }

    @Test
    public void forgotPasswordSetsANewOneAndLogsIn() throws Exception {
        LoginViewSetPwd view = reachNewPasswordPage();
        server.enqueue(FIND_PWD, new MockResponse().setBody(LoginActivityTest.loginOk("u3003", "13800138000")));
        int toasts = ShadowToast.shownToastCount();

        AppUi.tap(view.submitButton);
        RecordedRequest reset = server.awaitRequest(FIND_PWD);
        String toast = AppUi.awaitToast(toasts);
        AppUi.await(() -> controller.get().isFinishing());

        HttpUrl form = HttpUrl.get("http://f.example/?" + reset.getBody().readUtf8());
        assertEquals("13800138000", form.queryParameter("phone"));
        assertEquals("5566", form.queryParameter("pCode"));
        assertNotNull(form.queryParameter("data"));
        assertFalse(form.toString().contains("newpass99"));
        assertEquals(controller.get().getString(R.string.tip_change_pwd_success), toast);
        assertEquals("u3003", Account.getInstance().getUserName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aWrongCodeKeepsThePageAndSaysWhy() throws Exception {
        String before = Account.getInstance().getUserName();
        LoginViewSetPwd view = reachNewPasswordPage();
        server.enqueue(FIND_PWD, new MockResponse().setBody("{\"code\":30001,\"msg\":\"code expired\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        AppUi.tap(view.submitButton);
        assertNotNull(server.awaitRequest(FIND_PWD));

        assertEquals("code expired", AppUi.awaitToast(toasts));
        assertFalse(controller.get().isFinishing());
        assertTrue(top() instanceof LoginSetpwdFragment);
        assertEquals(before, Account.getInstance().getUserName());
    }
}
