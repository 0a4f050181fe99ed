/*
 * Contract for playback observers: a weight used to order them (WeightComparator compares it),
 * media events such as buffering, preparation, position, completion, errors and state changes, and
 * hooks around loading play and fee tasks and cancelling.
 */
package app.voice3;

import com.torbedor.iReader.voice.entity.ChapterBean;

public  interface PlayerListener {

    int getWeight();

    void setWeight(int weight);
    void onBufferingProgressChanged(ChapterBean chapterBean, int percent);

    void onMediaError(int type, int step, Exception e);

    void onMediaParepared(ChapterBean chapterBean, int totalLen);

    void  onPlayPositionChanged(ChapterBean  vChapterBean, int playPosInPlayList);

    void   onCompletion(ChapterBean  chapterBean);

    void onPlayerStateChanged(ChapterBean bean, String msg,int status);

    void loadPlayTasker(int id, int chapterID);

    void loadPlayTaskerFinish(ChapterBean chapterBean, String bookName);

    void loadFeeTasker(ChapterBean bean);

    void loadFeeTaskerFinish(ChapterBean bean);

    void cancel(int type, int bookID);
}
