/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread that
 * drains a bounded queue. The first enqueue call starts that thread, using double-checked locking
 * on the class and the volatile workerThread field so that only one thread is ever created. After
 * that, every enqueue call just appends to taskQueue. consumeTasks loops forever, waiting up to 60
 * seconds for each task. setPoolType only assigns sExecutor and does not affect the queue path.
 */
package app.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AsyncExecutor {
    public static ExecutorService sExecutor = null;
    public static ArrayBlockingQueue<Runnable> taskQueue;
    public static volatile Thread workerThread;

    static {
        // The capacity is fixed at 1000 pending tasks; ArrayBlockingQueue.add throws
        // IllegalStateException rather than blocking when the queue is full.
        taskQueue = new ArrayBlockingQueue<Runnable>(1000);
    }

    public static class PoolType {
        public static final int CACHED = 1;

        public static final int FIXED_ONE = 3;
        public static final int FIXED_TWO = 2;
    }

    public static Future<?> enqueue(Runnable task) {
        // The null check outside the lock skips synchronization once the thread exists. The second
        // check inside the lock stops two racing callers from both starting a worker.
        if (workerThread == null) {
            synchronized (AsyncExecutor.class) {
                if (workerThread == null) {
                    workerThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            consumeTasks();
                        }
                    });
                    workerThread.setName("Async Parallel Thread");
                    workerThread.start();
                }
            }
        }

        // The task is queued after the worker may already be polling; poll wakes as soon as this
        // add lands, so the order of start and add does not matter.
        taskQueue.add(task);
        return null;
    }

    public static void consumeTasks() {
        while (true) {
            try {
                // A timeout returns null and the loop simply polls again, so the worker thread
                // never exits.
                Runnable task = taskQueue.poll(60, TimeUnit.SECONDS);
                if (task != null) {
                    task.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    public static void release() {

    }

    /**
     * Each recognised type assigns a new pool. Any other value leaves sExecutor as it was.
     */
    public static void setPoolType(int type) {
        switch (type) {
            case PoolType.CACHED:
                sExecutor = Executors.newCachedThreadPool();
                break;
            case PoolType.FIXED_TWO:
                sExecutor = Executors.newFixedThreadPool(2);
                break;
            case PoolType.FIXED_ONE:
                sExecutor = Executors.newFixedThreadPool(1);
                break;
        }

    }
}
