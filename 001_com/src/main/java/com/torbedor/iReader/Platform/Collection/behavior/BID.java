package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Behaviour ids: the topic of the real-time reading-time log, and why a reading (speech) session
 * was stopped, which decides how it is recorded.
 */
public final class BID {

    /**
     * Topic of the real-time reading-time log; DgConfig switches it for test servers.
     */
    public static String TOPIC_REALTIME = "android.ireader.user.readtime";

    /**
     * What stopped the session.
     */
    public enum Behavior {
        /** stopped without recording the session */
        notRecord,
        /** from the notification/status bar controls */
        statusbar,
        /** from the reader's menu */
        menu,
        /** another app took the audio focus */
        audioFoucs,
        /** the next chapter has to be bought */
        fee
    }

    /**
     * The same reasons under the names the callers give them.
     */
    public static final class b {
        public static final Behavior fee = Behavior.fee;
    }

    public static final class Source {
        public static final Behavior menu = Behavior.menu;
    }

    public static final class StopReason {
        public static final Behavior audioFoucs = Behavior.audioFoucs;
    }

    public static final class RecordType {
        public static final Behavior notRecord = Behavior.notRecord;
    }
}
