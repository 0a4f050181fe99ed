/*
 * Builds click and exposure events for private messages and notifications and hands each to
 * EventTracker.track.
 */
package message;

import com.torbedor.iReader.Platform.Collection.EventInfo;

import event.EventTracker;

/**
 * 我的私信、我的通知上报
 */
public class MessageReporter {

    /**
     * 点击我的私信上报
     */
    public static void reportPrivateMessageClick(int id) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = "click";
        eventInfo.res_type = "a_private_msg";
        eventInfo.res_name = "私信";
        // The numeric id is sent as text in res_id.
        eventInfo.res_id = String.valueOf(id);
        EventTracker.track(eventInfo);

    }

    /**
     * 点击我的通知上报
     */
    public static void reportNotifyClick(int id, int pos) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = "click";
        eventInfo.res_type = "a_notify";
        eventInfo.res_name = "通知";
        eventInfo.res_id = String.valueOf(id);
        // Notification clicks also record the item position, converted to text like the id.
        eventInfo.res_pos = String.valueOf(pos);
        EventTracker.track(eventInfo);
    }

    /**
     * 私信和通知的曝光
     */
    public static void reportListExpose(String type) {
        String res_type;
        String res_name;
        // Any type other than "message", including null, is reported as the notification list,
        // since the constant is on the left of equals.
        if ("message".equals(type)) {
            res_type = "a_private_msg_list";
            res_name = "私信列表";
        } else {
            res_type = "a_notify_list";
            res_name = "通知列表";
        }
        // Exposure events carry no id or position, only the list type and name.
        EventInfo eventInfo = new EventInfo();
        eventInfo.report_type = "expose";
        eventInfo.res_type = res_type;
        eventInfo.res_name = res_name;
        EventTracker.track(eventInfo);
    }


}
