/*
 * Reads an MM billing order from JSON and works out which app key goes with it; execute does not
 * use the result and only sends message 602. The constructor fills the key table, so parse can
 * look keys up by AppID.
 */
package pay;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

import org.json.JSONException;
import org.json.JSONObject;

public class MmPay extends PayChannel {
    public static final String APP_KEY_PREF = "FEE_MM_APPK_KEY";
    public String appId;
    public String appKey;
    /**
     * Fixed AppID-to-key table, consulted only when the JSON carries no non-empty AppKey.
     */
    public final ArrayMap<String, String> appKeys;
    public String wabpSub;

    public MmPay() {
        this.appKeys = new ArrayMap<>();
        this.appKeys.put("YOUR_MM_APP_ID_1", "YOUR_MM_APP_KEY_1");
        this.appKeys.put("YOUR_MM_APP_ID_2", "YOUR_MM_APP_KEY_2");
        this.appKeys.put("YOUR_MM_APP_ID_3", "YOUR_MM_APP_KEY_3");
        this.appKeys.put("YOUR_MM_APP_ID_4", "YOUR_MM_APP_KEY_4");
        this.appKeys.put("YOUR_MM_APP_ID_5", "YOUR_MM_APP_KEY_5");
    }

    /**
     * The MM billing SDK is not part of this app, so the order cannot be handed to it: the payment
     * is reported as not made (602).
     */
    @Override
    public void execute() {
        APP.sendMessage(602, payType, 0);
    }

    @Override
    public boolean parse(JSONObject json) {
        // Keys are chosen in this order: a non-empty AppKey from the JSON, then the table entry
        // for AppID, then the FEE_MM_APPK_KEY preference or its built-in default. For example,
        // AppKey "" together with an AppID missing from the table ends at the preference.
        boolean useDefAppKey = true;
        try {
            this.appId = json.getString("AppID");
            this.appKey = json.optString("AppKey", "");
            if (this.appKey != null) {
                if (!this.appKey.equals("")) {
                    useDefAppKey = false;
                }
            }
            if (useDefAppKey) {
                this.appKey = this.appKeys.get(this.appId);
                if (this.appKey != null) {
                    if (!this.appKey.equals("")) {
                        useDefAppKey = false;
                    }
                }
            }
            if (useDefAppKey) {
                this.appKey = SPHelper.getInstance().getString(APP_KEY_PREF, "YOUR_MM_DEFAULT_APP_KEY");
            }
            // Wabpsub is read last, so when it is missing parse returns false after appId and
            // appKey have already been set.
            this.wabpSub = json.getString("Wabpsub");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
