/*
 * A Runnable for one task ID that either uses its stored data as is or treats that data as a URL
 * and replaces it with the downloaded body. It then stamps the run time, writes its state as JSON
 * through TaskFileCache and, if the task was due, reports success through AlarmChannelManager.
 * setParams fills the fields, and the channel manager attaches a lock before the task runs, since
 * run does nothing while lock is null. MODE_LOCAL saves and notifies at once; MODE_FETCH does so
 * only from the HTTP callback after a response arrives.
 */
package app.alarm;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import app.util.StringUtil;

public class AlarmTask implements Runnable {
    /**
     * Values for mode: 0 uses data as is, and 1 fetches from the URL held in data.
     */
    public static final int MODE_LOCAL = 0;
    public static final int MODE_FETCH = 1;


    public ReentrantLock lock;
    public int taskId;
    public long lastRunTime;
    public long interval;
    public boolean enabled;
    public String version;
    public String data;
    public int mode;

    public AlarmTask(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Blank data is skipped because it is the URL. The listener reacts only to event 5, which the
     * existing comment marks as the result arriving, and ignores a null body, so other events
     * leave the file and the callback untouched.
     */
    private void fetchData() {
        if (StringUtil.isBlank(data)) {
            return;
        }
        String url = data;
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpListener() {
            @Override
            public void onHttpEvent(HttpRequest caller, int event, Object arg1) {
                switch (event) {
                    // 请求结果已收到
                    case 5:
                        if (arg1 != null) {
                            // The fetched body replaces the URL and mode switches to local. The
                            // saved JSON and the callback therefore carry the content, and a later
                            // execute on this object would not fetch again.
                            data = (String) arg1;
                            mode = MODE_LOCAL;
                            boolean due = isDue();
                            saveState();
                            if (due) {
                                AlarmChannelManager.getInstance().notifyTaskSuccess(taskId, (int) interval, version,
                                        TaskFileCache.getInstance().getFilePath(String.valueOf(taskId)), data);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        request.getForString(url);
    }


    public void execute() {
        // Whether the task is due is decided before saveState, because saveState moves lastRunTime
        // to now and would make isDue false.
        boolean due = isDue();
        switch (mode) {
            case MODE_LOCAL:
                saveState();
                if (due) {
                    AlarmChannelManager.getInstance().notifyTaskSuccess(taskId, (int) interval, version,
                            TaskFileCache.getInstance().getFilePath(String.valueOf(taskId)), data);
                }
                break;
            case MODE_FETCH:
                fetchData();
                break;
            default:
                break;
        }
    }

    public int getTaskId() {
        return taskId;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void setParams(long lastRunTime, long interval, boolean enabled, String version, String data, int mode) {
        this.lastRunTime = lastRunTime;
        this.interval = interval;
        this.enabled = enabled;
        this.version = version;
        this.data = data;
        this.mode = mode;
    }

    /**
     * True when more than interval seconds have passed since lastRunTime and the task is enabled.
     * For example, with interval 300 and lastRunTime ten minutes ago, 600000 > 300000, so the task
     * is due.
     */
    public boolean isDue() {
        return System.currentTimeMillis() - lastRunTime > interval * 1000L && enabled;
    }

    /**
     * enabled is written as flag "Y" or "N". On failure the method returns "", which writeFile
     * then ignores, keeping the old file.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put(AlarmScheduler.KEY_TASK, taskId);
            object.put(AlarmScheduler.KEY_INTERVAL, interval);
            object.put(AlarmScheduler.KEY_VERSION, version);
            object.put(AlarmScheduler.KEY_PRE_TIME, lastRunTime);
            object.put(AlarmScheduler.KEY_FLAG, enabled ? "Y" : "N");
            object.put(AlarmScheduler.KEY_DATA, data);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void saveState() {
        this.lastRunTime = System.currentTimeMillis();
        String json = toJson();
        TaskFileCache.getInstance().writeFile(String.valueOf(taskId), json);
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

    /**
     * Runs with the same ID are serialised through the shared per-ID lock; with no lock attached
     * the task is skipped.
     */
    @Override
    public void run() {
        if (lock != null) {
            lock.lock();
            execute();
            lock.unlock();
        }
    }
}
