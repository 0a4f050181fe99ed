/*
 * No-op channel: parse always returns false and execute does nothing.
 */
package pay;

import org.json.JSONObject;

public class EmptyPay extends PayChannel {
    public EmptyPay() {
    }

    @Override
    public boolean parse(JSONObject json) {
        return false;
    }

    @Override
    public void execute() {
    }
}
