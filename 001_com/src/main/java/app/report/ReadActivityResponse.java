package app.report;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Fastjson-mapped response holding a nested CommonReadInfo with participant count, activity count
 * and a URL, each bound to the JSON key of the same name.
 */
public class ReadActivityResponse {
    @JSONField(name = "commonReadInfo")
    public ReadActivityResponse.CommonReadInfo commonReadInfo;

    public static class CommonReadInfo {
        @JSONField(name = "participantsNum")
        public int participantsNum;
        @JSONField(name = "commonReadUrl")
        public String commonReadUrl;
        @JSONField(name = "activityNum")
        public int activityNum;
    }
}
