package com.torbedor.iReader.account.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.account.ui.fragment.LoginPcodeFragment;
import com.torbedor.iReader.account.ui.fragment.LoginRegisterFragment;
import com.torbedor.iReader.read.ui.ReaderTestSupport;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReaderFree.R;

import app.thirdauth.ThirdAuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Log in from LoginActivity's LoginFragment, with phone and password, phone and an
 * SMS code, or WeChat, against the local server; or register from its "register" button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static final String PWD_LOGIN = "/nd_usr/out/login/loginByPhonePwd";
    static final String CODE_LOGIN = "/nd_usr/out/login/loginByPhone";
    static final String SEND_SMS = "/nd_usr/out/sms/sendSms";
    static final String OAUTH_LOGIN = "/nd_usr/out/login/loginByOAuth";
    static final String REGISTER = "/nd_usr/out/login/signByPhonePwd";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<LoginActivity> controller;
    private LoginFragment fragment;

    @Before
    public void openLogin() {
        FreshStart.reset();
        AppUi.onTop(LoginActivity.class);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        fragment = (LoginFragment) controller.get().getCoverFragmentManager().getTopFragment();
    }

    @After
    public void closeLogin() {
        // Its receivers leave the app's broadcast registry, so the next test's activity hears the login result.
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String loginOk(String userName, String phone) {
        return "{\"code\":0,\"msg\":\"\",\"body\":{\"userName\":\"" + userName + "\",\"token\":\"\",\"usrMsg\":"
                + "{\"nick\":\"Reader One\",\"avatar\":\"\",\"bindPhone\":\"" + phone + "\",\"havePwd\":true,\"zyeid\":\"z-" + userName + "\"}}}";
    }

    /** Waits until the app has handled the answer: the activity finished or a new toast came. */
    private String awaitOutcome() throws Exception {
        AppUi.await(() -> controller.get().isFinishing() || ShadowToast.shownToastCount() > toastsAtClick);
        return ShadowToast.shownToastCount() > toastsAtClick ? AppUi.toastText() : null;
    }

    private int toastsAtClick;

    private void click(View view) throws InterruptedException {
        toastsAtClick = ShadowToast.shownToastCount();
        AppUi.tap(view);
    }

    private void fillPasswordForm(String phone, String password) {
        fragment.switchLoginTypeText.performClick();
        idle();
        assertEquals(1, fragment.contentPager.getCurrentItem());
        fragment.passwordView.phoneField.setTextValue(phone);
        fragment.passwordView.pwdField.setTextValue(password);
    }

    @Test
    public void phoneAndPasswordLogsInAndFinishesWithOk() throws Exception {
        fillPasswordForm("13800138000", "secret123");
        assertTrue(fragment.passwordView.submitView.isEnabled());
        fragment.agreementCheck.setChecked(true);
        server.enqueue(PWD_LOGIN, new MockResponse().setBody(loginOk("u1001", "13800138000")));

        click(fragment.passwordView.submitView);
        RecordedRequest request = server.awaitRequest(PWD_LOGIN);
        AppUi.await(() -> controller.get().isFinishing());

        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        HttpUrl form = HttpUrl.get("http://f.example/?" + request.getBody().readUtf8());
        assertEquals("13800138000", form.queryParameter("phone"));
        // The password goes out only inside the encrypted data field.
        assertNotNull(form.queryParameter("data"));
        assertFalse(form.toString().contains("secret123"));
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("u1001", Account.getInstance().getUserName());
        assertEquals("Reader One", Account.getInstance().getNickname());
        assertEquals("13800138000", Account.getInstance().getPhone());
        assertEquals(2, SPHelperTemp.getInstance().getInt("loginLastType", 0));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndKeepsTheAccount() throws Exception {
        String before = Account.getInstance().getUserName();
        fillPasswordForm("13800138000", "wrongpass");
        fragment.agreementCheck.setChecked(true);
        server.enqueue(PWD_LOGIN, new MockResponse().setBody("{\"code\":70001,\"msg\":\"wrong password\",\"body\":{}}"));

        click(fragment.passwordView.submitView);
        assertNotNull(server.awaitRequest(PWD_LOGIN));
        assertEquals("wrong password", awaitOutcome());
        assertFalse(controller.get().isFinishing());
        assertEquals(before, Account.getInstance().getUserName());
    }

    @Test
    public void serverDownShowsTheNetworkErrorText() throws Exception {
        fillPasswordForm("13800138000", "secret123");
        fragment.agreementCheck.setChecked(true);
        server.enqueue(PWD_LOGIN, new MockResponse().setResponseCode(500));

        click(fragment.passwordView.submitView);
        assertNotNull(server.awaitRequest(PWD_LOGIN));
        assertEquals(controller.get().getString(R.string.network_general_error), awaitOutcome());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void tooManyTriesOffersTheCodeLogin() throws Exception {
        fillPasswordForm("13800138000", "secret123");
        fragment.agreementCheck.setChecked(true);
        server.enqueue(PWD_LOGIN, new MockResponse().setBody("{\"code\":70004,\"msg\":\"too many tries\",\"body\":{}}"));

        click(fragment.passwordView.submitView);
        assertNotNull(server.awaitRequest(PWD_LOGIN));
        AppUi.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void withoutTheAgreementNothingIsSent() throws Exception {
        fillPasswordForm("13800138000", "secret123");
        assertFalse(fragment.agreementCheck.isChecked());

        click(fragment.passwordView.submitView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(View.VISIBLE, fragment.guideBobbleLayout.getVisibility());
        server.awaitCallsDone();
        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith(PWD_LOGIN));
        }
    }

    @Test
    public void phoneAndSmsCodeLogsIn() throws Exception {
        assertEquals(0, fragment.contentPager.getCurrentItem());
        fragment.pcodeView.phoneField.setTextValue("13900139000");
        assertTrue(fragment.pcodeView.getPcodeButton.isEnabled());
        server.enqueue(SEND_SMS, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"interval\":60,\"remains\":60}}"));

        click(fragment.pcodeView.getPcodeButton);
        RecordedRequest sms = server.awaitRequest(SEND_SMS);
        AppUi.await(() -> !fragment.pcodeView.getPcodeButton.isEnabled());
        fragment.getPresenter().loginHelper.countdownThread.cancel();
        assertNotNull(sms);
        HttpUrl smsForm = HttpUrl.get("http://f.example/?" + sms.getBody().readUtf8());
        assertEquals("13900139000", smsForm.queryParameter("phone"));
        // The countdown runs on the button while the code is on its way.
        assertFalse(fragment.pcodeView.getPcodeButton.isEnabled());
        assertTrue(fragment.pcodeView.getPcodeButton.getText().toString().matches("\\d+s.*"));

        fragment.pcodeView.pcodeField.setText("4321");
        assertTrue(fragment.pcodeView.submitButton.isEnabled());
        fragment.agreementCheck.setChecked(true);
        server.enqueue(CODE_LOGIN, new MockResponse().setBody(loginOk("u2002", "13900139000")));
        click(fragment.pcodeView.submitButton);
        RecordedRequest login = server.awaitRequest(CODE_LOGIN);
        AppUi.await(() -> controller.get().isFinishing());

        HttpUrl form = HttpUrl.get("http://f.example/?" + login.getBody().readUtf8());
        assertEquals("4321", form.queryParameter("pCode"));
        assertEquals("13900139000", form.queryParameter("phone"));
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("u2002", Account.getInstance().getUserName());
        assertEquals(1, SPHelperTemp.getInstance().getInt("loginLastType", 0));
    }

    @Test
    public void smsRefusedResetsTheButtonAndShowsWhy() throws Exception {
        fragment.pcodeView.phoneField.setTextValue("13900139000");
        server.enqueue(SEND_SMS, new MockResponse().setBody("{\"code\":30002,\"msg\":\"too often\",\"body\":{}}"));

        click(fragment.pcodeView.getPcodeButton);
        assertNotNull(server.awaitRequest(SEND_SMS));
        assertEquals("too often", awaitOutcome());
        assertTrue(fragment.pcodeView.getPcodeButton.isEnabled());
        assertFalse(fragment.pcodeView.pcodeSent);
    }

    @Test
    public void weixinWithoutTheWeChatAppSignsNobodyIn() throws Exception {
        fragment.agreementCheck.setChecked(true);
        View weixin = fragment.getView().findViewById(R.id.layout_login_weixin);

        AppUi.tap(weixin);
        Object task = fragment.getPresenter().loginHelper.accountTask;
        // A second tap 100 ms after it is a double tap: no second sign-in.
        Util.lastClickTime = System.currentTimeMillis() - 100;
        weixin.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        server.awaitCallsDone();

        // One tap starts the sign-in. The WeChat client is not installed: no sign-in waits for its
        // answer, nothing goes out.
        assertNotNull(task);
        assertSame(task, fragment.getPresenter().loginHelper.accountTask);
        assertNull(ThirdAuthManager.pendingWeixinCallback);
        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith(OAUTH_LOGIN));
        }
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void weixinTokenLogsInThroughTheServer() throws Exception {
        fragment.agreementCheck.setChecked(true);
        // What a tap on "WeChat" asks of the page's presenter.
        AppUi.pauseTaps();
        fragment.getPresenter().weixinLogin();
        idle();
        server.enqueue(OAUTH_LOGIN, new MockResponse().setBody(loginOk("wx5005", "13700137000")));

        // What the sign-in helper does with the token WeChat returns.
        fragment.getPresenter().loginHelper.accountTask.login("weixin", 2, "openid-1", "access-1", "7200");
        RecordedRequest request = server.awaitRequest(OAUTH_LOGIN);
        AppUi.await(() -> controller.get().isFinishing());

        HttpUrl form = HttpUrl.get("http://f.example/?" + request.getBody().readUtf8());
        assertNotNull(form.queryParameter("data"));
        assertFalse(form.toString().contains("access-1"));
        assertEquals("wx5005", Account.getInstance().getUserName());
        assertEquals(3, SPHelperTemp.getInstance().getInt("loginLastType", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void weixinAccountWithoutPhoneIsAskedToBindOne() throws Exception {
        fragment.agreementCheck.setChecked(true);
        // What a tap on "WeChat" asks of the page's presenter.
        AppUi.pauseTaps();
        fragment.getPresenter().weixinLogin();
        idle();
        server.enqueue(OAUTH_LOGIN, new MockResponse().setBody(loginOk("wx6006", "")));

        fragment.getPresenter().loginHelper.accountTask.login("weixin", 2, "openid-2", "access-2", "7200");
        assertNotNull(server.awaitRequest(OAUTH_LOGIN));
        AppUi.await(() -> controller.get().getCoverFragmentManager().getTopFragment() instanceof LoginPcodeFragment);

        LoginPcodeFragment bind = (LoginPcodeFragment) controller.get().getCoverFragmentManager().getTopFragment();
        assertEquals(2, bind.getArguments().getInt("pcodeFragmentType"));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void registerButtonOpensTheRegisterPageWhichSignsUpWithPhoneCodeAndPassword() throws Exception {
        click(ReaderTestSupport.findText(fragment.mToolbar, controller.get().getString(R.string.login_btn_register)));
        AppUi.await(() -> controller.get().getCoverFragmentManager().getTopFragment() instanceof LoginRegisterFragment);
        LoginRegisterFragment reg = (LoginRegisterFragment) controller.get().getCoverFragmentManager().getTopFragment();
        idle();
        // The submit block sits below the form, over the scroll view.
        View scroll = reg.rootView.findViewById(R.id.reg_scrollview);
        assertTrue(reg.submitLayout.getTop() > scroll.getTop() + reg.rootView.findViewById(R.id.reg_layout_main).getBottom());

        reg.pcodeView.phoneField.setTextValue("13600136000");
        server.enqueue(SEND_SMS, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"remains\":60}}"));
        click(reg.pcodeView.getPcodeButton);
        RecordedRequest sms = server.awaitRequest(SEND_SMS);
        AppUi.await(() -> !reg.pcodeView.getPcodeButton.isEnabled());
        reg.getPresenter().accountApi.countdownThread.cancel();
        assertEquals("13600136000", HttpUrl.get("http://f.example/?" + sms.getBody().readUtf8()).queryParameter("phone"));
        reg.pcodeView.pcodeField.setText("2468");
        // A password under eight characters keeps the button off.
        reg.pwdEdit.setTextValue("short7!");
        assertFalse(reg.submitButton.isEnabled());
        reg.pwdEdit.setTextValue("longer88");
        assertTrue(reg.submitButton.isEnabled());

        // Without the agreement the bubble shows and nothing is sent.
        click(reg.submitButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, reg.guideBubbleLayout.getVisibility());
        reg.rootView.findViewById(R.id.sc_check_layout).performClick();
        assertTrue(reg.agreeCheckBox.isChecked());
        assertEquals(View.GONE, reg.guideBubbleLayout.getVisibility());
        server.enqueue(REGISTER, new MockResponse().setBody(loginOk("u7007", "13600136000")));
        click(reg.submitButton);
        RecordedRequest register = server.awaitRequest(REGISTER);

        HttpUrl form = HttpUrl.get("http://f.example/?" + register.getBody().readUtf8());
        assertEquals("13600136000", form.queryParameter("phone"));
        assertEquals("2468", form.queryParameter("pCode"));
        assertFalse(form.toString().contains("longer88"));
        AppUi.await(() -> "u7007".equals(Account.getInstance().getUserName()));
        assertEquals("u7007", Account.getInstance().getUserName());
    }
}
