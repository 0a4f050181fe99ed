/*
 * Requests a payment order URL and either reports the final response text or hands a redirect off.
 * execute sends a GET through HttpRequest2. The listener finishes on failure; on success it stores
 * the result as redirectUrl and succeeds. On a redirect whose location contains "hybrid", it
 * passes that location as an intent to WeixinLinkHandler and ends the task. The finished flag
 * makes finish and succeed report at most one outcome per execute, which matters because the
 * redirect path, cancel and pause can each call finish.
 */
package app.valvivio;

import android.content.Intent;
import android.net.Uri;

import account.LaunchSource;

import app.launch.WeixinLinkHandler;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.HashMap;

import app.util.StringUtil;

public class FeeTask extends ValviVioTask {

    public String orderUrl;
    public String redirectUrl;
    public HttpRequest2 httpTask;
    public boolean finished;

    public FeeTask(String orderUrl) {
        if (StringUtil.isEmpty(orderUrl)) {
            throw new RuntimeException("orderUrl can not be null");
        }
        // Common parameters are appended once here, so the stored orderUrl, the task key and the
        // book id all use the extended URL.
        this.orderUrl = URL.appendURLParam(orderUrl);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (httpTask != null) {
            httpTask.cancel();
            finish();
            httpTask = null;
        }
    }

    @Override
    public void execute() {
        // Reset first so a re-executed task can report again; any earlier request is cancelled
        // before a new one is made.
        finished = false;
        super.execute();
        if (httpTask != null) {
            httpTask.cancel();
        }
        if (Device.getNetType() == -1) {
            finish();
            return;
        }
        httpTask = new HttpRequest2();
        httpTask.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest task, int eventType, Object result) {
                switch (eventType) {
                    case 0://失败
                        finish();
                        break;
                    case 5://成功
                        redirectUrl = (String) result;
                        succeed();
                        break;
                    case 10://重定向
                        try {
                            if (httpTask != null && httpTask.isRedirect()) {
                                HashMap<String, Object> map = (HashMap<String, Object>) result;
                                String url = (String) map.get("location");
                                // The match ignores case, e.g. a location containing HYBRID also
                                // qualifies; for any other redirect location nothing is done here.
                                if (!StringUtil.isEmpty(url) && url.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(url));
                                    WeixinLinkHandler.handleProSchemeIntent(null, intent, LaunchSource.ORDER);
                                    APP.hideProgressDialog();
                                    // finish runs before cancel, so cancel's own finish call
                                    // returns early and only one failure is reported.
                                    finish();
                                    cancel();
                                }
                            }
                        } catch (Exception e) {
                            finish();
                            CrashHandler.throwCustomCrash(e);
                            e.printStackTrace();
                        }
                        break;
                }
            }

            ;
        });
        httpTask.getForString(orderUrl);
    }

    @Override
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        super.finish();
    }

    @Override
    public void succeed() {
        if (finished) {
            return;
        }
        finished = true;
        stop();
        finish(true, redirectUrl);
    }

    @Override
    public void pause() {
        super.pause();
        if (httpTask != null) {
            // Pausing abandons the request and ends the task unsuccessfully instead of suspending
            // it.
            httpTask.cancel();
            finish();
            httpTask = null;
        }
    }

    @Override
    public String getTaskKey() {
        return "FeeTask_" + orderUrl;
    }

    @Override
    public int getBookId() {
        // Reads the digits between "bid=" and the next '&', e.g. ...?bid=123&x=1 gives 123.
        // Returns 0 when bid= is missing or at index 0, when it is the last parameter with no '&'
        // after it, or when the value is not an integer.
        int start = orderUrl.indexOf("bid=");
        if (start > 0) {
            start += 4;
            int end = orderUrl.indexOf("&", start);
            if (end > start) {
                try {
                    return Integer.parseInt(orderUrl.substring(start, end));
                } catch (Exception e) {

                }
            }
        }
        return 0;
    }

}
