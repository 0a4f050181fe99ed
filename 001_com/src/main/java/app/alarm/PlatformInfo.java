package app.alarm;

import com.torbedor.iReader.app.URL;

/**
 * The channel's default task: fetches the task configuration from the message service, sending
 * the default task ids and the channel flag; the answer goes to the channel's callback like any
 * fetched task.
 */
public class PlatformInfo extends AlarmTask {

    public final String flag;

    public PlatformInfo(int taskId, String flag) {
        super(taskId);
        this.flag = flag;
        String url = URL.URL_INIT_MSG_TASK + "?" + AlarmScheduler.buildTaskQuery() + "&flag=" + flag;
        setParams(0, 0, true, "0", URL.appendURLParam(url), MODE_FETCH);
    }
}
