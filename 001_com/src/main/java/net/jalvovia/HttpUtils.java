package net.jalvovia;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import netmonitor.NetworkErrorUploader;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import timesync.ServerTime;

/**
 * The shared OkHttp client of all requests, with their logging and failure reports.
 */
public class HttpUtils {

    public static final String TAG = "http";

    public static final int CONNECT_TIMEOUT_SECONDS = 15;

    public static final int READ_TIMEOUT_SECONDS = 30;

    /**
     * Error bodies longer than this are cut when kept in RequestInfo.errorBody.
     */
    public static final long MAX_ERROR_BODY = 64 * 1024;

    private static OkHttpClient sharedClient;

    private static OkHttpClient boundClient;

    /**
     * Built once: hosts are resolved through DnsCache, and RetryInterceptor repeats failed
     * attempts and tells the request's ResponseCallback about each one.
     */
    public static synchronized OkHttpClient createClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient.Builder()
                    .dns(DnsCache.INSTANCE)
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .addInterceptor(new RetryInterceptor())
                    .build();
        }
        return sharedClient;
    }

    /**
     * The client given here is the one getClient hands out from then on.
     */
    public static synchronized void bindClient(OkHttpClient client) {
        if (client != null) {
            boundClient = client;
        }
    }

    /**
     * A view of the bound client (sharing its connections and threads) whose event listener
     * records the call's trace into info.stats.
     */
    public static synchronized OkHttpClient getClient(RequestInfo info) {
        OkHttpClient client = boundClient != null ? boundClient : createClient();
        if (info == null || info.stats == null) {
            return client;
        }
        return client.newBuilder().eventListener(new TraceListener(info.stats)).build();
    }

    public static void logRequest(long requestId, boolean error, String msg) {
        if (error) {
            LOG.E(TAG, "[" + requestId + "] " + msg);
        } else {
            LOG.I(TAG, "[" + requestId + "] " + msg);
        }
    }

    /**
     * Logs how a request ended and clears what it recorded, so the next request made with the
     * same RequestInfo starts clean. requestId and requestTag stay.
     */
    public static void recycleInfo(RequestInfo info) {
        if (info == null) {
            return;
        }
        logRequest(info.requestId, (info.errorFlags & 2) != 0, "end url:" + info.requestUrl + " status:" + info.statusCode
                + " length:" + info.contentLength + " flags:" + info.errorFlags);
        info.callback = null;
        info.errorFlags = 0;
        info.statusCode = 0;
        info.contentLength = 0;
        info.errorBody = null;
    }

    public static boolean isTrustedHost(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        return URL.isIreaderHost("http://" + host);
    }

    /**
     * A failure with an exception: type 999 for errors raised in the app, 998 for others.
     */
    public static void reportFailure(int type, int requestType, String more, String host, String path, Throwable error) {
        JSONObject json = buildReport(type, host, path, requestType);
        try {
            json.put("more", more);
            if (error != null) {
                json.put("error_name", error.getClass().getName());
            }
        } catch (Exception e) {
            return;
        }
        NetworkErrorUploader.getInstance().reportHttpError(json.toString());
    }

    /**
     * A failure with a message only, such as type 2 for a timeout.
     */
    public static void reportFailure(int type, String host, int requestType, String path, String more) {
        JSONObject json = buildReport(type, host, path, requestType);
        try {
            json.put("more", more);
        } catch (Exception e) {
            return;
        }
        NetworkErrorUploader.getInstance().reportHttpError(json.toString());
    }

    /**
     * An error status from the server (type 4).
     */
    public static void reportFailure(int type, int statusCode, String path, int requestType, String host) {
        JSONObject json = buildReport(type, host, path, requestType);
        try {
            json.put("code", statusCode);
        } catch (Exception e) {
            return;
        }
        NetworkErrorUploader.getInstance().reportHttpError(json.toString());
    }

    private static JSONObject buildReport(int type, String host, String path, int requestType) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("host", host);
            json.put("api", path);
            json.put("request_type", requestType);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Tries an I/O failure again up to RequestInfo.maxRetry attempts in all, unless the call was
     * canceled. Error bodies are peeked into RequestInfo.errorBody, leaving the body to the request,
     * and each Date header brings ServerTime up to date.
     */
    public static class RetryInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            RequestInfo info = request.tag() instanceof RequestInfo ? (RequestInfo) request.tag() : null;
            int attempts = info == null ? 1 : Math.max(info.maxRetry, 1);
            IOException lastError = null;
            for (int i = 0; i < attempts; i++) {
                if (chain.call().isCanceled()) {
                    break;
                }
                if (i > 0 && info != null) {
                    logRequest(info.requestId, true, "retry " + i + " after " + lastError);
                }
                try {
                    if (info != null && info.callback != null) {
                        info.callback.onRequest(request);
                    }
                    Response response = chain.proceed(request);
                    Date serverDate = response.headers().getDate("Date");
                    if (serverDate != null) {
                        ServerTime.update(serverDate.getTime());
                    }
                    if (info != null) {
                        info.statusCode = response.code();
                        if (response.code() >= 400) {
                            info.errorBody = response.peekBody(MAX_ERROR_BODY).string();
                        }
                        if (info.callback != null) {
                            info.callback.onResponse(response);
                        }
                    }
                    return response;
                } catch (IOException e) {
                    lastError = e;
                }
            }
            throw lastError != null ? lastError : new IOException("Canceled");
        }
    }

    /**
     * Times the phases of a call into a NetStats.
     */
    public static class TraceListener extends EventListener {

        private final NetStats stats;

        private long callStart;

        private long connectStart;

        private long secureConnectStart;

        private long requestStart;

        private long requestEnd;

        private boolean connected;

        public TraceListener(NetStats stats) {
            this.stats = stats;
        }

        @Override
        public void callStart(Call call) {
            stats.reset();
            connected = false;
            callStart = System.currentTimeMillis();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            connected = true;
            connectStart = System.currentTimeMillis();
            if (inetSocketAddress.getAddress() != null) {
                stats.ip = inetSocketAddress.getAddress().getHostAddress();
            }
        }

        @Override
        public void secureConnectStart(Call call) {
            secureConnectStart = System.currentTimeMillis();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            stats.tlsLatency = System.currentTimeMillis() - secureConnectStart;
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            stats.connectLatency = System.currentTimeMillis() - connectStart;
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            stats.connectLatency = System.currentTimeMillis() - connectStart;
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            // No connectStart since the last connection was acquired means this one came from
            // the pool.
            stats.socketReused = !connected;
            connected = false;
            stats.protocol = connection.protocol().toString();
            if (connection.route().socketAddress().getAddress() != null) {
                stats.ip = connection.route().socketAddress().getAddress().getHostAddress();
            }
        }

        @Override
        public void requestHeadersStart(Call call) {
            requestStart = System.currentTimeMillis();
        }

        @Override
        public void requestHeadersEnd(Call call, Request request) {
            requestEnd = System.currentTimeMillis();
            stats.requestLatency = requestEnd - requestStart;
        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            requestEnd = System.currentTimeMillis();
            stats.requestLatency = requestEnd - requestStart;
        }

        @Override
        public void responseHeadersStart(Call call) {
            stats.responseLatency = System.currentTimeMillis() - requestEnd;
        }

        @Override
        public void callEnd(Call call) {
            stats.totalLatency = System.currentTimeMillis() - callStart;
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            stats.totalLatency = System.currentTimeMillis() - callStart;
            stats.errName = ioe.getClass().getName();
            stats.errDetail = ioe.getMessage();
        }
    }
}
