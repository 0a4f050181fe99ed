/*
 * Holds one MediaPlayer behind a double-checked singleton. getPlayer creates the player on demand,
 * and release stops it, frees it and drops the reference, so the next getPlayer call builds a new
 * one.
 */
package app.reader.util;

import android.media.MediaPlayer;

/**
 * MediaPlayer 单例封装
 */
public class MusicPlayer {

    public static volatile MusicPlayer instance;
    public MediaPlayer player;

    public static final MusicPlayer getInstance() {

        if (instance == null) {

            synchronized (MusicPlayer.class) {
                if (instance == null) {
                    instance = new MusicPlayer();
                }
            }

        }

        return instance;
    }

    public MediaPlayer getPlayer() {

        if (player == null) {
            player = new MediaPlayer();
        }

        return player;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Does nothing when no player exists; afterwards isPlaying returns false.
     */
    public void release() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

}
