package app.diagnose;

import android.os.Handler;
import android.os.Looper;

/**
 * A small background job: onPrepare on the main thread, onBackground on a worker thread, then
 * onPostExecute on the main thread with the result, or with null and the exception that stopped
 * either of the first two.
 */
public abstract class SimpleTask<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void onPrepare() throws Exception {
    }

    public abstract T onBackground() throws Exception;

    public abstract void onPostExecute(T result, Exception e) throws Exception;

    public void execute() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    onPrepare();
                } catch (Exception e) {
                    post(null, e);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        T result;
                        try {
                            result = onBackground();
                        } catch (Exception e) {
                            post(null, e);
                            return;
                        }
                        post(result, null);
                    }
                }, "SimpleTask").start();
            }
        });
    }

    private void post(final T result, final Exception error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    onPostExecute(result, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
