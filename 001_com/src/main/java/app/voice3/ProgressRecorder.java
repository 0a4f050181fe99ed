/*
 * Saves listening progress and keeps a listening-session log in step with playback state. Progress
 * goes to two places: the chapter as JSON to a per-book play-task index file, and, for books on
 * the shelf, the chapter count and index into the book's database row. Saves from position updates
 * and from pause or stop are posted to a private HandlerThread, and position saves are throttled
 * to once per 30 seconds. Status 3 starts or continues a ReadLogListener session and schedules
 * heartbeats on a main-thread Handler. Status 4 or 0 saves progress and arms a two-minute timeout
 * that finishes the session unless playback resumes first.
 */
package app.voice3;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.MediaException;

import album.download.DownloadFactory;
import readlog.ReadLogListener;
import app.voice2.TTSManager;
import app.util.JsonMapper;

public class ProgressRecorder implements PlayerListener {
    /**
     * Static, so shared by all instances: the last chapter written to the database, used to skip
     * repeat writes for the same type, book and chapter.
     */
    public static ChapterBean lastSavedChapter;

    /**
     * Wall-clock millis of the last save posted by onPlayPositionChanged; it starts at 0, so the
     * first position update always saves.
     */
    public long lastSaveTime;
    public ReadLogListener session;
    public HandlerThread workerThread;
    public Handler workerHandler;
    public Handler mainHandler;
    /**
     * True from a status-3 event until the next pause or stop. Only the event that clears it arms
     * the timeout and marks the session paused.
     */
    public boolean started;

    /**
     * Posted on mainHandler two minutes after a pause or stop. started is already false by then,
     * so finishSession skips commitDuration and only finishes without prepare.
     */
    @VersionCode(10800)
    public Runnable pauseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (session != null) {
                session.setStopReason("停止之后一定时间未播放，触发上传");
                finishSession(false);
            }
        }
    };
    /**
     * Sends a heartbeat and reposts itself while a session exists, so the chain ends once session
     * is null. The delay is recomputed on every run, so switching between foreground and
     * background takes effect at the next beat.
     */
    @VersionCode(10800)
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (session != null) {
                session.heartbeat();
                if (mainHandler != null) {
                    mainHandler.postDelayed(heartbeatTask, computeHeartbeatInterval());
                }
            }
        }
    };

    @VersionCode(11700)
    private int computeHeartbeatInterval() {
        // 前台5分钟，后台1分钟
        return APP.sIsFontground ? 5 * 60 * 1000 : 60 * 1000;
    }


    /**
     * The thread is started before its Handler is made, because HandlerThread.getLooper returns
     * null for a thread that was never started.
     */
    public ProgressRecorder() {
        workerThread = new HandlerThread("进度保存线程");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The index file is written even for books not on the shelf. The database row is updated only
     * when the book is on the shelf, its row is found, and the chapter differs from the last one
     * saved. mReadPosition stores the chapter index as a string; for example, index 7 becomes "7".
     */
    public static void saveProgress(ChapterBean chapterBean) {
        if (chapterBean == null) {
            return;
        }
        int bookId = chapterBean.mBookId;
        int position = chapterBean.mPosition;
        int duration = chapterBean.mDuration;
        String json = JsonMapper.toJson(chapterBean);
        // An empty JSON string writes no index file. The path comes from the download path
        // provider for the chapter's type, keyed by the book id as a string.
        if (!TextUtils.isEmpty(json)) {
            String ttsDownloadJsonPath = DownloadFactory.getInstance().createPathProvider(chapterBean.mType).getPlayTaskIndexPath(String.valueOf(bookId));
            FILE.writeFile(json.getBytes(), ttsDownloadJsonPath);
        }

        if (!PluginRely.isExistInBookshelf(chapterBean.mType, chapterBean.mBookId)) {
            return;
        }
        // 同一本书的同一章节已经保存过，不再重复写库
        if (lastSavedChapter != null &&
                chapterBean.mType == lastSavedChapter.mType &&
                chapterBean.mBookId == lastSavedChapter.mBookId &&
                chapterBean.mChapterId == lastSavedChapter.mChapterId) {
            return;
        }

        BookItem book = DBAdapter.getInstance().queryBookID(bookId, chapterBean.mType);
        if (book == null) {
            return;
        }

        // Set only after the row is found, so a missing row does not block a later attempt for the
        // same chapter.
        lastSavedChapter = chapterBean;
        book.mChapterTotalCount = chapterBean.mTotalCount;
        book.mReadPosition = "" + chapterBean.mChapterIndex;
        DBAdapter.getInstance().updateBook(book);
    }


    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
        // 章节变化时删除该书上次保存的文件
        ChapterBean lastPlayChapter = VoicePlayer.getInstance().getChapter(bookId);
        if (lastPlayChapter != null && lastPlayChapter.mChapterId != chapterId) {
            String path = DownloadFactory.getInstance().createPathProvider(lastPlayChapter.mType).getPlayTaskIndexPath(String.valueOf(bookId));
            FILE.delete(path);
        }
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapterBean, String bookName) {
        // Unlike the posted saves, this save runs on the caller's thread, and it runs after the
        // TTS cache for the chapter has been cleared.
        TTSManager.getInstance().clearPlayCache(chapterBean.mBookId, chapterBean.mChapterId);
        saveProgress(chapterBean);
    }

    public void loadFeeTasker(ChapterBean bean) {

    }

    public void loadFeeTaskerFinish(ChapterBean bean) {

    }

    public void onBufferingProgressChanged(ChapterBean chapterBean, int percent) {

    }

    /**
     * Only a MediaException produces a toast, and it shows that exception's own message. Other
     * exceptions show nothing.
     */
    public void onMediaError(int type, int step, Exception e) {
        String msg;
        boolean shouldShowToast = false;
        if (e instanceof MediaException) {
            shouldShowToast = true;
            msg = e.getMessage();
        } else if (e instanceof NetworkErrorException) {
            msg = APP.getString(R.string.reminder_update_fail);
        } else {
            msg = e.getMessage();
        }
        if (shouldShowToast) {
            APP.showToast(msg);
        }
    }

    public void onMediaParepared(ChapterBean chapterBean, int totalLen) {

    }

    @Override
    public void cancel(int type, int bookID) {

    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapterBean, int playPosInPlayList) {
        // Throttle example: with lastSaveTime at 100000, an update at 120000 is skipped (20000 ms
        // elapsed) and one at 131000 posts a save (31000 ms). The Runnable holds the bean, so the
        // save uses its fields as they are when the worker runs.
        if (System.currentTimeMillis() - lastSaveTime > 30 * 1000) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressRecorder.saveProgress(chapterBean);
                }
            });
            lastSaveTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onPlayerStateChanged(final ChapterBean chapterBean, String msg, int status) {
        if (chapterBean == null) {
            return;
        }
        // Status 3 counts as playing. The book's read time is refreshed, pushBookToFirstOrder is
        // called with its id, and then the timers and session are updated.
        if (status == 3) {
            BookItem book = DBAdapter.getInstance().queryBookID(chapterBean.mBookId, chapterBean.mType);
            if (book != null) {
                book.mReadTime = System.currentTimeMillis();
                DBAdapter.getInstance().updateBook(book);
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            }

            // Both callbacks are removed first, so repeated status-3 events leave exactly one
            // pending heartbeat and cancel any pending pause timeout.
            mainHandler.removeCallbacks(pauseTimeoutTask);
            mainHandler.removeCallbacks(heartbeatTask);
            mainHandler.postDelayed(heartbeatTask, computeHeartbeatInterval());
            // With no session, one is created. A different type or book finishes the old session
            // with prepare and starts a new one. Resuming after a pause commits duration and
            // restarts the chapter with true. Otherwise, for example on a chapter change during
            // play, the chapter restarts with false.
            if (session == null) {
                session = new ReadLogListener(chapterBean.mType, chapterBean.mBookId, chapterBean.mChapterId);
            } else if (!session.isSameBook(chapterBean.mType, chapterBean.mBookId)) {
                finishSession(true);
                session = new ReadLogListener(chapterBean.mType, chapterBean.mBookId, chapterBean.mChapterId);
            } else if (!started) {
                // 暂停之中
                session.commitDuration();
                session.startChapter(chapterBean.mChapterId, true);
            } else {
                session.startChapter(chapterBean.mChapterId, false);
            }
            started = true;
        } else if (status == 4 || status == 0) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressRecorder.saveProgress(chapterBean);
                }
            });
            if (session != null) {
                session.setStopReason(status == 0 ? "停止" : "暂停");
                if (started) {
                    started = false;
                    mainHandler.removeCallbacks(heartbeatTask);
                    mainHandler.removeCallbacks(pauseTimeoutTask);
                    // 两分钟内没有播放，说明是站，要结束
                    mainHandler.postDelayed(pauseTimeoutTask, 2 * 60 * 1000);
                    session.markPaused();
                }
            }
        }
    }

    @Override
    public int getWeight() {
        return 0;
    }


    @Override
    public void setWeight(int weight) {

    }

    @VersionCode(10800)
    private void finishSession(boolean needPrepaire) {
        if (session != null) {
            if (started) {
                session.commitDuration();
            }
            session.finish(needPrepaire);
        }
    }

    @Override
    public void onCompletion(ChapterBean chapterBean) {
    }

    @VersionCode(10800)
    public void onAccountChanged(String oriUserName, String nowUserName) {
        if (session != null && PluginRely.isLoginSuccess()) {
            if (oriUserName != null && !oriUserName.equals(nowUserName)) {
                // 用户发生变化，如果有，把历史的都结束掉
                finishSession(true);
                session = null;
            }
        }
    }

    @VersionCode(11700)
    public void flushHeartbeat() {
        if (session != null) {
            if (mainHandler != null) {
                mainHandler.removeCallbacks(heartbeatTask);
            }
            heartbeatTask.run();
        }
    }
}
