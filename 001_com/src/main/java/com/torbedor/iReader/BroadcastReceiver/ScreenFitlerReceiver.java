package com.torbedor.iReader.BroadcastReceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;

/**
 * App lock on screen events: turning the screen off locks the app at once instead of after the
 * background delay, and when the user unlocks the device with the app in front and its lock
 * screen not showing yet, the lock screen is shown over it.
 */
public class ScreenFitlerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            APP.addAppLockScreenRunnable();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Activity activity = APP.getCurrActivity();
            if (APP.appIsLock && Util.isAppOnForeground() && activity instanceof ActivityBase
                    && !((ActivityBase) activity).isAppLockPage()) {
                Intent lock = new Intent(activity, AppLockActivity.class);
                lock.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(lock);
            }
        }
    }
}
