/*
 * Records one report event with its source, page and a server-adjusted timestamp, and serializes
 * it to a short-keyed JSON string.
 */
package app.report2;

import com.torbedor.iReader.account.Account;

import timesync.ServerTime;

import org.json.JSONObject;

public class ReportEntry {

    public String     source;
    public String     page;
    public long       timestamp;
    public int        serialNumber;

    public ReportEntry(String source, String page) {
        this.source = source;
        this.page = page;
        // Fixed at construction as the local clock plus ServerTime.offset.
        this.timestamp = System.currentTimeMillis() + ServerTime.offset;
    }

    /**
     * serialNumber is 0 unless it is set first; any JSON failure returns an empty string.
     */
    public String toJson(String id) {
        try {
            JSONObject json = new JSONObject();
            json.put("s", id);
            json.put("sn", serialNumber);
            json.put("a", source);
            json.put("p", page);
            json.put("d", timestamp);
            json.put("u", Account.getInstance().getUserName());
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
