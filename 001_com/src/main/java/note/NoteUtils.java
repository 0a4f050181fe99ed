package note;

import android.content.Context;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.main.NotificationSwitchHelper;
import event.EventTracker;

/**
 * Push status report: whether system notifications, the app's push switch and the calendar
 * reminders are on.
 */
public class NoteUtils {

    private static final NoteUtils INSTANCE = new NoteUtils();

    public static NoteUtils getInstance() {
        return INSTANCE;
    }

    public void reportPushStatus(Context context) {
        boolean system = NotificationSwitchHelper.isNotificationEnabled(context);
        boolean app = ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
        boolean calendar = ConfigMgr.getInstance().getGeneralConfig().mEnablePushCalendar;
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = EventInfo.TYPE_SHOW;
        eventInfo.res_type = "push_status";
        eventInfo.res_name = "推送状态";
        eventInfo.addExtInfo("system_switch", system ? "on" : "off");
        eventInfo.addExtInfo("app_switch", app ? "on" : "off");
        eventInfo.addExtInfo("calendar_switch", calendar ? "on" : "off");
        EventTracker.track(eventInfo);
    }
}
