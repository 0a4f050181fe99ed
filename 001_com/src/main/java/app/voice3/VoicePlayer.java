package app.voice3;

import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

import wg.VoiceManager;

/**
 * The audio book player as the rest of the app uses it: the one VoiceManager of the process, with
 * the calls the pages, services, plugins and the TTS side make on it.
 */
public class VoicePlayer extends VoiceManager {

    /**
     * Whether starting a chapter may ask before playing over a mobile network.
     */
    public boolean showPlayingDialog = true;

    public static VoicePlayer getInstance() {
        return (VoicePlayer) VoiceManager.INSTANCE;
    }

    public static VoicePlayer getPlayer() {
        return getInstance();
    }

    public void play(ChapterBean chapter) {
        chapter.checkNet = showPlayingDialog;
        startPlay(chapter);
    }

    public void playChapter(ChapterBean chapter) {
        startPlay(chapter);
    }

    /**
     * Starts the chapter when nothing plays yet, otherwise moves by chapter.seekBy.
     */
    public void seekBy(ChapterBean chapter) {
        playOrSeek(chapter);
    }

    public void addListener(BasePlayerListener listener) {
        addPlayerListener(listener);
    }

    /**
     * Sets the play state; notify also tells the listeners.
     */
    public void updateStatus(int state, boolean notify) {
        if (notify) {
            updateState(this, state);
        } else {
            playState = state;
        }
    }

    public void changeStatus(int state, boolean notify) {
        updateStatus(state, notify);
    }

    public int getPlayState() {
        return getStatus();
    }

    public int getPlayState(int bookId) {
        return getBookPlayState(bookId);
    }

    /**
     * The state of the book when the chapter playing belongs to it and to the type, else 0.
     */
    public int getPlayStateOf(int bookId, int type) {
        if (currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mType == type) {
            return playState;
        }
        return 0;
    }

    /**
     * Where the player gets its audio from: 1 network, 2 local file, 0 nothing loaded.
     */
    public int getNetType() {
        return getPlayerPosition();
    }

    /**
     * The chapter of the book played last: the one in memory, else the saved progress.
     */
    public ChapterBean getLastChapter(int bookId) {
        return getBookChapter(bookId);
    }

    public ChapterBean getChapter(int bookId) {
        return getBookChapter(bookId);
    }

    public ChapterBean getChapterBean(int bookId) {
        return getBookChapter(bookId);
    }

    public List<ChapterBean> getPlayList() {
        return getChapterList();
    }

    public void setPlaylist(List list, String bookName) {
        setChapterList(list, bookName);
    }

    public void setBookNameBeforePlay(String bookName) {
        setBookName(bookName);
    }

    /**
     * Marks the chapters of the book in the play list whose ids are in assetIds as bought.
     */
    public void setPlayListAssetStatus(int bookId, List assetIds) {
        if (chapterList == null || assetIds == null) {
            return;
        }
        for (ChapterBean chapter : chapterList) {
            if (chapter.mBookId == bookId && assetIds.contains(chapter.mChapterId)) {
                chapter.mAssetStatus = 1;
            }
        }
    }

    public boolean hasPrevious() {
        return hasPrevChapter();
    }

    public boolean hasNext() {
        return hasNextChapter();
    }

    /**
     * A chapter can be played directly once the play list is loaded.
     */
    public boolean isPlayable() {
        return hasChapters();
    }

    /**
     * The book's files were deleted: its chapters leave the play list.
     */
    public void remove(int type, int bookId) {
        clearChapters(type, bookId);
    }

    public void removeBook(int type, int bookId) {
        remove(type, bookId);
    }

    /**
     * The album was bought: a preview of it playing switches to the full audio.
     */
    public void refreshAlbum(int albumId) {
        reloadCurrentChapter(albumId);
    }

    /**
     * The fee data of the chapter arrived.
     */
    public void onFeeDataSuccess() {
        if (currentChapter != null) {
            notifyFeeLoaded(currentChapter);
        }
    }

    /**
     * The reader shows the page listening starts on: the audio book stops playing over it.
     */
    public void onPageShown() {
        if (getStatus() == 3) {
            pause();
        }
    }

    public void onAppBackground() {
        flushProgress();
    }
}
