/*
 * Gives PlayerListener implementations a settable weight and empty bodies for every playback and
 * loading callback, so a subclass overrides only the events it reacts to. The weight starts at 1
 * and is what getWeight reports. WeightComparator subtracts weights, so an ascending sort with it
 * places lower weights first.
 */
package app.voice3;

import com.torbedor.iReader.voice.entity.ChapterBean;

public  abstract class BasePlayerListener implements PlayerListener {
    /**
     * Public and mutable; direct writes and setWeight both change where this listener lands in a
     * WeightComparator ordering.
     */
    public int weight = 1;
    @Override
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void onBufferingProgressChanged(ChapterBean chapterBean, int percent) {

    }

    public void onMediaError(int type, int step, Exception e) {

    }

    public void onMediaParepared(ChapterBean chapterBean, int totalLen)  {

    }

    public void onPlayPositionChanged(ChapterBean chapterBean, int playPosInPlayList){

    }

    public void onCompletion(ChapterBean chapterBean) {
    }

    @Override
    public void onPlayerStateChanged(ChapterBean bean, String msg,int status){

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
