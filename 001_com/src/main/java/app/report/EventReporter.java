package app.report;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import event.EventTracker;

/**
 * Builds click events for the a_keep and a_reback resources and passes each to EventTracker.track.
 * Each sets a fixed report type, resource type and display name. The page is the fragment's event
 * page URL, or an empty string when the fragment is null.
 */
public class EventReporter {

    //点击“留下”的上报
    public static void reportKeep(BaseFragment mFragment) {
        EventInfo data = new EventInfo();
        data.report_type = "click";
        data.page = mFragment == null ? "" : mFragment.getEventPageUrl();
        data.res_type = "a_keep";
        data.res_name = "留下";
        EventTracker.track(data);
    }

    //点击“退还”的上报
    public static void reportBack(BaseFragment mFragment) {
        EventInfo data = new EventInfo();
        data.report_type = "click";
        data.page = mFragment == null ? "" : mFragment.getEventPageUrl();
        data.res_type = "a_reback";
        data.res_name = "退还";
        EventTracker.track(data);
    }
}
