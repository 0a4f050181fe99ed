/*
 * Runnable posted by FeePlayCallback for free-play chapters; it marks the floating player
 * dismissed and cancels playback of the callback's chapter.
 */
package wg;

import app.observable.PlayFloatManager;

public class PlayAfterFeeTask implements Runnable {
    public final FeePlayCallback callback;

    public PlayAfterFeeTask(FeePlayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        PlayFloatManager.getInstance().dismissed = true;
        VoiceManager.cancelPlay(this.callback.manager, this.callback.chapter.mBookId, this.callback.chapter.mChapterId);
    }
}
