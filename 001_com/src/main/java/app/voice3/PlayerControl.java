/*
 * Control contract for a player: play, pause, resume and stop, read its status and current
 * chapter, and seek with a status and playlist position.
 */
package app.voice3;

import com.torbedor.iReader.voice.entity.ChapterBean;

public interface PlayerControl {    void      play();
    void      pause();
    void      resume();
    void      stop();

    int      getStatus();
    ChapterBean      getCurrentChapter();

    void      seekTo(int offset,int status,int playPosInPlayList);
}
