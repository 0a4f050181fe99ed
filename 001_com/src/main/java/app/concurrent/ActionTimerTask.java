/*
 * Wraps a Kotlin function as a TimerTask; each run invokes it with the task itself, so the action
 * can cancel its own task.
 */
package app.concurrent;

import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActionTimerTask extends TimerTask  {

    public final Function1<TimerTask, Unit> action;

    public ActionTimerTask(Function1<? super TimerTask, Unit> action) {
        this.action = (Function1<TimerTask, Unit>) action;
    }

    public void run() {
        this.action.invoke(this);
    }
}
