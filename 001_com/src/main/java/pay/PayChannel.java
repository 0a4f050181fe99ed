/*
 * Base type for the payment channels: parse loads a channel from JSON and reports success, execute
 * starts it, and showProgress shows a dialog whose cancel sends 603.
 */
package pay;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public abstract class PayChannel {
    public static final int TYPE_SMS = 1;
    public static final int TYPE_WEB = 2;

    public int payType;

    public abstract void execute();

    public abstract boolean parse(JSONObject json);

    public void showProgress(String txt) {
        APP.showProgressDialog(txt, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object data) {
                APP.sendEmptyMessage(603);
            }
        }, null);
    }
}
