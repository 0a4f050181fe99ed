package app.playback;

import android.os.Bundle;

/**
 * Playback position and duration of a chapter, read from the Bundle the play state callbacks
 * carry (ChapterBean.bean2Bundle).
 */
public class PlaybackParams {
    public int position;
    public int duration;

    public PlaybackParams(Bundle bundle) {
        if (bundle != null) {
            position = bundle.getInt("position");
            duration = bundle.getInt("duration");
        }
    }
}
