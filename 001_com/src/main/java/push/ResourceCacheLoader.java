package push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the pictures of a push into the cache folder (one file per URL, named by the URL's hash;
 * a file already there is used as is) and hands the callback a map from URL to file path once
 * every URL is done. If any download fails the callback gets null. Empty URLs are skipped.
 */
public class ResourceCacheLoader {

    public interface Callback2 {
        void onComplete(Map<String, String> map);
    }

    public static void downloadAll(Context context, final Callback2 callback, Set<String> urls) {
        final Map<String, String> paths = new HashMap<String, String>();
        final Map<String, String> pending = new HashMap<String, String>();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            String path = getCachePath(url);
            if (FILE.isExist(path)) {
                paths.put(url, path);
            } else {
                pending.put(url, path);
            }
        }
        if (pending.isEmpty()) {
            callback.onComplete(paths);
            return;
        }
        final int[] left = {pending.size()};
        final boolean[] failed = {false};
        for (final Map.Entry<String, String> entry : pending.entrySet()) {
            HttpRequest2 request = new HttpRequest2();
            request.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int event, Object obj) {
                    if (event != 0 && event != 7) {
                        return;
                    }
                    boolean done;
                    synchronized (paths) {
                        if (event == 7) {
                            paths.put(entry.getKey(), entry.getValue());
                        } else {
                            failed[0] = true;
                        }
                        left[0]--;
                        done = left[0] == 0;
                    }
                    if (done) {
                        callback.onComplete(failed[0] ? null : paths);
                    }
                }
            });
            request.download(entry.getKey(), entry.getValue());
        }
    }

    public static String getCachePath(String url) {
        return PATH.getCacheDir() + "push_" + url.hashCode();
    }
}
