/*
 * Tracks the current activity and whether the app as a whole is in the foreground, by counting
 * started activities through one set of activity lifecycle callbacks. startTracking registers an
 * internal listener that runs when the count reaches 1 or drops to 0 or below. That listener sets
 * the APP foreground flag and notifies the listeners added through addListener. Once APP reports
 * it is initialised, it also resumes or pauses alarms, voice, web view timers, session refresh and
 * other services. The background path records lastPausedTime and posts a delayed image-cache trim,
 * which the next foreground cancels.
 */
package app.reader.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.manage.PrivacyManager;
import com.torbedor.iReader.cache.VolleyLoader;

import account.ImSessionManager;
import app.alarm.AlarmChannelManager;
import event.EventTracker;
import app.bookshelf2.BookShelfAutoSync;
import app.promo.BookStorePopupHelper;
import voicecontrol.VoiceController;
import app.voice3.VoicePlayer;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker {

    // ms, 10 mins in background
    public static final long BACKGROUND_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * Created lazily and returned by getInstance.
     */
    public static ActivityTracker instance;

    /**
     * Activities started but not yet stopped; foreground fires on its move to 1, background on its
     * move to 0 or below.
     */
    public int activeCount = 0;

    /**
     * elapsedRealtime of the last recorded background transition; 0 means none yet, which makes
     * the foreground path skip the long-absence check.
     */
    public static long lastPausedTime = 0;

    /**
     * Stops a second registerLifecycle call from adding a second callback set, which would count
     * every start and stop twice.
     */
    public boolean registered = false;

    public Activity currentActivity = null;

    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove listeners while
     * being notified.
     */
    public final CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Posted 8 seconds after going to background and removed on return to the foreground, so the
     * image loader is trimmed only if the app stays away that long.
     */
    public Runnable lowMemoryRunnable = new Runnable() {

        @Override
        public void run() {

            if (VolleyLoader.getInstance().getImageLoader() != null) {
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }

        }
    };

    public static ActivityTracker getInstance() {

        // Creates the instance on the first call; the lock is taken only while the field is still
        // null.
        if (instance == null) {

            synchronized (ActivityTracker.class) {

                instance = new ActivityTracker();
                return instance;

            }

        }

        return instance;
    }

    /**
     * Null entries are skipped; every other listener gets onForeground or onBackground depending
     * on the flag.
     */
    private void notifyListeners(boolean foreground) {

        for (ForegroundListener listener : listeners) {

            if (listener != null) {

                if (foreground) {
                    listener.onForeground();
                } else {
                    listener.onBackground();
                }

            }

        }

    }

    /**
     * contains uses equals, so adding an equal listener again does not cause duplicate callbacks.
     */
    public void addListener(ForegroundListener listener) {

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Takes effect only on the first call, because registerLifecycle returns early once registered
     * is true.
     */
    public void startTracking(Application app) {

        registerLifecycle(app, new ForegroundListener() {

            @Override
            public void onForeground() {

                // The flag and the listener fan-out run before the init check, so listeners hear
                // about the foreground even while APP is still initialising.
                APP.sIsFontground = true;

                notifyListeners(true);

                if (!APP.isInited()) {  //保证App的init方法执行完毕
                    return;
                }

                // Cancels the trim posted on background, so returning within 8 seconds keeps the
                // image cache.
                IreaderApplication.getInstance().getMainHandler().removeCallbacks(lowMemoryRunnable);

                AlarmChannelManager.getInstance().enable();

                if (VoiceController.hasInstance()) {
                    VoiceController.getInstance().onAppForeground();
                }

                APP.resumeWebViewTimers();

                Plugin2.getInstance().onAppForeground();

                ImSessionManager.getInstance().scheduleRefresh();

                BookShelfAutoSync.getInstance().restoreState();

                // Example: paused at 1,000,000 ms and resumed at 1,700,000 ms gives 700,000, which
                // is more than 600,000, so the long-background event fires.
                if (lastPausedTime > 0) {

                    if (SystemClock.elapsedRealtime() - lastPausedTime > BACKGROUND_TIMEOUT_MS) {
                        EventTracker.onReturnAfterLongBackground();
                    }

                }

            }

            @Override
            public void onBackground() {

                APP.sIsFontground = false;

                // Reset before the init check, so it is cleared on every background transition.
                BookStorePopupHelper.hasPendingPopup = false;

                notifyListeners(false);

                if (!APP.isInited()) {  //保证App的init方法执行完毕
                    return;
                }

                AlarmChannelManager.getInstance().disable();

                if (VoiceController.hasInstance()) {
                    VoiceController.getInstance().onAppBackground();
                }

                APP.pauseWebViewTimers();

                IreaderApplication.getInstance().getMainHandler().postDelayed(lowMemoryRunnable, 8000L);

                EventTracker.onAppBackground();

                Plugin2.getInstance().onAppBackground();

                ImSessionManager.getInstance().cancelRefresh();

                VoicePlayer.getInstance().onAppBackground();

                ActivityRecoverState.saveRecoverState();

                PrivacyManager.onApplicationBackground();

                // Reached only after init, so a background transition before init keeps the older
                // value; elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                // changes.
                lastPausedTime = SystemClock.elapsedRealtime();

            }

        });

    }

    /**
     * Registers callbacks that keep currentActivity and activeCount up to date and drive the given
     * listener; registered is set only after registration succeeds.
     */
    public void registerLifecycle(Application context, final ForegroundListener listener) {

        if (registered) {
            return;
        }

        context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // currentActivity is set here and again on resume, so after a pause clears it, it
                // is restored when the activity resumes.
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == currentActivity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only when the paused activity is still the current one, so a late pause
                // of an older activity cannot wipe a newer activity already set on resume.
                if (activity == currentActivity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // When one activity opens another, the new one starts before the old one stops, so
                // the count goes 1, 2, 1 and neither transition fires.
                activeCount++;

                if (activeCount == 1) {
                    listener.onForeground();
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activeCount--;

                // Uses <= 0 so background still fires if the count goes negative, for example when
                // tracking began after an activity had already started.
                if (activeCount <= 0) {
                    listener.onBackground();
                }

            }

        });

        registered = true;

    }

}
