package app.alarm;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The channel's default task: fetches the task configuration from the message service, sending
 * the default task ids and the channel flag. The answer ({"data": [{"task", "interval", "version",
 * "flag", "data"}]}) is kept under this task's id, and each task it carries runs as a task of its
 * own, so it is kept in its own file and reaches the channel's callback under its own id.
 */
public class PlatformInfo extends AlarmTask {

    public final String flag;

    public PlatformInfo(int taskId, String flag) {
        super(taskId);
        this.flag = flag;
        String url = URL.URL_INIT_MSG_TASK + "?" + AlarmScheduler.buildTaskQuery() + "&flag=" + flag;
        setParams(0, 0, true, "0", URL.appendURLParam(url), MODE_FETCH);
    }

    /**
     * Called once the answer is in data. An answer without the task list (an error) runs none; a
     * task flagged "N" is kept but not handed on.
     */
    @Override
    public void saveState() {
        super.saveState();
        try {
            JSONArray tasks = new JSONObject(data).optJSONArray(AlarmScheduler.KEY_DATA);
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject json = tasks.getJSONObject(i);
                AlarmTask task = new AlarmTask(json.getInt(AlarmScheduler.KEY_TASK));
                task.setParams(0, json.optLong(AlarmScheduler.KEY_INTERVAL), !"N".equals(json.optString(AlarmScheduler.KEY_FLAG)),
                        json.optString(AlarmScheduler.KEY_VERSION), json.optString(AlarmScheduler.KEY_DATA), MODE_LOCAL);
                AlarmChannelManager.getInstance().submit(task);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
