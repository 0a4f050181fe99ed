/*
 * Posts a Runnable to a Handler, by default to one shared background HandlerThread that starts
 * when the class loads. post uses the given handler or the shared workerHandler, and the given
 * task or this object. run here is empty, so posting without a task does nothing unless run is
 * overridden.
 */
package app.reader.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class ThreadPostTask implements Runnable {
    public static HandlerThread workerThread;
    public static Handler workerHandler;

    static {
        // Started in the static block, so workerHandler has a live Looper before any post. All
        // default posts run one at a time, in order, on this thread.
        workerThread = new HandlerThread("SingleThread", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public Handler handler;
    public Runnable task;

    public ThreadPostTask() {
    }

    public void post() {
        Handler _handler;
        Runnable _task;
        if (handler == null) {
            _handler = workerHandler;
        } else {
            _handler = handler;
        }
        if (task == null) {
            _task = this;
        } else {
            _task = task;
        }
        if (_handler != null && _task != null) {
            _handler.post(_task);
        }
    }

    public ThreadPostTask(Runnable task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    public ThreadPostTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {

    }
}
