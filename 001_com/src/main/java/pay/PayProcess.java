/*
 * Runs one order request over HTTP and keeps its state: order id, pay type, callback URL, extras,
 * and a status whose non-zero value marks it pending. start sends the GET and reacts to the
 * request's events. PayManager later calls complete, reset or cancel, and each of these sets
 * status back to 0. Only TYPE_WEB orders show the response, mark the order paid on completion, and
 * clear it when the request fails.
 */
package pay;

import android.content.Intent;
import android.net.Uri;

import account.LaunchSource;

import app.launch.WeixinLinkHandler;
import app.util.StringUtil;

import com.torbedor.iReader.app.APP;

import book.BookManager;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.HashMap;

import app.charge.DownloadCommandHandler;

public class PayProcess {
    public static final int TYPE_DIRECT = 0;
    public static final int TYPE_WEB = 1;
    public HttpRequest2 httpTask;
    public String orderId;
    public int payType;

    public String requestUrl;
    public String result;

    public String callbackUrl;

    public String extra;

    public String extraInfo;

    /**
     * Non-zero means pending; setStatusAndExtras sets it, and complete, cancel and reset set it to
     * 0.
     */
    public int status;

    /**
     * For web orders, hides the progress dialog and forwards the response body with message 600;
     * other types show nothing.
     */
    private void showMessage(String msg) {
        if (this.payType == TYPE_WEB) {
            APP.hideProgressDialog();
            APP.sendMessage(600, msg);
        }
    }

    public void cancel() {
        if (this.httpTask != null) {
            this.httpTask.cancel();
        }
        this.status = 0;
    }

    public void reset() {
        this.status = 0;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getResult() {
        return this.result;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public int getPayType() {
        return this.payType;
    }

    public boolean isPending() {
        return this.status != 0;
    }

    /**
     * For web orders, deleteBookIfExists receives the status before it is reset to 0. BookManager
     * then marks and announces the order as paid with callbackUrl, which stays null unless
     * setCallbackUrl ran.
     */
    public void complete() {
        APP.hideProgressDialog();
        if (this.payType == TYPE_WEB) {
            DownloadCommandHandler.deleteBookIfExists(this.status, this.orderId);
            BookManager.getInstance().markOrderPaid(this.orderId, this.callbackUrl);
            BookManager.getInstance().notifyOrderPaid(this.orderId, this.callbackUrl);
        }
        this.status = 0;
    }

    public void setCallbackUrl(String url) {
        this.callbackUrl = url;
    }

    public void setStatusAndExtras(int status, String extra, String extraInfo) {
        this.status = status;
        this.extra = extra;
        this.extraInfo = extraInfo;
    }

    public void start(String requestUrl, String orderId, int payType) {
        // Cancels any earlier request, so one process never has two requests in flight.
        if (this.httpTask != null) {
            this.httpTask.cancel();
        }
        this.orderId = orderId;
        this.payType = payType;
        this.requestUrl = requestUrl;
        this.httpTask = new HttpRequest2();
        this.httpTask.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest src, int event, Object data) {
                switch (event) {
                    // Event 0 is handled as a failed request: a web order is cleared and message
                    // 120 is sent with its id; other types are ignored.
                    case 0:
                        if (PayProcess.this.payType == PayProcess.TYPE_WEB) {
                            BookManager.getInstance().clearOrder(PayProcess.this.orderId);
                            APP.sendMessage(120, PayProcess.this.orderId);
                            return;
                        }
                        return;
                    // Event 5 carries the response body as a String, which is stored in result
                    // before it is shown.
                    case 5:
                        PayProcess.this.result = (String) data;
                        PayProcess.this.showMessage(PayProcess.this.result);
                        return;
                    case 10:
                        // Event 10 carries a map with a location entry. Only redirects whose
                        // target contains "hybrid", in any case, are handled: the link is opened
                        // as an order launch, the order is cleared, the dialog is hidden and this
                        // request is cancelled.
                        try {
                            if (PayProcess.this.httpTask.isRedirect()) {
                                String url = (String) ((HashMap) data).get("location");
                                if (!StringUtil.isEmpty(url) && url.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(url));
                                    WeixinLinkHandler.handleProSchemeIntent(null, intent, LaunchSource.ORDER);
                                    BookManager.getInstance().clearOrder(orderId);
                                    APP.hideProgressDialog();
                                    PayProcess.this.httpTask.cancel();
                                    return;
                                }
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            // Failures here, such as data that is not a map, are printed and
                            // otherwise ignored.
                            e.printStackTrace();
                            return;
                        }
                    default:
                        return;
                }
            }
        });
        this.httpTask.getForString(requestUrl);
    }
}
