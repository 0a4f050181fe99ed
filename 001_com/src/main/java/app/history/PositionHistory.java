/*
 * Keeps a capped back-stack of reading positions with their paths, plus an anchor that is cleared
 * when the reader reaches it or scrolls far enough away. Callers enable recording, push positions
 * through record or addEntry, and read the current, previous and older entries to jump back.
 * onScroll and checkAnchor compare position strings through core.comparePosition. A second history
 * entry, a reset, or a drift of MAX_DRIFT steps clears the anchor. A single shared instance is
 * reached through getInstance.
 */
package app.history;

import android.text.TextUtils;
import android.util.Pair;

import com.torbedor.iReader.JNI.core;

import java.util.ArrayList;

public class PositionHistory {
    public static final int MAX_HISTORY = 20;
    public static final int NO_POSITION = -1;
    public static final int MAX_DRIFT = 5;


    /**
     * Created lazily by addEntry; the last element is the current position.
     */
    public ArrayList<Pair<Integer, String>> history;
    /**
     * False by default and after clear, so record drops positions until setEnabled(true) is
     * called.
     */
    public boolean enabled;
    public int defaultPosition;

    public String anchor = null;
    public int anchorPos = NO_POSITION;
    public int drift = 0;
    /**
     * The position seen at the previous onScroll; it is null after the anchor is cleared.
     */
    public String lastPosition = null;

    public PositionHistory() {
    }

    /**
     * The holder class creates the instance when getInstance is first used.
     */
    public static class SingletonHolder {
        public static final PositionHistory INSTANCE = new PositionHistory();

        public static PositionHistory getInstance() {
            return INSTANCE;
        }
    }

    public static PositionHistory getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * NO_POSITION is replaced by defaultPosition, which stays 0 until setDefaultPosition is
     * called.
     */
    public void record(int position, String path) {
        if (!enabled) return;
        if (position == NO_POSITION) {
            position = defaultPosition;
        }
        addEntry(position, path, false);
    }

    /**
     * Appends only when the position differs from the last entry, without comparing paths; with
     * MAX_HISTORY at 20, the list holds at most 21 entries, and the oldest is dropped first.
     */
    public void addEntry(int position, String path, boolean jump) {
        if (history == null) {
            history = new ArrayList<Pair<Integer, String>>();
        }
        if (history.isEmpty() || position != history.get(history.size() - 1).first) {
            Pair<Integer, String> pair = new Pair<Integer, String>(position, path);
            history.add(pair);
            if (history.size() > MAX_HISTORY + 1) {
                history.remove(0);
            }
        }
        // Once there is an earlier entry to go back to, any anchor is cleared.
        if (history.size() > 1) {
            setAnchor(null, NO_POSITION);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void clear() {
        if (history != null) {
            history.clear();
        }
        enabled = false;
    }

    public void reset() {
        setAnchor(null, NO_POSITION);
        clear();
    }

    /**
     * Returns the third entry from the end, so positions [10,20,30] give 10; fewer than three
     * entries give NO_POSITION.
     */
    public int getOlderPosition() {
        if (history == null || history.isEmpty() || history.size() <= 2) {
            return NO_POSITION;
        }
        return history.get(history.size() - 1 - 1 - 1).first;
    }

    /**
     * Returns the second entry from the end, so [10,20] gives 10.
     */
    public int getPreviousPosition() {
        if (history == null || history.isEmpty() || history.size() == 1) {
            return NO_POSITION;
        }
        return history.get(history.size() - 1 - 1).first;
    }

    public String getPreviousPath() {
        if (history == null || history.isEmpty() || history.size() == 1) {
            return "";
        }

        return history.get(history.size() - 1 - 1).second;
    }

    public int getHistorySize() {
        if (history == null || history.isEmpty()) {
            return 0;
        }

        return history.size();
    }

    public int getCurrentPosition() {
        if (history == null || history.isEmpty()) {
            return NO_POSITION;
        }
        return history.get(history.size() - 1).first;
    }

    /**
     * Only 0 is handled, and it cuts the list down to its first entry; any other value changes
     * nothing.
     */
    public void trimHistory(int i) {
        if (i == 0 && !history.isEmpty()) {
            Pair<Integer, String> entry = history.get(0);
            history.clear();
            history.add(entry);
        }
    }

    /**
     * Never removes the last remaining entry.
     */
    public void removeLast() {
        if (history == null || history.isEmpty() || history.size() == 1) {
            return;
        }
        history.remove(history.size() - 1);
    }

    /**
     * Clears the anchor once pos compares equal to it.
     */
    public void checkAnchor(String pos) {
        if (TextUtils.isEmpty(anchor)) return;
        int com = core.comparePosition(anchor, pos);
        if (com == 0) {
            setAnchor(null, -1);
        }
    }

    public void setDefaultPosition(int defaultPosition) {
        this.defaultPosition = defaultPosition;
    }

    /**
     * After an anchor is set, the first call only records pos. Each later call adds one to drift
     * when comparePosition(lastPosition, pos) is negative and subtracts one otherwise. A net five
     * steps in one direction, such as drift going 1,2,3,4,5, drops the anchor.
     */
    public void onScroll(String pos) {
        if (TextUtils.isEmpty(anchor)) return;
        if (TextUtils.isEmpty(lastPosition)) {
            lastPosition = pos;
            return;
        }
        int com = core.comparePosition(lastPosition, pos);
        if (com < 0) {
            drift++;
        } else {
            drift--;
        }
        lastPosition = pos;
        if (Math.abs(drift) >= MAX_DRIFT) {
            setAnchor(null, -1);
        }
    }

    public void setAnchor(String anchor, int anchorPos) {
        updateAnchor(false, anchor, anchorPos);
    }

    /**
     * A non-empty anchor replaces an existing one only when adjust is true; clearing always works
     * and also resets drift and lastPosition.
     */
    public void updateAnchor(boolean adjust,String anchor, int anchorPos) {
        if (TextUtils.isEmpty(this.anchor) || TextUtils.isEmpty(anchor) || adjust) {
            if (TextUtils.isEmpty(anchor)) {
                drift = 0;
                lastPosition = null;
            }
            this.anchor = anchor;
            this.anchorPos = anchorPos;
        }
    }

}
