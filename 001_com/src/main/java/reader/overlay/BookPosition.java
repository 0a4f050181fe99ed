package reader.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torbedor.iReader.tools.Util;

import app.reader.notes.BookSession;
import app.server.ServerUrlProvider;
import overlay.PopupCallback;

/**
 * Plays a video of the book in its place on the page: a video view laid over the page area rect
 * in the reader's frame. The file is read from the book through the local resource server, as
 * AudioPlayerController does for audio. A tap pauses or resumes; hide takes it off the page (for
 * instance when the page turns), dismiss ends it.
 */
public class BookPosition {

    public final Activity activity;
    public final BookSession book;
    public final ViewGroup parent;
    public final Rect rect;
    public PopupCallback callback;
    public FrameLayout container;
    public VideoView videoView;
    public int offsetY;

    public BookPosition(Activity activity, BookSession book, ViewGroup parent, Rect rect) {
        this.activity = activity;
        this.book = book;
        this.parent = parent;
        this.rect = new Rect(rect);
    }

    public void setCallback(PopupCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts playing the video at path src inside the book over the page area. A second call
     * replaces the video.
     */
    public void showText(String src) {
        if (src == null || parent == null || book == null) {
            return;
        }
        removeViews();
        ServerUrlProvider server = ServerUrlProvider.getInstance();
        server.setResourceProvider(book.getResourceProvider(), 0);

        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        container.setTranslationY(offsetY);

        videoView = new VideoView(activity);
        container.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dismiss();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dismiss();
                return true;
            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        parent.addView(container, params);
        videoView.setVideoURI(Uri.parse(server.getBaseUrl() + "/?path=" + Util.urlEncode(src)));
        videoView.start();
        if (callback != null) {
            callback.onShown();
        }
    }

    public boolean isShowing() {
        return container != null && container.getParent() != null && container.getVisibility() == View.VISIBLE;
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            videoView.pause();
        }
    }

    /** Takes the video off the page, paused, keeping it for a later showText. */
    public void hide() {
        if (!isShowing()) {
            return;
        }
        pause();
        container.setVisibility(View.GONE);
        if (callback != null) {
            callback.onHidden();
        }
    }

    /** Stops the video and removes it. */
    public void dismiss() {
        if (container == null) {
            return;
        }
        removeViews();
        if (callback != null) {
            callback.onDismissed();
        }
    }

    /** Moves the video by offsetY px from its place, as the page under it moves. */
    public void setOffset(int offsetY) {
        this.offsetY = offsetY;
        if (container != null) {
            container.setTranslationY(offsetY);
        }
    }

    /**
     * Back ends the video; while it plays, the volume keys set the music volume. Other keys are
     * not taken.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isShowing()) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        if (isPlaying() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            return true;
        }
        return false;
    }

    /** Takes the key-ups of the keys onKeyDown took, so they do not turn the page. */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isPlaying() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    private void removeViews() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        container = null;
        videoView = null;
    }
}
