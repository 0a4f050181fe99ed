package pay;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class TclPay extends PayChannel {
    public String channel;
    public JSONObject params;

    public TclPay(String channel) {
        this.channel = channel;
    }

    private void sendTclBundle(String exMode, String tn, String extra) {
        if (APP.getCurrActivity() != null) {
            Bundle b = new Bundle();
            b.putInt("reqOriginalId", 2);
            b.putString("ex_mode", exMode);
            b.putString("tn", tn);
            b.putString("extra", extra);
            // The UnionPay client this bundle is for is not part of this app: the payment is
            // reported as not made (602), as its "pay_result" of a failed payment is.
            APP.sendMessage(602, 2, 0);
        }
    }

    @Override
    public void execute() {
        // Only the "TCL" channel, in any letter case, sends a bundle, with mode "00".
        if (this.channel.equalsIgnoreCase("TCL")) {
            sendTclBundle("00", this.params.optString("Tn", ""), null);
        }
    }

    /**
     * Keeps the whole JSON, and null fails. For the "TCL" channel a non-empty Tn is required; any
     * other channel passes.
     */
    @Override
    public boolean parse(JSONObject json) {
        this.params = json;
        if (this.params == null) {
            return false;
        }
        return !this.channel.equalsIgnoreCase("TCL") || !TextUtils.isEmpty(this.params.optString("Tn", ""));
    }
}
