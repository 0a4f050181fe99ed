/*
 * Describes how logged events are to be uploaded. It holds scene and data-type codes, a delay, a
 * minimum file size, a log path, a topic, an adapter name, a cache size, a run-on-start flag, an
 * upload listener and arbitrary parameter data. Builder collects the values in its own fields.
 * build() copies each one into a fresh EventConfig through the static setters, and the instance
 * getters then read them back. The class is Serializable, so any non-null uploadListener or
 * paramData must also be Serializable or serialization throws.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.Serializable;

import upload.LoginSuccessHelper;

/**
 * json 上传配置
 */
@Deprecated
public class EventConfig implements Serializable {

    /**
     * Scene codes and data-type codes share the values 2, 3 and 5 but belong to separate fields,
     * scene and dataType. An unset scene or dataType stays 0, which none of these constants uses.
     */
    public static final int  SCENE_BOOKSTORE_SHOW  = 2; //书城
    public static final int  SCENE_COLLECT_APP     = 3; //收集apk
    public static final int  SCENE_UC_EVENT        = 4; //Uc事件
    public static final int  SCENE_REALTIME_REPAIR = 5; //实时治理
    public static final int  DATA_TYPE_BOOKSTORE   = 2; //书城事件
    public static final int  DATA_COLLECT_APP      = 3; //收集APk数据类型
    public static final int  DATA_REALTIME_REPAIR  = 5; //实时治理 数据类型
    public static final String SHOW_BOOK_STORE       = "SHOW_BOOK_STORE";

    public int              scene;
    public int              dataType;                // 数据类型
    public long             delayTime;               // 延时
    public long             minFileSize;             // 最小文件大小
    public String           logPath;
    public String           topic;
    public String           logAdapter;
    public int              cacheSize;
    public boolean          runOnAppStart;
    public LoginSuccessHelper     uploadListener;
    public Object           paramData;

    /**
     * Each static setter writes one field of the given config and returns the written value rather
     * than the config, so these calls cannot be chained. A null config throws
     * NullPointerException.
     */
    public static String setLogAdapter(EventConfig config, String logAdapter) {
        config.logAdapter = logAdapter;
        return logAdapter;
    }

    public static boolean setRunOnAppStart(EventConfig config, boolean runOnAppStart) {
        config.runOnAppStart = runOnAppStart;
        return runOnAppStart;
    }

    public static String setLogPath(EventConfig config, String logPath) {
        config.logPath = logPath;
        return logPath;
    }

    public static int setScene(EventConfig config, int scene) {
        config.scene = scene;
        return scene;
    }

    public static long setDelayTime(EventConfig config, long delayTime) {
        config.delayTime = delayTime;
        return delayTime;
    }

    public static int setDataType(EventConfig config, int dataType) {
        config.dataType = dataType;
        return dataType;
    }

    public static int setCacheSize(EventConfig config, int cacheSize) {
        config.cacheSize = cacheSize;
        return cacheSize;
    }

    public static long setMinFileSize(EventConfig config, long minFileSize) {
        config.minFileSize = minFileSize;
        return minFileSize;
    }

    public static String setTopic(EventConfig config, String topic) {
        config.topic = topic;
        return topic;
    }

    public static LoginSuccessHelper setUploadListener(EventConfig config, LoginSuccessHelper uploadListener) {
        config.uploadListener = uploadListener;
        return uploadListener;
    }

    public static Object setParamData(EventConfig config, Object paramData) {
        config.paramData = paramData;
        return paramData;
    }

    /**
     * Plain getters that read back the values copied in by build().
     */
    public int getCacheSize() {
        return this.cacheSize;
    }

    public int getDataType() {
        return this.dataType;
    }

    public long getDelayTime() {
        return this.delayTime;
    }

    public String getLogAdapter() {
        return this.logAdapter;
    }

    public String getLogPath() {
        return this.logPath;
    }

    public long getMinFileSize() {
        return this.minFileSize;
    }

    public Object getParamData() {
        return this.paramData;
    }

    public int getScene() {
        return this.scene;
    }

    public String getTopic() {
        return this.topic;
    }

    public LoginSuccessHelper getUploadListener() {
        return this.uploadListener;
    }

    /**
     * Reads the same flag that the Builder method runOnAppStart sets, even though the name has no
     * get prefix.
     */
    public boolean runOnAppStart() {
        return this.runOnAppStart;
    }

    public static class Builder implements Serializable {
        public int    scene;
        public int    dataType;                // 数据类型
        public long   delayTime;               // 延时
        public long   minFileSize;             // 最小文件大小
        public String logPath;
        public String topic;
        public String logAdapter;
        public int    cacheSize;
        /**
         * Builder defaults this flag to true, while an EventConfig made with new starts with
         * false. A config from build() therefore runs on app start unless runOnAppStart(false) is
         * called.
         */
        public boolean          runOnAppStart = true;
        public LoginSuccessHelper     uploadListener;
        public Object paramData;

        public Builder() {
        }

        /**
         * Each call creates a new config, so the builder can be reused and later builder changes
         * do not touch configs already built. uploadListener and paramData are shared by
         * reference, not copied.
         */
        public EventConfig build() {
            EventConfig config = new EventConfig();
            EventConfig.setLogAdapter(config, this.logAdapter);
            EventConfig.setLogPath(config, this.logPath);
            EventConfig.setScene(config, this.scene);
            EventConfig.setDelayTime(config, this.delayTime);
            EventConfig.setDataType(config, this.dataType);
            EventConfig.setCacheSize(config, this.cacheSize);
            EventConfig.setMinFileSize(config, this.minFileSize);
            EventConfig.setTopic(config, this.topic);
            EventConfig.setUploadListener(config, this.uploadListener);
            EventConfig.setParamData(config, this.paramData);
            EventConfig.setRunOnAppStart(config, this.runOnAppStart);
            return config;
        }

        public EventConfig.Builder runOnAppStart(boolean runOnAppStart) {
            this.runOnAppStart = runOnAppStart;
            return this;
        }

        public EventConfig.Builder setCacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public EventConfig.Builder setDataType(int dataType) {
            this.dataType = dataType;
            return this;
        }

        public EventConfig.Builder setDelayTime(long delayTime) {
            this.delayTime = delayTime;
            return this;
        }

        public EventConfig.Builder setLogAdapter(String logAdapter) {
            this.logAdapter = logAdapter;
            return this;
        }

        public EventConfig.Builder setLogPath(String logPath) {
            this.logPath = logPath;
            return this;
        }

        /**
         * The parameter is an int widened into the long field, so sizes set through the builder
         * are limited to the int range.
         */
        public EventConfig.Builder setMinFileSize(int size) {
            this.minFileSize = size;
            return this;
        }

        public EventConfig.Builder setParamData(Object paramData) {
            this.paramData = paramData;
            return this;
        }

        public EventConfig.Builder setScene(int scene) {
            this.scene = scene;
            return this;
        }

        public EventConfig.Builder setTopic(String topic) {
            this.topic = topic;
            return this;
        }

        public EventConfig.Builder setUploadListener(LoginSuccessHelper uploader) {
            this.uploadListener = uploader;
            return this;
        }
    }
}
