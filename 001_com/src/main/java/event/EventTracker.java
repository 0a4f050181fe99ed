package event;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import analysis.AnalysisConstants;
import analysis.CacheInputStream;
import analysis.CacheUploadTask;
import analysis.ClientDataHelper;
import analysis.LogRequest;
import analysis.UploadConfig;
import app.logger.BEventConstants;
import network.HttpResponse;
import network.SignUtils;
import privacy.PrivacyDialogHelper;

/**
 * Records the user's clicks, shows and exposures. Nothing is recorded before init (the privacy
 * agreement). Events are kept in memory, written to a daily cache file (*.sjbd, one JSON event a
 * line) every FLUSH_COUNT events and when the app goes to the background, and the cache files are
 * uploaded to the log service from a pool thread. Real-time events, or all events while realTime is
 * set, are posted at once.
 */
public class EventTracker {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;

    /**
     * Events kept in memory before they are written to the cache file.
     */
    public static final int FLUSH_COUNT = 20;

    /**
     * Set by DgConfig: post every event at once instead of caching it.
     */
    public static boolean realTime;
    public static boolean debugMode;
    public static int state = STATE_STOPPED;
    public static Context context;
    public static String sessionId;

    private static final ArrayList<JSONObject> pending = new ArrayList<>();

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        if (state != STATE_RUNNING) {
            sessionId = ClientDataHelper.generateSessionId(context);
            state = STATE_RUNNING;
            uploadCache();
        }
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * STATE_STOPPED (on app exit) writes the events still in memory and stops recording.
     */
    public static void setState(int newState) {
        if (newState == STATE_STOPPED) {
            flush();
        }
        state = newState;
    }

    public static Context getContext() {
        return context != null ? context : APP.getAppContext();
    }

    /**
     * The page on top of the current activity, or null.
     */
    public static BaseFragment getCurrentPage() {
        Activity activity = APP.getCurrActivity();
        if (activity instanceof ActivityBase && ((ActivityBase) activity).getCoverFragmentManager() != null) {
            return ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
        }
        return null;
    }

    public static BaseFragment getPageData() {
        return getCurrentPage();
    }

    public static BaseFragment getTopFragment() {
        return getCurrentPage();
    }

    public static void onAppBackground() {
        flush();
        uploadCache();
    }

    /**
     * A return after a long time in the background starts a new session.
     */
    public static void onReturnAfterLongBackground() {
        if (state == STATE_RUNNING) {
            sessionId = ClientDataHelper.generateSessionId(getContext());
        }
    }

    /**
     * Writes the events in memory to the cache at once, e.g. before a crash ends the process; the
     * reason goes to the debug log.
     */
    public static void track(int reason) {
        if (debugMode) {
            LOG.d("EventTracker flush, reason " + reason);
        }
        flush();
    }

    public static void track(EventInfo info) {
        record(info, false);
    }

    public static void report(EventInfo info) {
        record(info, false);
    }

    public static void reportEvent(EventInfo info) {
        record(info, false);
    }

    public static void event(EventInfo info) {
        record(info, false);
    }

    public static void eventRealtime(EventInfo info) {
        record(info, true);
    }

    public static void track(String page, String resId, String resType, String resName) {
        record(build(EventInfo.TYPE_CLICK, page, resId, resType, resName), false);
    }

    public static void trackClick(String page, String resId, String resType, String resName) {
        record(build(EventInfo.TYPE_CLICK, page, resId, resType, resName), false);
    }

    public static void trackClick(BaseFragment page, String resId, String resType, String resName) {
        trackClick(page == null ? "" : page.getEventPageUrl(), resId, resType, resName);
    }

    public static void reportClick(String page, String resId, String resType, String resName) {
        trackClick(page, resId, resType, resName);
    }

    public static void onEvent(String page, String resId, String resType, String resName) {
        trackClick(page, resId, resType, resName);
    }

    public static void trackEvent(String page, String resId, String resType, String resName) {
        trackClick(page, resId, resType, resName);
    }

    public static void click(String page, String pageKey, String resType, String resName) {
        trackClick(page, pageKey, resType, resName);
    }

    /**
     * Records the click and returns the event that was recorded.
     */
    public static EventInfo getEventMd(String page, String resId, String resType, String resName) {
        EventInfo info = build(EventInfo.TYPE_CLICK, page, resId, resType, resName);
        record(info, false);
        return info;
    }

    public static void trackShow(String page, String resId, String resType, String resName) {
        record(build(EventInfo.TYPE_SHOW, page, resId, resType, resName), false);
    }

    public static void reportShow(String page, String resId, String resType, String resName) {
        trackShow(page, resId, resType, resName);
    }

    /**
     * A show on the current page.
     */
    public static void trackShow(String resType, String resName) {
        BaseFragment page = getCurrentPage();
        trackShow(page == null ? "" : page.getEventPageUrl(), "", resType, resName);
    }

    public static void expose(String page, String pageKey, String resType, String resName) {
        record(build(EventInfo.TYPE_EXPOSE, page, pageKey, resType, resName), false);
    }

    /**
     * A book event (e.g. 24 a chapter read, 26 a chapter played) of the given book.
     */
    public static void reportBookEvent(String bookId, int eventType, String bookName) {
        BaseFragment page = getCurrentPage();
        EventInfo info = build(EventInfo.TYPE_SHOW, page == null ? "" : page.getEventPageUrl(), bookId,
                String.valueOf(eventType), bookName);
        info.bookId = bookId;
        info.bookName = bookName;
        record(info, false);
    }

    public static void trackPlay(String bookId, int eventType, String bookName) {
        reportBookEvent(bookId, eventType, bookName);
    }

    /**
     * A book event seen on the page with the given key.
     */
    public static void trackEvent(int bookId, int eventType, String pageKey) {
        EventInfo info = build(EventInfo.TYPE_SHOW, pageKey, String.valueOf(bookId), String.valueOf(eventType), null);
        info.bookId = String.valueOf(bookId);
        record(info, false);
    }

    /**
     * A footprint in the book: the event (e.g. 24 a page read) at a chapter, with its value (the
     * position).
     */
    public static void track(String chapterKey, int eventType, String value) {
        BaseFragment page = getCurrentPage();
        EventInfo info = build(EventInfo.TYPE_SHOW, page == null ? "" : page.getEventPageUrl(), chapterKey,
                String.valueOf(eventType), null);
        info.ext = value;
        record(info, false);
    }

    private static EventInfo build(String type, String page, String resId, String resType, String resName) {
        EventInfo info = new EventInfo();
        info.report_type = type;
        info.page = page;
        info.res_id = resId;
        info.res_type = resType;
        info.res_name = resName;
        return info;
    }

    private static void record(EventInfo info, boolean now) {
        if (state != STATE_RUNNING || info == null) {
            return;
        }
        JSONObject json = info.getJsonObject();
        try {
            json.put("session_id", sessionId);
            json.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (debugMode) {
            LOG.d("EventTracker " + json);
        }
        if (now || realTime) {
            final JSONArray events = new JSONArray();
            events.put(json);
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    post(events.toString(), BEventConstants.TOPIC_REALTIME);
                }
            });
            return;
        }
        boolean full;
        synchronized (pending) {
            pending.add(json);
            full = pending.size() >= FLUSH_COUNT;
        }
        if (full) {
            flush();
        }
    }

    /**
     * Appends the events in memory to today's cache file.
     */
    public static void flush() {
        ArrayList<JSONObject> events;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            events = new ArrayList<>(pending);
            pending.clear();
        }
        String dir = ClientDataHelper.getCacheDirPath();
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (JSONObject event : events) {
            lines.append(event.toString()).append('\n');
        }
        byte[] bytes = lines.toString().getBytes();
        if (!AnalysisConstants.DISABLE_CACHE_CIPHER) {
            bytes = CacheInputStream.mask(bytes);
        }
        synchronized (EventTracker.class) {
            FileOutputStream out = null;
            try {
                File folder = new File(dir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(folder, ClientDataHelper.toDateInt(-1) + ".sjbd");
                out = new FileOutputStream(file, true);
                out.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the cache files from a pool thread when the network allows it, whatever their size: the
     * cache is cut per day, so a day's file under the task's default minimum would never be sent.
     */
    public static void uploadCache() {
        if (state != STATE_RUNNING || !ClientDataHelper.isDeviceInList()) {
            return;
        }
        ThreadPool.submit(new CacheUploadTask(new UploadConfig(0, 0, null)) {
            @Override
            public void upload() {
                StringBuilder data = new StringBuilder("[");
                for (File file : getUploadFiles()) {
                    String content = readCacheFileContent(file);
                    if (TextUtils.isEmpty(content)) {
                        continue;
                    }
                    if (data.length() > 1) {
                        data.append(',');
                    }
                    data.append(content);
                }
                data.append(']');
                // Sent files are deleted; on failure they stay for the next round.
                if (data.length() > 2 && post(data.toString(), BEventConstants.TOPIC_ACTIONLOG_V2)) {
                    processUploadFiles();
                }
            }
        });
    }

    /**
     * Posts a JSON array of records to the log service; true when the service took them. Nothing
     * leaves the device before the privacy agreement.
     */
    public static boolean post(String data, String topic) {
        if (!PrivacyDialogHelper.isAgreed()) {
            return false;
        }
        try {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("data", data);
            params.put("public_params", ClientDataHelper.buildPublicParams().toString());
            params.put("topic", topic);
            params.put("sign_type", "MD5");
            params.put("sign", SignUtils.sign(params, "topic"));
            LogRequest request = new LogRequest(2);
            request.setParams(params);
            HttpResponse response = request.post(URL.URL_LOG_AGENT);
            if (response != null && response.statusCode == 200 && response.body != null) {
                return new JSONObject(response.body).optInt("code", -1) == 0;
            }
        } catch (Exception e) {
            if (debugMode) {
                LOG.e(e);
            }
        }
        return false;
    }
}
