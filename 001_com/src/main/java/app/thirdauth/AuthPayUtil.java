package app.thirdauth;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.CustomWebView;

import org.json.JSONObject;

/**
 * Signed payment ("signToPay"): the page hands over the url where the user signs the payment
 * agreement with the pay service ("url"), the page that service returns to ("returnUrl") and the
 * page's JS function to call once the user is back ("callback"). The signing page opens outside
 * the app; when the user comes back (the return page opens, or the page resumes) the page's
 * callback runs, and the page asks its server how the signing went. Nothing is taken as signed
 * or paid here.
 */
public class AuthPayUtil {

    public static String pendingCallback;
    public static String pendingReturnUrl;

    public static void payBySign(JSONObject data) {
        String url = data.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        pendingCallback = data.optString("callback", "");
        pendingReturnUrl = data.optString("returnUrl", "");
        if (!APP.openURLByBrowser(url)) {
            pendingCallback = null;
            pendingReturnUrl = null;
        }
    }

    /**
     * A page opens: when it is the return page of the pending signing, the signing is over.
     */
    public static void handleAlipayReturn(Uri uri, CustomWebView webView) {
        if (uri == null || TextUtils.isEmpty(pendingReturnUrl)) {
            return;
        }
        if (uri.toString().startsWith(pendingReturnUrl)) {
            handlePayResult(webView);
        }
    }

    /**
     * The user is back on the page: its callback for the pending signing runs once.
     */
    public static void handlePayResult(CustomWebView webView) {
        if (pendingCallback == null || webView == null) {
            return;
        }
        String callback = pendingCallback;
        pendingCallback = null;
        pendingReturnUrl = null;
        if (!TextUtils.isEmpty(callback)) {
            webView.loadUrl("javascript:" + callback + "()");
        }
    }
}
