/*
 * Reads a book aloud through a text-to-speech player object loaded from the "plugin_tts" plugin.
 * startPlayer loads the plugin class and initPlugin builds the player and hands it the inner
 * PlayListener. onInitComplete then applies the saved mode, speed, voice and volume and starts
 * playback. The player asks for text through onNeedMoreContent, which fetches position chunks from
 * the session, turns them into TTSContent with toTtsContents and pushes them back. onContentChange
 * and onSpeakProgress map spoken offsets to engine positions and update chapter state, the
 * notification and registered progress listeners. Audio focus, broadcast controls and timers feed
 * into pause, resume and stop. stopPlayback drops the player, and release unregisters every hook
 * the constructor added.
 */
package tts2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.EngineBaseCore;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.NewTTSService;
import com.torbedor.iReader.read.Tts.bean.TTSPosition;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.observable.PlayClockView;
import app.observable.TtsUtils;
import app.playback2.AudioPlayEntryUtils;
import app.plugin.dict.PluginBase;
import app.plugin.dict.PluginChecker;
import app.plugin.dict.PluginContext;
import pluginloader.PluginLoadListener;
import app.reader.AudioPlayHelper;
import app.reader.ReadCoverHelper;
import app.reader.util.ActivityTracker;
import app.reader.util.ForegroundListener;
import app.util.StringUtil;
import app.voice3.VoiceNotifier;
import app.voice3.VoicePlayer;
import ttsstate.PluginReadyCallback;
import ttsstate.TtsStateListener;
import event.EventTracker;
import readlog.ReadLogListener;

public class TtsManager2 implements android.media.AudioManager.OnAudioFocusChangeListener {
    /**
     * Static, so every instance and static caller sees the last status the player reported;
     * onStatusChange sets it first and release clears it to null.
     */
    public static TTSStatus currentStatus;
    public static final String LOCAL_PREFIX = "LOCAL_";
    public static final String SP_KEY_TTS_VERSION = "sp_key_tts_version";
    public static final String TAG = "TTS_Manager";
    /**
     * Assigned inside a Runnable handed to PluginRely.runOnUiThread from the constructor, and used
     * when registering and unregistering for media button events.
     */
    public ComponentName mediaButtonReceiver;
    public tts2.TtsManager readerHost;
    public EngineBaseCore engine;
    public BookItem book;
    public Context context;
    public boolean pluginInitialized;
    public boolean autoPlayNextChapter;
    public boolean needsVoiceReload;
    public ITtsPlay player;
    public TtsStateListener listener;
    /**
     * Pending start state; resetPending puts the index back to -1 and the three strings back to
     * null before any mode or voice change and before each start or stop.
     */
    public int pendingChapterIndex;
    public String pendingStartPos;
    public String pendingEndPos;
    public String pendingExtra;
    public String maleVoiceIds;
    public String femaleVoiceIds;
    public boolean onlineMode;
    /**
     * Capability bitmask reported by the plugin: 0x1 gates setVolume, 0x2 setVoice, 0x4 setSpeed,
     * 0x8 setPlayMode and 0x10 getSupplier. With flags 0x6, for example, only speed and voice
     * calls reach the player.
     */
    public int supportFlags;
    /**
     * The four voice arrays are used as parallel pairs: index i of an id array names the same
     * voice as index i of the matching name array. onInitComplete fills them from the player, or
     * loadVoiceConfig fills them by reflection.
     */
    public String[] voiceNamesOnline;
    public String[] voiceNamesLocal;
    public String[] voiceIdsLocal;
    public String[] voiceIdsOnline;
    public PluginContext platform;
    public AudioManager audioManager;
    public BroadcastReceiver controlReceiver;
    public TTSContent currentContent;
    /**
     * Set when a permanent focus loss arrives while there is no player or playback is paused;
     * requestAudioFocus2 asks for focus again only while this is true.
     */
    public boolean focusLost;
    public ReadLogListener statistics;
    /**
     * Tracks whether the statistics logger treats playback as running; handleStatusChange sets it
     * on Play and clears it on Pause, so repeated Play or Pause events do not restart the timers.
     */
    public boolean playing;
    /**
     * Marks a pause caused by a transient focus loss, so regaining focus resumes only that pause
     * and never one the user made.
     */
    public boolean resumeOnFocus = false;
    /**
     * Single object registered with the player for both status and progress callbacks; it works on
     * the host's book state (readState) and session (catalogState).
     */
    public class PlayListener implements ITtsPlayListener, ITtsPlayProgressListener {
        public tts2.TtsSession readState = null;
        public tts2.TtsController catalogState = null;

        /**
         * Refreshes the notification; scheduleProgressUpdate posts it 100 ms after the latest
         * status change.
         */
        public Runnable progressTask = new Runnable() {
            @Override
            public void run() {
                updateNotificationInfo();
            }
        };

        /**
         * The host's bookState and ttsSession references are taken once here, so later
         * replacements on the host are not seen by this listener.
         */
        public PlayListener() {
            readState = readerHost.bookState;
            catalogState = readerHost.ttsSession;
        }

        /**
         * Checks that the configured local voice is in ids and the configured online voice is in
         * the second array (onInitComplete passes the online ids). A value that is missing, or a
         * null array, is replaced by the "##_##_##" placeholder, which resolveVoice later maps to
         * the first voice of the active mode. Example: with ids {"a","b"} and mTTSVoiceL "c",
         * mTTSVoiceL becomes the placeholder.
         */
        private void validateVoices(String[] ids, String[] names, Config_Read cfg) {
            String current = cfg.mTTSVoiceL;
            boolean found = false;

            if (ids != null) {
                for (String id : ids) {
                    if (id.equals(current)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                cfg.mTTSVoiceL = "##_##_##"; // default voice
            }

            found = false;
            current = cfg.mTTSVoiceO;
            if (names != null) {
                for (String id : names) {
                    if (id.equals(current)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                cfg.mTTSVoiceO = "##_##_##";
            }
        }

        /**
         * End-of-book handling: reports load state 0, applies the status-bar behavior and tells
         * any visible player fragment that its clock has finished.
         */
        private void onPlaybackFinished() {
            if (listener != null) {
                listener.onLoadState(0);
            }
            tts2.TtsManager.applyBehavior(BID.Behavior.statusbar);
            TTSPlayerFragment fragment = TTSPlayerFragment.instance;
            if (fragment != null) {
                fragment.onClockFinished();
            }
        }

        /**
         * Drives the statistics timers on the main handler. Play restarts a 180000 ms (3 minute)
         * periodic report and cancels the 60000 ms idle timer. A Play that arrives while playing
         * is still true does not call statistics.close. Pause, only on a change from playing,
         * swaps the periodic timer for the 60 s idle timer and pauses the logger. Stop finishes
         * the logger only if playing was true.
         */
        private void handleStatusChange(TTSStatus status) {
            try {
                switch (status) {
                    case Play:
                        if (!playing) {
                            if (statistics != null) statistics.close();
                        }
                        IreaderApplication.getInstance().getMainHandler().removeCallbacks(stopTimeoutTask);
                        IreaderApplication.getInstance().getMainHandler().removeCallbacks(playTimeoutTask);
                        // The 180000 ms delay matches the interval playTimeoutTask uses to post
                        // itself again.
                        IreaderApplication.getInstance().getMainHandler().postDelayed(playTimeoutTask, 180000);
                        playing = true;
                        break;
                    case Pause:
                        if (playing) {
                            playing = false;
                            IreaderApplication.getInstance().getMainHandler().removeCallbacks(playTimeoutTask);
                            IreaderApplication.getInstance().getMainHandler().removeCallbacks(stopTimeoutTask);
                            IreaderApplication.getInstance().getMainHandler().postDelayed(stopTimeoutTask, 60000);
                            if (statistics != null) statistics.pause();
                        }
                        break;
                    case Stop:
                        if (statistics != null && playing) {
                            statistics.finish(true);
                        }
                        break;
                    default: break;
                }
            } catch (Exception e) {
                com.torbedor.iReader.tools.LOG.e(e);
            }
        }

        /**
         * Removing the callback before posting merges a burst of status changes into a single
         * notification update 100 ms after the last one.
         */
        private void scheduleProgressUpdate() {
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(progressTask);
            IreaderApplication.getInstance().getMainHandler().postDelayed(progressTask, 100);
        }

        /**
         * Callback for chunks that arrive while reading on. Content replaces what is queued and
         * plays it. A progress report pauses the player and reports status 4 to VoicePlayer. An
         * error shows the message, or a generic failure toast, unless the type equals defaultRate,
         * then stops without recording and saves the current position.
         */
        public TtsCallback createPlayCallback() {
            return new TtsCallback() {
                @Override
                public void onContent(JNIPositionContent[] raw) {
                    if (raw == null) return;
                    List<TTSContent> contents = toTtsContents(raw);
                    if (contents.isEmpty()) {
                        return;
                    }

                    APP.hideProgressDialog();

                    if (player != null) {
                        // The order is cancel, push, focus, play: discard what is queued, queue
                        // the new chunk, ask for focus again only if an earlier permanent loss set
                        // focusLost, then start.
                        cancelPlayback(true);
                        player.pushContent(contents);
                        requestAudioFocus2();
                        player.play();
                    }
                }

                @Override
                public void onProgress(int percent, int pos) {
                    pausePlayer();
                    VoicePlayer.getInstance().updateStatus(4, true);
                }

                @Override
                public void onError(int type, String msg, Object extra) {
                    if (type != TtsCallback.defaultRate) {
                        if (msg != null && msg.length() > 0) {
                            APP.showToast(msg);
                        } else {
                            PluginRely.showToast(R.string.str_tts_failed);
                        }
                    }
                    stopPlayer(BID.Behavior.notRecord, true);
                    tts2.TtsManager.saveCurrent();
                }

                @Override
                public void onFinish() {
                    cancelPlayback(true);
                }
            };
        }

        /**
         * Callback used by goToPosition. Unlike the reading-on callback, a null player, null data
         * or a chunk list with no usable text goes to onError(0, "", null). Errors here stop the
         * player without saving the position. Success reports load state 3, and onFinish pauses
         * and reports load state 1.
         */
        public TtsCallback createPrefetchCallback() {
            return new TtsCallback() {
                @Override
                public void onContent(JNIPositionContent[] raw) {
                    if (raw == null || player == null) {
                        onError(0, "", null);
                        return;
                    }
                    List<TTSContent> contents = toTtsContents(raw);
                    if (contents.isEmpty()) {
                        onError(0, "", null);
                        return;
                    }

                    APP.hideProgressDialog();

                    if (player != null) {
                        cancelPlayback(true);
                        player.pushContent(contents);
                        requestAudioFocus2();
                        player.play();
                    }

                    if (listener != null) {
                        listener.onLoadState(3);
                    }
                }

                @Override
                public void onProgress(int percent, int pos) {
                    pausePlayer();
                    VoicePlayer.getInstance().updateStatus(4, true);
                }

                @Override
                public void onError(int type, String msg, Object extra) {
                    if (type != TtsCallback.defaultRate) {
                        if (msg != null && msg.length() > 0) {
                            APP.showToast(msg);
                        } else {
                            PluginRely.showToast(R.string.str_tts_failed);
                        }
                    }
                    LOG.E("TTS-MSG", "onFail:" + type + ":" + msg);
                    stopPlayer(BID.Behavior.notRecord, true);
                }

                @Override
                public void onFinish() {
                    pausePlayer();
                    if (listener != null) {
                        listener.onLoadState(1);
                    }
                }
            };
        }

        /**
         * Jumps reading to a position. It needs the plugin initialized and an engine. Without a
         * player it stores the position as the book path and starts the plugin; onNeedMoreContent
         * later reads that path when the new player asks for its first text. With a player it
         * fetches two chunks at and after the position and feeds them to the prefetch callback.
         */
        public void goToPosition(String position, boolean resolveWithTtsPosition) {
            if (!isPluginInitialized() || engine == null) return;
            if (listener != null) {
                listener.onLoadState(1);
            }

            if (player == null) {
                readState.setBookPath(position);
                startPlayer(null);
                return;
            }

            TtsCallback callback = createPrefetchCallback();
            String resolved = position;
            // When asked to resolve, the start is moved to posStart of the first engine chunk
            // returned for the position, so reading begins at a chunk boundary and not mid-text.
            if (resolveWithTtsPosition) {
                ZLError error = new ZLError();
                JNIPositionContent[] fetched = engine.getTTSContent(position, error);
                if (fetched != null && fetched.length > 0) {
                    resolved = fetched[0].posStart;
                }
            }
            JNIPositionContent[] chunk = readerHost.ttsSession.getTtsContent(resolved, LoadDirction.next_here, 2, callback);
            // A null result ends the call here; the synchronous chunks are only logged and passed
            // to the callback when present.
            if (chunk == null) return;
            for (JNIPositionContent item : chunk) {
                com.torbedor.iReader.tools.LOG.E("tts_plug", String.format("goToPosition::%s", item.content));
            }
            callback.onContent(chunk);
        }

        public void jumpToPosition(String position) {
            goToPosition(position, false);
        }

        public void jumpToPositionAndResolve(String position) {
            goToPosition(position, true);
        }

        /**
         * Computes the reading percentage within a cached window of text around bookPath. The
         * window holds one chunk before and one at or after the position, keyed by the hash of
         * each posStart, with the running character offset. Example: chunk lengths 40, 60 (back)
         * and 50, 30 (forward) give offsets 0, 40, 100, 150 and lastIndex 180. At the first
         * forward chunk with scale 0.5, totalLen is 25 and size is 125, so ratio is
         * pagesToMillis(125) * 100 / pagesToMillis(180).
         */
        public void syncProgress(String bookPath, float scale) {
            if (bookPath == null) return;
            if (readState != null) {
                readState.setBookPath(bookPath);
            }

            int posHash = bookPath.hashCode();
            boolean needsRebuild = false;
            boolean refreshSpan = true;
            tts2.TtsSession bookState = readerHost.bookState;
            // Rebuild only when there is no cache or the position is not one of its keys; a hit
            // keeps refreshSpan false so listeners know the window is unchanged.
            if (bookState.positionCache == null || !bookState.positionCache.positions.containsKey(posHash)) {
                needsRebuild = true;
                // Cleared before the fetch so a null pack, which returns below, leaves no stale
                // window behind.
                bookState.positionCache = null;

                JNIPositionContent[] forwardPack = readerHost.ttsSession.getTtsContent(bookPath, LoadDirction.next_here, 1, null);
                JNIPositionContent[] backPack = readerHost.ttsSession.getTtsContent(bookPath, LoadDirction.pre, 1, null);
                JNIPositionContent[] pack = TtsUtils.concatArrays(backPack, forwardPack);
                if (pack == null) return;

                bookState.positionCache = bookState.new PositionCache();
                bookState.positionCache.positions = new LinkedHashMap<>(pack.length);
                bookState.positionCache.lastIndex = 0;

                for (JNIPositionContent item : pack) {
                    bookState.positionCache.positions.put(item.posStart.hashCode(), Pair.create(item, bookState.positionCache.lastIndex));
                    bookState.positionCache.lastIndex += item.content.length();
                }
                // firstIndex holds the converted total length of the window and serves as the
                // denominator of the percentage.
                bookState.positionCache.firstIndex = TtsUtils.pagesToMillis(bookState.positionCache.lastIndex);
                if (forwardPack == null) {
                    needsRebuild = true;
                } else {
                    // bookPath was not a cache key, so after a rebuild progress is measured from
                    // the first forward chunk instead.
                    posHash = forwardPack[0].posStart.hashCode();
                    needsRebuild = false;
                }
            } else {
                refreshSpan = false;
            }

            // Only reached with needsRebuild still true when nothing lay forward; progress then
            // pins to the end of the last cached chunk by using scale 1.0.
            if (needsRebuild && bookState.positionCache.positions.size() > 0) {
                Map.Entry<Integer, android.util.Pair<JNIPositionContent, Integer>> entry =
                        TtsUtils.lastEntry(bookState.positionCache.positions);
                if (entry != null) {
                    posHash = entry.getKey();
                    scale = 1.0f;
                }
            }

            if (bookState.positionCache != null && bookState.positionCache.positions.containsKey(posHash)) {
                // A zero total would divide by zero, so no progress is reported for an empty
                // window.
                if (bookState.positionCache.firstIndex != 0) {
                    // The scaled offset is clamped to [0, chunk length]; scale 1.2 on a
                    // 50-character chunk gives 50, not 60.
                    int totalLen = Math.min(Math.max(0, Math.round(scale *
                            bookState.positionCache.positions.get(posHash).first.content.length())),
                            bookState.positionCache.positions.get(posHash).first.content.length());
                    bookState.positionCache.size = totalLen + bookState.positionCache.positions.get(posHash).second;
                    bookState.positionCache.version = TtsUtils.pagesToMillis(bookState.positionCache.size);
                    float ratio = bookState.positionCache.version * 100.0f / bookState.positionCache.firstIndex;
                    if (progressListeners != null) {
                        for (tts2.TtsListener listenerItem : progressListeners.values()) {
                            listenerItem.onProgress(ratio, bookState.positionCache.version,
                                    bookState.positionCache.firstIndex, refreshSpan);
                        }
                    }
                }
            }
        }

        @Override
        public void onContentComplete(TTSContent content) {
            // no-op
        }

        /**
         * Called when the player moves to another content unit. Reference comparison with
         * currentContent skips the same object reported twice. A new unit saves its start as the
         * read position and reports zero progress. On the main thread it then asks the book
         * listener whether the range crosses a page (a result of 2 sets acrossPage), marks the
         * range and stores start and end on readState.
         */
        @Override
        public void onContentChange(final TTSContent content) {
            if (content == null) return;
            LOG.E("tts_plug", String.format("onContentChange:%s", content.mContent));
            if (engine == null) return;

            if (content != currentContent) {
                TTSPosition position = (TTSPosition) content.mPos;
                LOG.E("tts_plug::pos", String.format("saveCurtInstanceBean:%s %s", content.mContent, position.positionStart));
                tts2.TtsManager.updateReadPosition(position.positionStart);
                onSpeakProgress(content, 0.0f);

                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        TTSPosition insideState = (TTSPosition) content.mPos;
                        if (readState.listener != null) {
                            insideState.acrossPage = readState.listener.onResult(
                                    insideState.positionStart, insideState.positionEnd, insideState.positionStart) == 2;
                        }
                        if (readState.listener != null) {
                            readState.listener.onPositionChanged(
                                    insideState.positionStart, insideState.positionEnd, true);
                            LOG.E("addTTSMark", String.format("onContentChange:%s %s %s",
                                    content.mContent, insideState.positionStart, insideState.positionEnd));
                        }
                        readState.chapterFile = insideState.positionStart;
                        readState.tokenFile = insideState.positionEnd;
                    }
                });
            }
            // Updated after the main-thread work is posted, so the next call compares against this
            // unit.
            currentContent = content;
        }

        @Override
        public void onError(ErrorCode code) {
            APP.showToast("error:" + code.name());
        }

        /**
         * Success copies the plugin's voice lists and flags, then finishes on the main handler,
         * since the player may have been stopped in the meantime. If onlineMode is set and
         * getNetType returns -1, playback stops. A config in mode 1 with net -1 falls back to
         * local mode and the local voice. Otherwise the configured mode and voice are used. Both
         * paths fill in a missing voice display name from the parallel arrays.
         */
        @Override
        public void onInitComplete(boolean success, int supportFlags, String[] localIds, String[] localNames,
                                   String[] onlineIds, String[] onlineNames) {
            if (success) {
                LOG.E("tts_plug", "onInitComplete");
                TtsManager2.this.supportFlags = supportFlags;
                TtsManager2.this.voiceIdsLocal = localIds;
                TtsManager2.this.voiceIdsOnline = onlineIds;
                TtsManager2.this.voiceNamesLocal = localNames;
                TtsManager2.this.voiceNamesOnline = onlineNames;

                loadVoiceGenders();
                refreshOnlineMode();

                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) {
                            initInProgress = false;
                            APP.showToast(R.string.tts_tip_init_tts_fail);
                            APP.hideProgressDialog();
                            return;
                        }

                        int net = Device.getNetType();
                        if (onlineMode && net == -1) {
                            APP.showToast("离线语音升级中，请联网使用在线语音");
                            stopPlayback(BID.Behavior.notRecord);
                            return;
                        }

                        TaskMgr.getInstance().addFeatureTask(10);

                        Config_Read cfg = ConfigMgr.getInstance().getReadConfig();
                        // Runs before setVoice so a voice absent from the plugin lists is already
                        // the placeholder that resolveVoice can map.
                        validateVoices(localIds, onlineIds, cfg);

                        initStatistics();
                        if (listener != null) {
                            listener.onPlayerReady();
                        }

                        // Before TTS starts, the other audio paths are shut down: the book
                        // listener's onStop, the voice notifier, the audio player and the
                        // subscribe notification service.
                        if (readerHost.bookState.listener != null) {
                            readerHost.bookState.listener.onStop();
                        }

                        VoiceNotifier.getInstance().dismiss();
                        AudioPlayHelper.quitPlayer();
                        PluginRely.startService(0x1, context, null, "com.torbedor.ireader.subscribe.clearnotification");

                        if (cfg.mTTSMode == 1 && net == -1) {
                            switchToLocalMode();
                            if (listener != null) {
                                listener.onInitStage(0);
                            }

                            setPlayMode(0);
                            setSpeed(cfg.mTTSSpeed);
                            setVoice(cfg.mTTSVoiceL);
                            setVolume(100);
                            LOG.E("tts_plug", "onInitComplete::play");
                            player.play();

                            // A failed media button registration is ignored so that focus and the
                            // notification are still set up.
                            try {
                                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                            } catch (Exception ignored) {
                            }
                            audioManager.requestAudioFocus(TtsManager2.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            showNotificationInfo();

                            if (TextUtils.isEmpty(cfg.mTTSNameL)) {
                                for (int idx = 0; idx < voiceIdsLocal.length; ++idx) {
                                    if (voiceIdsLocal[idx].equals(cfg.mTTSVoiceL)) {
                                        cfg.mTTSNameL = voiceNamesLocal[idx];
                                        cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
                                        break;
                                    }
                                }
                            }
                        } else {
                            String voiceId = cfg.mTTSMode == 0 ? cfg.mTTSVoiceL : cfg.mTTSVoiceO;
                            String voiceName = cfg.mTTSMode == 0 ? cfg.mTTSNameL : cfg.mTTSNameO;
                            setPlayMode(cfg.mTTSMode);
                            setSpeed(cfg.mTTSSpeed);
                            setVoice(voiceId);
                            setVolume(100);
                            player.play();

                            try {
                                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                            } catch (Exception e) {
                                com.torbedor.iReader.tools.LOG.e(e);
                            }
                            audioManager.requestAudioFocus(TtsManager2.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            showNotificationInfo();

                            if (TextUtils.isEmpty(voiceName)) {
                                String[] candidates = cfg.mTTSMode == 0 ? voiceIdsLocal : voiceIdsOnline;
                                for (int idx = 0; idx < candidates.length; ++idx) {
                                    if (candidates[idx].equals(voiceId)) {
                                        if (cfg.mTTSMode == 0) {
                                            cfg.mTTSNameL = voiceNamesLocal[idx];
                                            cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
                                        } else {
                                            cfg.mTTSNameO = voiceNamesOnline[idx];
                                            cfg.changeTTSVoiceNameOnlineTo(cfg.mTTSNameO);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                // A failed init stops and reports only when a player exists.
                if (player != null) {
                    stopPlayback(BID.Behavior.notRecord);
                    APP.showToast(R.string.tts_tip_init_tts_fail);
                }
            }
            // Runs on the calling thread right after posting, so the flag and dialog are cleared
            // before the posted setup has run.
            initInProgress = false;
            APP.hideProgressDialog();
        }

        /**
         * The player asks for more text; the work is posted to the main handler. With no current
         * content, reading starts at the stored book path and includes that position (next_here).
         * Backward requests start from the unit's posStart with pre; forward ones start from its
         * posEnd with next. An empty path pauses the player. Content with id "IGNORE_TTS_CANCEL"
         * gets no callback. Chunks returned at once are pushed directly.
         */
        @Override
        public void onNeedMoreContent(final LoadDirction direction, final TTSContent content) {
            IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (engine == null || player == null) return;
                    String path;
                    LoadDirction dir = direction;
                    if (content == null) {
                        dir = LoadDirction.next_here;
                        path = readState.getBookPath();
                    } else {
                        path = dir == LoadDirction.pre ? ((TTSPosition) content.mPos).positionStart :
                                ((TTSPosition) content.mPos).positionEnd;
                        dir = dir == LoadDirction.pre ? dir : LoadDirction.next;
                    }
                    if (path == null || path.isEmpty()) {
                        player.pause();
                        return;
                    }

                    boolean ignoreCancel = content != null && "IGNORE_TTS_CANCEL".equals(content.mId);
                    final TtsCallback callback = ignoreCancel ? null : createPlayCallback();
                    JNIPositionContent[] chunk = catalogState.getTtsContent(path, dir, 2, callback);
                    if (chunk != null) {
                        List<TTSContent> contents = toTtsContents(chunk);
                        if (!contents.isEmpty()) {
                            player.pushContent(contents);
                            // Dropping the cached window makes the next syncProgress rebuild it
                            // around the new text.
                            readState.positionCache = null;
                        }
                    }
                }
            });
        }

        /**
         * Maps a fraction of the current unit to an engine position. The status is checked again
         * on the main thread because it can change before the Runnable runs. Example: with 20
         * characters, progress 0.5 gives index 10, and 1.0 gives round(20) = 20, clamped to 19. A
         * change of chapter or catalog index makes the engine go to that position.
         */
        @Override
        public void onSpeakProgress(final TTSContent content, final float progress) {
            if (content == null || content.mContent == null) return;
            if (getCurrentStatus() != TTSStatus.Play) return;
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (content == null) return;
                    if (getCurrentStatus() != TTSStatus.Play) return;

                    int absIndex = Math.min(Math.max(0, Math.round(progress * content.mContent.length())),
                            content.mContent.length() - 1);
                    String position = engine.convertPosition(((TTSPosition) content.mPos).positionStart, absIndex);
                    if (position == null || position.isEmpty()) return;
                    int chapterIdx = engine.getPositionChapterIndex(position);
                    int catalogIdx = engine.getPositionCatalogIndex(position);
                    boolean changeCatalog = catalogIdx != readState.getCatalogIndex();
                    boolean changeChapter = chapterIdx != readState.getChapterIndex();
                    readState.setPosition(position, chapterIdx, catalogIdx);

                    if (changeCatalog || changeChapter) {
                        engine.onGotoPosition(position);
                    }

                    // A new catalog entry notifies listeners, refreshes the notification and
                    // reports the chapter start to the session.
                    if (changeCatalog) {
                        if (progressListeners != null) {
                            for (tts2.TtsListener listenerItem : progressListeners.values()) {
                                listenerItem.onChapterChanged(catalogIdx);
                            }
                        }
                        showNotificationInfo();
                        readerHost.ttsSession.reportChapterStart(catalogIdx);
                    }

                    // A new chapter reports event 24 for the book unless
                    // ReadCoverHelper.isZeroType matches its id, then notifies listeners with the
                    // chapter index.
                    if (changeChapter) {
                        if (readState != null && readState.bookSource != null && readState.bookSource.getBookItem() != null) {
                            BookItem book = readState.bookSource.getBookItem();
                            if (!ReadCoverHelper.isZeroType(book.mBookID)) {
                                EventTracker.reportBookEvent(String.valueOf(book.mBookID), 24, book.mName);
                            }
                        }
                        if (progressListeners != null) {
                            for (tts2.TtsListener listenerItem : progressListeners.values()) {
                                listenerItem.onStatusChanged(chapterIdx);
                            }
                        }
                    }

                    TTSPosition insideState = (TTSPosition) content.mPos;
                    syncProgress(insideState.positionStart, progress);
                    // The page-crossing callback fires once per unit: hasAcrossPage becomes true
                    // only when the listener returns 3, after which it is not asked again.
                    if (readState.listener != null && insideState.acrossPage && !insideState.hasAcrossPage) {
                        insideState.hasAcrossPage = readState.listener.onResult(
                                insideState.positionStart, insideState.positionEnd, position) == 3;
                    }

                    // End detection: while sInitialized is set and the converted offset reaches
                    // the window total, the flag is cleared. On the last catalog entry that ends
                    // playback; otherwise autoPlayNextChapter is armed. With the flag clear and
                    // autoPlayNextChapter armed, an offset of 0 ends playback and disarms it.
                    if (tts2.TtsManager.sInitialized) {
                        if (readState.positionCache.version >= readState.positionCache.firstIndex) {
                            tts2.TtsManager.sInitialized = false;
                            if (readState.getCatalogIndex() == readState.bookSource.getChapterCount() - 1) {
                                onPlaybackFinished();
                            } else {
                                autoPlayNextChapter = true;
                            }
                        }
                    } else if (autoPlayNextChapter && readState.positionCache.version == 0) {
                        autoPlayNextChapter = false;
                        onPlaybackFinished();
                    }
                }
            });
        }

        /**
         * The static status is stored first so code running from the calls below reads the new
         * value. Stop is not broadcast here because stopPlayback sends its own Stop broadcast with
         * the close-float flag.
         */
        @Override
        public void onStatusChange(TTSStatus status) {
            setCurrentStatus(status);
            if (APP.getAppContext() != null && status != TTSStatus.Stop) {
                broadcastPlayStatus(status, false);
            }

            handleStatusChange(status);
            if (listener != null) {
                listener.onStatusChanged(status);
            }
            if (readState.listener != null) {
                readState.listener.onStatusChanged(status);
            }

            scheduleProgressUpdate();
        }
    }

    public boolean initInProgress;
    public PlayListener playListener;
    /**
     * Keyed by owner so each owner has one listener; release sets it to null, after which
     * registration and lookup do nothing.
     */
    public Map<Object, tts2.TtsListener> progressListeners = new HashMap<>(2);
    public final ForegroundListener downloadCallback;
    public final PluginRely.ProxyAlarmClockCallback clockTimerCallback;
    public final Runnable stopTimeoutTask;
    public final Runnable playTimeoutTask;
    public final IAccountChangeCallback accountCallback;

    /**
     * Creates the statistics timers, account, foreground and sleep-clock callbacks and the
     * broadcast receiver, and registers each with its source; release removes every one of them.
     */
    public TtsManager2(Context context, EngineBaseCore zlReader, BookItem book, tts2.TtsManager host) {
        pluginInitialized = false;
        pendingStartPos = null;
        pendingEndPos = null;
        pendingExtra = null;
        pendingChapterIndex = -1;
        initInProgress = false;
        clockTimerCallback = new PluginRely.ProxyAlarmClockCallback() {
            @Override
            public void clockTimer(long time) {
            }

            // When the sleep timer ends during playback, the clock choice is reset and the menu
            // behavior is applied.
            @Override
            public void clockTimerFinish() {
                if (tts2.TtsManager.isPlaying()) {
                    PlayClockView.resetSelection();
                    tts2.TtsManager.applyBehavior(BID.Behavior.menu);
                }
            }
        };
        // Fires 60 s after a pause with no new Play: reports, then finishes the logger without an
        // immediate flush.
        this.stopTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (statistics != null) {
                    statistics.report("停止之后一定时间未播放，触发上传");
                    flushStatisticsState(false);
                }
            }
        };
        // While playing it reports every 180 s, passing 9 as the count threshold, and posts itself
        // again only while the status is still Play.
        this.playTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (statistics != null) {
                    reportChapterProgress(9);
                    if (isInStatus(TTSStatus.Play)) {
                        IreaderApplication.getInstance().getMainHandler().postDelayed(playTimeoutTask, 180000);
                    }
                }
            }
        };
        this.accountCallback = new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldName, String newName) {
                return false;
            }

            @Override
            public boolean onAfterAccountChange(String oldName, String newName) {
                onAccountChanged(oldName, newName);
                return false;
            }
        };

        this.engine = zlReader;
        this.book = book;
        this.context = context;
        readerHost = host;
        this.playListener = new PlayListener();

        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
                }
            });
            registerControlReceiver(context);
        }

        Account.getInstance().addAccountChangeCallback(accountCallback);
        // Both app foreground and background transitions flush statistics with threshold 5.
        downloadCallback = new ForegroundListener() {
            @Override
            public void onForeground() {
                reportChapterProgress(5);
            }

            @Override
            public void onBackground() {
                reportChapterProgress(5);
            }
        };
        ActivityTracker.getInstance().addListener(downloadCallback);

        PluginRely.addClockTimerCallback(clockTimerCallback);
    }

    /**
     * Wraps each id in brackets and joins them: ["a","b"] becomes "[a][b]"; a null or empty list
     * gives null.
     */
    private String joinVoiceIds(List<String> ids) {
        if (ids == null || ids.size() <= 0) return null;
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            sb.append("[" + id + "]");
        }
        return sb.toString();
    }

    /**
     * Re-requests focus only after a permanent loss recorded while paused; in every other case the
     * earlier request still holds.
     */
    private void requestAudioFocus2() {
        if (focusLost) {
            focusLost = false;
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * When needsVoiceReload is set, the saved local voice is applied again before focus is
     * requested and playback resumes; exceptions are logged.
     */
    public void resumePlayer() {
        try {
            if (player != null) {
                if(needsVoiceReload){
                    needsVoiceReload = false;
                    setVoice(ConfigMgr.getInstance().getReadConfig().mTTSVoiceL);
                }
                requestAudioFocus2();
                player.resume();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Chapter skip from the notification. Fast repeat taps are ignored, and nothing happens on the
     * last catalog entry: with 10 chapters, index 9 returns early.
     */
    private void seekNext() {
        if (PluginRely.inQuickClick()) return;
        if (readerHost != null && readerHost.ttsSession != null && readerHost.bookState != null) {
            if (readerHost.bookState.getCatalogIndex() >= readerHost.bookState.bookSource.getChapterCount() - 1) {
                return;
            }
            String nextPos = readerHost.ttsSession.getNextChapterPosition();
            if (nextPos == null) return;
            speak(nextPos);
        }
    }

    /**
     * Backward chapter skip; index 0 has no previous chapter.
     */
    private void seekPrevious() {
        if (PluginRely.inQuickClick()) return;
        if (readerHost != null && readerHost.ttsSession != null && readerHost.bookState != null) {
            if (readerHost.bookState.getCatalogIndex() <= 0) return;
            String prevPos = readerHost.ttsSession.getPrevChapterPosition();
            if (prevPos == null) return;
            speak(prevPos);
        }
    }

    /**
     * Sent over LocalBroadcastManager, so only receivers inside this app get the status code and
     * close-float flag.
     */
    private void broadcastPlayStatus(TTSStatus status, boolean closeFloat) {
        Intent intent = new Intent();
        intent.setAction("broadcast_play_status");
        intent.putExtra("broadcast_cur_play_status", TtsUtils.getStatusCode(status));
        intent.putExtra("broadcast_tts_close_float", closeFloat);
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    private void clearNotification() {
        Intent intent = new Intent(context, NewTTSService.class);
        intent.setAction("com.torbedor.ireader.tts.clearnotification");
        context.startService(intent);
    }

    /**
     * Only the "##_##_##" placeholder is mapped, to the first id of the active mode (1 online, 0
     * local). Other ids, null, a different mode or an empty list return the input unchanged.
     */
    private String resolveVoice(String voiceId) {
        if (voiceId == null || !voiceId.equals("##_##_##")) {
            return voiceId;
        }
        int mode = ConfigMgr.getInstance().getReadConfig().mTTSMode;
        if (mode == 1) {
            return voiceIdsOnline != null && voiceIdsOnline.length > 0 ? voiceIdsOnline[0] : voiceId;
        }
        if (mode == 0) {
            return voiceIdsLocal != null && voiceIdsLocal.length > 0 ? voiceIdsLocal[0] : voiceId;
        }
        return voiceId;
    }

    public static void saveVoiceVersion(String version) {
        SPHelper.getInstance().setString(SP_KEY_TTS_VERSION, version);
    }

    /**
     * Builds the full notification through NewTTSService. The remote cover URL is used only for a
     * non-zero book id. hasPre and hasNext follow the same bounds as seekPrevious and seekNext.
     */
    private void showNotificationInfo() {
        String chapterName = engine.getChapterNameCur();
        String bookName = book.mName;
        String localCover = book.mCoverPath;
        String remoteCover = book.mBookID != 0 ? URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.mBookID) : "";
        Intent intent = new Intent(context, NewTTSService.class);
        intent.setAction("com.torbedor.ireader.tts.shownotification");
        intent.putExtra("title", bookName);
        intent.putExtra("message", chapterName);
        intent.putExtra("coverpath", localCover);
        intent.putExtra("coverurl", remoteCover);
        intent.putExtra("status", getStatusCode());
        if (readerHost != null && readerHost.bookState != null && readerHost.bookState.bookSource != null) {
            intent.putExtra("hasPre", readerHost.bookState.getCatalogIndex() > 0);
            intent.putExtra("hasNext", readerHost.bookState.getCatalogIndex() < readerHost.bookState.bookSource.getChapterCount() - 1);
        }
        context.startService(intent);
    }

    /**
     * Ends a plugin loading attempt. Without a callback it starts the plugin page with the plugin
     * download path; with one it reports ready.
     */
    private void onPluginResult(PluginReadyCallback callback) {
        initInProgress = false;
        APP.hideProgressDialog();
        if (callback == null) {
            String[] paths = {FileDownloadConfig.getDownloadFullPath("plugin_tts")};
            Plugin.startPlugin(APP.getCurrActivity(), paths);
            return;
        }
        callback.onReady();
    }

    /**
     * Drops the player and tears down its audio hooks. The notification stays when the reason is
     * audio focus or an audio entry state exists. The Stop broadcast asks to close the float only
     * for the status-bar reason. Unregister and abandon failures are logged.
     */
    private void stopPlayback(BID.Behavior reason) {
        resetPending();
        if (player != null) {
            player.stop();
            // Only this write is guarded by the instance lock.
            synchronized (this) {
                player = null;
            }
            if (listener != null) {
                listener.onStopped();
            }
            if (reason != BID.Behavior.audioFoucs && AudioPlayEntryUtils.mEntryState == null) {
                clearNotification();
            }
            broadcastPlayStatus(TTSStatus.Stop, reason == BID.Behavior.statusbar);

            if (audioManager != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                    audioManager.abandonAudioFocus(this);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    public static TTSStatus getCurrentStatus() {
        return currentStatus;
    }

    public static TTSStatus setCurrentStatus(TTSStatus status) {
        currentStatus = status;
        return currentStatus;
    }

    /**
     * 3 while playing, 4 in every other state, including no player.
     */
    private int getStatusCode() {
        return isInStatus(TTSStatus.Play) ? 3 : 4;
    }

    /**
     * The parameter is used as a count threshold: while playing, the logger is flushed and
     * finished once getCount(2, bookId) reaches it.
     */
    private void reportChapterProgress(int chapterIndex) {
        if (statistics == null) return;
        if (playing && isInStatus(TTSStatus.Play)) {
            statistics.flush();
            if (statistics.getCount(2, this.book.mBookID) >= chapterIndex) {
                statistics.finish(false);
            }
        }
    }

    private void unregisterControlReceiver() {
        try {
            context.unregisterReceiver(controlReceiver);
            controlReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private String getString(int resId) {
        return APP.getString(resId);
    }

    private void updateNotificationInfo() {
        String chapterName = engine.getChapterNameCur();
        String bookName = book.mName;
        Intent intent = new Intent(context, NewTTSService.class);
        intent.setAction("com.torbedor.ireader.tts.updatenotification");
        intent.putExtra("title", bookName);
        intent.putExtra("message", chapterName);
        intent.putExtra("status", getStatusCode());
        if (readerHost != null && readerHost.bookState != null && readerHost.bookState.bookSource != null) {
            intent.putExtra("hasPre", readerHost.bookState.getCatalogIndex() > 0);
            intent.putExtra("hasNext", readerHost.bookState.getCatalogIndex() < readerHost.bookState.bookSource.getChapterCount() - 1);
        }
        try {
            context.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Closes the logger, then finishes it with the given flush flag.
     */
    private void flushStatisticsState(boolean flushNow) {
        ReadLogListener stats = statistics;
        if (stats != null) {
            stats.close();
            statistics.finish(flushNow);
        }
    }

    /**
     * Does nothing unless maleVoiceIds or femaleVoiceIds already has text. It then builds a
     * separate plugin instance to read its male and female id lists by reflection. Any failure is
     * swallowed and leaves the old strings.
     */
    private void loadVoiceGenders() {
        if (!StringUtil.hasText(maleVoiceIds) && !StringUtil.hasText(femaleVoiceIds)) {
            return;
        }
        PluginBase pluginChecker = (PluginChecker) PluginFactory.createPlugin("plugin_tts");
        if (!pluginChecker.isInstall(0.0, false)) return;
        try {
            PluginContext pc = new PluginContext("plugin_tts");
            IPlug plugin = (IPlug) pc.getAPPContext().getClassLoader().loadClass(pluginChecker.getPluginInfo().className).newInstance();
            plugin.setPlatform(pc);
            List<String> maleList = (List<String>) Util.getField(plugin, "VOICES_ID_MALE");
            List<String> femaleList = (List<String>) Util.getField(plugin, "VOICES_ID_FEMALE");
            maleVoiceIds = joinVoiceIds(maleList);
            femaleVoiceIds = joinVoiceIds(femaleList);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces any earlier receiver first, so two calls never leave two registrations; a first
     * call with no receiver just logs the unregister failure. Play with no player restores the
     * saved position and starts the plugin. Play with a player toggles pause and resume. Unplug
     * only pauses, the next and previous media keys move by sentence, the chapter actions skip
     * chapters, and screen-on refreshes the notification.
     */
    private void registerControlReceiver(final Context context) {
        unregisterControlReceiver();
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (player == null && ((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action) || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    tts2.TtsManager tm = tts2.TtsManager.getInstance();
                    if (tm != null) {
                        TTSSaveBean bean = TtsUtils.getSavedBean();
                        if (bean != null) {
                            tts2.TtsManager.getInstance().bookState.setBookPath(bean.getCurPositon());
                        }
                        startPlayer(null);
                    }
                } else if (player != null && ((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action) || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    TTSStatus status = player.getStatus();
                    if (status == TTSStatus.Play) {
                        player.pause();
                    } else if (status == TTSStatus.Pause) {
                        resumePlayer();
                    }
                } else if (player != null && (APP.getPackageName() + "com.torbedor.iReader.tts.exit").equals(action)) {
                    stopPlayer(BID.Behavior.statusbar, true);
                } else if (player != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
                    TTSStatus status = player.getStatus();
                    if (status == TTSStatus.Play) {
                        player.pause();
                    }
                } else if (player != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
                    player.nextSentence();
                } else if (player != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
                    player.preSentence();
                } else if (player != null && (APP.getPackageName() + "com.torbedor.iReader.tts.pre").equals(action)) {
                    seekPrevious();
                } else if (player != null && (APP.getPackageName() + "com.torbedor.iReader.tts.next").equals(action)) {
                    seekNext();
                } else if ("android.intent.action.SCREEN_ON".equals(action)) {
                    showNotificationInfo();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
        filter.addAction("com.torbedor.iReader.mediabutton.unpluged");
        filter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.playmedia");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.pre");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.next");
        filter.addAction("android.intent.action.SCREEN_ON");

        try {
            context.registerReceiver(controlReceiver, filter);
        } catch (Throwable t) {
            LOG.e(t);
        }
    }

    /**
     * Creates the logger once, keyed by book id and the catalog index of the engine's current
     * chapter; an existing logger is kept.
     */
    private void initStatistics() {
        if (statistics == null && engine != null && tts2.TtsManager.getInstance() != null &&
                tts2.TtsManager.getInstance().bookState != null && tts2.TtsManager.getInstance().bookState.bookSource != null) {
            int catalogIndex = tts2.TtsManager.getInstance().bookState.bookSource.toCatalogIndex(engine.getChapIndexCur());
            statistics = new ReadLogListener(2, tts2.TtsManager.getInstance().bookState.bookSource.getBookItem().mBookID, catalogIndex);
        }
    }

    /**
     * Creates the player from the plugin class. A missing app context discards the new player and
     * returns false. The platform must be set before init, and the progress listener is set before
     * init so callbacks during init have a receiver.
     */
    private boolean initPlugin(PluginContext context, Class<?> clazz) {
        if (clazz == null) return false;
        try {
            LOG.E("tts_plug", "initTTSPlugin");
            player = (ITtsPlay) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            LOG.e(e);
            return false;
        }
        IPlug plugin = (IPlug) player;
        if (context.getAPPContext() == null) {
            player = null;
            return false;
        }
        plugin.setPlatform(context);

        if (listener != null) {
            listener.onPluginLoaded(clazz.getName());
        }

        player.setPlayProgressListener(playListener);
        player.init(playListener);
        pluginInitialized = true;
        return true;
    }

    public boolean isPluginInitialized() {
        return pluginInitialized;
    }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    public boolean hasPlayer() {
        return player != null;
    }

    /**
     * Pause counts as playing here; only Stop, another status or no player gives false.
     */
    public boolean isPlaying() {
        if (player == null) return false;
        return player.getStatus() == TTSStatus.Play || player.getStatus() == TTSStatus.Pause;
    }

    public boolean isInStatus(TTSStatus status) {
        return player != null && status == player.getStatus();
    }

    public boolean isPlayerReady() {
        return player != null;
    }

    public void showInitProgress() {
        if (initInProgress) {
            APP.showProgressDialog(getString(R.string.tts_plg_init_progress));
        }
    }

    public void nextSentence2() {
        if (player != null) {
            player.nextSentence();
        }
    }

    /**
     * Only for a real account switch after a successful login: the old session is flushed, a new
     * one is created, then the shared manager instance is released.
     */
    public void onAccountChanged(String oldAccount, String newAccount) {
        if (statistics != null && PluginRely.isLoginSuccess() && oldAccount != null && !oldAccount.equals(newAccount)) {
            flushStatisticsState(true);
            statistics = null;
            initStatistics();
            tts2.TtsManager.releaseInstance();
        }
    }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    public void previousSentence() {
        if (player != null) {
            player.preSentence();
        }
    }

    public void syncReadProgress() {
        if (readerHost != null && readerHost.bookState.getPositionKeyOrDefault() != null) {
            playListener.syncProgress(readerHost.bookState.getPositionKeyOrDefault(), 0.0f);
        }
    }

    /**
     * Teardown in order: restore the reading listener, clear the static status and pending file,
     * stop playback, then remove the account callback, timers, clock callback, foreground listener
     * and receiver. It also clears the notification, the state listener and the progress
     * listeners.
     */
    public void release() {
        TtsEventListener listener = readerHost.bookState.listener;
        if (listener != null) {
            listener.onStart();
        }
        currentStatus = null;
        tts2.TtsManager.setPendingFile(null);
        stopPlayer(BID.Behavior.menu, true);
        Account manager = Account.getInstance();
        manager.removeAccountChangeCallback(accountCallback);
        IreaderApplication.getInstance().getMainHandler().removeCallbacks(playTimeoutTask);
        IreaderApplication.getInstance().getMainHandler().removeCallbacks(stopTimeoutTask);
        PluginRely.removeClockTimerCallback(clockTimerCallback);
        tts2.TtsManager.sInitialized = false;
        ActivityTracker.getInstance().removeListener(downloadCallback);
        unregisterControlReceiver();
        clearNotification();
        setListener(null);
        if (this.progressListeners != null) {
            this.progressListeners.clear();
            this.progressListeners = null;
        }
    }

    public void reloadChapter(int chapterIndex) {
        if (engine != null) {
            engine.reloadChapterByCatalogIndex(chapterIndex);
        }
    }

    /**
     * Dialog results: 1 returns, 11 goes to onPluginResult, and any other button calls startPlayer
     * with the same callback.
     */
    public void showUpdateDialog(final PluginReadyCallback callback) {
        String title = getString(R.string.tts_dlg_restmind_title);
        String message = getString(R.string.tts_dlg_has_update_message);
        AlertDialogController dialog = new AlertDialogController();
        dialog.setListenerResult((which, msg) -> {
            if (which == 1) return;
            if (which == 11) {
                onPluginResult(callback);
            } else {
                startPlayer(callback);
            }
        });
        dialog.showDialog(APP.getCurrActivity(), message, title, R.array.alert_btn_tip_update_tts, true);
    }

    public void setEngine(EngineBaseCore zlReader) {
        this.engine = zlReader;
    }

    public void cancelPlayback(boolean discardPending) {
        if (player != null) {
            player.cancel(discardPending);
        }
    }

    public void markInitInProgress() {
        initInProgress = true;
    }

    public void switchToLocalMode() {
        ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(0);
    }

    /**
     * A null listener removes the owner's entry; a null owner, or calls after release, do nothing.
     */
    public void registerListener(Object owner, tts2.TtsListener listenerItem) {
        if (owner == null) return;
        if (this.progressListeners == null) return;
        if (listenerItem != null) {
            this.progressListeners.put(owner, listenerItem);
        } else {
            this.progressListeners.remove(owner);
        }
    }

    /**
     * isOnlineMode is called by reflection because ITtsPlay does not declare it; failures keep the
     * old value.
     */
    public void refreshOnlineMode() {
        try {
            if (player != null) {
                Method method = Util.getMethod(player.getClass(), "isOnlineMode");
                if (method != null) {
                    method.setAccessible(true);
                    onlineMode = (boolean) method.invoke(player);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void setListener(TtsStateListener listenerItem) {
        this.listener = listenerItem;
    }

    public void resetPending() {
        pendingChapterIndex = -1;
        pendingStartPos = null;
        pendingEndPos = null;
        pendingExtra = null;
    }

    /**
     * Any non-zero mode turns the player's mode flag on; mode 1 and mode 5 behave the same.
     */
    public void setPlayMode(int mode) {
        if (player != null && (supportFlags & 0x8) == 0x8) {
            resetPending();
            player.setTTSMode(mode != 0);
            if (listener != null) {
                listener.onModeChanged(mode);
            }
        }
    }

    public void setSpeed(int speed) {
        if (player != null && (supportFlags & 0x4) == 0x4) {
            player.setSpeed(speed);
        }
    }

    public void setVoice(String voiceId) {
        if (player != null && (supportFlags & 0x2) == 0x2) {
            try {
                resetPending();
                String resolved = resolveVoice(voiceId);
                player.setVoice(resolved);
            } catch (Throwable t) {
                LOG.e(t);
            }
        }
    }

    public int getChapterVersion(int chapterIndex) {
        return engine != null ? engine.getChapterVersionId(chapterIndex) : -1;
    }

    public void setVolume(int volume) {
        if (player != null && (supportFlags & 0x1) == 0x1) {
            player.setVolume(volume);
        }
    }

    /**
     * Returns the current catalog item's id plus one (id 4 gives 5), 0 with no engine and -1 when
     * the item is not a ChapterItem.
     */
    public int getCurrentChapterIndex() {
        if (engine == null) return 0;
        Object catalogItem = engine.getCatalogItemCur();
        return catalogItem instanceof ChapterItem ? ((ChapterItem) catalogItem).getId() + 1 : -1;
    }

    public String getFemaleVoiceIds() {
        return femaleVoiceIds;
    }

    public String[] getLocalVoiceIds() {
        return voiceIdsLocal;
    }

    public String[] getLocalVoiceNames() {
        return voiceNamesLocal;
    }

    /**
     * Loads the plugin only when there is no player and reuses one PluginContext across attempts.
     * Every failure path ends in onPluginResult. onPluginReady builds the player, whose
     * onInitComplete later starts playback.
     */
    public void startPlayer(PluginReadyCallback callback) {
        resetPending();
        TtsUtils.clearLastPlayInfo();
        if (player == null) {
            PluginChecker pluginChecker = new PluginChecker("plugin_tts");
            if (platform == null) {
                platform = new PluginContext("plugin_tts");
            }
            pluginChecker.load(platform, new PluginLoadListener() {
                @Override
                public void onNotInstalled() {
                    com.torbedor.iReader.tools.LOG.E("tts_plug", "onPlugingNotInstalled");
                    String path = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                    if (FileDownloadManager.getInstance().getTask(path) != null) {
                        onPluginResult(callback);
                    } else {
                        onPluginResult(callback);
                    }
                }

                @Override
                public void onNotSupport() {
                    com.torbedor.iReader.tools.LOG.E("tts_plug", "onPluginNotSupport");
                    onPluginResult(callback);
                }

                @Override
                public void onFailed() {
                    com.torbedor.iReader.tools.LOG.E("tts_plug", "onPluginFailed");
                    onPluginResult(callback);
                }

                @Override
                public void onLoading() {
                    if (callback == null) return;
                    APP.showProgressDialog(getString(R.string.tts_plg_init_progress));
                }

                @Override
                public void onLoaded() {
                    APP.hideProgressDialog();
                }

                @Override
                public void onPluginReady(Class<?> clazz) {
                    com.torbedor.iReader.tools.LOG.E("tts_plug", "startTTSPlayer");
                    boolean ok = initPlugin(platform, clazz);
                    if (!ok) {
                        initInProgress = false;
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                    }
                }

                @Override
                public void onCanceled() {
                    initInProgress = false;
                    APP.hideProgressDialog();
                }
            });
        }
    }

    public String getMaleVoiceIds() {
        return maleVoiceIds;
    }

    /**
     * Before Marshmallow, a playing player is paused before it is stopped.
     */
    public void stopPlayer(BID.Behavior reason, boolean closePanel) {
        if (player != null) {
            if (isInStatus(TTSStatus.Play) && TtsUtils.isPreMarshmallow()) {
                pausePlayer();
            }
            stopPlayback(reason);
        }
    }


    /**
     * Returns posStart of the first TTS chunk of the chapter after catalogIndex, or "" when there
     * is no engine or no chunk.
     */
    public String getNextChapterStart(int catalogIndex) {
        if (engine == null) return "";
        String chapterPrefix = engine.getNextChapterPosition(catalogIndex, false);
        JNIPositionContent[] content = engine.getTTSContent(chapterPrefix, LoadDirction.next_here.ordinal(), 1, 2, false, null);
        return content != null && content.length > 0 ? content[0].posStart : "";
    }

    /**
     * Entries that are null or have empty text are dropped, so a non-empty input can still give an
     * empty list; null or empty input gives Collections.emptyList.
     */
    public List<TTSContent> toTtsContents(JNIPositionContent[] positions) {
        if (positions == null || positions.length <= 0) {
            return Collections.emptyList();
        }
        List<TTSContent> ret = new ArrayList<>();
        for (JNIPositionContent position : positions) {
            if (position != null && !TextUtils.isEmpty(position.content)) {
                TTSPosition ttsPosition = new TTSPosition(position.posStart, position.posEnd);
                TTSContent ttsContent = new TTSContent(ttsPosition, position.content);
                ret.add(ttsContent);
            }
        }
        return ret;
    }

    public String[] getOnlineVoiceIds() {
        return voiceIdsOnline;
    }

    public String[] getOnlineVoiceNames() {
        return voiceNamesOnline;
    }

    /**
     * 0 unless the player exists and flag 0x10 is set.
     */
    public int getSupplier() {
        return player != null && (supportFlags & 0x10) == 0x10 ? player.getSupplier() : 0;
    }

    public int getContentHash(String text) {
        return engine != null ? engine.getContentStrHash(text) : -1;
    }

    /**
     * Focus changes are handled on the main thread. A transient loss pauses only active playback
     * and marks it for resume. A permanent loss stops unless paused. Gain resumes only a pause
     * caused by a transient loss.
     */
    @Override
    public void onAudioFocusChange(final int focus) {
        Runnable focusTask = new Runnable() {
            @Override
            public void run() {
                switch (focus) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (isInStatus(TTSStatus.Play)) {
                            resumeOnFocus = true;
                            player.pause();
                        }
                        return;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // A paused session or no player is not stopped; focusLost makes the next
                        // resume or play request focus again.
                        if (player != null && !isInStatus(TTSStatus.Pause)) {
                            stopPlayer(BID.Behavior.audioFoucs, true);
                        } else {
                            focusLost = true;
                        }
                        return;
                    case AudioManager.AUDIOFOCUS_GAIN:
                       if (isInStatus(TTSStatus.Pause) && resumeOnFocus) {
                            resumeOnFocus = false;
                            resumePlayer();
                        }
                        return;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    default:
                }
            }
        };
        IreaderApplication.getInstance().runOnMainThread(focusTask);
    }

    public tts2.TtsListener getRegisteredListener(Object owner) {
        if (owner == null) return null;
        if (this.progressListeners == null) return null;
        return this.progressListeners.get(owner);
    }

    public TTSStatus getPlayerStatus() {
        return player != null ? player.getStatus() : null;
    }

    /**
     * Maps the configured voice name to an index string. An online match at i gives i + 2; a local
     * match at i gives i + online count + 2. Example: 3 online voices and a match at local index 0
     * give "5". With no match the name itself is returned.
     */
    public String resolveVoiceIndex() {
        int mode = ConfigMgr.getInstance().getReadConfig().mTTSMode;
        String voiceName = mode == 0 ? ConfigMgr.getInstance().getReadConfig().mTTSNameL : ConfigMgr.getInstance().getReadConfig().mTTSNameO;
        int voiceIndex = -1;
        for (int idx = 0; idx < voiceNamesOnline.length; ++idx) {
            if (!StringUtil.isEmpty(voiceName) && voiceName.equals(voiceNamesOnline[idx])) {
                voiceIndex = idx;
                break;
            }
        }
        if (voiceIndex >= 0) {
            voiceIndex += 2;
            return String.valueOf(voiceIndex);
        }
        for (int idx = 0; idx < voiceNamesLocal.length; ++idx) {
            if (voiceNamesLocal[idx].equals(voiceName)) {
                voiceIndex = idx;
                break;
            }
        }
        if (voiceIndex >= 0) {
            return String.valueOf(voiceIndex + voiceNamesOnline.length + 2);
        }
        return voiceName;
    }

    public void speak(String pos) {
        playListener.jumpToPosition(pos);
    }

    public void speakFromLocation(String pos) {
        playListener.jumpToPositionAndResolve(pos);
    }

    /**
     * Fills the voice lists without a running player. Once all four arrays are present it only
     * refreshes online mode. Otherwise it builds a plugin instance and reads its voice fields,
     * gender lists, FLAG_SUPPORT and isOnlineMode by reflection, stopping silently at the first
     * failure.
     */
    public void loadVoiceConfig() {
        if (voiceIdsLocal != null && voiceIdsOnline != null && voiceNamesLocal != null && voiceNamesOnline != null) {
            refreshOnlineMode();
            return;
        }
        PluginBase pluginChecker = (PluginChecker) PluginFactory.createPlugin("plugin_tts");
        if (!pluginChecker.isInstall(0.0, false)) return;
        PluginContext pc = new PluginContext("plugin_tts");
        Context appContext = pc.getAPPContext();

        try {
            Class<?> pluginClass = appContext.getClassLoader().loadClass(pluginChecker.getPluginInfo().className);
            IPlug plugin = (IPlug) pluginClass.newInstance();
            plugin.setPlatform(pc);
            voiceNamesLocal = (String[]) Util.getField(plugin, "mVoicesNameL");
            voiceNamesOnline = (String[]) Util.getField(plugin, "mVoicesNameO");
            voiceIdsOnline = (String[]) Util.getField(plugin, "VOICES_ID_O");
            voiceIdsLocal = (String[]) Util.getField(plugin, "VOICES_ID_L");
            List<String> maleList = (List<String>) Util.getField(plugin, "VOICES_ID_MALE");
            List<String> femaleList = (List<String>) Util.getField(plugin, "VOICES_ID_FEMALE");
            maleVoiceIds = joinVoiceIds(maleList);
            femaleVoiceIds = joinVoiceIds(femaleList);
            supportFlags = (int) Util.getField(plugin, "FLAG_SUPPORT");
            Method method = Util.getMethod(pluginClass, "isOnlineMode");
            if (method != null) {
                method.setAccessible(true);
                onlineMode = (boolean) method.invoke(plugin);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks installation only and loads nothing.
     */
    public boolean isPluginInstalled() {
        PluginChecker pluginChecker = new PluginChecker("plugin_tts");
        return pluginChecker.isInstall(0.0, false);
    }
}
