/*
 * Turns server JSON into a WeChat PayReq and sends it through the WeChat SDK. parse fills the
 * request fields. execute first checks that WeChat is installed and that its supported API level
 * reaches the required value, showing a different toast for each failure, and it hides the
 * progress dialog on every path.
 */
package pay;

import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;

import app.thirdauth.ThirdAuthManager;
import app.thirdauth.WeChatApi;

import org.json.JSONObject;

public class WxPay extends PayChannel {
    public String appId;
    public String appKey;
    public String nonceStr;
    public String packageValue;
    public String partnerId;
    public String prepayId;
    public String sign;
    public String timeStamp;

    @Override
    public void execute() {
        IWXAPI msgApi = WeChatApi.registerApi(APP.getAppContext());
        if (!msgApi.isWXAppInstalled()) {
            APP.showToast(R.string.can_not_support_wx_pay2);
            APP.hideProgressDialog();
            return;
        } else if (msgApi.getWXAppSupportAPI() < 570425345) {
            APP.showToast(R.string.can_not_support_wx_pay1);
            APP.hideProgressDialog();
            return;
        } else {
            PayReq req = new PayReq();
            req.appId = this.appId;
            req.partnerId = this.partnerId;
            req.prepayId = this.prepayId;
            req.nonceStr = this.nonceStr;
            req.timeStamp = this.timeStamp;
            req.packageValue = this.packageValue;
            req.sign = this.sign;
            // The result of sendReq is not checked; the dialog is hidden right after the hand-off.
            msgApi.sendReq(req);
            APP.hideProgressDialog();
            return;
        }
    }

    @Override
    public boolean parse(JSONObject json) {
        // 626 is sent before any parsing, so it goes out even when parse returns false.
        APP.sendEmptyMessage(626);
        try {
            // optString gives "" for a missing payappid, in which case the weixin app id from
            // ThirdAuthManager is used instead.
            String appId = json.optString("payappid");
            if (TextUtils.isEmpty(appId)) {
                this.appId = ThirdAuthManager.getAppId(APP.getAppContext(), "weixin");
            } else {
                this.appId = appId;
            }
            // The remaining seven keys are required; if any is missing, parse returns false.
            this.appKey = json.getString("appkey");
            this.nonceStr = json.getString("noncestr");
            this.packageValue = json.getString("packageStr");
            this.partnerId = json.getString("partnerid");
            this.prepayId = json.getString("prepayid");
            this.timeStamp = json.getString("timestamp");
            this.sign = json.getString("sign");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
