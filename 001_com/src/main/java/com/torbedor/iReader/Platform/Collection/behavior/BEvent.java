/*
 * Static facade for event logging, upload timers and posting runnables, kept so callers compile
 * and run. Every event, timer and post call returns without doing anything. Only getAppContext
 * does work: it fills the static appContext from APP on first use and returns the cached value.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志事件管理，向外部暴露的接口；各方法均为空实现
 */
@Deprecated
public final class BEvent {
    public static String                                  sLogPath;
    public static Context                                 appContext;

    /**
     * The constructor throws even though it is public, so the class can only be used through its
     * static members.
     */
    public BEvent() {
        throw new AssertionError();
    }

    public static Context getAppContext() {
        // The value is cached once it is non-null. A null from APP leaves the field null, so the
        // lookup is retried on the next call.
        if (appContext == null) {
            appContext = APP.getAppContext();
        }
        return appContext;
    }

    public static void event(String key) {
    }

    public static void event(String key, int code) {
    }

    public static void event(String key, String ext) {
    }

    public static void event(String key, String ext, EventConfig config) {
    }

    public static void event(String key, String topic, String ext, boolean isImmedia) {
    }

    public static void event(String key, Map<String, String> property, boolean isImmedia) {
    }

    public static void event(String key, ArrayMap<String, String> property) {

    }

    public static void event(String key, HashMap<String, String> property) {

    }

    public static void trigUploadTimer(long delay, int scene, EventConfig config) {
    }

    public static void event(String key, ArrayMap<String, String> property, boolean isImmedia) {

    }

    /**
     * 曝光
     */
    public static void showEvent(Map<String, String> property, boolean isUploadNow, EventConfig evMetaConfig) {
    }

    /**
     * 点击
     */
    public static void clickEvent(Map<String, String> property, boolean isUploadNow, EventConfig evMetaConfig) {
    }

    public static void event(String id, boolean isUploadNow, String ext, Map<String, String> property, boolean isLog, EventConfig config) {

    }

    @Deprecated
    public static void eventObject(String key, ArrayMap<String, Object> data) {
    }

    /**
     * The runnable passed here is never run, so callers must not rely on it executing, either now
     * or after delayMillis.
     */
    public static void post(Runnable r) {
    }

    public static void postDelayed(Runnable r, long delayMillis) {
    }
}
