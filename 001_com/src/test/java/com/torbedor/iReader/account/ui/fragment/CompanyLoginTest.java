package com.torbedor.iReader.account.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.account.Account;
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

/** Company login from the login page: account, the company it belongs to, password. */
@RunWith(RobolectricTestRunner.class)
public class CompanyLoginTest extends LoginPageTestBase {

    static final String QUERY = "/nd_usr/out/login/company/queryCompany";
    static final String CHECK_LOGIN = "/nd_usr/out/login/company/checkAndLogin";


    /** Taps "company" on the login page and asks for the account's companies. */
    private void submitAccount(String account) throws InterruptedException {
        LoginFragment login = (LoginFragment) top();
        login.agreementCheck.setChecked(true);
        AppUi.tap(login.rootView.findViewById(R.id.layout_login_company));
        AppUi.idle();
        LoginCompanyInputAccountFragment input = (LoginCompanyInputAccountFragment) top();
        input.inputEditText.setTextValue(account);
        assertTrue(input.submitView.isEnabled());
        AppUi.tap(input.submitView);
    }

    @Test
    public void accountOfOneCompanyLogsInWithItsPassword() throws Exception {
        server.enqueue(QUERY, new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":[{\"companyId\":\"c-77\",\"displayName\":\"Acme Library\",\"logo\":\"\"}]}"));
        submitAccount("staff01");
        RecordedRequest query = server.awaitRequest(QUERY);
        AppUi.await(() -> top() instanceof LoginCompanyInputPwdFragment);

        assertEquals("staff01", HttpUrl.get("http://f.example/?" + query.getBody().readUtf8()).queryParameter("companyUser"));
        LoginCompanyInputPwdFragment pwd = (LoginCompanyInputPwdFragment) top();
        assertEquals("c-77", pwd.getPresenter().companyId);
        assertEquals("Acme Library", pwd.getPresenter().companyName);

        server.enqueue(CHECK_LOGIN, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"userName\":\"co8008\",\"token\":\"\","
                + "\"usrMsg\":{\"nick\":\"Staff\",\"avatar\":\"\",\"bindPhone\":\"13600136000\",\"havePwd\":true,"
                + "\"companyInfo\":{\"companyId\":\"c-77\",\"displayName\":\"Acme Library\",\"shortName\":\"Acme\"}}}}"));
        pwd.pwdEditText.setTextValue("staffpass1");
        AppUi.tap(pwd.submitView);
        RecordedRequest login = server.awaitRequest(CHECK_LOGIN);
        AppUi.await(() -> controller.get().isFinishing());

        HttpUrl form = HttpUrl.get("http://f.example/?" + login.getBody().readUtf8());
        assertEquals("staff01", form.queryParameter("companyUser"));
        assertEquals("c-77", form.queryParameter("companyId"));
        assertFalse(form.toString().contains("staffpass1"));
        assertEquals("co8008", Account.getInstance().getUserName());
        assertEquals("c-77", Account.getInstance().getCompanyId());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void accountOfNoCompanyIsRefused() throws Exception {
        server.enqueue(QUERY, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":[]}"));
        int toasts = ShadowToast.shownToastCount();
        submitAccount("nobody");
        assertNotNull(server.awaitRequest(QUERY));

        assertEquals(controller.get().getString(R.string.error_data), AppUi.awaitToast(toasts));
        assertTrue(top() instanceof LoginCompanyInputAccountFragment);
    }

    @Test
    public void wrongCompanyPasswordShowsTheServerMessage() throws Exception {
        server.enqueue(QUERY, new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":[{\"companyId\":\"c-77\",\"displayName\":\"Acme\",\"logo\":\"\"}]}"));
        submitAccount("staff01");
        AppUi.await(() -> top() instanceof LoginCompanyInputPwdFragment);
        LoginCompanyInputPwdFragment pwd = (LoginCompanyInputPwdFragment) top();
        server.enqueue(CHECK_LOGIN, new MockResponse().setBody("{\"code\":70001,\"msg\":\"bad company password\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        pwd.pwdEditText.setTextValue("staffpass1");
        AppUi.tap(pwd.submitView);
        assertNotNull(server.awaitRequest(CHECK_LOGIN));

        assertEquals("bad company password", AppUi.awaitToast(toasts));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void newDeviceAsksForAnSmsCodeFirst() throws Exception {
        server.enqueue(QUERY, new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"\",\"body\":[{\"companyId\":\"c-77\",\"displayName\":\"Acme\",\"logo\":\"\"}]}"));
        submitAccount("staff01");
        AppUi.await(() -> top() instanceof LoginCompanyInputPwdFragment);
        LoginCompanyInputPwdFragment pwd = (LoginCompanyInputPwdFragment) top();
        server.enqueue(CHECK_LOGIN, new MockResponse().setBody("{\"code\":70022,\"msg\":\"verify\",\"body\":{}}"));

        pwd.pwdEditText.setTextValue("staffpass1");
        AppUi.tap(pwd.submitView);
        assertNotNull(server.awaitRequest(CHECK_LOGIN));
        AppUi.await(() -> top() instanceof LoginPcodeFragment);

        LoginPcodeFragment pcode = (LoginPcodeFragment) top();
        assertEquals(8, pcode.getArguments().getInt("pcodeFragmentType"));
        assertEquals("c-77", pcode.getArguments().getString("companyId"));
    }
}

