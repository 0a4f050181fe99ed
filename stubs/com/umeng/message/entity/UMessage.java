// Stand-in for the Umeng push SDK's message entity, which no registry serves: it only holds the
// JSON body of a push so the app can hand it to UTrack.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
    }
}
