package push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the push code: reading a push's JSON, the push switch, the quiet hours and the daily
 * number of shown pushes.
 */
public class PushUtil {

    /**
     * Quiet hours: from 22:00 to 8:00 pushes come without sound.
     */
    public static final int SILENT_START_HOUR = 22;
    public static final int SILENT_END_HOUR = 8;

    /**
     * At most this many pushes are shown per day.
     */
    public static final int MAX_DAILY_PUSH = 5;
    public static final String KEY_PUSH_SHOW_DAY = "push_show_day";
    public static final String KEY_PUSH_SHOW_COUNT = "push_show_count";

    /**
     * The URL in a push's data: "url" at the top, or inside the "data" object. Empty when there is
     * none or the data is not JSON.
     */
    public static String parseUrl(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(data);
            String url = json.optString("url", "");
            if (TextUtils.isEmpty(url)) {
                JSONObject inner = json.optJSONObject("data");
                if (inner != null) {
                    url = inner.optString("url", "");
                }
            }
            return url;
        } catch (Exception e) {
            return "";
        }
    }

    public static String parseUrlLogged(String data) {
        String url = parseUrl(data);
        PushManager.logDebug("push url: " + url + " from data: " + data);
        return url;
    }

    /**
     * Reads a push: {"pushId" (or "id"), "title", "content", "action", "data" (object or text),
     * "extra", "targetDevice", "bigPicUrl", "style": {"type", "titleColor", "contentColor",
     * "backgroundColor", "items": [{"type", "imageUrl", "leftButtonText", "leftButtonLink",
     * "rightButtonText", "rightButtonLink"}]}}. extra, when given, replaces the push's own extra.
     * Returns null for text that is not a push.
     *
     * @param vendor true for pushes that came through a phone maker's channel (only logged)
     */
    public static PushItem parsePushData(String json, String extra, boolean vendor) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            PushItem item = new PushItem();
            item.pushId = object.optString("pushId", object.optString("id", ""));
            item.title = object.optString("title", "");
            item.content = object.optString("content", "");
            item.action = object.optString("action", "");
            Object data = object.opt("data");
            item.data = data == null ? "" : data.toString();
            item.extra = extra != null ? extra : object.optString("extra", "");
            item.targetDevice = object.optInt("targetDevice", 0);
            item.bigPicUrl = object.optString("bigPicUrl", "");
            JSONObject style = object.optJSONObject("style");
            if (style != null) {
                item.style.type = style.optString("type", item.style.type);
                item.style.titleColor = style.optString("titleColor", null);
                item.style.contentColor = style.optString("contentColor", null);
                item.style.backgroundColor = style.optString("backgroundColor", null);
                JSONArray items = style.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject styleItem = items.optJSONObject(i);
                    if (styleItem == null) {
                        continue;
                    }
                    PushStyle.PushStyleItem si = new PushStyle.PushStyleItem();
                    si.type = styleItem.optInt("type", 0);
                    si.imageUrl = styleItem.optString("imageUrl", null);
                    si.leftButtonText = styleItem.optString("leftButtonText", null);
                    si.leftButtonLink = styleItem.optString("leftButtonLink", null);
                    si.rightButtonText = styleItem.optString("rightButtonText", null);
                    si.rightButtonLink = styleItem.optString("rightButtonLink", null);
                    item.style.items.add(si);
                }
            }
            PushManager.logDebug("parsePushData, vendor=" + vendor + ", pushId=" + item.pushId);
            return item;
        } catch (Exception e) {
            LOG.E("PushUtil", "parsePushData error: " + e.getMessage());
            return null;
        }
    }

    /**
     * A push that came through a phone maker's channel: the system already showed it, and the tap
     * opens it here.
     */
    public static void handleVendorPushMessage(Context context, String message, String extra) {
        PushItem item = parsePushData(message, TextUtils.isEmpty(extra) ? null : extra, true);
        if (item == null) {
            PushManager.logDebug("handleVendorPushMessage, not a push: " + message);
            return;
        }
        PushManager.getInstance().handleBackgroundPush(context, item);
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat(DATE.dateFormatHM, Locale.getDefault()).format(new Date(time));
    }

    public static boolean isPushEnabled() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
    }

    /**
     * True between SILENT_START_HOUR and SILENT_END_HOUR.
     */
    public static boolean isSilentTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= SILENT_START_HOUR || hour < SILENT_END_HOUR;
    }

    /**
     * Whether a push may make a sound now.
     */
    public static boolean isPushTime() {
        return !isSilentTime();
    }

    /**
     * Counts one shown push against today's quota. Returns false, counting nothing, once
     * MAX_DAILY_PUSH pushes were shown today.
     */
    public static synchronized boolean consumeDailyPushQuota() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        long now = System.currentTimeMillis();
        int count = sp.getInt(KEY_PUSH_SHOW_COUNT, 0);
        if (!DATE.isSameDayOfMillis(sp.getLong(KEY_PUSH_SHOW_DAY, 0), now)) {
            count = 0;
            sp.setLong(KEY_PUSH_SHOW_DAY, now);
        }
        if (count >= MAX_DAILY_PUSH) {
            return false;
        }
        sp.setInt(KEY_PUSH_SHOW_COUNT, count + 1);
        return true;
    }

    /**
     * Report of a long-connection message that started the app.
     */
    public static String buildNocketBindUrl(String messageId) {
        return URL.appendURLParam(URL.PUSH_NOCKET_BIND_URL + "?msgId=" + messageId);
    }
}
