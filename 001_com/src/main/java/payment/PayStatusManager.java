package payment;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.OnlineHelper;

import org.json.JSONObject;

import pay.WxPay;

/**
 * Starts the payment of an order a page signed for the user: an Alipay order (message 611) or
 * a WeChat order (message 616). The outcome reaches the page as the channel's result messages
 * (Alipay 614/615, WeChat 624/625 after the WeChat client answers).
 */
public class PayStatusManager {

    public static PayStatusManager instance;

    public static synchronized PayStatusManager getInstance() {
        if (instance == null) {
            instance = new PayStatusManager();
        }
        return instance;
    }

    public void startAlipayPay(String orderInfo) {
        new PayResultHandler().dispatch(APP.getCurrActivity(), orderInfo, 2, 0);
    }

    /**
     * orderInfo is the WeChat order json (appid, partnerid, prepayid, ...). An order that cannot
     * be read is reported as not paid.
     */
    public void startWxPay(String orderInfo) {
        WxPay wxPay = new WxPay();
        boolean parsed;
        try {
            parsed = wxPay.parse(new JSONObject(orderInfo));
        } catch (Exception e) {
            parsed = false;
        }
        if (!parsed) {
            APP.sendMessage(625, OnlineHelper.getPayResultDefaultJson());
            return;
        }
        wxPay.payType = 2;
        wxPay.execute();
    }
}
