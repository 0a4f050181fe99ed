package payment;

import android.app.Activity;

import com.torbedor.iReader.app.APP;

/**
 * Pays an Alipay order (the "Payinfo" of a recharge, message 617) through the Alipay client and
 * reports the outcome to the page: 614 paid, 615 not paid, each with the fee purpose and the
 * full-order flag.
 * <p>
 * The Alipay client SDK is not part of this app, so the order cannot be handed to it: the
 * payment is reported as not made (615, whose page callback carries the default "unhandled"
 * result).
 */
public class PayResultHandler {

    public void dispatch(Activity activity, String payInfo, int feePurpose, int fullOrder) {
        APP.sendMessage(615, feePurpose, fullOrder);
    }
}
