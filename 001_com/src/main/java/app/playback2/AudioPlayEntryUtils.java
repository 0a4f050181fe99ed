package app.playback2;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import app.voice3.VoicePlayer;

/**
 * The "now playing" entries (PlayTrendsView) in title bars: one shared state of the audio book
 * played last, from the host's player or from a plugin's, and the entry views showing it. An entry
 * shows while there is such a book, animates while it plays, and hides on that book's own page.
 */
public class AudioPlayEntryUtils {

    public static class PlayEntryState {
        public int bookId;
        public int type;
        public int chapterId;
        public boolean playing;
    }

    public static PlayEntryState mEntryState;

    /**
     * Entry views and the fragment each belongs to (null when added without one).
     */
    private static final Map<PlayTrendsView, BaseFragment> sViews = new WeakHashMap<>();

    /**
     * The album whose page is on screen, 0 when none.
     */
    private static int sPageBookId;
    private static int sPageType;

    public static boolean isPlaying() {
        return mEntryState != null && mEntryState.playing;
    }

    public static void addView(PlayTrendsView view) {
        addView(view, null);
    }

    public static void addView(PlayTrendsView view, BaseFragment fragment) {
        if (view == null) {
            return;
        }
        sViews.put(view, fragment);
        updateView(view);
    }

    public static void removeView(PlayTrendsView view) {
        if (view == null) {
            return;
        }
        sViews.remove(view);
        if (view.getIsAniming()) {
            view.endAnim();
        }
    }

    /**
     * Takes the state from the host's player and shows it.
     */
    public static void refreshEntry() {
        VoicePlayer player = VoicePlayer.getInstance();
        ChapterBean chapter = player.getCurrentChapter();
        if (chapter != null) {
            setState(chapter.mBookId, chapter.mType, chapter.mChapterId, player.getStatus() == 3);
        }
        updateViews();
    }

    /**
     * A plugin's player reports its book (the ChapterBean bundle) and whether it plays.
     */
    public static void onPlayStateChanged(boolean isPlaying, Bundle bundle) {
        if (bundle != null) {
            setState(bundle.getInt("bookId"), bundle.getInt("type"), bundle.getInt("chapterId"), isPlaying);
        } else if (mEntryState != null) {
            mEntryState.playing = isPlaying;
        }
        updateViews();
    }

    /**
     * A fragment came to the front: its entries show the current state.
     */
    public static void onFragmentChanged(BaseFragment fragment) {
        for (Map.Entry<PlayTrendsView, BaseFragment> entry : new ArrayList<>(sViews.entrySet())) {
            if (entry.getValue() == fragment) {
                updateView(entry.getKey());
            }
        }
    }

    /**
     * The page of an album came to the front (bookId 0 when the page shows none).
     */
    public static void onPageChanged(int bookId, int type) {
        sPageBookId = bookId;
        sPageType = type;
        updateViews();
    }

    private static void setState(int bookId, int type, int chapterId, boolean playing) {
        if (mEntryState == null) {
            mEntryState = new PlayEntryState();
        }
        mEntryState.bookId = bookId;
        mEntryState.type = type;
        mEntryState.chapterId = chapterId;
        mEntryState.playing = playing;
    }

    private static void updateViews() {
        for (PlayTrendsView view : new ArrayList<>(sViews.keySet())) {
            updateView(view);
        }
    }

    private static void updateView(PlayTrendsView view) {
        if (view == null) {
            return;
        }
        boolean show = mEntryState != null && mEntryState.bookId > 0
                && !(mEntryState.bookId == sPageBookId && mEntryState.type == sPageType);
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && !isPlaying() && view.getIsAniming()) {
            view.endAnim();
        }
    }
}
