/*
 * Callback contract for playback state, per-book and per-chapter progress, buffering percent,
 * seeks, completion and errors, reported as plain ints and an exception.
 */
package app.voice3;

public interface PlaybackCallback {
    /**
     * Callback method used for state update.
     */
    void onStateChanged(int state);

    void onPlayProgress(int bookId, int chapterId,int mPercent);

    void onFinished();

    public void onBuffering(int percent);

    public void onSeek(int seek);

    public void onError(Exception mException);

}
