// Stand-in for the APM crash monitor SDK (com.apm.insight), which no registry serves. It keeps
// the configuration it is given and whether it was started; it collects and uploads nothing.
package com.apm.insight;

import android.content.Context;

public class MonitorCrash {

    public final Context context;
    public final Config config;
    public boolean started;

    private MonitorCrash(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    public static MonitorCrash init(Context context, Config config) {
        MonitorCrash monitor = new MonitorCrash(context, config);
        if (config != null && config.autoStart) {
            monitor.start();
        }
        return monitor;
    }

    public void start() {
        started = true;
    }

    public static class Config {
        public final String appId;
        public final String token;
        public final ExitType exitType;
        public final boolean enableApmPlusLog;
        public final boolean autoStart;

        private Config(Builder builder) {
            this.appId = builder.appId;
            this.token = builder.token;
            this.exitType = builder.exitType;
            this.enableApmPlusLog = builder.enableApmPlusLog;
            this.autoStart = builder.autoStart;
        }

        public static Builder app(String appId) {
            return new Builder(appId);
        }

        public static class Builder {
            private final String appId;
            private String token;
            private ExitType exitType = ExitType.NONE;
            private boolean enableApmPlusLog;
            private boolean autoStart = true;

            private Builder(String appId) {
                this.appId = appId;
            }

            public Builder token(String token) {
                this.token = token;
                return this;
            }

            public Builder exitType(ExitType exitType) {
                this.exitType = exitType;
                return this;
            }

            public Builder enableApmPlusLog(boolean enable) {
                this.enableApmPlusLog = enable;
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                this.autoStart = autoStart;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }
}
