/*
 * Keeps one shared sleep-timer countdown and sends each one-second tick and the finish to
 * registered ClockListener objects. startCountdown sets a new duration. pause cancels the Android
 * CountDownTimer but keeps remainingMillis, resumeCountdown builds a new timer from what remains,
 * and reset zeroes it. Starting or resuming cancels any previous timer first, so at most one
 * counts at a time. isActive tests remainingMillis, not the running flag.
 */
package app.voice3;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;

public class SleepTimer {
    public static SleepTimer instance = new SleepTimer();
    public long remainingMillis;

    public boolean enabled;
    public boolean running;
    /**
     * Zero means no target: matchesTarget returns false for 0, even when asked about 0.
     */
    public long targetId;
    public CountDownTimer timer;
    public List<ClockListener> listeners = new ArrayList<>();

    public static SleepTimer getInstance() {
        return instance;
    }

    public void startCountdown(long millis) {
        if (timer != null) {
            timer.cancel();
        }
        running = true;
        remainingMillis = millis;
        // A zero or negative duration creates no timer and fires no finish callback, though
        // running is still set to true. For example, startCountdown(0) makes isActive false at
        // once.
        if (remainingMillis > 0) {
            timer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks overwrite remainingMillis, so pause followed by resumeCountdown
                    // continues from the last tick rather than from the original duration.
                    remainingMillis = millisUntilFinished;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimer(millisUntilFinished);
                    }
                }

                @Override
                public void onFinish() {
                    running = false;
                    remainingMillis = 0;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimerFinish();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds the same timer as startCountdown but from the stored remainingMillis. For example,
     * paused with 42000 ms left, it counts down from 42000.
     */
    public void resumeCountdown() {
        if (timer != null) {
            timer.cancel();
        }
        running = true;
        if (remainingMillis > 0) {
            timer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMillis = millisUntilFinished;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimer(millisUntilFinished);
                    }
                }

                @Override
                public void onFinish() {
                    running = false;
                    remainingMillis = 0;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimerFinish();
                    }
                }
            }.start();
        }
    }

    public void reset() {
        running = false;
        remainingMillis = 0;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Keeps remainingMillis, unlike reset, so isActive stays true while paused.
     */
    public void pause() {
        running = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    public void addListener(ClockListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ClockListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void setTargetId(long id) {
        this.targetId = id;
    }

    public boolean matchesTarget(long id) {
        return targetId != 0 && targetId == id;
    }

    /**
     * Tests only the remaining time, so a paused timer with time left still reports active.
     */
    public boolean isActive() {
        return remainingMillis > 0;
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    /**
     * Overwrites the remaining time without touching a running timer. The next tick replaces the
     * value, so it mostly matters before resumeCountdown.
     */
    public void updateRemainingMillis(long millis) {
        this.remainingMillis = millis;
    }

    public interface ClockListener {

        void clockTimer(long millis);

        void clockTimerFinish();
    }

}
