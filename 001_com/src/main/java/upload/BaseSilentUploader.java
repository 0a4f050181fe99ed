/*
 * Uploads one error record, XOR-encoded and cut to a length limit, to a log endpoint picked by
 * ReportLimiter, with a per-event daily cap stored in SPHelperTemp. Subclasses supply the event
 * id, the record, its maximum length and the daily limit. When called on the main thread, upload
 * moves the work to a pool thread. performUpload counts the attempt against the quota before it
 * builds and signs the request, and runReport passes the result text to the listener. Success is
 * judged by comparing that text with lastResultMessage, which only a code-0 response sets.
 */
package upload;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import analysis.LogRequest;

import app.log.ReportLimiter;
import app.util.NetworkTools;

import network.HttpResponse;
import network.SignUtils;

public abstract class BaseSilentUploader {

    /**
     * Set only when the server answers with code 0; runReport treats an upload as successful when
     * its result text equals this value.
     */
    public String lastResultMessage;
    public ResultCallback listener;

    /**
     * Returns an empty string if any put throws, and the upload then goes ahead with empty public
     * params.
     */
    private String buildPublicParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", Account.getInstance().getUserName());
            json.put("device_id", SignUtils.getDeviceId(APP.getAppContext()));
            json.put("app_version", Device.APP_UPDATE_VERSION);
            json.put("network", "" + DeviceInfor.getNetAndApnType(APP.getAppContext()));
            json.put("channel_id", Device.channel);
            json.put("app_platform", "501657");
            json.put("model_number", "" + DeviceInfor.mModelNumber);
            json.put("android_release", "" + Build.VERSION.RELEASE);
            json.put("ts", "" + System.currentTimeMillis());
            return json.toString();
        } catch (JSONException e) {
            LOG.e("AbstractSilentUploader : buildPublicParams fail::", e);
        }
        return "";
    }

    public abstract String getEventId();

    /**
     * XORs each character with a fixed constant, and the cast to char keeps only the low 16 bits;
     * because XOR undoes itself, applying the method twice returns the input.
     */
    private String decodeRecord(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (c[i] ^ 0x1346358);
        }
        return new String(c);
    }

    public abstract String getErrorRecord();

    /**
     * 最大可上传长度，由子类实现
     */
    public abstract int getMaxRecordLength();

    /**
     * The record is cut before encoding, so a 5000-character record with a limit of 2000 keeps its
     * first 2000 characters; a null record is sent as an empty string.
     */
    private String buildErrorBody() throws JSONException {
        JSONObject params = new JSONObject();
        String errorRecord = getErrorRecord();
        if (errorRecord != null) {
            int maxLength = getMaxRecordLength();
            if (errorRecord.length() > maxLength) {
                errorRecord = errorRecord.substring(0, maxLength);
            }
        }
        // 错误日志通过异或编码
        params.put("error_record", errorRecord == null ? "" : decodeRecord(errorRecord));
        params.put("p26", Build.VERSION.SDK_INT);
        JSONObject json = new JSONObject();
        json.put("event_id", getEventId());
        json.put("params", params);
        return json.toString();
    }

    private void runReport() {
        String message = performUpload();
        // The listener is read into a local once, so a concurrent setListener(null) cannot empty
        // it between the null check and the call.
        ResultCallback listener = this.listener;
        if (listener != null) {
            boolean success = TextUtils.equals(message, lastResultMessage);
            listener.onResult(success, message);
        }
    }

    /**
     * The stored value is today's date string followed by the count, for example ymd followed by
     * 3. A value from another day or a suffix that does not parse counts as 0, so the quota
     * restarts each day. With consume false the method only checks; with consume true it also
     * writes count + 1 when the count is below getDailyLimit.
     */
    private boolean consumeDailyQuota(boolean consume) {
        String eventId = getEventId();
        String key = "KEY_SILENT_UPLOADER_TIME_COUNT_PRE_" + eventId;
        String value = SPHelperTemp.getInstance().getString(key, "");
        String ymd = DATE.getDateYMD();
        int count = 0;
        if (value.startsWith(ymd)) {
            String countStr = value.substring(ymd.length());
            try {
                count = Integer.parseInt(countStr);
            } catch (Exception e) {
                count = 0;
            }
        }
        // A limit of 0 or less refuses every upload.
        if (count >= getDailyLimit()) {
            return false;
        }
        if (consume) {
            SPHelperTemp.getInstance().setString(key, ymd + (count + 1));
        }
        return true;
    }

    /**
     * The quota is consumed before the request is built, so an upload that then fails still uses
     * one of the day's attempts. Any exception becomes an error text carrying its message, so
     * runReport always gets a string back.
     */
    private String performUpload() {
        String result = "";
        // When NetworkTools.isUnknownDevice returns true, no request is made and the general
        // network error string is returned.
        if (!NetworkTools.isUnknownDevice()) {
            try {
                if (!consumeDailyQuota(true)) {
                    return "已超过上传次数限制";
                }
                String body = buildErrorBody();
                String publicParams = buildPublicParams();
                LogRequest client = new LogRequest(1);
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("data", body);
                params.put("public_params", publicParams);
                params.put("topic", "android.ireader.failed.slient");
                params.put("sign_type", "MD5");
                // The signature is computed over the map holding the four entries above, before
                // sign itself is added.
                params.put("sign", SignUtils.sign(params, "topic"));
                client.setParams(params);
                HttpResponse response = client.post(ReportLimiter.randomDomain() + "log_agent/rlog");
                if (response != null && response.statusCode == 200) {
                    String responseBody = response.body;
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.optInt("code", -1);
                    if (code == 0) {
                        result = APP.getString(R.string.upload_icon_msg_succ);
                        lastResultMessage = result;
                    } else {
                        result = APP.getString(R.string.upload_icon_msg_error) + " code=" + code;
                    }
                } else {
                    result = APP.getString(R.string.upload_icon_msg_error) + (response == null ? " response is null" : " response code=" + response.statusCode);
                }
            } catch (IOException e) {
                result = APP.getString(R.string.upload_icon_msg_error) + " ex=" + e.getMessage();
            } catch (JSONException e) {
                result = APP.getString(R.string.upload_icon_msg_error) + " ex=" + e.getMessage();
            } catch (NullPointerException e) {
                result = APP.getString(R.string.upload_icon_msg_error) + " ex=" + e.getMessage();
            } catch (Exception e) {
                result = APP.getString(R.string.upload_icon_msg_error) + " ex=" + e.getMessage();
            }
        } else {
            result = APP.getString(R.string.network_general_error);
        }
        return result;
    }

    public abstract int getDailyLimit();

    /**
     * Runs the same check as performUpload but writes nothing to the stored count.
     */
    public boolean hasDailyQuota() {
        return consumeDailyQuota(false);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * On the main thread the report runs on ThreadPool, so the listener is called from a pool
     * thread; on any other thread the upload and the callback run synchronously on the caller's
     * thread.
     */
    public void upload() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    runReport();
                }
            });
        } else {
            runReport();
        }
    }

    public interface ResultCallback {
        void onResult(boolean success, String message);
    }
}
