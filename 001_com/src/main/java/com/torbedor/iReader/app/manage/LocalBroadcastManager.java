/*
 * Wraps the AndroidX LocalBroadcastManager bound to the application context, so receivers
 * registered here get only in-process broadcasts sent through sendBroadcast. Registration and
 * unregistration swallow any exception. sendBroadcast lets exceptions through and returns the
 * library's result, which is true when at least one receiver matched.
 */
package com.torbedor.iReader.app.manage;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.app.APP;

public class LocalBroadcastManager {
    public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter intentFilter = new IntentFilter();
        // Null or empty actions give a filter with no actions, which matches no intents.
        if (actions != null && actions.length > 0) {
            for (String action : actions) {
                intentFilter.addAction(action);
            }
        }
        registerReceiver(receiver, intentFilter);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(APP.getAppContext())
                    .registerReceiver(receiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        // A null receiver returns early; any other failure is swallowed below.
        if (receiver == null) {
            return;
        }
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(APP.getAppContext())
                    .unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    public static boolean sendBroadcast(Intent intent) {
        return androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(APP.getAppContext())
                .sendBroadcast(intent);
    }
}
