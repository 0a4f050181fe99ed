// Stand-in for the Umeng push SDK's message handler, which no registry serves. The app subclasses
// it to receive pass-through messages; with no push service behind the stand-in none arrive.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void dealWithCustomMessage(Context context, UMessage message) {
    }
}
