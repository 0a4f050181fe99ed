package net.jalvovia;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.Map;

import okhttp3.HttpUrl;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * The request most of the app uses: HttpRequest with the entry points its callers name, a response
 * cache and the trace of the last call in stats.
 *
 * The cache is off until enableCache(). A cacheType combines the bits below (the same values as
 * PluginRely.GET_URL_*): the cached body is first shown to the CacheAvailableListener, and the
 * request is then sent when REQUEST is set, or when CACHE_INVALID_REQUEST is set and the listener
 * did not accept the cache. A body received with SAVE_CACHE set replaces the cached one. The last
 * int of these entry points is the number of attempts, as setMaxRetry takes it.
 */
public class HttpRequest2 extends HttpRequest {

    public static final int CACHE_USE = 1;

    public static final int CACHE_REQUEST = 2;

    public static final int CACHE_INVALID_REQUEST = 4;

    public static final int CACHE_SAVE = 8;

    public boolean cacheEnabled;

    public int cacheType;

    public String cacheKey;

    public CacheAvailableListener cacheListener;

    /**
     * The trace of the last call, filled in by the client while it runs.
     */
    public NetStats stats;

    /**
     * The last error reported with event 0, null while there was none.
     */
    public ErrorInfo error;

    public HttpRequest2() {
        super();
        stats = info.stats;
    }

    public static class ErrorInfo {

        public String message;

        public ErrorInfo(String message) {
            this.message = message;
        }
    }

    /**
     * The listener is wrapped so that errors are kept in error and bodies saved to the cache
     * before it hears of them.
     */
    @Override
    public void setEventListener(final HttpEventListener listener) {
        if (listener == null) {
            super.setEventListener(null);
            return;
        }
        super.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                if (event == 0) {
                    error = new ErrorInfo(data == null ? null : data.toString());
                } else if ((event == 5 || event == 6) && cacheEnabled && (cacheType & CACHE_SAVE) != 0) {
                    saveCache(data);
                }
                listener.onHttpEvent(request, event, data);
            }
        });
    }

    public void setListener(HttpEventListener listener) {
        setEventListener(listener);
    }

    public void setHttpEventListener(HttpEventListener listener) {
        setEventListener(listener);
    }

    public void setOnHttpEventListener(HttpEventListener listener) {
        setEventListener(listener);
    }

    public void setCacheListener(CacheAvailableListener listener) {
        this.cacheListener = listener;
    }

    public void enableCache() {
        this.cacheEnabled = true;
    }

    public void setUseLastModified(boolean useLastModified) {
        this.useLastModified = useLastModified;
    }

    public void load(String url) {
        cacheKey = null;
        getForString(url);
    }

    public void requestUrl(String url) {
        cacheKey = null;
        getForString(url);
    }

    public void sendRequest(String url) {
        cacheKey = null;
        getForString(url);
    }

    public void post(String url, Map<String, String> params) {
        cacheKey = null;
        postForm(url, params);
    }

    /**
     * Answered with bytes (event 6).
     */
    public void postBytes(String url, byte[] body) {
        cacheKey = null;
        postBytesForBytes(url, body);
    }

    public void downloadToFile(String url, String path) {
        cacheKey = null;
        download(url, path);
    }

    /**
     * cachePolicy is a CachePolicy value.
     */
    public void request(String url, int cachePolicy, int maxRetry) {
        requestString(url, toCacheType(cachePolicy), maxRetry);
    }

    /**
     * GET answered with a string (event 5).
     */
    public void requestString(String url, int cacheType, int maxRetry) {
        if (answeredFromCache(url, cacheType, maxRetry)) {
            return;
        }
        getForString(url);
    }

    /**
     * GET answered with bytes (event 6).
     */
    public void requestBytes(String url, int cacheType, int maxRetry) {
        if (answeredFromCache(url, cacheType, maxRetry)) {
            return;
        }
        getForBytes(url);
    }

    /**
     * POST answered with a string (event 5).
     */
    public void postBytes(String url, byte[] body, int cacheType, int maxRetry) {
        if (answeredFromCache(url == null || body == null ? url : url + "#" + ByteString.of(body).md5().hex(), cacheType, maxRetry)) {
            return;
        }
        postBytesForString(url, body);
    }

    public void getString(String url, int cacheType, int maxRetry) {
        requestString(url, cacheType, maxRetry);
    }

    public void postString(String url, byte[] body, int cacheType, int maxRetry) {
        postBytes(url, body, cacheType, maxRetry);
    }

    public static int toCacheType(int cachePolicy) {
        if (cachePolicy == CachePolicy.CACHE_ELSE_NET.value()) {
            return CACHE_USE | CACHE_INVALID_REQUEST | CACHE_SAVE;
        } else if (cachePolicy == CachePolicy.CACHE_ONLE.value()) {
            return CACHE_USE;
        } else if (cachePolicy == CachePolicy.CACHE_THEN_NET.value()) {
            return CACHE_USE | CACHE_REQUEST | CACHE_SAVE;
        }
        return CACHE_REQUEST;
    }

    /**
     * Returns true when nothing is to be sent: the cache was accepted and no request was asked for,
     * or only the cache was asked for (an unusable cache is then reported as event 0).
     */
    private boolean answeredFromCache(String url, int cacheType, int maxRetry) {
        this.cacheType = cacheType;
        this.info.requestType = cacheType;
        setMaxRetry(maxRetry);
        if (!cacheEnabled || url == null) {
            return false;
        }
        cacheKey = buildCacheKey(url);
        boolean available = false;
        if ((cacheType & CACHE_USE) != 0) {
            String cached = readCache();
            available = cached != null && cacheListener != null && cacheListener.isCacheAvailable(cached);
        }
        if ((cacheType & CACHE_REQUEST) != 0) {
            return false;
        }
        if ((cacheType & CACHE_INVALID_REQUEST) != 0) {
            return available;
        }
        if (!available && eventListener != null) {
            eventListener.onHttpEvent(this, 0, "cache unavailable");
        }
        return true;
    }

    /**
     * The signing parameters change on every call, so they are left out of the key.
     */
    private static String buildCacheKey(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return url;
        }
        return httpUrl.newBuilder().removeAllQueryParameters("timestamp").removeAllQueryParameters("sign").build().toString();
    }

    private File getCacheFile() {
        return new File(PATH.getCacheDir() + "http/" + ByteString.encodeUtf8(cacheKey).md5().hex());
    }

    private String readCache() {
        File file = getCacheFile();
        if (!file.exists()) {
            return null;
        }
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            return source.readUtf8();
        } catch (Exception e) {
            HttpUtils.logRequest(info.requestId, true, "read cache error:" + e);
            return null;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void saveCache(Object data) {
        if (cacheKey == null || data == null) {
            return;
        }
        byte[] bytes = data instanceof byte[] ? (byte[]) data : data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        File file = getCacheFile();
        File tmp = new File(file.getPath() + ".tmp");
        BufferedSink sink = null;
        try {
            file.getParentFile().mkdirs();
            sink = Okio.buffer(Okio.sink(tmp));
            sink.write(bytes);
            sink.close();
            sink = null;
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (Exception e) {
            HttpUtils.logRequest(info.requestId, true, "save cache error:" + e);
            tmp.delete();
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
