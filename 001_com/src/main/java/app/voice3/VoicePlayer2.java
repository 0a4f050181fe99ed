/*
 * Wraps an AacPlayer behind the IFocusPlayer interface and reports playback to a PlaybackCallback.
 * Each play call goes through playInternal, which runs on the main looper. It either stops the
 * current AacPlayer or, when a pause delay is set, parks it in delayedPlayers; then it builds a
 * fresh player with the shared listeners, sets the source, seeks and starts it. The listeners turn
 * prepare, progress, download, completion and error events into callback calls and into the
 * integer state field. Play mode 2 is handled apart throughout: it forces the published state to
 * 0, skips the progress and finish callbacks, and plays at speed 1.
 */
package app.voice3;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.exception.MediaException;
import com.torbedor.iReader.voice.media.AudioFocusManager;
import com.torbedor.iReader.voice.media.IFocusPlayer;
import album.download.DownloadFactory;

import java.util.ArrayList;

public class VoicePlayer2 implements IFocusPlayer {

    private static final String TAG = "TingMediaPlayer";

    private AudioFocusManager focusManager;

    private Handler mainHandler;

    private PowerManager.WakeLock wakeLock;
    /**
     * 当前播放状态
     */
    private int state = 0;
    /**
     * 当前播放速度，默认为标准速度
     */
    private float speed = 1.0f;
    /**
     * The last computed position/duration fraction, between 0 and 1 while the position does not
     * pass the duration. It is left unchanged in mode 2.
     */
    private float progressRatio;
    /**
     * Copied into every newly created player. A nonzero value makes playInternal park old players
     * in delayedPlayers instead of stopping them at once.
     */
    private int pauseDelay = 0;
    /**
     * The mode of the current request: 0 from playRemote and play, 1 from playLocal, 2 from
     * playFileOrAsset.
     */
    private int playMode;
    private String localPath;
    private String httpUrl;

    private AacPlayer player;
    // 暂停延迟停播的集合
    private ArrayList<AacPlayer> delayedPlayers = new ArrayList<>();
    private PlaybackCallback callback;

    public VoicePlayer2(PlaybackCallback callback) {
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
        focusManager = new AudioFocusManager(this);
        // playMode is still 0 here, so the first player is built in mode 0 at the default speed.
        createPlayer(playMode);
    }

    @Override
    public boolean isPlaying() {
        return 3 == getState();
    }

    public int getDataSourceType() {
        // Delegates to the current AacPlayer, which the constructor already created.
        return player.getDataSourceType();
    }

    public int getPlayModeValue() {
        return player.getPlayMode();
    }

    @Override
    public void pause() {
        // The delayed pause is always requested and state 4 is published. If the player's play
        // state is neither 3 nor 7, stop then follows and overwrites the state with 0.
        player.pauseDelay();
        updateState(4);
        if (player.getPlayState() != 3 &&
                player.getPlayState() != 7) {
            stop();
        }
    }

    @Override
    public void start() {
        LOG.D("play_net_fast", "start");
        long t = System.currentTimeMillis();
        player.start();
        // Focus is requested after starting. The published state is 3 if the player reports
        // prepare state 2; otherwise it is 1, and the prepared listener later moves it to 3.
        focusManager.requestFocus();
        logTiming("start", System.currentTimeMillis() - t);
        if (player.getPrepareSate() == 2) {
            updateState(3);
        } else {
            updateState(1);
        }
    }

    @Override
    public void stop() {
        // Resets canSwitchMode to true, as onCompletion also does.
        canSwitchMode = true;
        player.stopDelay();
        updateState(0);
    }

    public void playRemote(String url, String offset, float start, boolean switchable) {
        playInternal(url, offset, start, 0, switchable);
    }

    public void playFileOrAsset(String path, boolean switchable) {
        if (path.startsWith("asset://")) {
            String name = path.substring("asset://".length());
            String storagePath = DownloadFactory.getInstance().createPathProvider(27).getRootDir();
            Util.copy(IreaderApplication.getInstance(), name, storagePath, name);
            path = storagePath + name;
        }
        // Plays in mode 2 from position 0, with no frame offset.
        playInternal(path, null, 0, 2, switchable);
    }

    public void playLocal(String path, float start) {
        playInternal(path, null, start, 1, true);
    }

    public void clearListeners() {
        // Detaches every listener that createPlayer set except the loading listener, so a parked
        // player no longer reaches the callback.
        player.setOnPreparedListener(null);
        player.setNetWorkListener(null);
        player.setOnProgressListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
    }

    public void seekBy(int ms) {
        player.seekBy(ms);
    }

    public void setSwitchable(boolean indeliberate) {
        // When indeliberate is true, switching is allowed unless the player is in mode 2 with a
        // play state other than 4 or 5. Otherwise switching is always allowed.
        if (indeliberate) {
            canSwitchMode = getPlayModeValue() != 2 ||
                    player.getPlayState() == 4 ||
                    player.getPlayState() == 5;
        } else {
            canSwitchMode = true;
        }
    }

    private boolean canSwitchMode = true;

    private AacPlayer.OnPreparedListener preparedListener = new AacPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(AacPlayer aacPlayer) {
            // Once the new player is prepared, every parked player is stopped and removed on the
            // main thread. The callback receives the duration in whole seconds.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseDelayedPlayers(true);
                }
            });
            callback.onBuffering(getDurationSeconds(aacPlayer));
            updateState(3);
        }
    };

    private AacPlayer.OnErrorListener errorListener = new AacPlayer.OnErrorListener() {
        @Override
        public void onError(AacPlayer player, AacError error) {
            // state is written directly rather than through updateState, so onSeek is not called
            // for errors.
            state = 0;
            Exception exception;
            // Both network cases become a NetworkErrorException with the online error tip.
            // File-not-found and read-at-cancel reuse that tip as a MediaException. The other
            // cases carry fixed messages, and any unlisted type falls to the default DrmException.
            switch (error.mErrorType) {
                case NET_INTERRUPTION:
                    exception = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case NET_CONNECT_FAIL:
                    exception = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case FILE_NOT_FOUND:
                    exception = new MediaException(APP.getString(R.string.online_net_error_tip), error);
                    break;
                case DRM_INVALID:
                    exception = new DrmException("您尚未购买本书", error);
                    break;
                case PLAYER_INIT_FAIL:
                    exception = new MediaException("初始化播放器失败", error);
                    break;
                case DATA_BAD:
                    exception = new DrmException("音频文件已损坏", error);
                    break;
                case READ_AT_CANCEL:
                    exception = new MediaException(APP.getString(R.string.online_net_error_tip), error);
                    break;
                default:
                    exception = new DrmException("未知错误", error);
                    break;
            }

            VoicePlayer2.this.callback.onError(exception);
        }
    };
    private AacPlayer.OnCompletionListener completionListener = new AacPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final AacPlayer finishedPlayer) {
            // State goes to 0 without onSeek. The posted task stops the newest parked player in
            // mode 2, if there is one, and calls onFinished only when the finished player was not
            // in mode 2.
            canSwitchMode = true;
            state = 0;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AacPlayer activePlayer = findActivePlayer();
                    if (activePlayer != null) {
                        activePlayer.stopDelay();
                    }
                    if (finishedPlayer.getPlayMode() != 2) {
                        callback.onFinished();
                    }
                }
            });
        }
    };

    private AacPlayer.NetworkListener networkListener = new AacPlayer.NetworkListener() {

        public void onPlayerStartWaitDownloadData(AacPlayer player) {
        }

        public void onPlayerStopWaitDownloadData(AacPlayer player) {
        }

        public void onPlayerDownloadSpeedChange(AacPlayer player, int kbytes) {
        }

        public void onPlayerDownloadingData(AacPlayer player, int current, int total) {
            // Integer percent of the downloaded amount: 300 of 1200 gives 25. A total of 0 throws
            // ArithmeticException, and current * 100 overflows int once current passes 21474836.
            int percent = current * 100 / total;
            callback.onStateChanged(percent);
        }

    };

    private AacPlayer.OnProgressListener progressListener = new AacPlayer.OnProgressListener() {

        public void onPlayPositionChange(AacPlayer player, int currentMs) {
            LOG.I(TAG, "onPlayPositionChange:+" + currentMs);
            if (VoicePlayer2.this.playMode != 2) {
                int totalSecond = player == null ? 0 : getDurationSeconds(player);
                int currentSecond = toSeconds(currentMs);
                // Example: 45000 ms into a 180-second track gives 45 s and a ratio of 0.25,
                // reported as 25 percent. A duration under one second truncates to 0, so the ratio
                // is 0.
                progressRatio = totalSecond == 0 ? 0 : (currentSecond * 1.0f / totalSecond);
                callback.onPlayProgress((int) (progressRatio * 100), currentSecond, totalSecond);
            }
        }
    };

    public void setPauseDelay(int delay) {
        // Stored so that players created later get the same setting, and the current player is
        // updated at once.
        pauseDelay = delay;
        player.setPauseDelay(delay);
    }

    public void setSpeed(float speed) {
        // Stored for later players, but createPlayer uses speed 1 for mode 2.
        this.speed = speed;
        player.setSpeed(speed);
    }

    public void seekTo2(float percent) {
        // Remote sources publish state 1 first. The player is then seeked and started, and state 3
        // is published without waiting for loading.
        if (httpUrl != null) {
            updateState(1);
        }
        long t = System.currentTimeMillis();
        player.seekTo(percent);
        player.start();
        focusManager.requestFocus();
        logTiming("seekTo", System.currentTimeMillis() - t);
        updateState(3);
    }

    public float getProgressRatio() {
        return progressRatio;
    }

    public int getState() {
        return state;
    }

    public void play(String url, String offset, float start) {
        playInternal(url, offset, start, 0, true);
    }

    private AacPlayer.OnloadingListener loadingListener = new AacPlayer.OnloadingListener() {

        @Override
        public void onloading() {
        }
    };

    public void playInternal(final String url, final String frameOffset, final float progress, final int type, final boolean pauseSwitchable) {
        // playMode changes at once on the caller's thread, while the player swap runs later on the
        // main looper. A null url leaves the mode changed and does nothing else.
        playMode = type;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (url == null) return;
                // Any url containing an http or https scheme counts as remote. Everything else,
                // including a copied asset path, is kept as localPath.
                if (url.contains("http://") || url.contains("https://")) {
                    httpUrl = url;
                    localPath = null;
                } else {
                    localPath = url;
                    httpUrl = null;
                }
                if (pauseDelay == 0) {
                    // With no pause delay, the old player is told the next mode and stopped
                    // immediately, and its listeners stay attached.
                    player.setNextPlayMode(type);
                    player.stop();
                } else {
                    // With a pause delay, parked players not in mode 2 are stopped first. The
                    // current player is then parked, stopped with delay only when pauseSwitchable
                    // is true, and detached from the listeners before it is replaced.
                    releaseDelayedPlayers(false);
                    delayedPlayers.add(player);
                    if (pauseSwitchable) {
                        player.stopDelay();
                    }
                    clearListeners();
                    createPlayer(playMode);
                }
                createPlayer(playMode);
                // frameOffset goes through BASE64.decode; local and file calls pass null.
                player.setDataSource(url, BASE64.decode(frameOffset));
                player.seekTo(progress);
                // Calls the outer start, so focus is requested and the state is published.
                VoicePlayer2.this.start();
            }
        });
    }

    public void releaseDelayedPlayers(boolean release) {
        // Iterates backwards so that remove(i) does not shift entries not yet visited. When
        // release is false, mode 2 players are kept.
        for (int i = delayedPlayers.size() - 1; i >= 0; i--) {
            AacPlayer delayedPlayer = delayedPlayers.get(i);
            if (release || delayedPlayer.getPlayMode() != 2) {
                delayedPlayer.stopDelay();
                delayedPlayers.remove(i);
            }
        }
    }

    private AacPlayer findActivePlayer() {
        for (int i = delayedPlayers.size() - 1; i >= 0; i--) {
            AacPlayer delayedPlayer = delayedPlayers.get(i);
            if (delayedPlayer.getPlayMode() == 2) {
                return delayedPlayer;
            }
        }
        return null;
    }

    private void createPlayer(int type) {
        if (player != null) {
            // removeGuideCompleRunnable runs on the player being replaced, which stays referenced
            // only if it was parked.
            player.removeGuideCompleRunnable();
        }
        player = new AacPlayer();
        player.setContext(IreaderApplication.getInstance());
        // 播放的监听器
        player.setOnPreparedListener(preparedListener);
        // 下载
        player.setNetWorkListener(networkListener);
        // 播放完成
        player.setOnCompletionListener(completionListener);
        // 播放的实时监听
        player.setOnProgressListener(progressListener);
        // 播放的错误监听
        player.setOnErrorListener(errorListener);
        player.setPlayMode(type);
        player.setSpeed(playMode != 2 ? speed : 1);
        player.setPauseDelay(pauseDelay);
        player.setOnLoadingListener(loadingListener);
    }

    @VersionCode(10600)
    public static int getDurationSeconds(AacPlayer aacPlayer) {
        // Durations are truncated to whole seconds; 1999 ms gives 1.
        if (aacPlayer == null) return 0;
        return toSeconds(aacPlayer.getDuration());
    }

    @VersionCode(10600)
    public static int toSeconds(int s) {
        return s / 1000;
    }

    private void updateState(int state) {
        // A mode 2 player always publishes state 0, so isPlaying is false while it plays.
        if (player.getPlayMode() == 2) {
            state = 0;
        }
        this.state = state;
        // onSeek receives every state change made through this method.
        if (callback != null) {
            callback.onSeek(state);
        }
    }

    private void logTiming(String method, long time) {
    }

}
