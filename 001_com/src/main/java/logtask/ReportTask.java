package logtask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import logreport.ReportCategory;
import logreport.ReportSenders;

/**
 * One report of a category with its parameters. ReportLimiter builds it through the
 * (ReportCategory, Map) constructor.
 */
public class ReportTask {

    public final ReportCategory category;
    public final Map<String, String> params;
    public final long time;

    public ReportTask(ReportCategory category, Map<String, String> params) {
        this.category = category;
        this.params = params;
        this.time = System.currentTimeMillis();
    }

    public int getSenderType() {
        return ReportSenders.TYPE_LOG_SERVICE;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", category.getKey());
            json.put("level", category.getLevel());
            json.put("ts", time);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
