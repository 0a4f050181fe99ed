/*
 * Maps player identifiers to short tags: a player class name to its provider tag, and a numeric
 * player type to its mode name. Values that are not recognised map to an empty string.
 */
package app.observable;

public class TtsPlayerTypes {
    // Player类名
    public static final String PLAYER_BAIDU_CLASS = "com.torbedor.iReader.read.Tts.TTSPlayerBaidu";
    // Player Type
    public static final int TYPE_OFFLINE = 0;
    public static final int TYPE_ONLINE = 1;

    // Player tag名
    public static final String NAME_OFFLINE = "offline";
    public static final String NAME_ONLINE = "online";

    // Provider
    public static final String PROVIDER_BAIDU = "baidu";
    public static final String PROVIDER_ZIJIE = "zijie";

    public static String providerForPlayer(String playerClassName) {
        // Only PLAYER_BAIDU_CLASS maps to a provider; a null class name throws
        // NullPointerException from the string switch.
        switch (playerClassName) {
            case PLAYER_BAIDU_CLASS:
                return PROVIDER_BAIDU;
            default:
                return "";
        }
    }

    // 离线播放对应 offline
    // 在线播放对应 online
    public static String modeName(int type) {
        switch (type) {
            case TYPE_OFFLINE:
                return NAME_OFFLINE;
            case TYPE_ONLINE:
                return NAME_ONLINE;
            default:
                return "";
        }
    }
}
