/*
 * Holds a VAC order read from server JSON; execute does not use these fields and only sends
 * message 602.
 */
package pay;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class VacPay extends PayChannel {
    public String appId;
    public String callbackUrl;
    public String company;
    public String cpCode;
    public String cpId;
    public String customCode;
    public String game;
    public String loginName;
    public int money;
    public String orderId;
    public boolean otherPays;
    public String phone;
    public boolean vacPay;
    public String vacCode;
    public String buyStr;

    /**
     * The VAC (Unicom Wo) billing SDK is not part of this app, so the order cannot be handed to
     * it: the payment is reported as not made (602).
     */
    @Override
    public void execute() {
        APP.sendMessage(602, payType, 0);
    }

    @Override
    public boolean parse(JSONObject json) {
        // All fifteen keys are required. getString throws on a missing key, getInt on a
        // non-numeric money, and getBoolean on anything other than a boolean or the text "true" or
        // "false". Any of these makes parse return false, and the fields read so far are kept.
        try {
            this.orderId = json.getString("orderId");
            this.cpId = json.getString("cpId");
            this.cpCode = json.getString("cpCode");
            this.appId = json.getString("appId");
            this.vacCode = json.getString("vacCode");
            this.customCode = json.getString("customCode");
            this.callbackUrl = json.getString("callbackUrl");
            this.company = json.getString("company");
            this.game = json.getString("game");
            this.phone = json.getString("phone");
            this.money = json.getInt("money");
            this.buyStr = json.getString("buyStr");
            this.vacPay = json.getBoolean("vacPay");
            this.otherPays = json.getBoolean("otherPays");
            this.loginName = json.getString("loginName");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
