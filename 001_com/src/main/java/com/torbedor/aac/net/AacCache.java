package com.torbedor.aac.net;

import java.io.File;

/**
 * Disk cache of streamed audio data, set up once at start with a Config. Data cached for a user
 * is dropped again when the user changes (clearNoToken), so nobody plays audio fetched with
 * another account's token.
 */
public class AacCache {

    private static final String CACHE_DIR_NAME = "aac_cache";

    private static volatile AacCache sInstance;

    private Config config;
    private File cacheDir;

    public static AacCache instance() {
        if (sInstance == null) {
            synchronized (AacCache.class) {
                if (sInstance == null) {
                    sInstance = new AacCache();
                }
            }
        }
        return sInstance;
    }

    public synchronized void init(Config config) {
        this.config = config;
        if (config != null && config.cacheDir != null) {
            cacheDir = new File(config.cacheDir, CACHE_DIR_NAME);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
    }

    /**
     * Deletes the cached audio data; does nothing before init.
     */
    public synchronized void clearNoToken() {
        if (cacheDir == null) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Where and how much to cache: the work directory, the size in MB, the cache mode and the
     * app's package.
     */
    public static class Config {
        public final String cacheDir;
        public final int cacheSize;
        public final int cacheMode;
        public final String packageName;

        private Config(Builder builder) {
            this.cacheDir = builder.cacheDir;
            this.cacheSize = builder.cacheSize;
            this.cacheMode = builder.cacheMode;
            this.packageName = builder.packageName;
        }

        public static class Builder {
            private String cacheDir;
            private int cacheSize;
            private int cacheMode;
            private String packageName;

            public Builder setCacheDir(String cacheDir) {
                this.cacheDir = cacheDir;
                return this;
            }

            public Builder setCacheSize(int cacheSize) {
                this.cacheSize = cacheSize;
                return this;
            }

            public Builder setCacheMode(int cacheMode) {
                this.cacheMode = cacheMode;
                return this;
            }

            public Builder setPackageName(String packageName) {
                this.packageName = packageName;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }
}
