package com.torbedor.iReader.tools;

import android.util.Log;

/**
 * Logging through android.util.Log with the caller's tag. Debug, info, warning and timing lines
 * are written only while debuggable. Error lines are written while debuggable, and also after
 * setDebuggable(false) once enableErrMonitor has switched error monitoring on.
 */
public class LOG {
    public static final String TAG = "LOG";

    public static boolean sDebuggable = true;
    public static boolean sErrMonitor = false;
    public static long sLastTime = 0;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void enableErrMonitor() {
        sErrMonitor = true;
    }

    private static boolean errorEnabled() {
        return sDebuggable || sErrMonitor;
    }

    public static void D(String tag, String msg) {
        if (sDebuggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void I(String tag, String msg) {
        if (sDebuggable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void W(String tag, String msg) {
        if (sDebuggable) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void E(String tag, String msg) {
        if (errorEnabled()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void E(String tag, String msg, Throwable tr) {
        if (errorEnabled()) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }

    public static void d(String msg) {
        D(TAG, msg);
    }

    public static void e(String msg) {
        E(TAG, msg);
    }

    public static void e(Throwable tr) {
        if (errorEnabled() && tr != null) {
            Log.e(TAG, String.valueOf(tr.getMessage()), tr);
        }
    }

    public static void e(String msg, Throwable tr) {
        E(TAG, msg, tr);
    }

    /**
     * Error lines meant for development only: written only while debuggable, whatever the error
     * monitor says.
     */
    public static void eOnlyDebug(String tag, String msg) {
        if (sDebuggable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs msg with the milliseconds passed since the previous call (0 on the first call).
     */
    public static synchronized void time(String msg) {
        long now = System.currentTimeMillis();
        long passed = sLastTime == 0 ? 0 : now - sLastTime;
        sLastTime = now;
        if (sDebuggable) {
            Log.d("LOG_TIME", msg + " +" + passed + "ms");
        }
    }
}
