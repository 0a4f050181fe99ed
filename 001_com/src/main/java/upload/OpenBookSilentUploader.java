/*
 * Collects timestamped open-book log lines in a buffer on the main thread and sends them, with a
 * caller's key-value map, as one signed failure report to the log endpoint. The shared instance
 * from getInstance is created on first use and owns a background HandlerThread. postUpload queues
 * each report on that thread, so uploads run one at a time in posting order. The buffer is read
 * and a clear is scheduled while each report body is built, and results are only logged, never
 * returned.
 */
package upload;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.ReportLimiter;

import network.HttpClient;
import network.HttpResponse;
import network.SignUtils;

public class OpenBookSilentUploader {

    public HandlerThread uploadThread;
    public Handler handler;
    /**
     * Null means nothing has been appended since the last clear; appendLog and clearLog write it
     * on the main thread, while buildFailBody reads it on the upload thread.
     */
    public StringBuilder logBuffer;

    public static class InstanceHolder {
        public static final OpenBookSilentUploader INSTANCE = new OpenBookSilentUploader();
    }

    public static OpenBookSilentUploader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The thread is started before getLooper so the Handler can be bound to its looper.
     */
    public OpenBookSilentUploader() {
        uploadThread = new HandlerThread("OpenBookSlientUploader", Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.getInstance().wrapIgnoreThread(uploadThread);
        uploadThread.start();
        handler = new Handler(uploadThread.getLooper());
    }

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
            LOG.e("OpenBookSlientUploader : buildPublicParams fail::", e);
        }
        return "";
    }

    /**
     * The caller's map becomes the nested data object; clearLog only posts the reset to the main
     * thread, so it takes effect after this read, and any line appended in between is cleared as
     * well.
     */
    private String buildFailBody(JSONObject data) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("data", data);
        String errorLog = "";
        if (logBuffer != null) {
            errorLog = logBuffer.toString();
            clearLog();
        }
        params.put("error_record", errorLog);
        params.put("p26", Build.VERSION.SDK_INT);
        JSONObject json = new JSONObject();
        json.put("event_id", "android.ireader.openbook.fail");
        json.put("params", params);
        return json.toString();
    }

    // 这部分逻辑只用关注上传成功，其他状态情况都pass
    private void upload(Map<String, String> data) {
        // A net type of -1 skips sending; postUpload checks the same condition before it calls
        // this method.
        if (Device.getNetType() == -1) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String body = buildFailBody(jsonObject);
            String publicParams = buildPublicParams();
            HttpClient client = new HttpClient(1);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("data", body);
            params.put("public_params", publicParams);
            params.put("topic", "android.ireader.failed.slient");
            params.put("sign_type", "MD5");
            // The signature covers the data, public_params, topic and sign_type entries that are
            // already in the map.
            params.put("sign", SignUtils.sign(params, "topic"));
            client.setParams(params);
            HttpResponse response = client.post(ReportLimiter.randomDomain() + "log_agent/rlog");
            if (response != null && response.statusCode == 200) {
                String responseBody = response.body;
                JSONObject json = new JSONObject(responseBody);
                int code = json.optInt("code", -1);
                if (code == 0) {
                    LOG.d("OpenBookSlientUploader : upload success");
                } else {
                    LOG.e("OpenBookSlientUploader : upload fail because of return code is not zero");
                }
            } else {
                LOG.e("OpenBookSlientUploader : upload fail because of HTTP code is not 200");
            }
        } catch (IOException e) {
            LOG.e("OpenBookSlientUploader : upload fail because of IOException");
        } catch (JSONException e) {
            LOG.e("OpenBookSlientUploader : upload fail because of JSONException");
        } catch (NullPointerException e) {
            LOG.e("OpenBookSlientUploader : upload fail because of NullPointerException");
        } catch (Exception e) {
            LOG.e("OpenBookSlientUploader : upload fail because of Exception");
        }
    }

    /**
     * Every entry after the first is preceded by CRLF and "## ", and each ends with ", time=", the
     * formatted time and ")". Example: appending A and then B gives "A, time=T1)\r\n## B,
     * time=T2)".
     */
    public void appendLog(final String message) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (logBuffer == null) {
                    logBuffer = new StringBuilder();
                } else {
                    logBuffer.append("\r\n## ");
                }
                logBuffer.append(message);
                logBuffer.append(", time=");
                logBuffer.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
                logBuffer.append(")");
            }
        });
    }

    public void clearLog() {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                logBuffer = null;
            }
        });
    }

    /**
     * Returns at once; the network and null checks run on the upload thread when the task
     * executes, so a null map queues a task that does nothing.
     */
    public void postUpload(final Map<String, String> params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Device.getNetType() == -1) {
                    // 无网络
                    return;
                }
                if (params == null) {
                    return;
                }
                upload(params);
            }
        });
    }

}
