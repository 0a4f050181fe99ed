package pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds the app's thread pools. Idle threads above the core size end after keepAliveSeconds.
 */
public class ExecutorFactory {

    public static ExecutorService create(int corePoolSize, int maxPoolSize, int keepAliveSeconds, QueueType type) {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, createQueue(type));
    }

    private static BlockingQueue<Runnable> createQueue(QueueType type) {
        // FIFO: tasks run in the order they were submitted.
        return new LinkedBlockingQueue<>();
    }
}
