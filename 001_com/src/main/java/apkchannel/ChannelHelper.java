package apkchannel;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Reads the channel the installed APK was packed for. The channel packer writes a JSON object
 * into the APK's zip comment: "channel" names the channel, every other key is passed on as
 * channel config. An APK without such a comment has no channel info (null).
 */
public class ChannelHelper {
    public static final String KEY_CHANNEL = "channel";

    public static String getChannelId(Context context) {
        ChannelInfo info = getChannelInfo(context);
        return info == null ? null : info.getChannel();
    }

    public static ChannelInfo getChannelInfo(Context context) {
        if (context == null) {
            return null;
        }
        String comment = readApkComment(context.getApplicationInfo().sourceDir);
        if (TextUtils.isEmpty(comment)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(comment);
            Map<String, String> config = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!KEY_CHANNEL.equals(key)) {
                    config.put(key, json.optString(key));
                }
            }
            return new ChannelInfo(json.optString(KEY_CHANNEL, null), config);
        } catch (Exception e) {
            return null;
        }
    }

    public static String readApkComment(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(apkPath);
            return zip.getComment();
        } catch (Exception e) {
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
