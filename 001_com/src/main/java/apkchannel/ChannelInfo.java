package apkchannel;

import java.util.Map;

/**
 * The channel an APK was packed for, with the extra key/value pairs packed alongside it.
 */
public class ChannelInfo {
    public final String channel;
    public final Map<String, String> config;

    public ChannelInfo(String channel, Map<String, String> config) {
        this.channel = channel;
        this.config = config;
    }

    public String getChannel() {
        return channel;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
