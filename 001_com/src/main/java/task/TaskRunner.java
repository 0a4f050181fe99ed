package task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs short background jobs off the calling thread, one at a time and in the order they were
 * handed in, on a single worker thread shared by the app.
 */
public class TaskRunner implements Executor {

    public static class Holder {
        public static final TaskRunner INSTANCE = new TaskRunner();
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TaskRunner");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskRunner() {
    }

    @Override
    public void execute(Runnable command) {
        worker.execute(command);
    }
}
