/*
 * Requests an SMS verification code and parses the reply into public fields. sendSms builds the
 * form, increments the class-wide send counter and posts it. On reply it parses code, msg,
 * interval, remains and pCode, then calls onSmsResult with the sendType given to that call. The
 * static accessors let the anonymous listener read the task's state.
 */
package account;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import org.json.JSONObject;

import app.reader.util.ApiUrlBuilder;

/**
 * 验证码短信获取任务，通过 sendType 和 smsType 区分请求类型。
 */
public class SmsCodeTask
{
    /**
     * Counts sends across all instances in this process: the first send posts times=1, the next
     * times=2.
     */
    public static int sendCount;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;

    public ImExtendedStatusListener callback;
    public HttpRequest3 request;

    public int resultCode;
    public String resultMsg;
    public String pCode;
    public int remains;
    public int interval;

    public static boolean parseResponse(SmsCodeTask task, String json)
    {
        return task.parseSmsResponse(json);
    }

    public static ImExtendedStatusListener getCallback(SmsCodeTask task)
    {
        return task.callback;
    }

    public static int getResultCode(SmsCodeTask task)
    {
        return task.resultCode;
    }

    public static String getResultMsg(SmsCodeTask task)
    {
        return task.resultMsg;
    }

    public static int getRemains(SmsCodeTask task)
    {
        return task.remains;
    }

    public static String getPCode(SmsCodeTask task)
    {
        return task.pCode;
    }

    public static int getInterval(SmsCodeTask task)
    {
        return task.interval;
    }

    private boolean parseSmsResponse(String json)
    {
        boolean ok = false;
        try
        {
            JSONObject root = new JSONObject(json);
            // getInt throws when code is missing, so ok stays false; any field set before the
            // throw keeps its new value.
            resultCode = root.getInt("code");
            resultMsg = root.optString("msg");
            JSONObject body = root.optJSONObject("body");
            // A missing body throws here after code and msg are set, and the result is false.
            // Interval and remains default to 120 when the body omits them.
            interval = body.optInt("interval", 120);
            remains = body.optInt("remains", 120);
            pCode = body.optString("pCode");
            ok = (resultCode == 0);
        }
        catch (Exception e)
        {
        }
        return ok;
    }


    public void sendSms(String phone, final int sendType, int smsType)
    {
        ArrayMap<String, String> body = new ArrayMap<String, String>();
        // Pre-increment, so the value sent is the count including this send.
        body.put("times", String.valueOf(++sendCount));
        body.put("channelId", Device.channel);
        body.put("versionId", Device.APP_UPDATE_VERSION);
        body.put("imei", DeviceInfor.getIMEI());
        body.put("phone", phone);
        body.put("sendType", String.valueOf(sendType));
        ApiUrlBuilder.addCommonParams(body, true, false);
        body.put("smsType", String.valueOf(smsType));

        request = new HttpRequest3(new HttpEventListener2() {
            @Override
            public void onHttpEvent(int what, Object msg) {
                if (what == 5)
                {

                    // onSmsResult gets the sendType of this call through the final parameter, not
                    // from a stored field.
                    boolean success = parseResponse(SmsCodeTask.this,(String) msg);
                    if (getCallback(SmsCodeTask.this) != null) {
                        getCallback(SmsCodeTask.this).onSmsResult(success, getResultCode(SmsCodeTask.this), getResultMsg(SmsCodeTask.this), sendType, getRemains(SmsCodeTask.this), getPCode(SmsCodeTask.this));
                    }
                }
                else if (what == 0)
                {
                    if (getCallback(SmsCodeTask.this) != null) {
                        // On failure, remains and pCode hold whatever an earlier reply left, or 0
                        // and null if nothing was parsed.
                        getCallback(SmsCodeTask.this).onSmsResult(false, -1, getResultMsg(SmsCodeTask.this), sendType, getRemains(SmsCodeTask.this), getPCode(SmsCodeTask.this));
                    }
                }
            }
        });
        if (callback != null) callback.onStart();
        request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PCODE_GET), body);
    }

    public void setCallback(ImExtendedStatusListener listener){
        callback=listener;
    }

}
