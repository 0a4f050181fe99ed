package app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.read.iReader.wxapi.WXPayEntryActivity;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;

import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Recharge from the online recharge page. No payer pays here: the channels' own
 * "not paid" paths run, the page is told so, and nothing reports a payment made.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityOnline> controller;
    private JavascriptAction js;

    @Before
    public void openRechargePage() {
        FreshStart.reset();
        AppUi.onTop(ActivityOnline.class);
        Intent intent = new Intent().putExtra("url", "https://ir.bookhub.example/zybook/recharge.html");
        controller = Robolectric.buildActivity(ActivityOnline.class, intent).setup();
        AppUi.idle();
        js = (JavascriptAction) shadowOf(controller.get().webFragment.getWebView()).getJavascriptInterface("TorbeDorJS");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // A Payeco order holds the channel for 10 s on a handler this test's end drops.
        JsActionHandler.chargeHandler.payecoReady = true;
    }

    private String lastLoaded() {
        return shadowOf(controller.get().webFragment.getWebView()).getLastLoadedUrl();
    }

    /** Recharges through a channel whose payer this app lacks; what the page hears once the "processing" dialog is gone. */
    private String recharge(String type, String order) throws Exception {
        String before = lastLoaded();
        js.do_command("{\"Action\":\"recharge\",\"Data\":{\"ChargingType\":\"" + type + "\"," + order + "}}");
        AppUi.await(() -> !before.equals(lastLoaded()) && !controller.get().isDialogProgressShown());
        assertFalse(controller.get().isDialogProgressShown());
        return lastLoaded();
    }

    @Test
    public void unionPayTellsThePageNotPaid() throws Exception {
        assertEquals("javascript:smsSendConfirm(false)", recharge("UnionPay", "\"ChargingChannel\":{\"Channel\":\"TCL\",\"ChannelData\":{\"Tn\":\"tn42\"}}"));
    }

    @Test
    public void mmTellsThePageNotPaid() throws Exception {
        assertEquals("javascript:smsSendConfirm(false)", recharge("mm", "\"Charging\":{\"AppID\":\"app1\",\"AppKey\":\"k\",\"Wabpsub\":\"w1\"}"));
    }

    @Test
    public void vacTellsThePageNotPaid() throws Exception {
        assertEquals("javascript:smsSendConfirm(false)", recharge("unicom_wo", "\"Charging\":{\"orderId\":\"o42\",\"cpId\":\"c\",\"cpCode\":\"c\","
                + "\"appId\":\"a\",\"vacCode\":\"v\",\"customCode\":\"u\",\"callbackUrl\":\"https://pay.bookhub.example/cb\",\"company\":\"x\","
                + "\"game\":\"g\",\"phone\":\"13800138000\",\"money\":6,\"buyStr\":\"b\",\"vacPay\":true,\"otherPays\":false,\"loginName\":\"u1\"}"));
    }

    @Test
    public void payecoTellsThePageNotPaid() throws Exception {
        assertEquals("javascript:payeco_status(false)", recharge("payeco", "\"Charging\":{\"res\":\"order-42\"}"));
    }

    @Test
    public void huaFuBaoTakesTheOrderAndTellsThePageNotPaid() throws Exception {
        server.enqueue("/hfb/order", new MockResponse().setBody("{\"status\":\"ok\",\"random\":\"r42\"}"));

        assertEquals("javascript:smsSendConfirm(false)", recharge("sms5", "\"Charging\":{\"MerId\":\"m1\",\"SmsContent\":\"s\","
                + "\"Price\":\"6\",\"Url\":\"https://pay.bookhub.example/hfb/order?x=1\"}"));
        assertNotNull(server.awaitRequest("/hfb/order"));
    }

    @Test
    public void alipayWithoutItsClientTellsThePageNotPaid() throws Exception {
        js.do_command("{\"Action\":\"recharge\",\"Data\":{\"ChargingType\":\"alipay\",\"Charging\":{\"Payinfo\":\"order=42&fee=6\"}}}");
        AppUi.await(() -> lastLoaded().startsWith("javascript:alipay_status"));

        assertTrue(lastLoaded(), lastLoaded().startsWith("javascript:alipay_status(false,"));
    }

    @Test
    public void weixinWithoutWeChatSaysSoAndPaysNothing() throws Exception {
        String before = lastLoaded();
        int toasts = ShadowToast.shownToastCount();

        js.do_command("{\"Action\":\"recharge\",\"Data\":{\"ChargingType\":\"weixin\",\"Charging\":{\"appkey\":\"k\",\"noncestr\":\"n\","
                + "\"packageStr\":\"Sign=WXPay\",\"partnerid\":\"p\",\"prepayid\":\"wx42\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}}}");

        assertEquals(controller.get().getString(R.string.can_not_support_wx_pay2), AppUi.awaitToast(toasts));
        assertEquals(before, lastLoaded());
    }

    @Test
    public void paymentAnswerNotFromWeChatIsNotTaken() throws Exception {
        String before = lastLoaded();
        // A "paid" answer handed to the WeChat pay entry by something that is not WeChat.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        resp.prepayId = "wx42";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");

        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtras(extras)).create();
        AppUi.idle();

        assertTrue(entry.get().isFinishing());
        assertEquals(before, lastLoaded());
        assertFalse(lastLoaded().contains("wx_status(true)"));
    }
}
