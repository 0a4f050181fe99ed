package apm;

import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Reports exceptions that were caught, so they are seen without a crash: to the log and to the
 * crash report service.
 */
public class ExceptionReporter {

    private static final ExceptionReporter INSTANCE = new ExceptionReporter();

    public static ExceptionReporter getInstance() {
        return INSTANCE;
    }

    public void report(String tag, Throwable e) {
        Log.e(tag, "caught exception", e);
        CrashReport.postCatchedException(new Throwable(tag, e));
    }
}
