/*
 * Implements every PlayerListener callback with an empty body, so none of the playback or loading
 * events has any effect. Unlike BasePlayerListener, its weight cannot be changed.
 */
package app.voice3;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Listener with empty implementations.
 */

public class SilentPlayerListener implements PlayerListener {

    /**
     * Integer.MAX_VALUE is the largest int, so an ascending WeightComparator sort puts this
     * listener after every listener with a non-negative weight below it.
     */
    @Override
    public int getWeight() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void setWeight(int weight) {
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapterBean, int percent) {
    }

    @Override
    public void onMediaError(int type, int step, Exception e) {
    }

    @Override
    public void onMediaParepared(ChapterBean chapterBean, int totalLen) {
    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapterBean, int playPosInPlayList) {
    }

    @Override
    public void onCompletion(ChapterBean chapterBean) {
    }

    @Override
    public void onPlayerStateChanged(ChapterBean bean, String msg, int status) {
    }

    @Override
    public void loadPlayTasker(int id, int chapterID) {

    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapterBean, String bookName) {

    }

    @Override
    public void loadFeeTasker(ChapterBean bean) {

    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean bean) {
    }

    @Override
    public void cancel(int type, int bookID) {

    }
}
