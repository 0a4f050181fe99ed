/*
 * Runnable posted by DrmTokenListener after a failed token reply for a book not reported
 * available; it dismisses the floating player and cancels the current chapter.
 */
package wg;

import app.observable.PlayFloatManager;

public class PlayRetryTask implements Runnable {
    public final DrmTokenListener listener;

    public PlayRetryTask(DrmTokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        PlayFloatManager.getInstance().dismissed = true;
        VoiceManager.cancelPlay(this.listener.manager, VoiceManager.getBookId(this.listener.manager), VoiceManager
                .getCurrentChapterId(this.listener.manager));
    }
}
