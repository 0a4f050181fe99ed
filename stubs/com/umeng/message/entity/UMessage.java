// Stand-in for the Umeng push SDK's message entity, which no registry serves: it only holds the
// JSON body of a push so the app can hand it to UTrack, and the text of a pass-through message.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public final JSONObject raw;
    /** Text of a pass-through (custom) message, the "custom" field of its body. */
    public String custom;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        JSONObject body = raw == null ? null : raw.optJSONObject("body");
        this.custom = body == null ? null : body.optString("custom", null);
    }
}
