// Stand-in for the Umeng push SDK's click tracker, which no registry serves. There is no Umeng
// server behind it, so a tracked click goes nowhere; it only lets the app's push code run.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static UTrack sInstance;

    public static synchronized UTrack getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UTrack();
        }
        return sInstance;
    }

    public void trackMsgClick(UMessage message) {
        // No push server to report to.
    }
}
