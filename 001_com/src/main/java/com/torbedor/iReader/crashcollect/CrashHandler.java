/*
 * Process-wide uncaught-exception handler kept as a lazily created singleton. init must run first:
 * it stores the context, remembers the previous default handler unless drop is true, installs this
 * object, and points CrashReporter at the log directory. Each uncaught exception is reported
 * first. Threads registered through wrapIgnoreThread stop there. A non-main process stops three
 * push-related services and kills itself. The main process, if a previous handler exists, clears
 * recover state, exits the app, records an event, runs the plugin and cleanup crash hooks, and
 * then hands the exception on.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.umeng.message.UmengMessageIntentReceiverService;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import app.reader.util.ProcessNameUtil;
import app.reader.util.ActivityRecoverState;

import java.util.ArrayList;
import java.util.List;

import event.EventTracker;

import crash.CrashReporter;

import app.util.CrashCleaner;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Ids of threads whose crashes are only reported and never escalated; filled by
     * wrapIgnoreThread.
     */
    public List<Long> ignoredThreadIds = new ArrayList<>();

    /**
     * Handler that was the default before init; it stays null when init is called with drop true,
     * and the main-process branch is then skipped.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    @SuppressLint("StaticFieldLeak")
    public static volatile CrashHandler instance;

    public Context appContext;

    /**
     * Catches reporter exceptions so that a failing report cannot raise a new exception inside
     * uncaughtException.
     */
    private void reportCrash(Throwable e) {
        if (e == null)
            return;

        try {
            CrashReporter.report(appContext, e);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Reports without terminating anything; e becomes the cause of a new Throwable with a fixed
     * message. It reads the static field directly, so getInstance must already have run.
     */
    public static void throwCustomCrash(Throwable e) {
        Throwable wrapThrowable = new Throwable("DEBUGt_CRASH", e);
        instance.reportCrash(wrapThrowable);
    }

    public static void throwNativeCrash(Throwable e) {
        instance.reportCrash(e);
    }

    public void init(Context context, boolean drop) {
        appContext = context;
        if (!drop) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Replaces the default for every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);

        //set log dir
        CrashReporter.logDir=PATH.getLogDir();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        reportCrash(ex);

        // The check comes after reportCrash, so crashes on ignored threads are still reported.
        if (thread != null && ignoredThreadIds.contains(thread.getId()))
            return;

        boolean mainProcess = ProcessNameUtil.isMainProcess(IreaderApplication.getInstance());
        if (!mainProcess) {
            try {
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengMessageIntentReceiverService.class));

                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (mainProcess && defaultHandler != null) {
            try {
                ActivityRecoverState.clearRecoverState();
				// A crash on the main looper exits through onAppExit(true), while any other thread
				// kills the process through killProcessWhenExit.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					LOG.eOnlyDebug("CrashHandler", "主线程");
					APP.onAppExit(true);
				}else {
					LOG.eOnlyDebug("CrashHandler", "子线程");
					APP.killProcessWhenExit();
				}
            } catch (Throwable e) {

            }

            EventTracker.track(1);

            PluginManager.onCrash(appContext);
            CrashCleaner.onCrash(appContext);
            // Delegation comes last, so the recover state, event tracking and crash hooks all run
            // before the previous handler sees the exception.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Sets this handler on the thread itself as well, so its exceptions arrive here even if the
     * default handler is later replaced.
     */
    public void wrapIgnoreThread(Thread thread) {
        if (thread == null)
            return;

        ignoredThreadIds.add(thread.getId());
        thread.setUncaughtExceptionHandler(this);
    }
}
