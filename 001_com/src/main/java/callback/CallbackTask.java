package callback;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A unit of work that reports its outcome to registered DownloadCallbacks. Results are always
 * delivered on the main thread, in the order the callbacks were registered.
 */
public abstract class CallbackTask implements Cloneable {

    private static Handler mainHandler;

    public CopyOnWriteArrayList<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Replaces every registered callback with this one. A null callback just clears them.
     */
    public void setCallback(DownloadCallback callback) {
        callbacks.clear();
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void addCallback(DownloadCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DownloadCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Hands the result to every callback registered at this moment. Off the main thread the
     * delivery is posted to it.
     */
    public void notifyResult(final boolean success, final Object data) {
        final Object[] targets = callbacks.toArray();
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (Object callback : targets) {
                    ((DownloadCallback) callback).update(CallbackTask.this, success, data);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            synchronized (CallbackTask.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(deliver);
        }
    }

    /**
     * A copy starts without callbacks; the original keeps its own.
     */
    @Override
    protected CallbackTask clone() throws CloneNotSupportedException {
        CallbackTask copy = (CallbackTask) super.clone();
        copy.callbacks = new CopyOnWriteArrayList<>();
        return copy;
    }
}
