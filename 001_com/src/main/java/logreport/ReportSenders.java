package logreport;

import android.util.SparseArray;

import org.json.JSONObject;

import app.logger.BEventConstants;
import event.EventTracker;
import logtask.ReportTask;

/**
 * The senders by type (ReportTask.getSenderType).
 */
public class ReportSenders {

    /**
     * Posts the report to the log service under the exception topic.
     */
    public static final int TYPE_LOG_SERVICE = 1;

    private static final SparseArray<ReportSender> SENDERS = new SparseArray<>();

    static {
        SENDERS.put(TYPE_LOG_SERVICE, new ReportSender() {
            @Override
            public void send(ReportTask task) {
                JSONObject report = task.toJson();
                EventTracker.post("[" + report + "]", BEventConstants.TOPIC_EXCEPTIONLOG);
            }
        });
    }

    public static ReportSender get(int type) {
        return SENDERS.get(type);
    }
}
