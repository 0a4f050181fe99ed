/*
 * Builds analytics records for a subject's push toggle. It reports a click event only when push is
 * turned off, and returns an exposure record only when push is on.
 */
package subject;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.Platform.Collection.expose.ExposeInfo;

import event.EventTracker;

/**
 * 主题推送开关相关埋点工具类
 */
public class SubjectPushUtil {
    /**
     * 上报关闭该主题推送点击事件
     */
    public static void reportTurnOffPush(String subjectId, String subjectName, boolean status) {
        // Nothing is reported when status is true; only the false case sends the event.
        if (status) return;
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = "click";
        eventInfo.res_type = "trun_off_push_from_this_subject";
        eventInfo.res_name = "关闭该主题推送";
        eventInfo.res_id = subjectId;
        // Falls back to an empty page string when no current page is tracked.
        eventInfo.page = EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl();
        eventInfo.addExtInfo("parent_id", subjectId);
        eventInfo.addExtInfo("parent_name", subjectName);
        EventTracker.reportEvent(eventInfo);
    }

    /**
     * 构造推送状态是开启状态的曝光实体
     */
    public static ExposeInfo buildPushStatusExpose(String subjectId, String subjectName, boolean status) {
        // Returns null for a false status, so callers must check before using the result.
        if (!status) return null;
        return ExposeInfo.convertExposeInfo(subjectId, "push_from_this_subject_is_allowed", "订阅推送状态开启", subjectId, subjectName);
    }
}
