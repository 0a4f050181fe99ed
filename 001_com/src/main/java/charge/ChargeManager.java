package charge;

import callback.JsBridgeCallback;

/**
 * Holds the reader's callback for the fee page it opened: the re-order data the page hands over
 * reaches the reader even while the fee page is on top.
 */
public class ChargeManager {

    public static ChargeManager instance;

    public JsBridgeCallback jsCallback;

    public static synchronized ChargeManager getInstance() {
        if (instance == null) {
            instance = new ChargeManager();
        }
        return instance;
    }

    public void setJsCallback(JsBridgeCallback callback) {
        jsCallback = callback;
    }

    public void onReOrder(String json) {
        if (jsCallback != null) {
            jsCallback.onJsCall(json);
        }
    }
}
