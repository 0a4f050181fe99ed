package tts2;

/**
 * Callbacks for speech playback status, progress and chapter changes.
 */
public interface TtsListener {

    void onStatusChanged(int errCode);

    /**
     * @param progress     播放位置
     * @param chapIndex    播放章节的index
     * @param chapDuration 章节播放总时间
     * @param isPlaying    是否在播放
     */
    void onProgress(float progress, int chapIndex, int chapDuration, boolean isPlaying);

    void onChapterChanged(int chapIndex);
}
