package com.torbedor.aac.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Plays one AAC audio: a chapter from the network or a local file, its preview, or a guide clip.
 * The device's native decoder is not available, so the audio goes through android.media.MediaPlayer;
 * the key handed to setDataSource is kept with the source but not applied.
 * <p>
 * Play states: 0 idle, 1 preparing, 2 prepared, 3 playing, 4 stopped, 5 completed, 6 failed, 7
 * paused. Prepare states: 0 not prepared, 1 preparing, 2 prepared. Play modes: 0 normal, 1 preview,
 * 2 guide clip. Data source types: 0 none, 1 network, 2 local file.
 */
public class AacPlayer {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_PAUSED = 7;

    public static final int PREPARE_NONE = 0;
    public static final int PREPARE_RUNNING = 1;
    public static final int PREPARE_DONE = 2;

    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_NET = 1;
    public static final int SOURCE_FILE = 2;

    public interface OnPreparedListener {
        void onPrepared(AacPlayer player);
    }

    public interface OnErrorListener {
        void onError(AacPlayer player, AacError error);
    }

    public interface OnCompletionListener {
        void onCompletion(AacPlayer player);
    }

    public interface OnProgressListener {
        void onPlayPositionChange(AacPlayer player, int currentMs);
    }

    public interface OnloadingListener {
        void onloading();
    }

    public interface NetworkListener {
        void onPlayerStartWaitDownloadData(AacPlayer player);

        void onPlayerStopWaitDownloadData(AacPlayer player);

        void onPlayerDownloadSpeedChange(AacPlayer player, int kbytes);

        void onPlayerDownloadingData(AacPlayer player, int current, int total);
    }

    private static final int PROGRESS_INTERVAL = 1000;

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private byte[] key;
    private int dataSourceType = SOURCE_NONE;
    private int playState = STATE_IDLE;
    private int prepareState = PREPARE_NONE;
    private int playMode;
    private int nextPlayMode = -1;
    private int pauseDelay;
    private float speed = 1.0f;
    private float startPercent;
    private boolean startWhenPrepared;

    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnProgressListener progressListener;
    private OnloadingListener loadingListener;
    private NetworkListener networkListener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playState == STATE_PLAYING) {
                if (progressListener != null) {
                    progressListener.onPlayPositionChange(AacPlayer.this, mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * Ends a pause that lasted the whole pause delay.
     */
    private final Runnable delayedStopTask = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * Completion of a guide clip is posted, so a player replaced in the meantime can take it back.
     */
    private final Runnable guideCompleteTask = new Runnable() {
        @Override
        public void run() {
            if (completionListener != null) {
                completionListener.onCompletion(AacPlayer.this);
            }
        }
    };

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
    }

    public void setOnLoadingListener(OnloadingListener listener) {
        this.loadingListener = listener;
    }

    public void setNetWorkListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    public void setPlayMode(int mode) {
        this.playMode = mode;
    }

    public int getPlayMode() {
        return playMode;
    }

    /**
     * The mode the next data source plays in.
     */
    public void setNextPlayMode(int mode) {
        this.nextPlayMode = mode;
    }

    /**
     * How long, in ms, a pause keeps the audio loaded before it is stopped; 0 keeps it.
     */
    public void setPauseDelay(int delay) {
        this.pauseDelay = delay;
    }

    public int getPlayState() {
        return playState;
    }

    public int getPrepareSate() {
        return prepareState;
    }

    public int getDataSourceType() {
        return dataSourceType;
    }

    /**
     * Duration in ms, 0 until prepared.
     */
    public int getDuration() {
        if (mediaPlayer != null && prepareState == PREPARE_DONE) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Sets the audio to play: an http(s) url or a file path. key is the audio's DRM key.
     */
    public void setDataSource(String url, byte[] key) {
        handler.removeCallbacks(delayedStopTask);
        releasePlayer();
        this.key = key;
        if (nextPlayMode >= 0) {
            playMode = nextPlayMode;
            nextPlayMode = -1;
        }
        startPercent = 0;
        startWhenPrepared = false;
        playState = STATE_IDLE;
        prepareState = PREPARE_NONE;
        if (url == null) {
            dataSourceType = SOURCE_NONE;
            return;
        }
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        dataSourceType = remote ? SOURCE_NET : SOURCE_FILE;
        if (!remote && !new File(url).exists()) {
            fail(new AacError(AacError.ErrorType.FILE_NOT_FOUND));
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mediaPreparedListener);
        mediaPlayer.setOnCompletionListener(mediaCompletionListener);
        mediaPlayer.setOnErrorListener(mediaErrorListener);
        mediaPlayer.setOnBufferingUpdateListener(mediaBufferingListener);
        mediaPlayer.setOnInfoListener(mediaInfoListener);
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            fail(new AacError(remote ? AacError.ErrorType.NET_CONNECT_FAIL : AacError.ErrorType.PLAYER_INIT_FAIL));
        }
    }

    /**
     * Moves to a fraction (0..1) of the audio; before it is prepared, playback starts there.
     */
    public void seekTo(float percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (mediaPlayer != null && prepareState == PREPARE_DONE) {
            int duration = mediaPlayer.getDuration();
            mediaPlayer.seekTo((int) (Math.min(percent, 1.0f) * duration));
        } else {
            startPercent = percent;
        }
    }

    /**
     * Moves by ms from the current position, within the audio.
     */
    public void seekBy(int ms) {
        if (mediaPlayer != null && prepareState == PREPARE_DONE) {
            int target = mediaPlayer.getCurrentPosition() + ms;
            target = Math.max(0, Math.min(target, mediaPlayer.getDuration()));
            mediaPlayer.seekTo(target);
        }
    }

    /**
     * Starts or resumes playback; an audio not prepared yet is prepared first and starts then.
     */
    public void start() {
        handler.removeCallbacks(delayedStopTask);
        if (mediaPlayer == null) {
            return;
        }
        if (prepareState == PREPARE_DONE) {
            try {
                mediaPlayer.start();
                applySpeed();
            } catch (IllegalStateException e) {
                fail(new AacError(AacError.ErrorType.PLAYER_INIT_FAIL));
                return;
            }
            playState = STATE_PLAYING;
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        } else {
            startWhenPrepared = true;
            if (prepareState == PREPARE_NONE) {
                prepareState = PREPARE_RUNNING;
                playState = STATE_PREPARING;
                if (loadingListener != null) {
                    loadingListener.onloading();
                }
                try {
                    mediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    fail(new AacError(AacError.ErrorType.PLAYER_INIT_FAIL));
                }
            }
        }
    }

    /**
     * Pauses; with a pause delay the audio is stopped once the pause has lasted that long.
     */
    public void pauseDelay() {
        startWhenPrepared = false;
        if (mediaPlayer != null && playState == STATE_PLAYING) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
            playState = STATE_PAUSED;
            handler.removeCallbacks(progressTask);
            if (pauseDelay > 0) {
                handler.removeCallbacks(delayedStopTask);
                handler.postDelayed(delayedStopTask, pauseDelay);
            }
        }
    }

    /**
     * Stops; a playing audio with a pause delay is paused now and stopped after the delay, so it
     * can still be switched back to.
     */
    public void stopDelay() {
        if (pauseDelay > 0 && playState == STATE_PLAYING) {
            pauseDelay();
            return;
        }
        stop();
    }

    public void stop() {
        handler.removeCallbacks(delayedStopTask);
        handler.removeCallbacks(progressTask);
        startWhenPrepared = false;
        releasePlayer();
        playState = STATE_STOPPED;
        prepareState = PREPARE_NONE;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (playState == STATE_PLAYING) {
            applySpeed();
        }
    }

    public void removeGuideCompleRunnable() {
        handler.removeCallbacks(guideCompleteTask);
    }

    private void applySpeed() {
        if (mediaPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        } catch (Exception ignored) {
            // the device cannot change the speed of this audio
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            try {
                old.stop();
            } catch (IllegalStateException ignored) {
            }
            old.release();
        }
    }

    private void fail(AacError error) {
        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(delayedStopTask);
        startWhenPrepared = false;
        playState = STATE_ERROR;
        prepareState = PREPARE_NONE;
        releasePlayer();
        if (errorListener != null) {
            errorListener.onError(this, error);
        }
    }

    private final MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            prepareState = PREPARE_DONE;
            playState = STATE_PREPARED;
            if (startPercent > 0) {
                mp.seekTo((int) (Math.min(startPercent, 1.0f) * mp.getDuration()));
                startPercent = 0;
            }
            if (startWhenPrepared) {
                startWhenPrepared = false;
                start();
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(AacPlayer.this);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            handler.removeCallbacks(progressTask);
            playState = STATE_COMPLETED;
            // The audio played to its end: the last position reported is its end.
            if (progressListener != null) {
                progressListener.onPlayPositionChange(AacPlayer.this, mp.getDuration());
            }
            if (playMode == 2) {
                handler.post(guideCompleteTask);
            } else if (completionListener != null) {
                completionListener.onCompletion(AacPlayer.this);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mediaErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mediaPlayer) {
                return true;
            }
            AacError.ErrorType type;
            if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                type = AacError.ErrorType.DATA_BAD;
            } else if (dataSourceType == SOURCE_NET) {
                type = playState == STATE_PLAYING || playState == STATE_PAUSED
                        ? AacError.ErrorType.NET_INTERRUPTION : AacError.ErrorType.NET_CONNECT_FAIL;
            } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                type = AacError.ErrorType.FILE_NOT_FOUND;
            } else {
                type = AacError.ErrorType.PLAYER_INIT_FAIL;
            }
            fail(new AacError(type));
            return true;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener mediaBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp == mediaPlayer && networkListener != null && dataSourceType == SOURCE_NET) {
                networkListener.onPlayerDownloadingData(AacPlayer.this, percent, 100);
            }
        }
    };

    private final MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mp != mediaPlayer || networkListener == null) {
                return false;
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                networkListener.onPlayerStartWaitDownloadData(AacPlayer.this);
                return true;
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                networkListener.onPlayerStopWaitDownloadData(AacPlayer.this);
                return true;
            }
            return false;
        }
    };
}
