package com.torbedor.iReader.account.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/** The account & security page: what is bound, refreshed from the server; WeChat unbind; the company list. */
@RunWith(RobolectricTestRunner.class)
public class AccountSafetyTest {

    static final String USER_INFO = "/nd_usr/out/info/getUserInfo";
    static final String UNBIND = "/zyuc/api/user/unbindoauth";
    static final String BIND = "/nd_usr/out/bind/bindByOAuth";
    static final String COMPANIES = "/zyuc/api/user/privileges";
    static final String COMPANY_CHANGE = "/zyuc/api/user/privilegechange";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;

    @Before
    public void signedIn() {
        FreshStart.reset();
        AppUi.onTop(ActivityContainer.class);
        Account.AccountInfo info = Account.getInstance().accountInfo;
        info.userName = "u1001";
        info.phone = "13800138000";
        info.bindWx = "";
        info.hasPwd = true;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private AccountsAndSafetyFragment open() {
        Intent intent = new Intent().putExtra("url", "page://main/AccountsAndSafetyFragment");
        controller = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
        AppUi.idle();
        return (AccountsAndSafetyFragment) controller.get().getCoverFragmentManager().getTopFragment();
    }

    private BaseFragment top() {
        return controller.get().getCoverFragmentManager().getTopFragment();
    }

    @Test
    public void showsTheBindingsAndTakesTheServersNewOnes() throws Exception {
        CountDownLatch shown = new CountDownLatch(1);
        server.enqueue(USER_INFO, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"usrMsg\":"
                + "{\"nick\":\"Reader\",\"avatar\":\"\",\"bindPhone\":\"13900139000\",\"bindWechat\":\"WxReader\",\"havePwd\":true,\"zyeid\":\"ze1\"}}}"), shown);
        final AccountsAndSafetyFragment page = open();
        // At once from what the app knows: the phone masked, WeChat not bound.
        assertFalse(page.phoneItem.descView.getText().toString().contains("13800138000"));
        assertEquals(page.noWxText, page.wxItem.descView.getText().toString());

        shown.countDown();
        RecordedRequest request = server.awaitRequest(USER_INFO);
        AppUi.await(() -> "WxReader".contentEquals(page.wxItem.descView.getText()));

        assertNotNull(request);
        assertEquals("WxReader", page.wxItem.descView.getText().toString());
        assertEquals("13900139000", Account.getInstance().getPhone());
        assertTrue(page.phoneItem.descView.getText().toString().endsWith("9000"));
    }

    @Test
    public void oneTapOnWeixinBindsTheAccountWeChatSignsIn() throws Exception {
        final AccountsAndSafetyFragment page = open();
        server.awaitRequest(USER_INFO);
        AppUi.idle();

        AppUi.tap(page.wxItem);
        server.enqueue(BIND, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"usrMsg\":"
                + "{\"nick\":\"Reader\",\"avatar\":\"\",\"bindPhone\":\"13800138000\",\"bindWechat\":\"WxReader\",\"havePwd\":true,\"zyeid\":\"ze1\"}}}"));
        // What the bind does with the token WeChat returns.
        page.getPresenter().wxAuthHelper.accountTask.login("weixin", 2, "openid-3", "access-3", "7200");
        assertNotNull(server.awaitRequest(BIND));
        AppUi.await(() -> "WxReader".contentEquals(page.wxItem.descView.getText()));

        assertEquals("WxReader", page.wxItem.descView.getText().toString());
    }

    @Test
    public void weixinIsUnboundAfterConfirming() throws Exception {
        Account.getInstance().accountInfo.bindWx = "WxReader";
        final AccountsAndSafetyFragment page = open();
        server.awaitRequest(USER_INFO);
        AppUi.idle();

        AppUi.tap(page.wxItem);
        AppUi.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        server.enqueue(UNBIND, new MockResponse().setBody("{\"code\":0,\"msg\":\"unbound\",\"body\":{}}"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUi.idle();
        RecordedRequest unbind = server.awaitRequest(UNBIND);
        AppUi.await(() -> page.noWxText.contentEquals(page.wxItem.descView.getText()));

        assertEquals("weixin", TestServer.url(unbind).queryParameter("platform"));
        assertEquals("", Account.getInstance().getBindWx());
        assertEquals(page.noWxText, page.wxItem.descView.getText().toString());
    }

    @Test
    public void weixinCannotBeUnboundWithoutAPhone() throws Exception {
        Account.getInstance().accountInfo.bindWx = "WxReader";
        Account.getInstance().accountInfo.phone = "";
        final AccountsAndSafetyFragment page = open();
        server.awaitRequest(USER_INFO);
        AppUi.idle();
        int toasts = ShadowToast.shownToastCount();

        AppUi.tap(page.wxItem);

        assertEquals(controller.get().getString(com.vellelor.iReaderFree.R.string.tip_bind_phone), AppUi.awaitToast(toasts));
        assertEquals("WxReader", Account.getInstance().getBindWx());
    }

    @Test
    public void leavingTheCompanyListWhileTheSwitchIsSentShowsNoFailure() throws Exception {
        Account.getInstance().accountInfo.companyId = "c-77";
        Account.getInstance().privilegeCount = 2;
        server.enqueue(COMPANIES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"items\":["
                + "{\"companyId\":\"c-77\",\"shortName\":\"Acme\",\"companyUser\":\"staff01\"},"
                + "{\"companyId\":\"c-88\",\"shortName\":\"Beta\",\"companyUser\":\"staff01\"}]}}"));
        CountDownLatch answered = new CountDownLatch(1);
        server.enqueue(COMPANY_CHANGE, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"), answered);
        AccountsAndSafetyFragment page = open();
        server.awaitRequest(USER_INFO);
        AppUi.idle();

        AppUi.tap(page.orgItem);
        AppUi.idle();
        final CompanyListFragment list = (CompanyListFragment) top();
        AppUi.await(() -> list.adapter.getItemCount() == 2);
        AppUi.tap(list.refreshView.getSuperRecycleView().findViewHolderForAdapterPosition(1).itemView);
        assertNotNull(server.awaitRequest(COMPANY_CHANGE));
        int toasts = ShadowToast.shownToastCount();
        // The user goes back before the switch is answered.
        list.finishWithoutAnimation();
        assertTrue(AppUi.await(() -> top() instanceof AccountsAndSafetyFragment));
        answered.countDown();
        server.awaitCallsDone();
        AppUi.idle();

        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void closingTheAccountOpensItsWebPage() throws Exception {
        AccountsAndSafetyFragment page = open();

        AppUi.tap(page.logoutItem);
        AppUi.idle();

        assertTrue(top() instanceof WebFragment);
        assertTrue(top().getArguments().getString("url").contains("/zyuc/logout/index"));
    }
}
