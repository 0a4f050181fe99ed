package push;

import com.torbedor.iReader.Platform.Collection.EventInfo;

import event.EventTracker;

/**
 * Reports what the user does with a push.
 */
public class PushReporter {

    /**
     * A tapped push: its id, title and the data it carried.
     */
    public static void reportClick(String pushId, String data, String title) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = EventInfo.TYPE_CLICK;
        eventInfo.res_type = "push";
        eventInfo.res_id = pushId;
        eventInfo.res_name = title;
        eventInfo.ext = data;
        EventTracker.track(eventInfo);
    }
}
