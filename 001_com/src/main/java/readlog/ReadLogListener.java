package readlog;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.statistic.bean.ReadCountInfo;
import com.torbedor.iReader.read.statistic.bean.ReadTimeInfo;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.readstat.ReadCountDao;
import app.readstat.ReadTimeDao;
import event.EventTracker;
import stats.readlog.ReadLogCollector;

/**
 * One reading (or listening) session of a book: it times the session while it runs, keeps the
 * time per day and the chapters read in the reading-statistics tables, and reports the time to
 * the log service (topic BID.TOPIC_REALTIME) on flush, heartbeat and finish. The session created
 * last is the current one. A long press on the reader's "more" button starts, and the next one
 * uploads, a debug log of the session (ReadLogCollector).
 */
public class ReadLogListener {

    public interface ReadLogFinishListener {
        void onFinish(boolean success, boolean ttshasPause);
    }

    /**
     * The session started last and not finished yet.
     */
    public static ReadLogListener current;

    public static final ReadLogCollector collector = new ReadLogCollector();

    public int type;
    public int bookId;
    public int chapterId;
    public LayoutCore layoutCore;
    public String userName;

    /**
     * elapsedRealtime when the running time segment began; 0 while not timing.
     */
    public long segmentStart;
    public long sessionMillis;
    public long unsavedMillis;
    public long unreportedMillis;
    public long countedMillis;
    public boolean counting = true;
    public boolean autoPlay;
    public boolean finished;
    public String stopReason;
    public ReadLogFinishListener finishListener;

    /**
     * An idle session that times nothing until a subclass gives it something to do.
     */
    protected ReadLogListener() {
        finished = true;
    }

    public ReadLogListener(int type, int bookId, int chapterId) {
        this.type = type;
        this.bookId = bookId;
        this.userName = Account.getInstance().getUserName();
        this.segmentStart = SystemClock.elapsedRealtime();
        current = this;
        startChapter(chapterId, false);
        log("开始", "type=" + type + " book=" + bookId + " chapter=" + chapterId);
    }

    public ReadLogListener(int type, int bookId, int chapterId, LayoutCore layoutCore) {
        this(type, bookId, chapterId);
        this.layoutCore = layoutCore;
    }

    /**
     * The chapter (index) the page of the layout starts in.
     */
    public static int create(LayoutCore layoutCore) {
        return layoutCore == null ? 0 : layoutCore.getPageMinChapterIndex();
    }

    public static int createFor(LayoutCore layoutCore) {
        return create(layoutCore);
    }

    /**
     * An app event (start, network change...) for the debug log.
     */
    public static void onEvent(String event) {
        collector.appendLog("事件", event);
    }

    public static void notifyEvent(String event) {
        onEvent(event);
    }

    private void log(String key, String value) {
        collector.appendLog(key, value);
    }

    /**
     * Adds the running segment to the session's time; the segment goes on from now.
     */
    private void accumulate() {
        if (segmentStart > 0) {
            long now = SystemClock.elapsedRealtime();
            long delta = now - segmentStart;
            segmentStart = now;
            sessionMillis += delta;
            unsavedMillis += delta;
            unreportedMillis += delta;
            if (counting) {
                countedMillis += delta;
            }
        }
    }

    public void resume() {
        if (finished) {
            return;
        }
        if (segmentStart == 0) {
            segmentStart = SystemClock.elapsedRealtime();
            log("继续", "chapter=" + chapterId);
        }
    }

    public void startTiming() {
        resume();
    }

    public void onAutoScrollResume() {
        resume();
    }

    public void pause() {
        if (finished) {
            return;
        }
        accumulate();
        if (segmentStart > 0) {
            segmentStart = 0;
            log("暂停", "time=" + sessionMillis / 1000);
        }
        save();
    }

    public void pauseTiming() {
        pause();
    }

    public void markPaused() {
        pause();
    }

    public void onAutoScrollPause() {
        pause();
    }

    public void stop() {
        pause();
    }

    /**
     * Brings the time up to date and keeps the clock running (starting it after a pause).
     */
    public void commitDuration() {
        if (finished) {
            return;
        }
        accumulate();
        save();
        if (segmentStart == 0) {
            segmentStart = SystemClock.elapsedRealtime();
        }
    }

    public void close() {
        commitDuration();
    }

    public void heartbeat() {
        flush();
    }

    /**
     * Saves and reports the time read so far.
     */
    public void flush() {
        if (finished) {
            return;
        }
        accumulate();
        save();
        report(null);
    }

    /**
     * Reports the time not reported yet; the reason, if any, goes with it.
     */
    public void report(String reason) {
        accumulate();
        long seconds = unreportedMillis / 1000;
        if (seconds <= 0) {
            return;
        }
        unreportedMillis -= seconds * 1000;
        final JSONObject record = new JSONObject();
        try {
            record.put("type", type);
            record.put("book_id", bookId);
            record.put("chapter_id", chapterId);
            record.put("read_time", seconds);
            record.put("user_id", userName);
            record.put("auto_play", autoPlay ? 1 : 0);
            record.put("ts", System.currentTimeMillis());
            String why = reason != null ? reason : stopReason;
            if (why != null) {
                record.put("reason", why);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log("上报", record.toString());
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                EventTracker.post(new JSONArray().put(record).toString(), BID.TOPIC_REALTIME);
            }
        });
    }

    /**
     * Ends the session: the time is saved, and reported too when report is true.
     */
    public void finish(boolean report) {
        if (finished) {
            return;
        }
        boolean wasPaused = segmentStart == 0;
        accumulate();
        segmentStart = 0;
        save();
        if (report) {
            report(stopReason);
        }
        finished = true;
        if (current == this) {
            current = null;
        }
        log("结束", "time=" + sessionMillis / 1000 + " reason=" + stopReason);
        ReadLogFinishListener listener = finishListener;
        if (listener != null) {
            listener.onFinish(true, wasPaused);
        }
    }

    public void finishRead(boolean report) {
        finish(report);
    }

    public void release(boolean report) {
        finish(report);
        layoutCore = null;
    }

    public void setFinishListener(ReadLogFinishListener listener) {
        this.finishListener = listener;
    }

    public void setStopReason(String reason) {
        this.stopReason = reason;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Stops (or restarts) the count behind getReadSeconds; the session time goes on either way.
     */
    public void setCounting(boolean counting) {
        accumulate();
        this.counting = counting;
    }

    public boolean isUserMatched(String userName) {
        return TextUtils.equals(this.userName, userName);
    }

    public boolean isSameBook(int type, int bookId) {
        return this.type == type && this.bookId == bookId;
    }

    /**
     * A new chapter is read; the clock runs from now if it was stopped.
     */
    public void startChapter(int chapterId, boolean afterPause) {
        this.chapterId = chapterId;
        recordChapter();
        if (!finished && segmentStart == 0) {
            segmentStart = SystemClock.elapsedRealtime();
        }
        if (afterPause) {
            log("继续章节", "chapter=" + chapterId);
        }
    }

    /**
     * The page changed; a page in another chapter records that chapter.
     */
    public void updateLayout(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
        int chapter = create(layoutCore);
        if (chapter != chapterId) {
            chapterId = chapter;
            recordChapter();
        }
    }

    /**
     * Seconds read while counting, or -1 once counting was stopped.
     */
    public int getReadSeconds() {
        if (!counting) {
            return -1;
        }
        accumulate();
        return (int) (countedMillis / 1000);
    }

    /**
     * Seconds of this session.
     */
    public int getSingleReadTime() {
        accumulate();
        return (int) (sessionMillis / 1000);
    }

    /**
     * All the time this user spent on the book, e.g. "3小时20分钟".
     */
    public String getTotalReadTime() {
        accumulate();
        long seconds = unsavedMillis / 1000;
        List<ReadTimeInfo> days = ReadTimeDao.getInstance().queryBeans(type, bookId, userName);
        if (days != null) {
            for (ReadTimeInfo day : days) {
                seconds += parseSeconds(day.mData);
            }
        }
        long minutes = seconds / 60;
        if (minutes >= 60) {
            return minutes / 60 + "小时" + minutes % 60 + "分钟";
        }
        return minutes + "分钟";
    }

    /**
     * Chapters of the book this user has read.
     */
    public int getCount(int type, int bookId) {
        List<ReadCountInfo> chapters = ReadCountDao.getInstance().queryList(type, bookId, userName);
        return chapters == null ? 0 : chapters.size();
    }

    public void onLongPress() {
        collector.uploadLog(this);
    }

    /**
     * Adds the whole seconds not yet saved to today's row of the book.
     */
    private void save() {
        long seconds = unsavedMillis / 1000;
        if (seconds <= 0) {
            return;
        }
        unsavedMillis -= seconds * 1000;
        try {
            String date = DATE.getDateYMD();
            ReadTimeInfo info = ReadTimeDao.getInstance().queryBean(type, bookId, userName, date);
            if (info == null) {
                info = new ReadTimeInfo();
                info.mType = type;
                info.mBookId = bookId;
                info.mUserName = userName;
                info.mFormatDate = date;
                info.mData = String.valueOf(seconds);
                ReadTimeDao.getInstance().insert(info);
            } else {
                info.mData = String.valueOf(parseSeconds(info.mData) + seconds);
                ReadTimeDao.getInstance().update(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recordChapter() {
        try {
            if (ReadCountDao.getInstance().queryChapter(type, bookId, userName, chapterId) == null) {
                ReadCountInfo info = new ReadCountInfo();
                info.mType = type;
                info.mBookId = bookId;
                info.mUserName = userName;
                info.mChapId = chapterId;
                info.mData = DATE.getDateYMD();
                ReadCountDao.getInstance().insert(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static long parseSeconds(String data) {
        try {
            return TextUtils.isEmpty(data) ? 0 : Long.parseLong(data.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
