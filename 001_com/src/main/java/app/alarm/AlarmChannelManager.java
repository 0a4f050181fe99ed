/*
 * Process-wide holder of one AlarmScheduler and its broadcast receiver, through which alarm tasks
 * are submitted and their results reported. A caller first runs initChannel or initDefaultChannel,
 * because submit, restartAlarm and the notify methods use channel without a null check. submit
 * binds a task to the lock kept for its ID in the scheduler's TaskLockPool before handing it to
 * that pool. The notify methods reset the scheduler's flag to "N" before forwarding to the
 * callback. enable registers the receiver for the alarm action and arms the first alarm; disable
 * stops the pool, unregisters the receiver and cancels the alarm.
 */
package app.alarm;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.torbedor.iReader.Platform.msg.channel.BroadcastReceiverRate;
import com.torbedor.iReader.tools.LOG;

/**
 * 容错机制
 * 采用TaskLockPool， SparseArray<Task ID, ReentrantLock>,
 * 提交任务时尝试锁定任务，如果已经锁定不处理，没锁定提交到线程池中去执行。
 */
public class AlarmChannelManager {
    public static volatile AlarmChannelManager instance;

    public BroadcastReceiverRate receiver;
    public AlarmScheduler channel;
    public boolean enabled = false;

    /**
     * Double-checked lazy creation; the volatile field makes the new instance visible to other
     * threads once it is assigned.
     */
    public static AlarmChannelManager getInstance() {
        if (instance == null) {
            synchronized (AlarmChannelManager.class) {
                if (instance == null) {
                    instance = new AlarmChannelManager();
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * Gives the task the lock kept for its ID, creating one on first use, so that
     * TaskLockPool.submitTask accepts it, since that method only queues tasks whose ID already has
     * a lock.
     */
    private void attachLock(AlarmTask task) {
        if (task == null) {
            return;
        }
        task.setLock(channel.taskLocks.getLock(task.getTaskId()));
    }

    public synchronized void enable() {
        LOG.I("LOG", "----enableAlarmChannel-----");
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AlarmScheduler.ACTION_MSG);
            if (channel != null && channel.context != null) {
                // The receiver is registered before the alarm is armed, so it is in place when the
                // broadcast fires DELAY_MS (one second) later.
                channel.context.registerReceiver(receiver, filter);
                channel.schedule(AlarmScheduler.DELAY_MS);
            }
        } catch (Throwable e) {
            LOG.I("LOG", "----enableAlarmChannel-----Exception");
            LOG.e(e);
        }
    }

    /**
     * Queues the default task (TASK_DEFAULT, 999). On KitKat and later it then re-arms one exact
     * alarm five minutes ahead. Below KitKat the repeating alarm set by schedule keeps firing on
     * its own, so it is not re-armed here.
     */
    public synchronized void restartAlarm() {
        sendDefaultTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            channel.schedule(AlarmScheduler.INTERVAL_MS);
        }
    }

    public synchronized AlarmScheduler getChannel() {
        return channel;
    }

    public synchronized void initDefaultChannel(Context context, AlarmCallback callback) {
        channel = new AlarmScheduler(context, callback, "N");
        receiver = new BroadcastReceiverRate();
    }

    public synchronized void initChannel(Context context, AlarmCallback callback, String flag) {
        channel = new AlarmScheduler(context, callback, flag);
        receiver = new BroadcastReceiverRate();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void sendDefaultTask() {
        submit(new PlatformInfo(AlarmScheduler.TASK_DEFAULT, channel.flag));
    }

    /**
     * Resets the flag first, so the next default task built by sendDefaultTask carries "N" rather
     * than the flag passed to initChannel.
     */
    public final void notifyTaskSuccess(int taskID, int interval, String version, String fileName, String data) {
        channel.resetFlag();
        if (channel.callback != null) {
            channel.callback.onTaskSuccess(taskID, interval, version, fileName, data);
        }
    }

    public final void notifyTaskFailed(int taskID, String version, String fileName, String oldData, String flag) {
        channel.resetFlag();
        if (channel.callback != null) {
            channel.callback.onTaskFailed(taskID, version, fileName, oldData, flag);
        }
    }

    /**
     * Any exception, such as unregisterReceiver on a receiver that was never registered, is
     * logged, and the steps after it are skipped, so in that case cancel is not reached.
     */
    public synchronized void disable() {
        try {
            LOG.I("LOG", "----stopAlarmChannel-----");
            channel.taskLocks.shutdown();
            channel.context.unregisterReceiver(receiver);
            channel.cancel();
        } catch (Exception e) {
            LOG.I("LOG", "----stopAlarmChannel-----Exception");
        }
    }

    /**
     * A task whose lock is currently held, meaning a task with the same ID is running, is dropped
     * rather than queued.
     */
    public synchronized void submit(AlarmTask task) {
        attachLock(task);
        channel.taskLocks.submitTask(task);
    }
}
