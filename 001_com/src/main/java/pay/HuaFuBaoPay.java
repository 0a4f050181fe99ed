/*
 * Holds one HuaFuBao order read from server JSON, asks the order URL for a status and a random
 * code, and hands itself on to the page by message. parse must run first, since requestOrderId
 * builds its request from url, and execute only calls requestOrderId. The class is Serializable
 * because an "ok" answer puts the whole instance into a Bundle under "feeHuaFuBao" with message
 * 609. Every other outcome of the request sends 602 with payType. showProgress replaces the
 * caller's text with a fixed resource.
 */
package pay;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.reader.util.StringResources;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HuaFuBaoPay extends PayChannel implements Serializable {
    public String merchantId = "";
    public String smsContent = "";
    public String price = "";
    public String cpName = "";
    public String url = "";
    public String randomCode = "";
    public String status = "";
    public String orderDate = "";
    public String userName = "";
    /**
     * Set by parse when Price exceeds 200; parse only ever sets it to true, so a later parse with
     * a lower price leaves true in place.
     */
    public boolean overLimit = false;

    @Override
    public void execute() {
        requestOrderId();
    }

    @Override
    public boolean parse(JSONObject json) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // userName is taken from the signed-in account even when the JSON later proves invalid and
        // parse returns false.
        this.userName = Account.getInstance().getUserName();
        try {
            // optString gives "" for a missing key, so a missing OrderDate falls back to the
            // current date as an eight-digit yyyyMMdd string.
            this.orderDate = json.optString("OrderDate");
            if (TextUtils.isEmpty(this.orderDate)) {
                this.orderDate = dateFormat.format(new Date());
            }
            // MerId, SmsContent, Price and Url are required: getString throws on a missing key,
            // and the catch turns that into false while keeping the fields already set.
            this.merchantId = json.getString("MerId");
            this.smsContent = json.getString("SmsContent");
            this.price = json.getString("Price");
            this.url = json.getString("Url");
            // Price must be an integer string: "250" marks the order over limit, "200" does not,
            // and "2.5" throws NumberFormatException, so parse returns false.
            if (Integer.parseInt(this.price) > 200) {
                this.overLimit = true;
            }
            return true;
        } catch (Exception e) {
            LOG.E("ireader2", "FeeHuaFuBao initFormJson error");
            return false;
        }
    }

    /**
     * Called by the page once it has taken the order (609). The HuaFuBao client the order would go
     * to is not part of this app: the payment is reported as not made (602).
     */
    public void reset() {
        APP.sendMessage(602, payType, 0);
    }

    @Override
    public void showProgress(String txt) {
        // The txt argument is ignored and the dialog always shows dealingTip; cancelling it sends
        // 603, as the base class does.
        APP.showProgressDialog(StringResources.dealingTip, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object data) {
                APP.sendEmptyMessage(603);
            }
        }, null);
    }

    public boolean isOverLimit() {
        return this.overLimit;
    }

    /**
     * Sends a GET to url after URL.appendURLParam adds its parameters; the answer arrives later in
     * the listener, so the method returns before the order status is known.
     */
    public void requestOrderId() {
        HttpRequest2 task = new HttpRequest2();
        task.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest src, int event, Object data) {
                switch (event) {
                    case 0:
                        // Event 0 is handled as a request error and reported with 602 and this
                        // channel's payType.
                        LOG.E("ireader2", "reqOrderID error:" + data);
                        APP.sendMessage(602, HuaFuBaoPay.this.payType, 0);
                        return;
                    case 5:
                        try {
                            // Event 5 carries the body as a String. A body that is not a JSON
                            // object, or that lacks status or random, throws, and the catch also
                            // sends 602.
                            JSONObject json = (JSONObject) new JSONTokener(
                                    (String) data).nextValue();
                            HuaFuBaoPay.this.status = json.getString("status");
                            HuaFuBaoPay.this.randomCode = json.getString("random");
                            // Only status "ok", in any letter case, passes the order on; the
                            // receiver of 609 gets this instance, randomCode included, from the
                            // Bundle.
                            if (HuaFuBaoPay.this.status.equalsIgnoreCase("ok")) {
                                Message msg = new Message();
                                msg.what = 609;
                                Bundle b = new Bundle();
                                b.putSerializable("feeHuaFuBao", HuaFuBaoPay.this);
                                msg.setData(b);
                                APP.sendMessage(msg);
                                return;
                            }
                            APP.sendMessage(602, HuaFuBaoPay.this.payType, 0);
                            return;
                        } catch (Exception e) {
                            LOG.E("ireader2", "reqOrderID error:json");
                            APP.sendMessage(602, HuaFuBaoPay.this.payType, 0);
                            return;
                        }
                    // All other events are ignored and send nothing.
                    default:
                        return;
                }
            }
        });
        task.getForString(URL.appendURLParam(this.url));
    }
}
