/*
 * Wraps AlarmManager scheduling of the ACTION_MSG broadcast and holds the per-channel state that
 * AlarmChannelManager and AlarmTask share: the application context, result callback, current flag,
 * the TaskLockPool and a task-version map. Its static helpers describe a fixed task set.
 * getDefaultTaskIds lists IDs 29, 28 and 32, getMissingTaskIds checks through TaskFileCache which
 * of them have no cache file, and buildTaskQuery turns the same list into a query string. schedule
 * arms one exact alarm where the platform allows it and a repeating one otherwise. cancel removes
 * whichever was set, since both use the same PendingIntent.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AlarmScheduler {

    public static final String ACTION_MSG = "com.torbedor.iReader.msg";
    /**
     * The first-alarm delay is 1000 ms, and the repeat period is 5 × 60 × 1000 = 300000 ms.
     */
    public static final int DELAY_MS = 1000;
    public static final int INTERVAL_MS = 5 * 60 * 1000;
    public static final int TASK_PLUGIN = 28;
    public static final int TASK_DEFAULT = 999;
    public static final int TASK_29 = 29;
    public static final int TASK_32 = 32;


    public static final String KEY_TASK = "task";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_VERSION = "version";
    public static final String KEY_DATA = "data";
    public static final String KEY_PRE_TIME = "preTime";


    // 保存接口获取结果字段
    public static final String KEY_MAA_SWITCH = "maaSwitch";
    public static final String KEY_EVEN_END_MAA_SWITCH = "evenEndMaaSwith";
    public static final String KEY_SHELF_MSG_SWITCH = "shelfMsgSwitch";
    public static final String KEY_ROUTE = "route";

    public static final String KEY_THIRD_AD_SWITCH = "thirdAdSwitch";   //第三方广告开关
    public static final String KEY_THIRD_AD_TIMEOUT = "thirdAdTimeOut"; //第三方广告请求超时时间

    public static final String KEY_THIRD_AD_SHOW_TIME = "7.7thirdAdShowTime";   //第三方广告展示时间
    /**
     * Only ID 29 is listed, so isDefaultTask is true for 29 alone and false for TASK_DEFAULT and
     * for the other IDs from getDefaultTaskIds.
     */
    public static ArrayList<Integer> taskIds;

    static {
        taskIds = new ArrayList<>();
        taskIds.add(TASK_29);
    }

    public final Context context;
    public final AlarmCallback callback;
    public final ArrayList<Integer> pendingTaskIds;
    public final AlarmManager alarmManager;
    public final PendingIntent pendingIntent;
    public String flag;
    public final TaskLockPool taskLocks;
    public final Map<Integer, Integer> taskVersions;

    public AlarmScheduler(Context context, AlarmCallback callback, String flag) {
        // The application context is stored, so the scheduler keeps no reference to the caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
        this.taskLocks = new TaskLockPool();
        this.taskVersions = new ArrayMap<>();
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent for this action
        // each time. Later schedule calls therefore replace the pending alarm, and cancel removes
        // it.
        this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_MSG), PendingIntent.FLAG_UPDATE_CURRENT);
        this.callback = callback;
        this.flag = flag;
        this.pendingTaskIds = new ArrayList<>();
    }

    public static int[] getDefaultTaskIds() {
        return new int[]{TASK_29, TASK_PLUGIN, TASK_32};
    }

    /**
     * Returns null, not an empty array, when every default task already has its file. For example,
     * if only the file for 28 exists, the result is {29, 32}.
     */
    public static Integer[] getMissingTaskIds() {
        int[] taskIds = getDefaultTaskIds();
        ArrayList<Integer> missingIds = new ArrayList<Integer>();
        for (int i = 0; i < taskIds.length; i++) {
            if (!FILE.isExist(TaskFileCache.getInstance().getFilePath(String.valueOf(taskIds[i])))) {
                missingIds.add(taskIds[i]);
            }
        }
        if (missingIds.isEmpty()) {
            return null;
        }
        return missingIds.toArray(new Integer[missingIds.size()]);
    }

    /**
     * Builds "tasks=29,28,32&versions=0,0,0" by appending a comma after each item and then
     * trimming the last one. Every version is sent as "0". Because 28 is in the list, the plugin
     * JSON from PluginManager is appended as "&data=..." whenever it is non-null. The empty-string
     * return is reached only when the ID list is empty.
     */
    public static String buildTaskQuery() {
        boolean containsPlugin = false;
        int[] taskIds = getDefaultTaskIds();
        StringBuilder tasks = new StringBuilder();
        StringBuilder versions = new StringBuilder();
        int taskLen = taskIds == null ? 0 : taskIds.length;
        tasks.append("tasks=");
        versions.append("&versions=");
        for (int i = 0; i < taskLen; i++) {
            if (taskIds[i] == TASK_PLUGIN) {
                containsPlugin = true;
            }
            tasks.append(taskIds[i]).append(",");
            versions.append("0").append(",");
        }
        JSONObject result = null;
        if (containsPlugin) {
            result = PluginManager.getDefaultPluginJson();
        }
        if (taskLen > 0) {
            tasks.deleteCharAt(tasks.length() - 1);
            versions.deleteCharAt(versions.length() - 1);
            if (result != null) {
                return tasks.toString() + versions.toString() + "&data=" + result.toString();
            } else {
                return tasks.toString() + versions.toString();
            }
        }
        return "";
    }

    public static boolean isDefaultTask(int taskId) {
        return taskIds.contains(Integer.valueOf(taskId));
    }

    public void cancel() {
        this.alarmManager.cancel(this.pendingIntent);
    }

    /**
     * Sets the flag back to "N"; the notify methods call this after every task result.
     */
    public void resetFlag() {
        this.flag = "N";
    }

    public void schedule(long mills) {
        // On KitKat and later a single exact RTC alarm is set mills ahead and must be re-armed
        // after each firing, which restartAlarm does with INTERVAL_MS. If setExact throws, the
        // code falls back to a repeating alarm one second ahead that fires every five minutes. RTC
        // alarms do not wake the device, so delivery waits until it is awake.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + mills, this.pendingIntent);
            } catch (Throwable e) {
                e.printStackTrace();
                this.alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, INTERVAL_MS, this.pendingIntent);
            }
        } else {
            this.alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, INTERVAL_MS, this.pendingIntent);
        }
    }
}
