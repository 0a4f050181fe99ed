/*
 * Plays one audio clip at a time for the open book through the shared MusicPlayer, with a
 * play/stop bar added to parentView. play chooses between pausing, resuming and starting a new
 * clip. A new clip requests audio focus, registers callAndHeadsetReceiver and prepares
 * asynchronously; only when preparation finishes is the bar attached and currentUrl set. stop
 * undoes all of this and is reached from the stop button, from completion, from playback errors
 * and from failed setup. receiverRegistered and savedVolume carry state between the focus
 * listener, stop and the receiver.
 */
package reader.overlay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AuidoView;

import app.reader.notes.BookSession;
import app.reader.util.MusicPlayer;
import app.server.ServerUrlProvider;

/**
 * 阅读页内的音频播放控制
 */
public class AudioPlayerController {

    // 音量的记录
    public int savedVolume = -1;
    /**
     * Optional; onStarted is called when a clip is prepared and its bar shown, and onStopped on
     * every stop.
     */
    public PlaybackListener listener;

    /**
     * 音乐控制条显示的位置
     */
    public ViewGroup parentView;

    /**
     * 音乐的关联的一个ViewGroup 播放与停止按钮的显示
     */
    public AuidoView audioView;

    /**
     * Supplies the resource provider that ServerUrlProvider needs before the stream address is
     * built.
     */
    public BookSession book;

    /**
     * 音量管理
     */
    public AudioManager audioManager;

    /**
     * 音频焦点的监听
     */
    public AudioFocusListener focusListener;

    /**
     * 音乐控制条事件的View
     */
    public FrameLayout container = null;

    /**
     * 存储用户播放音乐的链接
     */
    public String currentUrl = null;

    /**
     * 音乐控制条显示需要的ViewId
     */
    public static int viewId = 2732402 - 31168;

    /**
     * Used as the data-source context for the player and to create the bar views.
     */
    public Activity activity;

    /**
     * 是否已注册广播并持有音频焦点
     */
    public boolean receiverRegistered = false;

    /**
     * The audio manager comes from the application context, and the container gets viewId so play
     * and stop can find it in parentView and remove it.
     */
    public AudioPlayerController(Activity activity, ViewGroup parent, BookSession bookSession) {
        this.activity = activity;
        this.parentView = parent;
        audioManager = (AudioManager) APP.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioFocusListener();
        book = bookSession;
        audioView = new AuidoView(activity);
        container = new FrameLayout(this.activity);
        container.setId(viewId);
    }

    /**
     * Becomes true after the first headset broadcast that follows registration; that first one
     * reports the current plug state rather than a change, so only later ones may pause. play
     * resets it each time it registers the receiver.
     */
    public boolean pausedByHeadset = false;

    /**
     * Ducking halves the music volume only while playing and keeps the old level in savedVolume,
     * for example 10 becomes 5 and 10 is kept. Regaining focus resumes and restores that level,
     * then sets -1 to mean nothing to restore. Transient or full loss pauses and shows the play
     * icon.
     */
    public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    if (MusicPlayer.getInstance().getPlayer() != null) {
                        if (MusicPlayer.getInstance().getPlayer().isPlaying()) {
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    resume();
                    if (savedVolume != -1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        savedVolume = -1;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    pauseAndShowPlay();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * 当前是否正在播放音频
     */
    public boolean canPlay() {
        // Reports whether the shared player is playing; play uses it to tell a pause from a resume
        // for the same URL.
        return MusicPlayer.getInstance().isPlaying();
    }

    /**
     * Consumes every key-up without acting on it.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Volume keys adjust the music stream and show the system volume UI, returning true as
     * handled; any other key returns false so the caller can handle it.
     */
    public boolean handleVolumeKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Pauses only a playing player, but switches the button to the play icon whenever the bar's
     * play view exists.
     */
    public void pauseAndShowPlay() {
        if (MusicPlayer.getInstance().getPlayer() != null) {
            if (MusicPlayer.getInstance().getPlayer().isPlaying()) {
                MusicPlayer.getInstance().getPlayer().pause();
            }
        }
        if (audioView!=null) {
            if (audioView.mPlayView!=null) {
                audioView.mPlayView.setBackgroundResource(R.drawable.book_view_audio_play);
            }
        }
    }

    /**
     * 音频播放的实现方法
     */
    public void play(final String url) {

        // currentUrl is set only once a clip is prepared, so a URL that is still preparing counts
        // as new here.
        if (url.equals(currentUrl) && canPlay()) {
            pauseAndShowPlay();
        } else if (url.equals(currentUrl)) {
            resume();
        } else {
            // Removes the previous clip's bar, found by viewId, before the shared player is
            // released.
            if (parentView.findViewById(viewId) != null) {
                View localView = parentView.findViewById(viewId);
                ViewGroup parent = (ViewGroup) localView.getParent();
                parent.removeView(localView);
            }
            MusicPlayer.getInstance().release();
            // On refusal nothing has been registered yet, so there is nothing for stop to undo.
            if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                APP.showToast(R.string.book_video_trun_off_other);
                return;
            }
            IntentFilter receiverFilter = new IntentFilter();
            // headset目标是我们插拔耳机
            receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            // phone目标是来电
            receiverFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            receiverFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // 重置耳机广播的首次标记
            pausedByHeadset = false;
            // Registered on the application context; stop unregisters it only while
            // receiverRegistered is true, so repeated stops do not unregister twice.
            APP.getAppContext().registerReceiver(callAndHeadsetReceiver, receiverFilter);
            receiverRegistered = true;
            ServerUrlProvider block = ServerUrlProvider.getInstance();
            block.setResourceProvider(book.getResourceProvider(), 0);

            try {
                MediaPlayer player = MusicPlayer.getInstance().getPlayer();
                player.reset();
                // The clip is streamed from the provider's base URL, with the clip path
                // URL-encoded into the path query parameter.
                player.setDataSource(activity, Uri.parse(block.getBaseUrl() + "/?path=" + Util.urlEncode(url)));
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Runs once preparation ends: starts playback, records the URL, wires the
                        // bar buttons and attaches the bar at the bottom center of parentView.
                        MusicPlayer.getInstance().getPlayer().start();
                        currentUrl = url;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        audioView.mPlayView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MusicPlayer.getInstance().getPlayer().isPlaying()) {
                                    pauseAndShowPlay();
                                } else {
                                    resume();
                                }
                            }
                        });
                        audioView.mStopView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stop();
                            }
                        });
                        // The container is reused across clips, so audioView is added to it only
                        // once.
                        if (container.getChildCount() == 0) {
                            container.addView(audioView);
                        }
                        parentView.addView(container, params);
                        if (listener != null) {
                            listener.onStarted();
                        }
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stop();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false lets MediaPlayer also call the completion listener, so
                        // stop may run twice; the view lookup and receiverRegistered checks make
                        // the second pass skip what is already undone.
                        stop();
                        return false;
                    }
                });
                // Preparation is asynchronous; the bar appears only in onPrepared.
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Releases the focus and receiver taken above when setup throws.
                stop();
            }
        }
    }

    /**
     * A paused player must win audio focus again before it restarts; if focus is refused, a toast
     * is shown and the icon stays unchanged. With no player, the pause icon is still shown.
     */
    public void resume() {
        if (MusicPlayer.getInstance().getPlayer() != null) {
            if (!MusicPlayer.getInstance().getPlayer().isPlaying()) {
                int result = audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    APP.showToast(R.string.book_video_trun_off_other);
                    return;
                }
                MusicPlayer.getInstance().getPlayer().start();
            }
        }
        if (audioView!=null) {
            if (audioView.mPlayView!=null) {
                audioView.mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
            }
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }


    /**
     * 停止播放并移除音乐控制条
     */
    public void stop() {
        if (parentView.findViewById(viewId) != null) {
            View localView = parentView.findViewById(viewId);
            ViewGroup parent = (ViewGroup) localView.getParent();
            parent.removeView(localView);
        }
        MusicPlayer.getInstance().release();
        if (receiverRegistered) {
            // A ducked volume is restored before focus is abandoned, because the focus listener
            // will not be called again to do it.
            if (savedVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                savedVolume = -1;
            }
            audioManager.abandonAudioFocus(focusListener);
            APP.getAppContext().unregisterReceiver(callAndHeadsetReceiver);
            receiverRegistered = false;
        }
        // Clearing currentUrl makes the next play of any URL start from scratch.
        currentUrl = null;
        if (listener != null) {
            listener.onStopped();
        }
    }

    /**
     * 处理电话和耳机插拔事件
     */
    public final BroadcastReceiver callAndHeadsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String intentAction = intent.getAction();
            if (TextUtils.isEmpty(intentAction)) {
                return;
            }

            if (intentAction.equals(Intent.ACTION_HEADSET_PLUG)) {
                if (pausedByHeadset) {
                    // state is 0 when unplugged and 1 when plugged; only unplugging pauses.
                    int state = intent.getIntExtra("state", -1);
                    intent.getStringExtra("name");
                    switch (state) {
                        case 0:
                            // 没有插上
                            pauseAndShowPlay();
                            break;
                        case 1:
                            // 已插上
                            break;
                    }
                } else {
                    pausedByHeadset = true;
                }

            } else if (intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL)
                    || intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // 播放音频时，来电话了
                pauseAndShowPlay();
            }
        }
    };

    /**
     * onStarted comes from onPrepared and onStopped from stop.
     */
    public interface PlaybackListener {
        void onStopped();

        void onStarted();
    }

}
