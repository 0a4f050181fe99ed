/*
 * Drives chapter audio playback: it owns the player, the current chapter and chapter list, and a
 * weight-ordered set of listeners that receive every state, progress and error event. startPlay
 * either seeks the loaded chapter, resolves a token from a stored asset bean, or asks
 * DownloadController for fee data, which is answered through FeePlayCallback; playback events
 * return through playbackCallback. Player DRM errors pass through notifyError to handleDrmError,
 * whose token request is answered by DrmTokenListener, with failures arriving as message 412 on
 * the main-looper handler. The constructor must run on the main thread.
 */
package wg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ChoiceDialogHelper;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.DrmException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import net.jalvovia.HttpRequest2;
import tts2.TtsManager;
import app.log.ReportLimiter;
import album.download.DownloadFactory;
import drm.path.SimpleCallback;
import logevent.ReportEvent;
import pay.PayManager;
import app.observable.PlayFloatManager;
import event.EventTracker;
import app.playback2.DebugLog;
import app.voice2.DownloadController;
import app.voice2.FeeUrlBuilder;
import app.voice3.BasePlayerListener;
import app.voice3.NotificationPlayerListener;
import app.voice3.PlaybackCallback;
import app.voice3.PlayerControl;
import app.voice3.PlayerListener;
import app.voice3.ProgressRecorder;
import app.voice3.SleepTimer;
import app.voice3.VoicePlayer;
import app.voice3.VoicePlayer2;
import app.voice3.WeightComparator;
import app.util.StringUtil;

public class VoiceManager implements PlayerControl {
    /**
     * Quality code sent in DRM token requests; resolveQuality derives 0 or 1 from it for type 26
     * chapters, and doResolvePlay and FeePlayCallback.onActionSuccess overwrite it from stored or
     * returned data.
     */
    public int quality;
    /**
     * Qualities already tried since the last startPlay, which clears it; once two are recorded,
     * resolveQuality returns -1 and no further token request is made.
     */
    public Set<Integer> failedQualities;
    /**
     * Handler on the main looper whose callback is DrmMessageCallback; token results and retries
     * are posted here.
     */
    public Handler handler;
    public VoicePlayer2 player;
    public TreeSet<PlayerListener> listeners = new TreeSet<PlayerListener>(new WeightComparator());
    @VersionCode(10800)
    public ProgressRecorder progressRecorder;
    public String bookName;
    public int chapterType;
    public float speed = 1.0f;
    /**
     * Last state recorded for listeners: 0 after a cancel or error, 4 after a pause-cancel or in
     * play mode 2, 5 while fee data loads, and otherwise the state the player reports.
     */
    public int playState;

    /**
     * VoicePlayer must subclass VoiceManager for this assignment, so initialising this class runs
     * the constructor's main-thread check; touching the class first from a background thread
     * throws IllegalMonitorStateException.
     */
    public static VoiceManager INSTANCE = new VoicePlayer();

    public ChapterBean currentChapter;
    public int currentChapterId;
    public int currentBookId;
    /**
     * The 412 dialog clears it and sets it for status 3; while it is set, that dialog's id 11
     * button cancels playback and logs a click instead of retrying.
     */
    public boolean drmPurchaseMode;
    /**
     * Key of the chapter whose DRM token reply last arrived (bookId_chapterId_play); startPlay
     * resets it to null, and handleDrmError gives up once it equals the current key.
     */
    public String playKey;
    public String extraInfo;
    /**
     * True while startPlay is switching to a different chapter; updatePlayerState sends listeners
     * nothing during that window.
     */
    public boolean chapterChanged;
    public static final int MODE_INVALID = -1;
    public static final int MODE_NONE = 0;

    public static final int GUIDE_VOICE = 1;
    public static final int GUIDE_LIST_END = 2;        // 引导语音:常规书单播完
    public static final int GUIDE_CLUB_END = 3;
    public static final int GUIDE_NEED_FEE = 4;        // 提示当前书目需要付费

    public PowerManager.WakeLock wakeLock;
    public boolean wifiPromptEnabled = true;

    public WifiManager.WifiLock wifiLock;
    public boolean wifiDialogShown = false;
    public ChoiceDialogHelper dialogHelper;
    /**
     * Book and chapter ids set through setFeeInfo; isFeeChapter uses them to decide whether
     * leaving the current chapter requests the fee guide.
     */
    public int feeBookId;
    public List<Integer> feeChapterIds;
    /**
     * Set by pause, stop and stopPlayback and cleared by startPlay; onActionSuccess cancels a fee
     * reply that arrives while it is set, and onFinished does not auto-advance.
     */
    public boolean isStopRequested;
    public List<ChapterBean> chapterList;
    public boolean chaptersLoaded;
    /**
     * Token type sent with DRM requests; handleDrmError falls back to "3" when it is empty.
     */
    public String tokenType = "3";
    /**
     * When true, stopPlayback leaves the player running; playGuide clears it.
     */
    public boolean guidePending;
    public String vipCode = "";

    public VoiceManager() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke methods in main thread");
        }
        // The handler uses the main looper, so DrmMessageCallback and every posted task run on the
        // main thread, whichever thread posts them.
        handler = new Handler(Looper.getMainLooper(), new DrmMessageCallback());
        player = new VoicePlayer2(playbackCallback);
        progressRecorder = new ProgressRecorder();
        // The progress recorder is registered as a listener, so it sees every progress and state
        // event.
        listeners.add(progressRecorder);
        listeners.add(new NotificationPlayerListener());
        SleepTimer.getInstance().addListener(clockListener);
        Account.getInstance().addAccountChangeCallback(accountCallback);
    }

    public void stopPlayback() {
        // Set before the guide check, so fee replies and completion handling see the stop request
        // even when a pending guide keeps the player running.
        isStopRequested = true;
        try {
            if (guidePending) {
                return;
            }
            player.stop();
            stopService();
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.e(e);
        }
    }

    public static VoiceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addPlayerListener(BasePlayerListener listener) {
        // Listeners left at weight 1 get a fresh value from WeightComparator.nextId() first; a
        // TreeSet with a comparator rejects any element it ranks equal to one already present.
        if (listener.getWeight() == 1) {
            listener.setWeight(WeightComparator.nextId());
        }

        listeners.add(listener);
    }

    public synchronized void removePlayerListener(BasePlayerListener listener) {
        listeners.remove(listener);
    }

    @VersionCode(10800)
    private boolean isFeeChapter(ChapterBean chapter) {
        // False for a null chapter, an unset or empty fee list, or a different book.
        return chapter != null && feeBookId == chapter.mBookId && feeChapterIds != null
                && feeChapterIds.size() != 0 && feeChapterIds.contains(chapter.mChapterId);
    }

    @VersionCode(10800)
    public List<ChapterBean> getChapterList() {
        return chapterList;
    }

    public SleepTimer.ClockListener clockListener = new SleepTimer.ClockListener() {
        @Override
        public void clockTimer(long lave) {
        }

        // 时间结束,暂停语音播放
        @Override
        public void clockTimerFinish() {
            // Only pauses if the player is playing; a timer that runs out while paused changes
            // nothing.
            if (player.isPlaying()) {
                pause();
                APP.showToast("定时结束，关闭语音朗读");
            }
        }
    };

    public PlaybackCallback playbackCallback = new PlaybackCallback() {
        public int lastBookId = 0;
        public int lastChapterId = 0;

        @Override
        public void onPlayProgress(int progress, int position, int duration) {
            // 对于付费场景,正常播放和预览播放进行区分
            if (player.getPlayModeValue() == 1) {
                if (null != currentChapter && currentChapter.mDuration != 0) {
                    duration = currentChapter.mDuration;
                    progress = 100 * position / duration;
                }
            }

            currentChapter.mPosition = position;
            currentChapter.mDuration = duration;
            // percent is the 0..1 fraction that startPlay and FeePlayCallback use as a start
            // point.
            currentChapter.percent = position * 1.0f / duration;
            for (PlayerListener listener : listeners) {
                listener.onPlayPositionChanged(currentChapter, progress);
            }
        }

        @Override
        public void onBuffering(int duration) {
            DebugLog.log("onParepared");
            // Mode 0 takes the player's duration; mode 1 keeps the stored full-chapter duration,
            // so listeners are told the full length; other modes pass the value through.
            if (player.getPlayModeValue() == 0) {
                currentChapter.mDuration = duration;
            } else if (player.getPlayModeValue() == 1) {
                duration = currentChapter.mDuration;
            }

            for (PlayerListener listener : listeners) {
                listener.onMediaParepared(currentChapter, duration);
            }
        }

        @Override
        public void onStateChanged(int bufferingProgress) {
            currentChapter.mBufferingProgress = bufferingProgress;
            for (PlayerListener listener : listeners) {
                listener.onBufferingProgressChanged(currentChapter, bufferingProgress);
            }
        }

        @Override
        public void onSeek(int state) {
            // A play event is tracked once per chapter, when state 3 is first reported for a
            // book/chapter pair different from the last one tracked.
            if (state == 3) {
                if (lastBookId != currentChapter.mBookId
                        || lastChapterId != currentChapter.mChapterId) {
                    lastBookId = currentChapter.mBookId;
                    lastChapterId = currentChapter.mChapterId;
                    EventTracker.trackPlay(String.valueOf(lastBookId), 26, bookName);
                    String log = "state " + state + " bookID " + lastBookId + " chapID " + lastChapterId;
                }
            }
            updateState(VoiceManager.this, state);
        }

        @Override
        public void onError(Exception e) {
            notifyMediaError(VoiceManager.this, currentChapter.mBookId, currentChapter.mChapterId, e);
        }

        @Override
        public void onFinished() {
            // Auto-advance needs no pending stop request and a remaining duration minus position
            // under 1, e.g. position 120000 of 120000 qualifies.
            boolean allQueueDown = !isStopRequested && currentChapter != null
                    && currentChapter.mDuration - currentChapter.mPosition < 1;
            for (PlayerListener listener : listeners) {
                listener.onCompletion(currentChapter);
            }
            // Reports state 0 to listeners before deciding what plays next.
            onSeek(0);

            // In mode 1 the guide plays and the chapter's fraction is set to where the preview
            // ends (preview 120 of 600 gives 0.2). A fee request with code 8 is sent from there,
            // progress 20 is reported, and playback is marked paused with state 4.
            if (player.getPlayModeValue() == 1) {
                playGuide(VoiceManager.GUIDE_VOICE, false);
                if (null != currentChapter) {
                    currentChapter.percent = 1.0f * currentChapter.preAudioDuration / currentChapter.mDuration;
                    requestFeePlay(VoiceManager.this, currentChapter, currentChapter.percent, 8);
                    onPlayProgress((int) (currentChapter.percent * 100), currentChapter.preAudioDuration, currentChapter.mDuration);
                    pausePlay(VoiceManager.this, currentChapter.mBookId, currentChapter.mChapterId);
                }
            } else if (player.getPlayModeValue() == 0) {
                ChapterBean next = getNextChapterOf(currentChapter.mChapterId);
                if (next != null && allQueueDown) {
                    seekTo(next.mBookId, next.mChapterId, next.mType);
                    ProgressRecorder.saveProgress(next);
                } else {
                    // With no next chapter, an end guide plays only if the current chapter is the
                    // list's last entry: isEnd 1 picks the club-end guide, anything else the
                    // list-end guide.
                    if (next == null && chapterList != null && !chapterList.isEmpty()) {
                        ChapterBean lastH = chapterList.get(chapterList.size() - 1);
                        if (lastH != null) {
                            if (lastH.mChapterId == currentChapter.mChapterId) {
                                if (lastH.isEnd == 1) {
                                    playGuide(VoiceManager.GUIDE_CLUB_END, true);
                                } else {
                                    playGuide(VoiceManager.GUIDE_LIST_END, true);
                                }
                            }
                        }
                    }
                    stopService();
                }
            } else {
                stopService();
            }
        }
    };

    //停止播放播放完会调用这里
    public synchronized void stopService() {
        // Only sends the stop-foreground action to VoiceService; the player itself is not touched
        // here.
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stopforground");
        APP.getAppContext().startService(intent);
    }

    public synchronized void startForegroundService(Context context) {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.startforground");
        APP.getAppContext().startService(intent);
    }

    public final IAccountChangeCallback accountCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUser, String newUser) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(final String oldUser, final String newUser) {
            // Progress is handed over to the new account at once. The stop and the clearing of
            // chapter URLs and tokens are posted to the main handler, so no media URL or token
            // cached on a chapter bean under the old account is reused.
            if (progressRecorder != null) {
                progressRecorder.onAccountChanged(oldUser, newUser);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                    if (chapterList != null) {
                        for (ChapterBean bean : chapterList) {
                            bean.mMediaUrl = null;
                            bean.mToken = null;
                        }
                    }
                }
            });
            return false;
        }
    };

    public void clearChapters(int type, int bookId) {
        // Clears the list only when the current chapter belongs to the given book and type.
        if (currentChapter != null && currentChapter.mBookId == bookId
                && currentChapter.mType == type) {
            chapterList.clear();
        }
    }

    public int getPlayerPosition() {
        return player.getDataSourceType();
    }

    /**
     * Returns the live current chapter for the loaded book. Otherwise it parses the book's saved
     * play-task index JSON, giving null when the book isn't in the database or the file can't be
     * read or parsed.
     */
    public ChapterBean getBookChapter(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return currentChapter;
        }

        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        ChapterBean chapter = null;
        if (book != null) {
            try {
                String jsonString = FILE.read(DownloadFactory.getInstance()
                        .createPathProvider(book.mType).getPlayTaskIndexPath(bookId + ""));

                chapter = JSON.parseObject(jsonString, ChapterBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return chapter;
    }

    /**
     * Linear scan that returns the entry after the current chapter; null when there is no list or
     * current chapter, when the current chapter is last, or when it isn't in the list.
     */
    public ChapterBean getNextChapter() {
        if (chapterList != null && currentChapter != null) {
            boolean next = false;
            for (ChapterBean chapter : chapterList) {
                if (next) {
                    return chapter;
                }

                if (chapter.mChapterId == currentChapter.mChapterId) {
                    next = true;
                }
            }
        }
        return null;
    }

    /**
     * Same scan keyed by a chapter id, without needing a current chapter.
     */
    public ChapterBean getNextChapterOf(int chapterId) {
        if (chapterList == null) {
            return null;
        }
        boolean next = false;
        for (ChapterBean chapter : chapterList) {
            if (next) {
                return chapter;
            }

            if (chapter.mChapterId == chapterId) {
                next = true;
            }
        }
        return null;
    }

    /**
     * Returns playState only for the book that is loaded, 0 for any other.
     */
    public int getBookPlayState(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return playState;
        }
        return 0;
    }

    public int getChapterPlayState(int bookId, int chapterId) {
        if (currentChapter != null && currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId) {
            return playState;
        }
        return 0;
    }

    /**
     * Returns the entry just before the current chapter, or null when it is first; if the current
     * chapter id isn't in the list, the loop ends and the list's last entry is returned.
     */
    public ChapterBean getPrevChapter() {
        ChapterBean prevChapter = null;
        if (chapterList != null && currentChapter != null) {
            int chapterId = currentChapter.mChapterId;
            for (ChapterBean chapter : chapterList) {
                if (chapter.mChapterId == chapterId) {
                    return prevChapter;
                }
                prevChapter = chapter;
            }
        }
        return prevChapter;
    }

    @Override
    public int getStatus() {
        return playState;
    }

    /**
     * play() moves to the previous chapter and resume() to the next; both ignore rapid repeated
     * taps and do nothing at the matching end of the list.
     */
    @Override
    public void play() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        if (getPrevChapter() == null) {
            return;
        }
        playPrevChapter();
    }

    @Override
    public void resume() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        if (getNextChapter() == null) {
            return;
        }
        playNextChapter();
    }

    @Override
    public void pause() {
        // With no current chapter there is nothing to pause, so listeners are told playback was
        // cancelled instead.
        isStopRequested = true;
        if (currentChapter == null) {
            PlayFloatManager.getInstance().dismissed = false;
            cancelPlayback(currentBookId, currentChapterId);
        } else {
            player.pause();
        }
    }

    @Override
    public void stop() {
        isStopRequested = true;
        // The player is stopped only if the loaded book has a non-zero state; otherwise listeners
        // get a cancel. The foreground service is stopped in both cases.
        if (currentChapter != null && getBookPlayState(currentBookId) != 0) {
            player.stop();
        } else {
            PlayFloatManager.getInstance().dismissed = false;
            cancelPlayback(currentBookId, currentChapterId);
        }
        stopService();
    }

    @Override
    public void seekTo(int bookId, int chapterId, int type) {
        // Starts the chapter through playChapter, which sets percent -1, so it starts from its
        // saved progress.
        playChapter(bookId, chapterId, type, false);
    }

    @Override
    public ChapterBean getCurrentChapter() {
        return currentChapter;
    }

    @VersionCode(10600)
    public void setBookName(String bookName) {
        if (!StringUtil.isEmpty(bookName)) {
            this.bookName = bookName;
        }
    }

    public void reloadCurrentChapter(int bookId) {
        if (currentChapter != null && bookId == currentChapter.mBookId
                && player.getPlayModeValue() != 0) {
            doFeePlay(currentChapter, currentChapter.percent, 9);
        }
    }

    @VersionCode(10800)
    public void setFeeInfo(int bookId, List chapterIds) {
        this.feeBookId = bookId;
        this.feeChapterIds = chapterIds;
    }

    private boolean isCurrentChapter(int bookId, int chapterId) {
        return currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId;
    }

    public void setPauseDelay(int time) {
        player.setPauseDelay(time);
    }

    /**
     * Sets state 5 and tells each listener that fee data is loading for the chapter, reporting the
     * current chapter's state alongside.
     */
    public synchronized void notifyFeeLoading(ChapterBean chapter) {
        DebugLog.log("onLoadFeeTasker");
        playState = 5;

        for (PlayerListener listener : listeners) {
            listener.loadFeeTasker(chapter);
            if (player != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    public synchronized void notifyFeeLoaded(ChapterBean chapter) {
        DebugLog.log("onLoadFeeTaskerFinish");

        for (PlayerListener listener : listeners) {
            listener.loadFeeTaskerFinish(chapter);
        }
    }

    /**
     * playedKeys is bounded: once it holds more than 2000 entries the oldest is removed, so very
     * old chapters count as not played again.
     */
    public final int MAX_PLAYED = 2000;
    public CopyOnWriteArrayList<String> playedKeys = new CopyOnWriteArrayList<String>();

    /**
     * Returns the current chapter directly when it matches. Otherwise a linear search also records
     * the following chapter's id in mNextId, which doFeePlay sends with its request; the
     * current-chapter shortcut leaves mNextId as it was.
     */
    private ChapterBean findChapter(int bookId, int chapterId) {
        if (chapterList == null) {
            return null;
        }

        if (currentChapter != null && bookId == currentChapter.mBookId
                && chapterId == currentChapter.mChapterId) {
            return currentChapter;
        }

        for (int i = 0; i < chapterList.size(); i++) {
            ChapterBean chapter = chapterList.get(i);
            if (bookId == chapter.mBookId && chapterId == chapter.mChapterId) {
                i++;
                if (i < chapterList.size()) {
                    chapter.mNextId = chapterList.get(i).mChapterId;
                }
                return chapter;
            }
        }

        return null;
    }

    public void playChapter(int bookId, int chapterId, int type, boolean playFree) {
        // percent -1 tells startPlay to resume from saved progress; the playFree argument sets
        // needPlayFeeGuide, not the chapter's playFree flag.
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = bookId;
        chapter.mChapterId = chapterId;
        chapter.mType = type;
        chapter.percent = -1;
        chapter.needPlayFeeGuide = playFree;
        startPlay(chapter);
    }

    public void startPlay(ChapterBean chapter) {
        Activity currActivity = APP.getCurrActivity();
        // Playback never starts while the login or fee screen is in front.
        if (currActivity != null) {
            if (currActivity.getClass() == LoginActivity.class ||
                    currActivity.getClass() == ActivityFee.class) {
                return;
            }
        }
        try {
            // Any active text-to-speech session is released and its fragment closed; a failure
            // there is logged and does not stop playback.
            TtsManager.applyBehavior(BID.Source.menu);
            TtsManager.releaseCurrent();
            if (TTSPlayerFragment.instance != null) {
                TTSPlayerFragment.instance.finishWithoutAnimation();
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        startForegroundService(APP.getAppContext());

        if (chapterList == null) {
            chapterList = new ArrayList<ChapterBean>();
        }

        if (failedQualities == null) {
            failedQualities = new HashSet<Integer>();
        }
        // Quality retries count from zero for each new play request.
        failedQualities.clear();

        chapterType = chapter.mType;

        // percent -1 means resume: a current chapter already in state 3 is left alone. Otherwise
        // the fraction comes from saved progress, e.g. position 30000, seekBy 5000 and duration
        // 140000 give (35000*100/140000)*0.01 = 0.25.
        if (chapter.percent == -1) {
            if (isCurrentChapter(chapter.mBookId, chapter.mChapterId) && player.getState() == 3) {
                return;
            }

            chapter.percent = 0;
            ChapterBean book = getBookChapter(chapter.mBookId);
            if (book != null && book.mChapterId == chapter.mChapterId) {
                chapter.percent = (book.mPosition + chapter.seekBy) * 100.0f / book.mDuration * 0.01f;
            }

            // A saved position at or past the end restarts from 0, unless a relative seek was
            // requested, which pins it to 1.
            if (chapter.percent >= 1.0f) {
                chapter.percent = chapter.seekBy != 0 ? 1.0f : 0;
            }
        }

        chapterChanged = !isCurrentChapter(chapter.mBookId, chapter.mChapterId);
        boolean pausePlayer = false;
        // Switching chapters while the player is in state 1, 3 or 4 stops it; otherwise the player
        // is paused before local playback, unless it is in play mode 2.
        if ((player.getState() == 4
                || player.getState() == 3 || player.getState() == 1)
                && chapterChanged) {
            player.stop();
            pausePlayer = false;
        } else {
            if (player.getPlayModeValue() != 2) {
                pausePlayer = true;
            }
        }
        // An existing list entry is reused so its stored token, URL and durations survive; only
        // the request flags are copied from the new bean.
        ChapterBean ch = findChapter(chapter.mBookId, chapter.mChapterId);
        if (ch == null) {
            chapterList.add(chapter);
            ch = chapter;
        } else {
            ch.percent = chapter.percent;
            ch.checkNet = chapter.checkNet;
            ch.playFree = chapter.playFree;
            ch.needPlayFeeGuide = chapter.needPlayFeeGuide;
        }
        //根据是否切换章节，决定后续播放是否需要补语音。
        if (currentChapter != null
                && currentChapter.mBookId == chapter.mBookId
                && currentChapter.mChapterId != chapter.mChapterId) {
            // Moving to another chapter of the same book from an asset or fee chapter sets the
            // fee-guide request on the new chapter.
            if (currentChapter.isAsset() || isFeeChapter(currentChapter)) {
                ch.needPlayFeeGuide = true;
            }
        }

        ch.mFilePath = DownloadFactory.getInstance().createPathProvider(ch.mType)
                .getAudioFilePath(ch.mBookId + "", ch.mChapterId);

        if (!TextUtils.isEmpty(chapter.mBookName)) {
            bookName = chapter.mBookName;
        }

        isStopRequested = false;
        currentBookId = ch.mBookId;
        currentChapterId = ch.mChapterId;
        currentChapter = ch;
        // The start position comes from the stored duration, e.g. duration 120000 at 0.25 gives
        // 30000; a bean with no duration yet starts at 0.
        currentChapter.mPosition = (int) (ch.mDuration * ch.percent);

        onPlayTaskLoaded(ch);

        float percent;
        // Clearing playKey lets handleDrmError request a fresh token once for this play.
        playKey = null;
        int playerState = player.getState();
        // In play mode 1 with a known preview length, the fraction is rescaled to the preview
        // clip: 0.1 of a 600-unit chapter with a 120-unit preview gives 0.1*600/120 = 0.5.
        if (player.getPlayModeValue() == 1
                && ch.preAudioDuration != 0) {
            percent = ch.percent * ch.mDuration / ch.preAudioDuration;
        } else {
            percent = ch.percent;
        }

        // currentChapter is ch by now, so this test turns on the fraction and on the player state
        // read after any stop above; an in-range fraction in state 3 or 4 only seeks.
        if (isCurrentChapter(ch.mBookId, ch.mChapterId) && percent <= 1.0f
                && (playerState == 3 || playerState == 4)) {
            player.seekTo2(percent);
            return;
        }

        // 如果本地存在文件,首先播放本地音频文件
        if (FILE.isExist(ch.mFilePath) || !isNotPlayed(ch.mBookId, ch.mChapterId)) {
            // A local file, or a chapter already recorded as played, gets its token from the
            // stored asset bean. playFree picks source 2 instead of 1, and checkNet adds the Wi-Fi
            // prompt.
            if (pausePlayer) {
                player.pause();
            }
            chapterChanged = false;
            int source = 1;
            if (ch.playFree) {
                source = 2;
            }

            if (ch.checkNet) {
                playWithWifiCheck(currentChapter, ch.percent, source);
            } else {
                doResolvePlay(currentChapter, ch.percent, source);
            }
            return;
        }
        if (Device.getNetType() == -1) {//如果本地网络不存在，则直接停止当前章节。
            player.stop();
        } else {
            // With a network, a preview whose saved position is already past the preview length
            // stops the player, unless it is in mode 2.
            if (ch.isPreview && currentChapter.isPreview) {
                if (ch.preAudioDuration > 0
                        && currentChapter.percent * currentChapter.mDuration >= currentChapter.preAudioDuration) {
                    if (player.getPlayModeValue() != 2) {
                        player.stop();
                    }
                }
            }
        }
        player.clearListeners();
        chapterChanged = false;
        // 非 Wi-Fi 网络下先提示用户
        if (wifiPromptEnabled && Device.getNetType() != -1
                && Device.getNetType() != 3) {
            // wifiDialogShown blocks a second dialog while one is open. Confirming (callID 11)
            // with the checkbox ticked turns the prompt off and then requests fee data with code
            // 7; any other choice cancels playback.
            if (!wifiDialogShown) {
                dialogHelper = new ChoiceDialogHelper(
                        APP.getString(R.string.audio_play_no_wifi_tip),
                        APP.getString(R.string.no_reminding)
                );
                dialogHelper.showDialog(APP.getCurrActivity(), "",
                        APP.getString(R.string.cancel),
                        APP.getString(R.string.audio_dialog_right_btn), true,
                        new ChoiceDialogHelper.ChoiceChangeListener() {
                            @Override
                            public void ChangeData(boolean isCheck, int callID, Object obj) {
                                wifiDialogShown = false;
                                if (callID == 11) {
                                    setWifiPromptEnabled(VoiceManager.this, !isCheck);
                                    requestFeePlay(VoiceManager.this, currentChapter,
                                            currentChapter.percent, 7);
                                } else {
                                    PlayFloatManager.getInstance().dismissed = false;
                                    cancelPlay(VoiceManager.this, currentChapter.mBookId, currentChapter.mChapterId);
                                }
                            }
                        });
                wifiDialogShown = true;
            }
        } else {
            doFeePlay(ch, ch.percent, 7);
        }
    }

    /**
     * Return codes: -2 no chapter list, -1 no current chapter, 0 moved to the next chapter, 2 when
     * there is no next chapter and the list's last entry has isEnd 1, 1 otherwise. The service is
     * stopped in the last two cases.
     */
    public int playNextChapter() {
        if (chapterList == null || chapterList.isEmpty()) {
            return -2;
        }

        if (currentChapter == null) {
            return -1;
        }

        ChapterBean next = getNextChapterOf(currentChapter.mChapterId);
        if (next != null) {
            seekTo(next.mBookId, next.mChapterId, next.mType);
            ProgressRecorder.saveProgress(next);
            return 0;
        }
        stopService();
        ChapterBean lastH = chapterList.get(chapterList.size() - 1);
        if (lastH != null) {
            if (lastH.isEnd == 1) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Same codes as playNextChapter, without 2.
     */
    public int playPrevChapter() {
        if (chapterList == null || chapterList.isEmpty()) {
            return -2;
        }

        if (currentChapter == null) {
            return -1;
        }

        ChapterBean prev = getPrevChapter();
        if (prev != null) {
            seekTo(prev.mBookId, prev.mChapterId, prev.mType);
            ProgressRecorder.saveProgress(prev);
            return 0;
        }
        stopService();
        return 1;
    }

    /**
     * Skips the dialog when the file is local, the prompt is off, or the network type is -1 or 3;
     * confirming in the dialog resolves the play, and the ticked checkbox turns further prompts
     * off.
     */
    private void playWithWifiCheck(final ChapterBean chapter, final float percent, final int source) {
        final int bookId = chapter.mBookId;
        final int chapterId = chapter.mChapterId;

        String filePath = DownloadFactory.getInstance().createPathProvider(chapter.mType)
                .getAudioFilePath(bookId + "", chapterId);
        if (FILE.isExist(filePath) || !wifiPromptEnabled
                || Device.getNetType() == -1
                || Device.getNetType() == 3) {
            doResolvePlay(chapter, percent, source);
            return;
        }

        dialogHelper = new ChoiceDialogHelper(
                APP.getString(R.string.audio_play_no_wifi_tip),
                APP.getString(R.string.no_reminding)
        );

        dialogHelper.showDialog(APP.getCurrActivity(), "",
                APP.getString(R.string.cancel),
                APP.getString(R.string.audio_dialog_right_btn), true,
                new ChoiceDialogHelper.ChoiceChangeListener() {
                    @Override
                    public void ChangeData(boolean isCheck, int callID, Object obj) {
                        if (callID == 11) {
                            setWifiPromptEnabled(VoiceManager.this, !isCheck);
                            resolvePlay(VoiceManager.this, chapter, percent, source);
                        } else {
                            PlayFloatManager.getInstance().dismissed = false;
                            cancelPlay(VoiceManager.this, chapter.mBookId, chapter.mChapterId);
                        }
                    }
                });
    }

    /**
     * Fills token type, VIP code and quality from the chapter's stored asset bean, and fills token
     * and URL only where the chapter has none. Then a missing token goes to doFeePlay, a local
     * file plays from disk, a URL streams, and anything else goes to doFeePlay.
     */
    private void doResolvePlay(ChapterBean chapter, float percent, int request) {
        AlbumAssetBean assetBean = DownloadFactory.getInstance()
                .createFileManager(chapter.mType)
                .loadAssetBean(chapter.mBookId, chapter.mChapterId);

        notifyFeeLoading(chapter);
        if (assetBean != null) {
            tokenType = assetBean.mTokenType;
            vipCode = assetBean.mVipCode;
            quality = assetBean.mQuality;
            if (StringUtil.isEmpty(chapter.mToken)) {
                chapter.mToken = assetBean.mToken;
            }

            if (StringUtil.isNullOrEmpty(chapter.mMediaUrl)) {
                chapter.mMediaUrl = assetBean.mUrl;
            }
        }

        if (StringUtil.isEmpty(chapter.mToken)) {
            doFeePlay(chapter, percent, request);
            return;
        }
        if (FILE.isExist(chapter.mFilePath)) {
            player.play(chapter.mFilePath, chapter.mToken, percent);
            return;
        }
        if (!StringUtil.isNullOrEmpty(chapter.mMediaUrl)) {
            player.play(chapter.mMediaUrl, chapter.mToken, percent);
            return;
        }
        doFeePlay(chapter, percent, request);
    }

    private void doFeePlay(final ChapterBean chapter, final float percent, final int request) {
        // Listeners hear of the load through the main thread; the request itself is made from the
        // calling thread.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyFeeLoading(chapter);
            }
        });
        // FeePlayCallback keeps the chapter, request code and fraction; only code 7 gets the
        // preview and free-play handling in matchesFee.
        FeePlayCallback callback = new FeePlayCallback(this, chapter, request, percent);
        DownloadController.getInstance().requestPlay(chapter.mType, chapter.mBookId,
                chapter.mChapterId, "play", request,
                chapter.mNextId, callback, chapter.needPlayFeeGuide
        );
    }

    private void loadLocalMedia() {
        // Replays from the saved position with whatever token the chapter holds, e.g. 30000 of
        // 120000 gives 0.25; with no token, or neither file nor URL, nothing happens.
        float percent = currentChapter.mPosition * 100.0f / currentChapter.mDuration * 0.01f;
        if (StringUtil.isEmpty(currentChapter.mToken)) {
            return;
        }

        // 如果本地存在文件,首先播放本地音频文件
        if (FILE.isExist(currentChapter.mFilePath)) {
            player.play(currentChapter.mFilePath, currentChapter.mToken, percent);
            return;
        }
        if (!StringUtil.isNullOrEmpty(currentChapter.mMediaUrl)) {
            player.play(currentChapter.mMediaUrl, currentChapter.mToken, percent);
            return;
        }
    }

    private void addPlayedKey(int bookId, int chapterId, int status) {
        // Status 1 keys include the user name, so the chapter counts as played only for the
        // current account; other statuses use the bare book_chapter key.
        if (status == 1) {
            playedKeys.add(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId);
        } else {
            playedKeys.add(bookId + "_" + chapterId);
        }
        if (playedKeys.size() > MAX_PLAYED) {
            playedKeys.remove(0);
        }
    }

    private boolean isNotPlayed(int bookId, int chapterId) {
        return !playedKeys.contains(Account.getInstance().getUserName() + "_" + bookId + "_" +
                chapterId) && !playedKeys.contains(bookId + "_" + chapterId);
    }

    public void playOrSeek(ChapterBean chapter) {
        // With a chapter loaded, only the argument's seekBy is applied, as a relative seek; its
        // ids are not compared.
        if (currentChapter == null) {
            startPlay(chapter);
        } else {
            player.seekBy(chapter.seekBy);
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        player.setSpeed(speed);
    }

    /**
     * Handles message 412 from DrmTokenListener; other messages return false and fall through to
     * the Handler.
     */
    public class DrmMessageCallback implements Handler.Callback {

        public DrmMessageCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 412:
                    // Resume point as a fraction of the current chapter, e.g. 30000 of 120000
                    // gives 0.25.
                    final float percent = currentChapter.mPosition * 100.0f / currentChapter.mDuration * 0.01f;
                    // When PayManager.isAutoOrder reports true for the book, the dialog is skipped
                    // and fee data is re-requested with code 1 at once.
                    if (PayManager.isAutoOrder(getBookId(VoiceManager.this))) {
                        requestFeePlay(VoiceManager.this, currentChapter, percent, 1);
                        break;
                    }

                    Resources resources = APP.getAppContext().getResources();
                    boolean isLogin = false;
                    int status = 0;
                    String tips = resources.getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    // The Bundle values replace the default tip; a message without tip text (the
                    // server gave no msg) keeps the default text.
                    if (msg.getData() != null) {
                        String invalidMsg = msg.getData().getString("KEY_TOKEN_INVALID_MSG");
                        if (!StringUtil.isEmpty(invalidMsg)) {
                            tips = invalidMsg;
                        }
                        isLogin = msg.getData().getBoolean("KEY_TOKEN_UN_LOGIN");
                        status = msg.getData().getInt("KEY_DRM_STATUS");
                    }
                    ActivityBase activity = (ActivityBase) APP.getCurrActivity();
                    // Without a foreground activity the message is still consumed and no dialog
                    // appears.
                    if (activity == null) {
                        return true;
                    }

                    String button1 = resources.getString(R.string.btn_cancel);
                    String button2 = resources.getString(
                            isLogin ? R.string.btn_login : R.string.drm_error_dialog_positive);
                    String button3;
                    // Purchase mode is cleared for every dialog and set only for status 3. Status
                    // 1 adds the neutral button, status 3 leaves a single button and logs an
                    // exposure event, and any other status shows two buttons.
                    setDrmPurchase(VoiceManager.this, false);
                    if (1 == status) {
                        button3 = resources.getString(R.string.drm_error_dialog_neutral);
                    } else if (2 == status || 3 != status) {
                        button3 = "";
                    } else {
                        button2 = resources.getString(R.string.drm_error_dialog_single_btn);
                        setDrmPurchase(VoiceManager.this, true);
                        String chapterType = getChapterType(VoiceManager.this) == 27 ?
                                "knowledge_pay" : "treader";
                        Map<String, String> map = new ArrayMap<>();
                        map.put("page_type", "detail");
                        map.put("biz_type", chapterType);
                        map.put("page_key", String.valueOf(getBookId(VoiceManager.this)));
                        map.put("page_name", bookName);
                        map.put("cli_res_type", "expose");
                        map.put("cli_res_id", getTokenType(VoiceManager.this));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.showEvent(map, true, null);
                        button1 = "";
                        button3 = "";
                    }

                    activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int id, Object obj) {
                            // id 13 does nothing. Any id other than 11, or 11 in purchase mode,
                            // cancels playback, and the latter also logs a click. Otherwise 11
                            // deletes the temp audio file and re-requests fee data with code 1.
                            if (13 == id) {
                                return;
                            }
                            final Boolean trigger = id == 11;
                            if (false == trigger || true == isDrmPurchase(VoiceManager.this)) {
                                if (trigger && isDrmPurchase(VoiceManager.this)) {
                                    String chapterType = getChapterType(VoiceManager.this) == 27 ?
                                            "knowledge_pay" : "treader";
                                    Map<String, String> map = new ArrayMap<>();
                                    map.put("page_type", "detail");
                                    map.put("biz_type", chapterType);
                                    map.put("page_key", String.valueOf(getBookId(VoiceManager.this)));
                                    map.put("page_name", bookName);
                                    map.put("cli_res_type", "know");
                                    map.put("cli_res_id", getTokenType(VoiceManager.this));
                                    map.put("cli_res_name", "drm弹窗");
                                    BEvent.clickEvent(map, true, null);
                                }
                                PlayFloatManager.getInstance().dismissed = false;
                                cancelPlay(VoiceManager.this, getBookId(VoiceManager.this),
                                        getCurrentChapterId(VoiceManager.this));
                                return;
                            }

                            FILE.delete(DownloadFactory.getInstance().createPathProvider(
                                    getChapterType(VoiceManager.this)).getAudioTempPath(
                                    "" + getBookId(VoiceManager.this),
                                    getCurrentChapterId(VoiceManager.this)));
                            requestFeePlay(VoiceManager.this, currentChapter, percent, 1);
                        }
                    });
                    activity.getAlertDialogController().showDialog(APP.getCurrActivity(),
                            tips,
                            resources.getString(R.string.tts_dlg_restmind_title),
                            button1, button3, button2, true, false);
                    return true;

            }
            return false;
        }

    }

    /**
     * Returns true when the error is handled here, so notifyError skips listener errors and the
     * service stop. A matching playKey means a token was already answered for this chapter, so the
     * failure is reported and the temp file deleted. Error code 406 refreshes the DRM time and, on
     * success, reloads media. Anything else POSTs a new token request, unless resolveQuality gives
     * -1.
     */
    public boolean handleDrmError(ZLError error) {
        boolean retry = true;
        String key = currentBookId + "_" + currentChapterId + "_" + "play";
        if (playKey != null && playKey.equals(key)) {
            final String checkName = "bookClub";
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", String.valueOf(currentBookId));
            map.put("chapter_id", String.valueOf(currentChapterId));
            map.put("res_type", checkName);
            if (error != null) {
                map.put("scene_reason_code", String.valueOf(error.code));
                map.put("error_msg", error.toString());
            }
            map.put("scene_reason", String.valueOf(3));
            ReportLimiter.report(ReportEvent.OPEN_BOOK, map);
            retry = false;
            //删除缓存文件
            FILE.delete(DownloadFactory.getInstance().createPathProvider(chapterType)
                    .getAudioTempPath("" + currentBookId, currentChapterId));
        } else if (error != null && error.code == 406) {

            //请求时间，更新token
            final DRMHelper drmHelper = new DRMHelper();
            drmHelper.setListener(new SimpleCallback() {

                @Override
                public void onSuccess(String time) {
                    core.setMemTime(time);
                    aac.setMemTime(time);
                    getHandler(VoiceManager.this).post(new Runnable() {
                        @Override
                        public void run() {
                            reloadMedia(VoiceManager.this);
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    // If the time fetch fails, the device clock in seconds is passed instead.
                    aac.setPhoneCurtTime(System.currentTimeMillis() / 1000L);
                }
            });

            drmHelper.fetchTimeStamp();

        } else {
            int quality = resolveQuality(error);

            if (quality < 0) {
                return false;
            }
            HttpRequest2 request = new HttpRequest2();
            request.setEventListener(new DrmTokenListener(this, key, quality));
            // An empty token type falls back to "3", the field's initial value.
            if (StringUtil.isNullOrEmpty(tokenType)) {
                tokenType = "3";
            }

            StringBuilder urlBuilder = new StringBuilder(
                    URL.appendURLParam(URL.URL_VOICE_DRM));
            // 请求drm token
            urlBuilder.append("&resType=")
                    .append(currentChapter.mType);
            urlBuilder.append("&id=").append(currentBookId);
            urlBuilder.append("&programId=").append(currentChapterId);
            urlBuilder.append("&fromType=").append("single");
            urlBuilder.append("&type=").append(tokenType);
            if (!StringUtil.isEmpty(vipCode)) {
                urlBuilder.append("&vipCode=").append(vipCode);
            }
            urlBuilder.append("&plug=").append(PluginManager.getBookStoreVersion());
            // The body comes from FeeUrlBuilder for the chapter type, ids and chosen quality. The
            // URL carries the same ids plus the token type, the VIP code when non-empty and
            // PluginManager.getBookStoreVersion().
            byte[] body = FeeUrlBuilder.build(
                    currentChapter.mType, currentBookId,
                    currentChapterId, quality).getBytes();

            request.postBytesForString(urlBuilder.toString(), body);
        }
        return retry;
    }

    // 只处理类型 26 的音频:无错误时在两种音质间切换重试,有错误时读取本地文件中的音质
    private int resolveQuality(ZLError error) {
        if (26 != chapterType) {
            return 0;
        }
        int quality = 0;
        if (error == null) {
            // Once both 0 and 1 have been recorded since startPlay, -1 tells handleDrmError to
            // stop retrying.
            if (failedQualities.size() >= 2) {
                return -1;
            }
            // Any stored quality other than 0 yields 0; this.quality itself is not changed here.
            quality = 0 == this.quality ? 1 : 0;
            failedQualities.add(quality);
        } else {
            quality = this.quality;
            // A local file's AAC info, read into a 10 KiB buffer, is parsed as JSON for its
            // quality: a JSON without quality gives 0, and a read or parse failure keeps the
            // stored quality.
            if (FILE.isExist(currentChapter.mFilePath)) {
                byte[] buffer = new byte[10240];
                try {
                    int size = aac.getAacInfo(
                            currentChapter.mFilePath, buffer, 10 * 1024);
                    byte[] traits = new byte[size];
                    System.arraycopy(buffer, 0, traits, 0, size);
                    JSONObject json = new JSONObject(new String(traits));
                    quality = json.optInt("quality");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return quality;
    }

    /**
     * Static accessors that the helper classes in this package use to read and write the manager's
     * fields and call its private methods; each setter returns the value it stores.
     */
    public static String getVipCode(VoiceManager manager) {
        return manager.vipCode;
    }

    public static String setVipCode(VoiceManager manager, String vipCode) {
        manager.vipCode = vipCode;
        return vipCode;
    }

    public static int getBookId(VoiceManager manager) {
        return manager.currentBookId;
    }

    public static void cancelPlay(VoiceManager manager, int bookId, int chapterId) {
        manager.cancelPlayback(bookId, chapterId);
    }

    public static int getCurrentChapterId(VoiceManager manager) {
        return manager.currentChapterId;
    }

    public static int getChapterType(VoiceManager manager) {
        return manager.chapterType;
    }

    public static String getTokenType(VoiceManager manager) {
        return manager.tokenType;
    }

    public static String setTokenType(VoiceManager manager, String tokenType) {
        manager.tokenType = tokenType;
        return tokenType;
    }

    public static void notifyMediaError(VoiceManager manager, int bookId, int chapterId, Exception e) {
        manager.notifyError(bookId, chapterId, e);
    }

    public static TreeSet getListeners(VoiceManager manager) {
        return manager.listeners;
    }

    public static void updateState(VoiceManager manager, int state) {
        manager.updatePlayerState(state);
    }

    public static boolean isStopRequested(VoiceManager manager) {
        return manager.isStopRequested;
    }

    public static void pausePlay(VoiceManager manager, int bookId, int chapterId) {
        manager.cancelForPause(bookId, chapterId);
    }

    public static ProgressRecorder getProgressRecorder(VoiceManager manager) {
        return manager.progressRecorder;
    }

    public static boolean isDrmPurchase(VoiceManager manager) {
        return manager.drmPurchaseMode;
    }

    public static boolean setDrmPurchase(VoiceManager manager, boolean mode) {
        manager.drmPurchaseMode = mode;
        return mode;
    }

    public static void recordPlayed(VoiceManager manager, int bookId, int chapterId, int status) {
        manager.addPlayedKey(bookId, chapterId, status);
    }

    public static boolean setWifiPromptEnabled(VoiceManager manager, boolean enabled) {
        manager.wifiPromptEnabled = enabled;
        return enabled;
    }

    public static int setQuality(VoiceManager manager, int quality) {
        manager.quality = quality;
        return quality;
    }

    public static void requestFeePlay(VoiceManager manager, ChapterBean chapter, float percent, int request) {
        manager.doFeePlay(chapter, percent, request);
    }

    public static void resolvePlay(VoiceManager manager, ChapterBean chapter, float percent, int request) {
        manager.doResolvePlay(chapter, percent, request);
    }

    public static void reloadMedia(VoiceManager manager) {
        manager.loadLocalMedia();
    }

    public static Handler getHandler(VoiceManager manager) {
        return manager.handler;
    }

    public static String setPlayKey(VoiceManager manager, String playKey) {
        manager.playKey = playKey;
        return playKey;
    }

    /**
     * Play mode 2 always records state 4, yet listeners receive the incoming state; while
     * chapterChanged is set, no listener is notified.
     */
    private synchronized void updatePlayerState(int state) {
        if (player.getPlayModeValue() == 2) {
            playState = 4;
        } else {
            playState = state;
        }
        if (chapterChanged) {
            return;
        }

        for (PlayerListener listener : listeners) {
            listener.onPlayerStateChanged(currentChapter, bookName, state);
        }
    }

    /**
     * Resets to state 0 and tells each listener to cancel the given chapter; the state change is
     * sent only when a current chapter exists.
     */
    private synchronized void cancelPlayback(int bookId, int chapterId) {
        playState = 0;
        for (PlayerListener listener : listeners) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    /**
     * Like cancelPlayback, but records state 4 and leaves the floating player visible.
     */
    private synchronized void cancelForPause(int bookId, int chapterId) {
        playState = 4;
        PlayFloatManager.getInstance().dismissed = false;
        for (PlayerListener listener : listeners) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    /**
     * A DrmException whose error handleDrmError takes over returns early, leaving state 0 but
     * skipping listener errors and the service stop.
     */
    private synchronized void notifyError(int bookId, int chapterId, Exception e) {
        playState = 0;

        if (e instanceof DrmException) {
            DrmException drmException = (DrmException) e;
            if (drmException.getError() != null
                    && handleDrmError(drmException.getError().mZLError)) {
                return;
            }
        }

        for (PlayerListener listener : listeners) {
            listener.onMediaError(bookId, chapterId, e);
        }
        stopService();
    }

    /**
     * Marks the chapter as loading in DownloadController; when it equals the current chapter, that
     * chapter's position and duration are copied onto it before listeners are told.
     */
    private synchronized void onPlayTaskLoaded(ChapterBean chapter) {
        DownloadController.getInstance().setLoadingChapter(chapter.mBookId, chapter.mChapterId);
        if (currentChapter != null && currentChapter.equals(chapter)) {
            chapter.mPosition = currentChapter.mPosition;
            chapter.mDuration = currentChapter.mDuration;
        }

        for (PlayerListener listener : listeners) {
            listener.loadPlayTaskerFinish(chapter, bookName);
        }
    }

    public boolean hasNextChapter() {
        return getNextChapter() != null;
    }

    public boolean hasPrevChapter() {
        return getPrevChapter() != null;
    }

    public void flushProgress() {
        if (progressRecorder != null) {
            progressRecorder.flushHeartbeat();
        }
    }

    /**
     * chaptersLoaded is true only for a non-null, non-empty list; the list is stored as given, not
     * copied.
     */
    public void setChapterList(List chapters, String bookName) {
        this.chapterList = chapters;
        setBookName(bookName);

        this.chaptersLoaded = chapterList != null && chapterList.size() > 0;
    }

    public boolean isPlayingChapter(int bookId, int chapterId) {
        if (currentChapter == null) return false;
        if (currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId
                && getStatus() == 3) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasChapters() {
        return chaptersLoaded;
    }

    /**
     * Guide types 1 to 4 map to bundled asset URLs; any other type plays nothing but still clears
     * guidePending. The player is paused before the guide starts, and needPlayStoped is passed
     * through to playFileOrAsset.
     */
    public void playGuide(int playGuideType, boolean needPlayStoped) {
        if (player == null) {
            return;
        }
        String guideUrl = null;
        switch (playGuideType) {
            case GUIDE_VOICE:
                guideUrl = "asset://voice_guide";
                break;

            case GUIDE_LIST_END:
                guideUrl = "asset://guide_list_end";
                break;

            case GUIDE_CLUB_END:
                guideUrl = "asset://guide_club_end";
                break;

            case GUIDE_NEED_FEE:
                guideUrl = "asset://guide_need_fee";
                break;

            default:
                break;
        }
        guidePending = false;
        if (!StringUtil.isNullOrEmpty(guideUrl)) {
            player.pause();
            player.playFileOrAsset(guideUrl, needPlayStoped);
        }
    }
}
