/*
 * Keeps one ReentrantLock per task ID in a SparseArray and uses it to gate submissions to the
 * shared ThreadPool: a task is queued only if its ID has a lock that no thread holds. shutdown
 * stops the pool and forgets every lock.
 */
package app.alarm;

import android.util.SparseArray;

import com.torbedor.iReader.threadpool.ThreadPool;

import java.util.concurrent.locks.ReentrantLock;

public class TaskLockPool {

    public SparseArray<ReentrantLock> locks = new SparseArray<ReentrantLock>();

    public ReentrantLock getLock(int taskId) {
        ReentrantLock lock = locks.get(taskId);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(taskId, lock);
        }
        return lock;
    }

    public void shutdown() {
        ThreadPool.shutDown();
        locks.clear();
    }

    public void submitTask(AlarmTask task) {
        if (task == null) {
            return;
        }
        ReentrantLock lock = locks.get(task.getTaskId());
        if (lock != null && !lock.isLocked()) {
            ThreadPool.submit(task);
        }
    }
}
