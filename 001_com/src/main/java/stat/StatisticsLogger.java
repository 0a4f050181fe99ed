package stat;

import com.torbedor.iReader.Platform.Collection.EventInfo;

import event.EventTracker;

/**
 * Statistics of the download manager pages.
 */
public class StatisticsLogger {

    /**
     * A download's detail page was opened.
     */
    public static void logOpenDetail(int reqType, String id, String title) {
        EventInfo info = new EventInfo();
        info.report_type = EventInfo.TYPE_CLICK;
        info.page = EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl();
        info.res_type = "open_detail";
        info.res_id = id;
        info.res_name = title;
        info.addExtInfo("req_type", String.valueOf(reqType));
        EventTracker.track(info);
    }
}
