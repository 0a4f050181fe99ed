package notification;

import push.NotificationChannels;

/**
 * Channel ids for notifications outside the push code (the TTS player uses type 2); the channels
 * themselves are the ones NotificationChannels creates.
 */
public class NotificationChannelHelper {

    public static String getChannelId(int type) {
        return NotificationChannels.getChannelId(type);
    }
}
