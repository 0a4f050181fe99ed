// Stand-in for the Umeng push SDK's agent, which no registry serves. There is no push service
// behind it: registering never yields a device token (the callback hears a failure at once), no
// registration id is known and no message ever reaches the handler. It only lets the app's push
// code run.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent sInstance;

    private UmengMessageHandler messageHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void register(IUmengRegisterCallback callback) {
        if (callback != null) {
            callback.onFailure("-1", "no push service");
        }
    }

    public String getRegistrationId() {
        return "";
    }
}
