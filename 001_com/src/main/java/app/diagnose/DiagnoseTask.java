package app.diagnose;

import android.os.SystemClock;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

/**
 * One step of the network diagnosis. run() works on the calling (background) thread and tells the
 * callback there; a canceled step tells nothing.
 */
public abstract class DiagnoseTask<T> {

    public interface Callback<T> {

        void onError(DiagnoseException e);

        void onSuccess(T result);
    }

    public final Callback<T> callback;

    public volatile boolean cancelled;

    public volatile boolean success;

    public long startTime;

    public DiagnoseTask(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * The work of the step; elapsed() gives the time spent so far.
     */
    protected abstract T doDiagnose() throws Exception;

    public void run() {
        if (cancelled) {
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        T result;
        try {
            result = doDiagnose();
        } catch (DiagnoseException e) {
            success = false;
            if (!cancelled && callback != null) {
                callback.onError(e);
            }
            return;
        } catch (Exception e) {
            success = false;
            if (!cancelled && callback != null) {
                callback.onError(new DiagnoseException(e, elapsed()));
            }
            return;
        }
        success = true;
        if (!cancelled && callback != null) {
            callback.onSuccess(result);
        }
    }

    public long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return success;
    }
}
