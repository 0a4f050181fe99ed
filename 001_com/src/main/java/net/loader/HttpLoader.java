package net.loader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Loads a url as a String or bytes, from a cache file in the given directory when asked to, and
 * reports to a UIHttpListener on the main thread.
 */
public class HttpLoader {

    private static final HttpLoader INSTANCE = new HttpLoader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @param useCache  answer from the cache file when there is one, without going to the network
     * @param saveCache write a body received from the network to the cache file
     * @param type      Strings or Bytes
     */
    public void request(final String url, String cacheDir, boolean useCache, final boolean saveCache, final DataType type,
                        final UIHttpListener listener) {
        final String cachePath = cacheDir + ByteString.encodeUtf8(url == null ? "" : url).md5().hex();
        File cacheFile = new File(cachePath);
        if (useCache && cacheFile.exists()) {
            try {
                BufferedSource source = Okio.buffer(Okio.source(cacheFile));
                byte[] bytes;
                try {
                    bytes = source.readByteArray();
                } finally {
                    source.close();
                }
                UIHttpListener.Response response = new UIHttpListener.Response();
                response.fromCache = true;
                deliver(listener, url, cachePath, type, type == DataType.Bytes ? bytes : new String(bytes, "UTF-8"), response);
                return;
            } catch (Exception e) {
                // An unreadable cache file is fetched again.
            }
        }
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                UIHttpListener.Response response = new UIHttpListener.Response();
                response.statusCode = httpRequest.statusCode;
                if (event == 0) {
                    deliver(listener, url, cachePath, DataType.Error, data, response);
                } else if (event == 5 || event == 6) {
                    if (saveCache) {
                        save(cachePath, data instanceof byte[] ? (byte[]) data : String.valueOf(data).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    deliver(listener, url, cachePath, type, data, response);
                }
            }
        });
        if (type == DataType.Bytes) {
            request.getForBytes(url);
        } else {
            request.getForString(url);
        }
    }

    private void deliver(final UIHttpListener listener, final String url, final String cachePath, final DataType type,
                         final Object data, final UIHttpListener.Response response) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUIHttpEvent(url, cachePath, type, data, response);
            }
        });
    }

    private static void save(String path, byte[] bytes) {
        File file = new File(path);
        File tmp = new File(path + ".tmp");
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
