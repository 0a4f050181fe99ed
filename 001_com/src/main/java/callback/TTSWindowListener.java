package callback;

/**
 * What the reading window (WindowReadTTS) asks of its owner.
 */
public interface TTSWindowListener {

    /**
     * Whether the voice with this mode (0 local, 1 online) and id may be chosen now.
     */
    boolean canChangeVoice(int mode, String voiceId);

    void onVoiceChange(int mode, String voiceId, String voiceName);

    void onSpeedChange(int speed);

    void onTimeOffClick();

    void onExit();
}
