package nocket;

import org.json.JSONObject;

/**
 * A message from the long connection: {"type", "timestamp", "body": {"type", "content"}}. type 1
 * with body type 1 carries a push whose JSON is body.content.
 */
public class NocketMessage {

    public int type;
    public long timestamp;
    public Body body;

    public static class Body {
        public int type;
        public String content;
    }

    /**
     * Returns null for text that is not a JSON object; with requireBody also when the body is
     * missing.
     */
    public static NocketMessage parse(String json, boolean requireBody) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            NocketMessage message = new NocketMessage();
            message.type = object.optInt("type", -1);
            message.timestamp = object.optLong("timestamp", 0);
            JSONObject body = object.optJSONObject("body");
            if (body != null) {
                message.body = new Body();
                message.body.type = body.optInt("type", -1);
                message.body.content = body.optString("content", null);
            } else if (requireBody) {
                return null;
            }
            return message;
        } catch (Exception e) {
            return null;
        }
    }
}
