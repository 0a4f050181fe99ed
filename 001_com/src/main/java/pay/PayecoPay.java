/*
 * Keeps the res string from the server JSON and, on execute, sends 632, builds the parameter map
 * and then sends 634. parse must succeed first so that response is set; a missing res key is
 * logged and makes parse return false.
 */
package pay;

import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayecoPay extends PayChannel {
    public String response;

    /**
     * Broadcasts the OK intent only when res_code is null or "0000" and result parses to JSON with
     * respCode "0000" and Status "02". Bad JSON or any other value sends the FAIL intent.
     */
    private void handleResult(String result, String res_code, String res_message) {
        boolean purchased = false;
        if (res_code == null || res_code.equals("0000")) {
            try {
                JSONObject body = new JSONObject(result);
                String respCode = body.getString("respCode");
                String status = body.getString("Status");
                if ("0000".equals(respCode) && "02".equals(status)) {
                    purchased = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (purchased) {
            APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK"));
        } else {
            APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"));
        }
    }

    /**
     * Sends 632 first. Any exception after that is swallowed. The Payeco SDK the parameters are
     * for is not part of this app: the payment is reported as not made (634).
     */
    @Override
    public void execute() {
        try {
            APP.sendEmptyMessage(632);
            Map params = new HashMap();
            params.put("Environment", "01");
            params.put("upPay.Req", this.response);
            params.put("thePackageName", APP.getPackageName());
            APP.sendEmptyMessage(634);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean parse(JSONObject json) {
        try {
            this.response = json.getString("res");
            return true;
        } catch (Exception e) {
            LOG.E("FeePayeco", "payeco order fail");
            return false;
        }
    }
}
