/*
 * Builds and runs one OkHttp call for GET, POST or HEAD and turns the outcome into numbered events
 * on eventListener. Each public entry point sets body, params or downloadPath, then calls
 * performRequest with a method code and a response type. performRequest checks the network and
 * url, builds headers and body, and either runs the call at once or enqueues it. handleResponse
 * then delivers a string, bytes or a file written by saveToFile, while reportError is the shared
 * error exit. State lives in instance fields that each call overwrites, and info carries maxRetry,
 * url, status and flags into HttpUtils until HttpUtils.recycleInfo receives it at the end.
 */
package net.jalvovia;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.StorageUtils;
import httpcallback.ResponseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

/**
 * Results reach eventListener as (event, data): 0 error text, 4 bytes received (downloads), 5 string
 * body, 6 bytes, 7 file done, 8 progress, 9 not modified, 10 response headers.
 */
public abstract class HttpRequest extends BaseRequest {

    /**
     * Default number of bytes read per loop in saveToFile, 32 * 1024 = 32768; setBufferSize can
     * replace it for one instance.
     */
    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024;

    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Shared by every instance and changed only under the HttpRequest.class lock in init; its
     * value after the increment becomes info.requestId, so ids start at 1.
     */
    public static long requestCounter = 0;

    public Object tag;

    public HttpEventListener eventListener;

    /**
     * Gets the first look at each failure; when handleError returns true, no error event and no
     * failure report follow.
     */
    public ErrorHandler errorHandler;

    /**
     * Sent in insertion order by buildHeaders; entries persist on the instance, so a header added
     * for one call is also sent on later calls.
     */
    public Map<String, String> headers;

    public Map<String, String> params;

    /**
     * Filled by the call's response callback with lower-cased names; a repeated header name keeps
     * only its last value.
     */
    public Map<String, String> responseHeaders;

    public Call call;

    public String url;

    public String host;

    public String path;

    public byte[] body;

    /**
     * Target file for downloads and source file for multipart uploads; reportError deletes it
     * unless keepDownloadFile is true, whichever role it plays.
     */
    public String downloadPath;

    public String lastModified;

    /**
     * When true, existing content is kept and new bytes are appended; when false, the file is
     * deleted before a download and on any reported error.
     */
    public boolean keepDownloadFile;

    /**
     * Set by downloadIfModified: it delays deleting the old file until a 2xx body arrives and
     * makes the callback store the last-modified header.
     */
    public boolean useLastModified;

    public int statusCode;

    public int contentLength;

    public int downloadedBytes;

    // 0: GET, 1: POST, 2: HEAD
    public int httpMethod = 0;

    // 0: string, 1: bytes, 2: file, 3: header only
    public int responseType = 0;

    /**
     * With POST and response type 2, true means the reply is saved to downloadPath like a
     * download; false means a multipart upload whose reply is read as a string.
     */
    public boolean rawResponse = false;

    /**
     * Copied to info.maxRetry at each request; setMaxRetry keeps it at least 1.
     */
    public int maxRetry = 3;

    public int bufferSize = DEFAULT_BUFFER_SIZE;


    /**
     * Per-request record, created in init, that rides on the Request as its tag and is passed to
     * the client, the failure reports and HttpUtils.recycleInfo.
     */
    public RequestInfo info;

    /**
     * How a load may use the cache; value() is the int the loaders pass around, equal to the
     * ordinal.
     */
    public enum CachePolicy {
        /**
         * Order matters: value() and getValue() return the ordinal, so NET_ONLY is 0 and
         * CACHE_THEN_NET is 3, and reordering or inserting a constant changes the numbers callers
         * already use.
         */
        NET_ONLY, CACHE_ELSE_NET, CACHE_ONLE, CACHE_THEN_NET;

        public int value() {
            return ordinal();
        }

        public int getValue() {
            return ordinal();
        }
    }

    /**
     * The maps are created before init, so later addHeader or addParam calls always have a target;
     * this form uses the given network info instead of getNetworkInfo().
     */
    public HttpRequest(NetworkInfo2 networkInfo) {

        headers = new LinkedHashMap<String, String>();
        responseHeaders = new LinkedHashMap<String, String>();
        params = new HashMap<String, String>();
        downloadedBytes = 0;
        init(networkInfo);
    }

    public HttpRequest() {

        headers = new LinkedHashMap<String, String>();
        responseHeaders = new LinkedHashMap<String, String>();
        params = new HashMap<String, String>();
        downloadedBytes = 0;
        init(getNetworkInfo());
    }

    /**
     * Binds a new client through HttpUtils.bindClient, then, under the class lock, creates info
     * and stamps it with the incremented shared counter; the first request in the process also
     * logs a marker line.
     */
    private void init(NetworkInfo2 networkInfo) {
        HttpUtils.bindClient(client = createClient());
        this.networkInfo = networkInfo;
        synchronized (HttpRequest.class) {
            if (info == null) {
                info = new RequestInfo();
            }
            requestCounter++;
            if (requestCounter == 1) {
                HttpUtils.logRequest(1, false, "===ApplicationFirstChannel===");
            }
            info.requestId = requestCounter;
        }
    }

    /**
     * performRequest passes every url through here before use; this version returns it unchanged
     * so an override can rewrite it, while info.requestUrl still gets the raw argument.
     */
    public String resolveUrl(String url) {
        return url;
    }


    @Deprecated
    public void getIdentity(String url) {
        // Identity encoding asks the server for an uncompressed body, and the header stays set for
        // later calls on this instance.
        headers.put("Accept-Encoding", "identity");
        performRequest(false, url, 0, 1);
    }

    @Deprecated
    public void postBytesIdentity(String url, byte[] body) {
        this.body = body;
        headers.put("Accept-Encoding", "identity");
        performRequest(false, url, 1, 1);
    }


    public void getForBytes(String url) {
        performRequest(false, url, 0, 1);
    }

    public void postBytesForBytes(String url, byte[] body) {
        this.body = body;
        performRequest(false, url, 1, 1);
    }


    /**
     * Deletes any existing file at path before the call, because saveToFile appends.
     */
    public void download(String url, String path) {
        this.downloadPath = path;
        this.keepDownloadFile = false;
        performRequest(false, url, 0, 2);
    }

    /**
     * Leaves an existing file in place, so the new bytes are appended after its content.
     */
    public void downloadAndKeep(String url, String path) {
        this.downloadPath = path;
        this.keepDownloadFile = true;
        performRequest(false, url, 0, 2);
    }

    /**
     * A null or empty lastModified sends a plain GET; a 304 reply gives event 9 and keeps the old
     * file, while a 2xx reply deletes it only then and writes the new body.
     */
    public void downloadIfModified(String url, String path, String lastModified) {
        this.downloadPath = path;
        this.keepDownloadFile = false;
        this.useLastModified = true;
        if (lastModified != null && lastModified.length() > 0) {
            addHeader("If-Modified-Since", lastModified);
        }
        performRequest(false, url, 0, 2);
    }


    /**
     * The file at path is the multipart source, and deleteOnFailed is stored inverted: with true,
     * any reported error deletes that source file.
     */
    public void uploadFile(String url, Map<String, String> params, String path, boolean deleteOnFailed) {
        this.params = params;
        this.downloadPath = path;
        this.keepDownloadFile = !deleteOnFailed;
        performRequest(false, url, 1, 2);
    }

    /**
     * Sends bytes as a raw POST body and, because rawResponse is set, writes the reply to path as
     * a download, after deleting any old file there.
     */
    public void uploadBytes(String url, final byte[] bytes, String path) {
        this.body = bytes;
        this.downloadPath = path;
        this.keepDownloadFile = false;
        this.rawResponse = true;
        performRequest(false, url, 1, 2);
    }


    /**
     * handleResponse has no case for response type 3, so a successful HEAD gives no body or file
     * event.
     */
    public void head(String url) {
        performRequest(false, url, 2, 3);
    }


    public void getForString(String url) {
        performRequest(false, url, 0, 0);
    }

    public void postForm(String url, Map<String, String> params) {
        this.params = params;
        performRequest(false, url, 1, 0);
    }

    public void postBytesForString(String url, byte[] body) {
        this.body = body;
        performRequest(false, url, 1, 0);
    }


    /**
     * The sync variants run the call on the calling thread, so every event from handleResponse has
     * been delivered by the time they return.
     */
    public void getSync(String url) {
        performRequest(true, url, 0, 0);
    }

    public void postFormSync(String url, Map<String, String> params) {
        this.params = params;
        performRequest(true, url, 1, 0);
    }

    public void postBytesSync(String url, byte[] body) {
        this.body = body;
        performRequest(true, url, 1, 0);
    }


    /**
     * Validation failures send event 0 straight to eventListener and return before any call
     * exists, so nothing is logged or recycled for them.
     */
    private void performRequest(boolean sync, String url, int httpMethod, int responseType) {
        try {

            // A network type of -1 stops the request before url, method or response type are
            // updated.
            if (networkInfo != null && networkInfo.getNetworkType() == -1) {
                eventListener.onHttpEvent(this, 0, "net invalid");
                return;
            }

            if (StorageUtils.isEmpty(url)) {
                eventListener.onHttpEvent(this, 0, "url is null");
                return;
            }

            this.url = resolveUrl(url);
            this.httpMethod = httpMethod;
            this.responseType = responseType;

            // Downloads append to downloadPath, so a stale file is removed first unless
            // keepDownloadFile is set; a conditional download removes it only once a new body
            // arrives. A multipart upload (POST without rawResponse) reads its
            // source from downloadPath, so that file is never deleted here.
            if (httpMethod != 1 || rawResponse) {
                if (responseType == 2 && !keepDownloadFile && !useLastModified) {
                    deleteDownloadFile();
                }
            }
            // info rides on the Request as its tag.
            Request.Builder requestBuilder = new Request.Builder().url(this.url).tag(info);
            info.maxRetry = maxRetry;
            info.requestUrl = url;
            // Network type 3 sets bit 1 of info.errorFlags; failures later set bit 2.
            if (networkInfo != null && networkInfo.getNetworkType() == 3) {
                info.errorFlags |= 1;
            }
            Headers headerList = buildHeaders();
            if (headerList != null) {
                requestBuilder.headers(headerList);
            }
            Request request;

            // Any method code other than 1 or 2 falls to the default branch and becomes a GET.
            switch (this.httpMethod) {
                case 0:
                default: {
                    request = requestBuilder.get().build();
                    break;
                }

                case 1: {
                    request = requestBuilder.post(buildRequestBody()).build();
                    break;
                }

                case 2: {
                    request = requestBuilder.head().build();
                    break;
                }

            }

            //保存回调事件，实现重定向
            info.callback = new ResponseCallback() {
                @Override
                public void onRequest(Request request) {
                }

                @Override
                public void onResponse(Response response) {
                    // Stored on info rather than passed to the call; it records the status, swaps
                    // url for the Location value on a 301, 302 or 303, and publishes the response
                    // headers as event 10.
                    if (response == null) {
                        return;
                    }
                    statusCode = response.code();
                    if (isRedirect()) {
                        ResponseBody responseBody = response.body();
                        if (null != responseBody) {
                            try {
                                // Location is read by reflection from the body's private headers
                                // field; any failure is printed and url stays as it was.
                                Headers headers = (Headers) getFieldValue(((RealResponseBody) responseBody), "headers");
                                String location = headers.get("location");
                                if (!TextUtils.isEmpty(location)) {
                                    HttpRequest.this.url = location;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (eventListener != null) {
                        Headers headers = response.headers();
                        putResponseHeaders(headers);
                        // Only conditional downloads capture last-modified, which notifyEvent then
                        // passes along with file events.
                        if (useLastModified) {
                            lastModified = responseHeaders.get("last-modified");
                        }
                        eventListener.onHttpEvent(HttpRequest.this, 10, responseHeaders);
                    }
                }
            };

            Call call = null;
            // host and path are kept for the failure reports below and in handleResponse.
            HttpUrl httpUrl = request.url();
            this.host = httpUrl.host();
            this.path = httpUrl.encodedPath();

            OkHttpClient connection = HttpUtils.getClient(info);
            this.call = call = connection.newCall(request);
            // The sync path runs execute on this thread and hands the response straight to
            // handleResponse; the async path enqueues the call and the same method runs from its
            // callback.
            if (sync) {
                handleResponse(call.execute());
            } else {
                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A handled or canceled failure ends here silently; otherwise the error
                        // event, a 999 report and the failure flag follow before info is recycled.
                        if (errorHandler != null && errorHandler.handleError(HttpRequest.this, e)) {
                            return;
                        }
                        if (!isCanceled()) {
                            reportError("call error:" + e);
                            HttpUtils.reportFailure(999, info.requestType, e.toString(), host, path, e);
                            info.errorFlags |= 2;
                            HttpUtils.recycleInfo(info);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResponse(response);
                    }

                });
            }

        } catch (java.net.SocketTimeoutException e) {

            // Reached from call setup or the sync execute; timeouts are reported with code 2,
            // every other throwable below with code 999.
            if (errorHandler != null && errorHandler.handleError(HttpRequest.this, e) || isCanceled()) {
                return;
            }
            reportError("performRequest error:" + e);
            HttpUtils.reportFailure(2, this.host, info.requestType, this.path, e.getMessage());
            info.errorFlags |= 2;
            HttpUtils.recycleInfo(info);

        } catch (Throwable e) {

            if (errorHandler != null && errorHandler.handleError(HttpRequest.this, e) || isCanceled()) {
                return;
            }
            reportError("performRequest error:" + e);
            HttpUtils.reportFailure(999, this.info.requestType, e.toString(), host, this.path, e);
            info.errorFlags |= 2;
            HttpUtils.recycleInfo(info);
        }

    }

    /**
     * Logs unless canceled, deletes downloadPath unless keepDownloadFile, and sends event 0 only
     * while the call is live and a listener exists.
     */
    private void reportError(String error) {
        if (!isCanceled()) {
            HttpUtils.logRequest(info.requestId, true, error);
        }
        if (!keepDownloadFile) {
            deleteDownloadFile();
        }
        if (!isCanceled() && eventListener != null) {
            eventListener.onHttpEvent(this, 0, error);
        }
    }


    /**
     * Runs once per response on either path; the finally block closes the response and recycles
     * info whichever branch returns.
     */
    private void handleResponse(Response response) {
        try {
            if (isCanceled()) {
                reportError("call is canceled");
                return;
            }
            statusCode = response.code();
            info.statusCode = statusCode;
            // Non-2xx codes never produce body events: 304 gives event 9, codes of 400 or more go
            // through reportError, and other codes such as 301 return quietly.
            if (!response.isSuccessful()) {
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && !isCanceled() && eventListener != null) {
                    eventListener.onHttpEvent(this, 9, null);
                }
                if (statusCode >= 400) {
                    // Status 699 still becomes an error event but skips the failure report.
                    if (statusCode != 699) {
                        HttpUtils.reportFailure(4, statusCode, path, info.requestType, host);
                    }
                    reportError("status error:" + statusCode);
                }
                return;
            }
            //响应成功
            switch (responseType) {
                case 0: {
                    // string response
                    if (!isCanceled() && eventListener != null) {
                        // contentLength here counts characters of the decoded string, not bytes.
                        String body = response.body().string();
                        if (body != null) {
                            info.contentLength = body.length();
                        }
                        HttpUtils.logRequest(info.requestId, false, "body:" + body);
                        eventListener.onHttpEvent(this, 5, body);
                    }
                    break;
                }
                case 1: {
                    // bytes response
                    if (!isCanceled() && eventListener != null) {
                        byte[] body = response.body().bytes();
                        if (body != null) {
                            info.contentLength = body.length;
                        }
                        eventListener.onHttpEvent(this, 6, body);
                    }
                    break;
                }
                case 2: {
                    // file upload answers with a string, file download is saved to downloadPath
                    if (!rawResponse && httpMethod == 1 && responseType == 2) {
                        if (!isCanceled() && eventListener != null) {
                            eventListener.onHttpEvent(this, 5, response.body().string());
                        }
                        break;
                    }
                    try {
                        if (!isCanceled()) {
                            info.contentLength = response.body().contentLength();
                            // For conditional downloads the old file survives a 304 and is removed
                            // only now that a new body will be written.
                            if (useLastModified && !keepDownloadFile) {
                                deleteDownloadFile();
                            }
                            // A cancel during the copy makes saveToFile return false, so event 7
                            // is skipped and the bytes already written stay in the file.
                            boolean finished = saveToFile(response);
                            if (finished) {
                                notifyEvent(7);
                            }
                        }
                    } catch (IOException e) {
                        // A write failure deletes the partial file first, even when errorHandler
                        // then handles the error.
                        if (!keepDownloadFile) {
                            deleteDownloadFile();
                        }
                        if (errorHandler != null && errorHandler.handleError(this, e) || isCanceled()) {
                            return;
                        }
                        reportError("file write error");
                        if (!isCanceled()) {
                            HttpUtils.reportFailure(999, info.requestType, e.toString(), host, path, e);
                        }
                        return;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any other exception, including one thrown by a listener, sets the failure flag
            // before the handler check.
            info.errorFlags |= 2;
            if (errorHandler != null && errorHandler.handleError(this, e) || isCanceled()) {
                return;
            }
            reportError("handleResponse error:" + e);
            if (!isCanceled()) {
                HttpUtils.reportFailure(999, info.requestType, e.toString(), host, path, e);
            }
        } finally {
            Util.closeQuietly(response);
            HttpUtils.recycleInfo(info);
        }
    }


    private boolean saveToFile(Response response) throws IOException {

        // Wraps the body in ProgressResponseBody with the same listener and request; the wrapper,
        // not the original, is read and closed below.
        Response responseClone = response
                .newBuilder()
                .body(new ProgressResponseBody(response.body(), eventListener, this))
                .build();

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean success = true;
        byte[] buffer = new byte[bufferSize];

        try {
            inputStream = responseClone.body().byteStream();
            // OkHttp reports -1 when the length is unknown.
            contentLength = (int) responseClone.body().contentLength();
            if (!StorageUtils.exists(downloadPath)) {
                StorageUtils.createFile(downloadPath);
            }
            // Append mode adds to existing content, which is why the file is deleted first unless
            // keepDownloadFile is set.
            outputStream = new FileOutputStream(downloadPath, true);
            int n;
            // Each chunk adds to downloadedBytes and sends event 8; cancel is checked before
            // writing, so the chunk read at that moment is dropped. A 100000-byte body with the
            // default buffer takes at least four reads, since 32768 * 3 = 98304.
            while ((n = inputStream.read(buffer)) != -1) {
                if (isCanceled()) {
                    success = false;
                    break;
                }
                downloadedBytes += n;
                //写入到文件
                outputStream.write(buffer, 0, n);
                notifyEvent(8);
            }
            outputStream.flush();
        } finally {
            Util.closeQuietly(inputStream);
            Util.closeQuietly(outputStream);
            Util.closeQuietly(responseClone);
        }
        return success;
    }

    /**
     * Builds a fresh FileStatusData snapshot of path, total and downloaded byte counts and
     * lastModified for each event, so a listener can keep it.
     */
    private void notifyEvent(int what) {
        if (eventListener != null) {
            FileStatusData fileStatus = new FileStatusData();
            fileStatus.downloadPath = downloadPath;
            fileStatus.contentLength = contentLength;
            fileStatus.downloadedBytes = downloadedBytes;
            fileStatus.lastModified = lastModified;
            eventListener.onHttpEvent(HttpRequest.this, what, fileStatus);
        }
    }


    /**
     * With no call yet isCanceled reports true and nothing happens; otherwise the call is canceled
     * and the reference dropped, so every later isCanceled check reports canceled.
     */
    public void cancel() {
        if (!this.isCanceled()) {
            call.cancel();
            call = null;
            HttpUtils.logRequest(info.requestId, false, "cancel ");
        }
    }


    /**
     * A missing call counts as canceled, and so does any exception from the check, since cancel
     * starts as true.
     */
    private boolean isCanceled() {
        boolean cancel = true;
        try {
            if (call == null || call.isCanceled()) {
                cancel = true;
            } else {
                cancel = false;
            }
        } catch (Throwable t) {
        }
        return cancel;
    }


    /**
     * Only 301, 302 and 303 count; 307 and 308 are not treated as redirects here.
     */
    public boolean isRedirect() {
        return statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER;
    }

    /**
     * Searches the object's class and then each superclass for a declared field of that name and
     * reads it after making it accessible; returns null for a null object or when no class
     * declares the field.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        if (object == null) {
            return null;
        }
        Object value = null;
        Class<?> clz = object.getClass();
        Field field = null;
        try {
            while (field == null && clz != null) {
                try {
                    field = clz.getDeclaredField(fieldName);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Exception e) {
                }
                if (field == null) {
                    clz = clz.getSuperclass();
                }
            }
            if (field != null) {
                value = field.get(object);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return value;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Stored on info, unlike setTag, which keeps the value on this object.
     */
    public void setRequestTag(Object tag) {
        if (info == null) {
            info = new RequestInfo();
        }
        info.requestTag = tag;
    }

    /**
     * Values below 1 become 1; for example, 0 and -5 both store 1.
     */
    public void setMaxRetry(int maxRetry) {
        this.maxRetry = Math.max(maxRetry, 1);
    }

    public void setEventListener(HttpEventListener listener) {
        this.eventListener = listener;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    /**
     * Zero or negative sizes are ignored, leaving the previous size.
     */
    public void setBufferSize(int bufferSize) {
        if (bufferSize <= 0) {
            return;
        }
        this.bufferSize = bufferSize;
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        this.headers.putAll(headers);
    }

    public boolean isHostTrusted(String host) {
        return HttpUtils.isTrustedHost(host);
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public void addParams(HashMap<String, String> params) {
        if (params == null) {
            return;
        }
        this.params.putAll(params);
    }

    @Deprecated
    public void onDownloadProgress(long readBytes, long totalBytes) {
    }

    /**
     * Copies headers in insertion order; if Headers.Builder rejects a name or value, reportError
     * runs and the headers added before it are still returned.
     */
    private Headers buildHeaders() {
        Headers.Builder builder = new Headers.Builder();
        try {
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            reportError("getHeaders error:" + e);
        }
        return builder.build();
    }

    /**
     * Choice of body: a raw body always wins, then a multipart upload, then a urlencoded form
     * built from params.
     */
    private RequestBody buildRequestBody() {
        if (body != null) {
            // A Content-Type header, when set, labels the raw body; without it the body is sent as
            // application/x-www-form-urlencoded.
            String type = headers.get("Content-Type");
            if (StorageUtils.isEmpty(type)) {
                return RequestBody.create(FORM_MEDIA_TYPE, body);
            } else {
                return RequestBody.create(MediaType.parse(type), body);
            }
        } else if (!rawResponse && this.httpMethod == 1 && this.responseType == 2) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each param becomes a text part with no media type.
                    bodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""), RequestBody.create(null, entry.getValue()));
                }
            }
            // The file goes in a part named pic with downloadPath as its filename; if it does not
            // exist, the body carries only the params.
            File file = new File(downloadPath);
            if (file.exists()) {
                RequestBody imageBody = RequestBody.create(MediaType.parse(StorageUtils.getMimeType(downloadPath)), file);
                bodyBuilder.addFormDataPart("pic", downloadPath, imageBody);
            }
            return bodyBuilder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            try {
                // Entries with a null key or value are skipped; if building fails, reportError
                // runs and null is returned.
                for (Map.Entry<String, String> pairs : params.entrySet()) {
                    if (pairs != null && pairs.getKey() != null && pairs.getValue() != null) {
                        builder.add(pairs.getKey(), pairs.getValue());
                    }
                }
                return builder.build();
            } catch (Exception e) {
                reportError("getRequestBody error:" + e);
            }
            return null;
        }
    }

    public void deleteDownloadFile() {
        if (downloadPath == null || downloadPath.length() == 0) {
            return;
        }
        StorageUtils.deleteFile(downloadPath);
    }

    @Deprecated
    public void onFinished() {
    }

    public Object getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads the lower-cased content-length response header; a missing or non-numeric value gives
     * 0, and a parse error is logged.
     */
    public int getContentLength() {
        int len = 0;

        String slen = responseHeaders.get("content-length");
        try {
            if (!TextUtils.isEmpty(slen)) {
                len = Integer.parseInt(slen);
            }
        } catch (Exception e) {
            HttpUtils.logRequest(info.requestId, true, "parse content-length err:" + e.getMessage());
        }
        return len;
    }

    /**
     * Lower-cases the key to match the stored names, so Last-Modified finds last-modified.
     */
    public String getResponseHeader(String key) {
        return this.responseHeaders.get(key.toLowerCase());
    }

    private void putResponseHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            responseHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
        }
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
