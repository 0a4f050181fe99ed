package com.torbedor.iReader.Plug.Tts;

/**
 * Callbacks of the TTS plugin player to the host.
 */
public interface ITtsPlayListener {

    /**
     * Result of init. supportFlags tells which setters the player honours (0x1 volume, 0x2 voice,
     * 0x4 speed, 0x8 mode, 0x10 supplier); the id and name arrays are parallel.
     */
    void onInitComplete(boolean success, int supportFlags, String[] localIds, String[] localNames,
                        String[] onlineIds, String[] onlineNames);

    void onStatusChange(TTSStatus status);

    /**
     * The player is running out of text in the given direction; content is the segment to load
     * from, or null to restart from the host's stored position.
     */
    void onNeedMoreContent(LoadDirction direction, TTSContent content);

    void onContentChange(TTSContent content);

    void onContentComplete(TTSContent content);

    void onError(ErrorCode code);
}
