/*
 * Carries a payInfo string from the server and passes it on by message: 615 when the string is
 * empty, 617 otherwise, both with the string itself.
 */
package pay;

import com.torbedor.iReader.app.APP;

import java.io.Serializable;

import org.json.JSONObject;

import app.util.StringUtil;

public class PayInfoPay extends PayChannel implements Serializable {
    public static final long serialVersionUID = 5053967986088364765L;
    public String payInfo = "";

    @Override
    public void execute() {
        if (StringUtil.isEmpty(this.payInfo)) {
            APP.sendMessage(615, this.payInfo);
            return;
        }
        APP.sendMessage(617, this.payInfo);
    }

    @Override
    public boolean parse(JSONObject json) {
        try {
            // Payinfo is required; without it parse prints the stack trace and returns false, and
            // payInfo keeps its previous value.
            this.payInfo = json.getString("Payinfo");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
