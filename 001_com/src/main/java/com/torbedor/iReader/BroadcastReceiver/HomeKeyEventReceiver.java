package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.CONSTANT;

/**
 * Notes when the user leaves the app with the home key (CLOSE_SYSTEM_DIALOGS with reason
 * "homekey"), under the same key app exit writes.
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {
    public static final String KEY_REASON = "reason";
    public static final String REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && REASON_HOME_KEY.equals(intent.getStringExtra(KEY_REASON))) {
            SPHelperTemp.getInstance().setLong(CONSTANT.KEY_EXIT_HOME_KEY, System.currentTimeMillis());
        }
    }
}
