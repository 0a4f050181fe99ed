/*
 * Builds java.util.Timer instances and schedules Kotlin actions on them, with each action wrapped
 * by createTimerTask in an ActionTimerTask that passes the task to the action. The create* methods
 * make a new Timer through newTimer, schedule one task on it and return the timer. The schedule*
 * methods take an existing timer and return the task, which the caller can cancel. Methods using
 * schedule run with fixed delay, so a late run shifts the later ones. The FixedRate methods keep
 * to the original start plus multiples of the period and catch up on missed runs.
 */
package app.concurrent;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.PublishedApi;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TimerUtils {

    /**
     * The first run is at startAt, or at once if that time has passed; period must be positive or
     * Timer.schedule throws IllegalArgumentException.
     */
    public static final Timer createTimerAt(String name, boolean daemon, Date startAt, long period,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(startAt, "startAt");
        Intrinsics.checkNotNullParameter(action, "action");
        Timer timer = newTimer(name, daemon);
        timer.schedule(createTimerTask(action), startAt, period);
        return timer;
    }

    /**
     * delay is the number of milliseconds before the first run. For example, delay 1000 and period
     * 500 run at about 1s, 1.5s and 2s, each measured from the actual previous run.
     */
    public static final Timer createTimer(String name, boolean daemon, long delay, long period,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(action, "action");
        Timer timer = newTimer(name, daemon);
        timer.schedule(createTimerTask(action), delay, period);
        return timer;
    }

    /**
     * Runs the action once at the given time. A TimerTask can be scheduled only once, which is why
     * a fresh task is made on each call.
     */
    public static final TimerTask scheduleOnceAt(Timer timer, Date time,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(timer, "<this>");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(action, "action");
        TimerTask result = createTimerTask(action);
        timer.schedule(result, time);
        return result;
    }

    public static final Timer createFixedRateTimerAt(String name, boolean daemon, Date startAt,
        long period, Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(startAt, "startAt");
        Intrinsics.checkNotNullParameter(action, "action");
        Timer timer = newTimer(name, daemon);
        timer.scheduleAtFixedRate(createTimerTask(action), startAt, period);
        return timer;
    }

    public static final TimerTask scheduleOnce(Timer timer, long delay,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(timer, "<this>");
        Intrinsics.checkNotNullParameter(action, "action");
        TimerTask result = createTimerTask(action);
        timer.schedule(result, delay);
        return result;
    }

    public static final TimerTask scheduleRepeating(Timer timer, long delay, long period,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(timer, "<this>");
        Intrinsics.checkNotNullParameter(action, "action");
        TimerTask result = createTimerTask(action);
        timer.schedule(result, delay, period);
        return result;
    }

    public static final TimerTask createTimerTask(Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(action, "action");
        return new ActionTimerTask(action);
    }

    /**
     * A null name gives the timer Timer's default thread name; isDaemon true keeps the timer
     * thread from holding the JVM open.
     */
    @PublishedApi
    @NotNull
    public static final Timer newTimer(@Nullable String name, boolean isDaemon) {
        return name == null ? new Timer(isDaemon) : new Timer(name, isDaemon);
    }

    /**
     * With delay 0 and period 100, runs aim at 0, 100 and 200 ms after scheduling; if one run is
     * late, the following ones run back to back until the schedule catches up.
     */
    public static final TimerTask scheduleAtFixedRate(Timer timer, long delay, long period,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(timer, "<this>");
        Intrinsics.checkNotNullParameter(action, "action");
        TimerTask result = createTimerTask(action);
        timer.scheduleAtFixedRate(result, delay, period);
        return result;
    }

    public static final TimerTask scheduleAtFixedRateAt(Timer timer, Date time,
        long period, Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(timer, "<this>");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(action, "action");
        TimerTask result = createTimerTask(action);
        timer.scheduleAtFixedRate(result, time, period);
        return result;
    }

    public static final TimerTask scheduleRepeatingAt(Timer timer, Date time,
        long period, Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(timer, "<this>");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(action, "action");
        TimerTask result = createTimerTask(action);
        timer.schedule(result, time, period);
        return result;
    }

    public static final Timer createFixedRateTimer(String name, boolean daemon, long delay, long period,
        Function1<? super TimerTask, Unit> action) {
        Intrinsics.checkNotNullParameter(action, "action");
        Timer timer = newTimer(name, daemon);
        timer.scheduleAtFixedRate(createTimerTask(action), delay, period);
        return timer;
    }
}
