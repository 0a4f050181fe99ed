/*
 * Static entry point to one shared ActionObservable, which acts as an in-process, broadcast-like
 * message bus. Components register an ActionReceiver with an IntentFilter listing action strings
 * such as the constants below. Senders build an Intent carrying one of those actions, and delivery
 * runs synchronously on the sender's thread. Every caller shares the same static observable, so
 * registrations and unregisterAll affect the whole process.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.reject.VersionCode;

public class ActionManager {
    public static ActionObservable observable = new ActionObservable();
    public static final String ACTION_INIT_AD = "ACTION_INIT_AD";

    public static final String ACTION_DEL_IDEA = "action_delete_idea";

    public static final String ACTION_PLUGIN_DOWNLOAD = "action_plugin_download";
    public static final String ACTION_PLUGIN_INFO = "action_plugin_info";
    public static final String ACTION_PLUGIN_INSTALL = "action_plugin_install";

    public static final String ACTION_WIFI_SENDING_PROGRESS = "ACTION_WIFI_SENDING_PROGRESS";
    public static final String ACTION_WIFI_SENDING_DUMPEPUB = "ACTION_WIFI_SENDING_DUMPEPUB";
    public static final String ACTION_WIFI_SENDING_DATACHANGED = "ACTION_WIFI_SENDING_DATACHANGED";
    public static final String ACTION_WIFI_SENDING_STATUS = "ACTION_WIFI_SENDING_STATUS";
    public static final String ACTION_WIFI_RECEIVE_FILE = "ACTION_WIFI_RECEIVE_FILE";
    public static final String ACTION_WIFI_SENDING = "ACTION_WIFI_SENDING";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";

    public static final String ACTION_WIFI_RECEIVE_FILELIST = "ACTION_WIFI_RECEIVE_FILELIST";

    public static final String ACTION_WIFI_CLIENT_EXIT = "ACTION_WIFI_CLIENT_EXIT";
    public static final String ACTION_WIFI_SERVER_EXIT = "ACTION_WIFI_SERVER_EXIT";
    public static final String ACTION_WIFI_SENDING_LAST_FAIL = "ACTION_WIFI_SENDING_LAST_FAIL";
    public static final String ACTION_CARTOON_CHECK = "action_cartoon_check";
    public static final String ACTION_BATCH_DOWNLOAD_CHECK = "action_batch_download_check";
    public static final String ACTION_BATCH_DOWNLOAD_ASSET = "action_batch_download_query_asset";
    public static final String ACTION_BATCH_DOWNLOAD_ADD_BOOKSHELFT = "action_batch_download_add_bookshelf";

    @VersionCode(11400)
    public static final String ACTION_TTS_PLAY_BY_NOTIFICATION = "ACTION_TTS_PLAY_BY_NOTIFICATION";
    @VersionCode(11400)
    public static final String ACTION_TTS_CHANGE_VOICE = "ACTION_TTS_CHANGE_VOICE";

    public static final String ACTION_SHOW_JS_PUSH_DIALOG = "ACTION_SHOW_JS_PUSH_DIALOG";

    @VersionCode(11510)
    public static final String ACTION_IM_ON_MESSAGE_RECEIVED = "ACTION_IM_ON_MESSAGE_RECEIVED";

    /**
     * 注册该观察者，以便接收通知
     */
    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver observer, IntentFilter intentFilter) {
        // Throws IllegalArgumentException for a null observer or filter, and IllegalStateException
        // if the same object is already registered. The observer is held only weakly, so the
        // caller must keep its own reference for delivery to continue.
        observable.registerBroadcastReceiver(observer,intentFilter);
    }

    /**
     * 注销该观察者
     */
    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver observer) {
        observable.unregisterBroadcastReceiver(observer);
    }

    /**
     * 发送广播
     */
    public static void sendBroadcast(Intent intent) {
        // Calls onReceive on every matching receiver, passing a null Context, before returning.
        // Receivers must not rely on the Context argument.
        observable.sendBroadcast(intent);
    }
    /**
     * 发送有序广播，返回是否被拦截
     */
    public static boolean sendOrderedBroadcast(Intent intent) {
        // Returns true when a receiver called abortBroadcastImp during its onReceive.
        // Lower-priority receivers after that one are not called.
        return observable.sendOrderedBroadcast(intent);
    }

    /**
     * 移除所有观察者
     */
    public static void unregisterAll() {
        // Clears the registrations of every component, not only the caller's.
        observable.unregisterAll();
    }

}
