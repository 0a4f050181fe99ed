package avatar;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The frame the user wears around the avatar: its id, the url of its image and when it runs out
 * (ms since 1970; 0: it does not run out).
 */
public class AvatarFrame {
    public String id;
    public String url;
    public long expireTime;

    /**
     * The frame described by the json; null when the json cannot be read.
     */
    public static AvatarFrame parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            AvatarFrame frame = new AvatarFrame();
            frame.id = object.optString("id", "");
            frame.url = object.optString("url", "");
            frame.expireTime = object.optLong("expireTime", 0);
            return frame;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("url", url);
            object.put("expireTime", expireTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * A frame can be shown while it has an image and has not run out.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(url) && (expireTime <= 0 || System.currentTimeMillis() < expireTime);
    }
}
