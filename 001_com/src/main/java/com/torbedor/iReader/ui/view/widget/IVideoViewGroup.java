package com.torbedor.iReader.ui.view.widget;

import android.view.View;

/**
 * A layout that hosts an embedded video view and can switch it to full screen.
 */
public interface IVideoViewGroup {

    View getCurVideoView();

    void setCurVideoView(View view);

    /**
     * Called before the video goes full screen.
     */
    void preEnterFullscreen();

    /**
     * Called before the video leaves full screen.
     */
    void preExitFullscreen();
}
