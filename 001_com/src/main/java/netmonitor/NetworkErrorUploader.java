/*
 * Sends network error records as signed log events to a log server. reportHttpError parses a JSON
 * error string on a background HandlerThread. It drops the record when the switch is off, there is
 * no network or host, or the same host, API and type were sent within two minutes. Otherwise it
 * adds local IP and DNS details, and for most types a ping result, before upload. reportNetError
 * builds a record from a URL with an exception or status code and uploads it at once on the
 * calling thread. upload wraps each record with device and user fields, signs the parameters and
 * posts them synchronously.
 */
package netmonitor;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import network.HttpClient;
import network.HttpResponse;
import network.SignUtils;

import app.util.NetworkTools;
import app.util.StringUtil;
import app.log.ReportLimiter;

/**
 * desc   : Http错误本地化上报
 */

public class NetworkErrorUploader
{
    public static final long duplicateWindowMs = 2 * 60 * 1000L;           // 相同的错误日志2分钟内不重复上报


    /**
     * Maps host + api + "_" + type to the last upload time; it is read and written only inside the
     * runnable posted to handler, so all access happens on the worker thread.
     */
    private ArrayMap<String, Long> lastReportTimes = new ArrayMap<>();
    /**
     * The JVM creates INSTANCE, and with it the worker thread, once and thread-safely on the first
     * getInstance call.
     */
    private static class InstanceHolder
    {
        static final NetworkErrorUploader INSTANCE = new NetworkErrorUploader();
    }

    public HandlerThread workerThread;
    public Handler handler;

    public static NetworkErrorUploader getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The thread is started before the Handler is built because getLooper returns null for a
     * thread that is not running.
     */
    private NetworkErrorUploader()
    {
        workerThread = new HandlerThread("NetworkErrorUploader", Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.getInstance().wrapIgnoreThread(workerThread);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns user, device, version, network and channel fields plus the current time as JSON
     * text; on a JSONException it logs and returns "".
     */
    private String buildPublicParams()
    {
        try
        {
            JSONObject pubJson = new JSONObject();
            pubJson.put("user_id", Account.getInstance().getUserName());
            pubJson.put("device_id", SignUtils.getDeviceId(BEvent.getAppContext()));
            pubJson.put("app_version", Device.APP_UPDATE_VERSION);
            pubJson.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");
            pubJson.put("channel_id", Device.channel);
            pubJson.put("app_platform", "501657");
            pubJson.put("ts", System.currentTimeMillis() + "");
            return pubJson.toString();
        }
        catch (JSONException e)
        {
            LOG.e("buildPublicParams fail::", e);
        }
        return "";
    }

    /**
     * Wraps the error record as params.data with time, version, user, network type, model and SDK
     * level, under a fixed event_id.
     */
    private String buildEventPayload(JSONObject errorLog) throws JSONException
    {
        JSONObject params = new JSONObject();
        params.put("data", errorLog);
        params.put("time", System.currentTimeMillis());
        params.put("p3", Device.getAppUpdateVersion());
        params.put("usr", Account.getInstance().getUserName());
        params.put("net", Device.getNetType());
        params.put("p16", Build.MODEL);
        params.put("p26", Build.VERSION.SDK_INT);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event_id", "android.ireader.http.error");
        jsonObject.put("params", params);
        return jsonObject.toString();
    }

    public String dns1;//域名解析服务器
    public String dns2;//域名解析服务器
    public String localIp;
    public String localGateway;
    public String localDns;

    /**
     * 添加 Ping 结果
     */
    private void addPingResult(JSONObject jsonObj)
    {
        try
        {
            StringBuilder pingResult = new StringBuilder(500);
            PingTool pingTool = new PingTool(4);
            String pingIP = jsonObj.optString("host", null);
            if (!StringUtil.isEmpty(pingIP))
            {
                pingResult.append("ping HostIP " + pingIP + "...  ").append(pingTool.ping(pingIP));
            }

            // With no host, "ping" is stored as an empty string.
            jsonObj.put("ping", pingResult.toString());
        }
        catch (JSONException e)
        {
            LOG.e("getPingResult fail because of JSONException");
        }
    }

    /**
     * Fills error_detail with the stack traces of the throwable and each cause, cut to 2000
     * characters, and error_name with its class. A null throwable leaves the record unchanged, and
     * any failure is only printed.
     */
    private void putErrorDetail(Throwable throwable, JSONObject json)
    {
        if (throwable == null)
        {
            return;
        }

        PrintWriter printWriter = null;
        try
        {
            StringWriter sw = new StringWriter();
            printWriter = new PrintWriter(sw);
            throwable.printStackTrace(printWriter);
            throwable.printStackTrace();
            Throwable cause = throwable.getCause();
            while (cause != null)
            {
                cause.printStackTrace(printWriter);
                cause.printStackTrace();
                cause = cause.getCause();
            }

            // Closing flushes the writer so sw holds the whole text before it is read.
            printWriter.close();
            String json_error = sw.toString();

            // Example: a 3500-character trace keeps characters 0 to 1999.
            if (json_error.length() >= 2000)
            {
                json_error = json_error.substring(0, 2000);
            }

            json.put("error_detail", json_error);
            json.put("error_name", throwable.getClass());

        }
        catch (Throwable exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            FILE.close(printWriter);
        }
    }


    private void uploadClientException(JSONObject jsonContext)
    {
        upload(jsonContext, "ireader.client.exception");
    }


    /**
     * 上报http错误日志
     */
    public void reportHttpError(final String jsonError)
    {
        // Empty input and a false "httpErrorSwitch" preference (default true) return before
        // anything is queued.
        if (StringUtil.isEmpty(jsonError))
        {
            return;
        }
        // App开关控制
        boolean httpErrorSwitch = SPHelper.getInstance().getBoolean("httpErrorSwitch", true);

        if (!httpErrorSwitch)
        {
            return;
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Net type -1 drops the report before any parsing.
                    int netType = Device.getNetType();
                    if (netType == -1)
                    {
                        // 本地错误,不需要记录日志
                        return;
                    }

                    // Malformed JSON throws here, and the outer catch only prints it.
                    JSONObject jsonObj = new JSONObject(jsonError);
                    int type = jsonObj.optInt("type", -1);
                    String host = jsonObj.optString("host", null);
                    if (StringUtil.isEmpty(host))
                    {
                        return;
                    }

                    String api = jsonObj.optString("api", "");
                    // Example key: host "a.com", api "/v1", type 4 give "a.com/v1_4"; another
                    // report with that key within duplicateWindowMs (120000 ms) of the last upload
                    // is skipped.
                    if (lastReportTimes.containsKey(host + api + "_" +type))
                    {
                        long lastReportTime = lastReportTimes.get(host + api + "_" +type);
                        long now = System.currentTimeMillis();
                        if (now - lastReportTime < duplicateWindowMs)
                        {
                            LOG.d("skip.." + host + api + "_" + type);
                            return;
                        }
                    }

                    // Runs after the duplicate test, so skipped reports cost no lookups; it also
                    // overwrites the public localIp and DNS fields.
                    recordLocalNetEnvironment(jsonObj); //记录本地环境

                    // 2和5直接上报，其余类型先添加pingResult再上报
                    if (type == 2 || type == 5)
                    {
                        // 上报错误
                        uploadClientException(jsonObj);
                        // The time is stored after upload returns, whether or not the post
                        // succeeded, since upload only logs failures.
                        lastReportTimes.put(host + api + "_" + type, System.currentTimeMillis()); //内存记录
                    }
                    else
                    {
                        // For types 998 and 999, a "more" text containing "Socket closed" ends
                        // processing with no upload and no duplicate entry.
                        if (type == 998 || type == 999)
                        {
                            // java网络错误上报
                            try
                            {
                                String error_msg = jsonObj.optString("more");
                                if (!StringUtil.isEmpty(error_msg) && error_msg.contains("Socket closed"))
                                {
                                    // 主动取消了
                                    return;
                                }
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // The ping runs on the worker thread before upload, so reports queued
                        // behind it wait.
                        addPingResult(jsonObj);

                        uploadClientException(jsonObj);
                        lastReportTimes.put(host + api + "_" + type, System.currentTimeMillis()); //内存记录
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上报网络错误，包含IOException
     */
    public void reportNetError(String url, Throwable ex, int code)
    {
        // This path has no switch, duplicate, environment or ping step and calls upload directly
        // on the calling thread. With ex null and code 0 the record holds only host and api.
        if (StringUtil.isBlank(url))
        {
            return;
        }
        try
        {

            JSONObject jsonObject = new JSONObject();
            if (ex != null)
            {
                jsonObject.put("type", 999);
                jsonObject.put("more", "Monitor log net error");
                putErrorDetail(ex, jsonObject);
            }
            else if (code != 0)
            {
                jsonObject.put("type", 4);
                jsonObject.put("code", code);
            }

            // A malformed URL throws here and is caught below, so nothing is sent.
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            String api = urlObj.getPath();
            jsonObject.put("host", host);
            jsonObject.put("api", api);
            uploadClientException(jsonObject);
        }
        catch (Throwable err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Adds localIP, plus localGateway when the net type is 3, and a "dns1:… ,dns2:…" string to the
     * record, keeping the same values in the public fields.
     */
    public void recordLocalNetEnvironment(JSONObject jsonObj)
    {
        try
        {
            if (Device.getNetType() == 3)
            {
                localIp = NetworkTools.getWifiIpAddress(APP.getAppContext());
                localGateway = NetworkTools.getGatewayIp(APP.getAppContext());
                jsonObj.put("localIP", localIp);
                jsonObj.put("localGateway", localGateway);
            }
            else
            {
                localIp = NetworkTools.getHostIpAddress();
                jsonObj.put("localIP", localIp);
            }
            dns1 = NetworkTools.getSystemProperty("dns1");
            dns2 = NetworkTools.getSystemProperty("dns2");
            this.localDns = "dns1:" + dns1 + " ,dns2:" + dns2;
            jsonObj.put("localDNS", localDns);
        }
        catch (JSONException e)
        {
            LOG.e("recordLocalNetEnvironmentInfo fail because of JSONException");
        }
    }

    /**
     * Returns silently when the net type is -1; otherwise posts synchronously and only logs
     * failures, so callers cannot tell whether the record arrived.
     */
    public void upload(JSONObject object, String topic)
    {
        if (Device.getNetType() == -1)
        {
            //本地网络异常，不需要记录日志
            return;
        }

        try
        {
            String data = buildEventPayload(object);
            HttpClient httpClient = new HttpClient(1);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("data", data);
            params.put("public_params", buildPublicParams());
            params.put("topic", topic);
            params.put("sign_type", "MD5");
            // The signature covers the parameters added so far, so "sign" is added after it and
            // the others must not change afterwards.
            String md5Sign = SignUtils.sign(params, "topic");
            params.put("sign", md5Sign);
            httpClient.setParams(params);
            HttpResponse httpResponse = httpClient.execute(ReportLimiter.randomDomain() + "log_agent/rlog");

            // Success needs both HTTP 200 and a body whose "code" is 0; a body that is not JSON
            // ends in the JSONException catch.
            if (httpResponse == null || httpResponse.statusCode != HttpURLConnection.HTTP_OK)
            {
                LOG.e("upload fail because of HTTP code is not 200");
                return;
            }

            String result = httpResponse.body;
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.optInt("code", -1) != 0)
            {
                LOG.e("upload fail because of return code is not zero");
                return;
            }
            else
            {
                // 上报成功
                LOG.d("upload success");
            }
        }
        catch (IOException e)
        {
            LOG.e("upload fail because of IOException");
        }
        catch (JSONException e)
        {
            LOG.e("upload fail because of JSONException");
        }
        catch (NullPointerException e)
        {
            LOG.e("upload fail because of NullPointerException");
        }
    }
}
