/*
 * Builds a pill-shaped floating player bar that holds a spinning cover with a progress ring, a
 * play, pause or loading icon, and a close area, and keeps it in step with playback.
 * registerPlayStateCallback picks its source from PlayFloatManager's play state: a local broadcast
 * for state 1, a PluginRely listener for state 2. Both sources end in updatePlayState. Once
 * setDragEnabled has computed the edge limits, dispatchTouchEvent moves the view by translation.
 * On release it snaps the view to the nearer side and saves the position in PlayFloatManager.
 * Attaching registers the callback; detaching unregisters it and stops the animations.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.observable.PlayFloatManager;
import app.observable.TtsUtils;
import app.playback.PlaybackParams;
import app.voice2.DownloadController;

public class PlayFloatView extends LinearLayout {

    /**
     * Pixels the finger must travel from the down point before the gesture counts as a drag; set
     * only when drag is enabled.
     */
    public int touchSlop;
    public final Point lastTouch = new Point();
    public final Point downTouch = new Point();
    public final Point currentTouch = new Point();
    /**
     * translationX of the right-hand snap position, with 0 as the left one; static, so the last
     * setDragEnabled(true) call sets it for every instance.
     */
    public static int snapX;
    /**
     * Lowest allowed translationY, stored as a negative number; 0 is the resting position and the
     * floor of the drag range.
     */
    public static int minTranslationY;
    /**
     * True once the current gesture has gone beyond touchSlop from its down point; read on release
     * to tell a tap from a drag.
     */
    public boolean moved;
    /**
     * Uptime of the last ACTION_DOWN, used to treat touches of 200 ms or less as taps.
     */
    public long downTime;
    public PlayRotateView rotateView;
    public ImageView playIcon;
    public LinearLayout closeContainer;
    public ObjectAnimator loadingAnimator;
    public ObjectAnimator snapAnimator;
    public boolean dragEnabled;

    public PlayFloatView(Context context) {
        this(context, null);
    }

    public PlayFloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // applyNightMode rebuilds this same background, so a colour or radius change here must be
        // made there too.
        setBackground(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(150), getResources().getColor(R.color.color_E6444444)));
        setGravity(Gravity.CENTER_VERTICAL);

        //绘制外圈播放进度和封面
        rotateView = new PlayRotateView(context);
        LayoutParams rotateLayoutParams = new LayoutParams(Util.dipToPixel2(48), Util.dipToPixel2(48));
        rotateView.setLayoutParams(rotateLayoutParams);
        addView(rotateView);

        //播放/暂停/加载按钮
        playIcon = new ImageView(context);
        playIcon.setImageResource(R.drawable.ic_float_play);
        LayoutParams playLayoutParams = new LayoutParams(Util.dipToPixel2(30), Util.dipToPixel2(30));
        playLayoutParams.leftMargin = Util.dipToPixel2(9);
        playIcon.setPadding(Util.dipToPixel2(5), Util.dipToPixel2(5), Util.dipToPixel2(5), Util.dipToPixel2(5));
        playIcon.setLayoutParams(playLayoutParams);
        addView(playIcon);

        //关闭
        closeContainer = new LinearLayout(context);
        LayoutParams containerLayoutParams = new LayoutParams(Util.dipToPixel2(21), Util.dipToPixel2(21));
        containerLayoutParams.leftMargin = Util.dipToPixel2(3);
        closeContainer.setPadding(Util.dipToPixel2(5), 0, 0, 0);
        closeContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(closeContainer, containerLayoutParams);

        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.ic_float_close);
        closeContainer.addView(close);
    }

    /**
     * Zeroes the cover angle and cancels both of the cover's animators, not only the rotation.
     */
    public void stopRotation() {
        if (rotateView != null) {
            rotateView.resetAnimators();
        }
    }

    /**
     * Sets the rotation back to 0 after cancelling, so the pause or play image is not left tilted
     * where the spin stopped.
     */
    private void resetLoading() {
        if (loadingAnimator != null && loadingAnimator.isRunning()) {
            loadingAnimator.cancel();
        }
        if (playIcon != null) {
            playIcon.clearAnimation();
            playIcon.setRotation(0);
        }
    }

    /**
     * The animator is built once and reused: one linear turn every 500 ms, repeating without end.
     * The isRunning check keeps repeated loading states from restarting the spin.
     */
    private void startLoading() {
        if (loadingAnimator == null) {
            loadingAnimator = ObjectAnimator.ofFloat(playIcon, "rotation", 0f, 360f);
            loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
            loadingAnimator.setInterpolator(new LinearInterpolator());
            loadingAnimator.setDuration(500);
        }
        playIcon.setImageResource(R.drawable.ic_float_loading);
        if (!loadingAnimator.isRunning()) {
            loadingAnimator.start();
        }
    }

    /**
     * Negative states are ignored, so a broadcast without a state extra (read as -1) leaves the
     * view unchanged.
     */
    public void updatePlayState(int newState) {
        if (playIcon == null || rotateView == null) {
            return;
        }
        if (newState < 0) {
            return;
        }
        //3:播放中 1、2、6:加载中 其余:暂停
        if (newState == 3) {
            resetLoading();
            rotateView.setPaused(false);
            playIcon.setImageResource(R.drawable.ic_float_pause);
        } else if (newState == 6 || newState == 1 || newState == 2) {
            startLoading();
            rotateView.setPaused(true);
        } else {
            resetLoading();
            rotateView.setPaused(true);
            playIcon.setImageResource(R.drawable.ic_float_play);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With drag off, events pass straight through and no position is tracked.
        if (!dragEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                // Raw screen coordinates are used because the view's own coordinates shift as its
                // translation changes.
                lastTouch.set((int) ev.getRawX(), (int) ev.getRawY());
                downTouch.set((int) ev.getRawX(), (int) ev.getRawY());
                downTime = SystemClock.uptimeMillis();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                //默认不是滑动事件
                moved = false;
                // A finger drag overrides any snap still in progress.
                if (snapAnimator != null && snapAnimator.isRunning()) {
                    snapAnimator.cancel();
                }
                currentTouch.set((int) ev.getRawX(), (int) ev.getRawY());

                if (Util.calculateA2B(downTouch, currentTouch) > touchSlop) {
                    moved = true;
                }

                // Only the change since the previous event is added, so the view keeps the same
                // offset from the finger.
                float newX = getTranslationX() + currentTouch.x - lastTouch.x;
                float newY = getTranslationY() + currentTouch.y - lastTouch.y;
                //上边界
                if (newY > 0) {
                    newY = 0;
                }
                //下边界
                if (newY <= minTranslationY) {
                    newY = minTranslationY;
                }
                setTranslationX(newX);
                setTranslationY(newY);
                lastTouch.set(currentTouch.x, currentTouch.y);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A short tap with no drag falls through to super so children, such as the close
                // area, get their click. Any other release snaps and is consumed.
                if (!moved && (SystemClock.uptimeMillis() - downTime) <= 200) {
                    break;
                }
                snapToEdge();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Height of the vertical travel: screen height plus status bar, minus bottom margin and
     * navigation bar, minus float height, minus 90dp. For example, 2000 + 60 - (100 + 120) - 150 -
     * 270 = 1420.
     */
    private int computeMinTranslationY() {
        PlayFloatManager instance = PlayFloatManager.getInstance();
        return DeviceInfor.DisplayHeight() + Util.getStatusBarHeight() - (instance.mMarginBottom + Util.getNavigationBarHeight(getContext())) - PlayFloatManager.sFloatHeight - Util.dipToPixel2(90);
    }

    /**
     * 使用属性动画 弹动到边缘
     */
    private void snapToEdge() {
        // Chooses the nearer of 0 and snapX. With snapX 900, x = 300 gives 300 < 600, so it goes
        // to 0; x = 600 gives 600 > 300, so it goes to snapX. The target is saved before the
        // animation starts, with Y cut to an int.
        float x = getTranslationX();
        if (Math.abs(x) < Math.abs(snapX - x)) {
            PlayFloatManager.getInstance().setPosition(0, (int) getTranslationY());
            animateTranslationX(0);
        } else {
            PlayFloatManager.getInstance().setPosition(snapX, (int) getTranslationY());
            animateTranslationX(snapX);
        }
    }

    private void animateTranslationX(int targetX) {
        // A snap that is already running is cancelled, and the new target is applied.
        if (snapAnimator != null && snapAnimator.isRunning()) {
            snapAnimator.cancel();
        }
        if (snapAnimator == null) {
            // Built once and reused; each snap takes a fixed 115 ms, linearly.
            snapAnimator = new ObjectAnimator();
            snapAnimator.setTarget(this);
            snapAnimator.setPropertyName("translationX");
            snapAnimator.setDuration(115);
            snapAnimator.setInterpolator(new LinearInterpolator());
        }
        // A single value makes the animation start from the current translationX.
        snapAnimator.setFloatValues(targetX);
        snapAnimator.start();
    }

    public void applyNightMode() {
        // Night mode darkens the background and halves the icon and close alpha; the day branch
        // puts both back to full.
        if (ConfigMgr.getInstance().getGeneralConfig().mReadNightMode) {
            setBackground(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(150), getResources().getColor(R.color.color_F2303030)));
            playIcon.setAlpha(0.5f);
            closeContainer.setAlpha(0.5f);
        } else {
            setBackground(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(150), getResources().getColor(R.color.color_E6444444)));
            playIcon.setAlpha(1f);
            closeContainer.setAlpha(1f);
        }
    }


    public void registerPlayStateCallback() {
        if (APP.getAppContext() == null) return;
        // Removing any earlier registration first keeps repeated calls, such as one per attach,
        // from stacking receivers or listeners.
        unregisterPlayStateCallback();
        // Any play state other than 1 or 2 leaves nothing registered.
        if (PlayFloatManager.getInstance().getPlayState() == 1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("broadcast_play_status");
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && "broadcast_play_status".equals(intent.getAction())) {
                        int currentState = intent.getIntExtra("broadcast_cur_play_status", -1);
                        boolean closeFloatWindow = intent.getBooleanExtra("broadcast_tts_close_float", false);
                        // The state is checked again on each broadcast, since it may have changed
                        // after the receiver was registered.
                        if (PlayFloatManager.getInstance().getPlayState() == 1) {
                            updatePlayState(currentState);
                            // State 0 with the close flag acts like a tap on the close area, so
                            // that area's own click listener does the closing.
                            if (currentState == 0 && closeFloatWindow) {
                                closeContainer.performClick();
                            }
                        }
                    }
                }
            };
            // Registered on the app context; unregisterPlayStateCallback removes it through the
            // same context.
            LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(statusReceiver, filter);
        } else if (PlayFloatManager.getInstance().getPlayState() == 2) {
            playStateListener = new PlayStateListener();
            PluginRely.addPlayStateCallback(playStateListener);
        }
    }

    public void setCoverUrl(String url) {
        // The URL is kept in coverUrl, and loading the image into the cover view is left to
        // TtsUtils.
        coverUrl = url;
        TtsUtils.loadCoverImage(rotateView, coverUrl);
    }


    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        // Edge limits are computed only when enabling. For example, snapX = 1080 - 2 × 30 - 300 =
        // 720.
        if (enabled) {
            //计算边缘 使用偏移思维
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            snapX = DeviceInfor.DisplayWidth() - PlayFloatManager.getInstance().mMarginLeft * 2 - PlayFloatManager.sFloatWidth;
            minTranslationY = -computeMinTranslationY();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerPlayStateCallback();
        // Continues a loading spin that detaching paused, instead of restarting it.
        if (loadingAnimator != null && loadingAnimator.isPaused()) {
            loadingAnimator.resume();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterPlayStateCallback();
        stopRotation();
        // The spin is paused, not cancelled, so onAttachedToWindow can resume it at the same
        // angle.
        if (loadingAnimator != null && loadingAnimator.isRunning()) {
            loadingAnimator.pause();
        }
    }


    public void unregisterPlayStateCallback() {
        // A held receiver or plugin listener is always removed, whatever the play state is now.
        if (statusReceiver != null) {
            // Each reference is set to null after removal, so a second call does nothing.
            LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        if (playStateListener != null) {
            PluginRely.removePlayStateCallback(playStateListener);
            playStateListener = null;
        }
    }

    /**
     * Non-null only while a broadcast registration is active.
     */
    public BroadcastReceiver statusReceiver;

    public String coverUrl;

    /**
     * Plugin callbacks may arrive off the main thread, so every view change is posted through
     * runOnMainThread.
     */
    public class PlayStateListener implements PluginRely.OnPlayStateChangedListener {

        @Override
        public void onPlayerStateChanged(final Bundle bundle, final int state) {
            if (bundle != null) {
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayState(state);
                    }
                });
            }
        }

        @Override
        public void loadPlayTasker(int position, int bookId) {

        }

        @Override
        public void loadFeeTasker(Bundle bundle) {

        }

        @Override
        public void onMediaParepared(Bundle bundle, int state) {

        }

        @Override
        public void onMediaError(int id, int audioId, final Exception exception) {
            // Errors with a zero or negative id are ignored.
            if (checkNonPositive(id)) {
                return;
            }
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // State 4 falls into updatePlayState's default branch and shows the play icon,
                    // while the toast shows the exception message.
                    updatePlayState(4);
                    PluginRely.showToast(exception.getMessage());
                }
            });
        }

        @Override
        public void onBufferingProgressChanged(Bundle bundle, int percent) {

        }

        @Override
        public void onPlayPositionChanged(Bundle bundle, int type) {
            if (bundle != null) {
                final PlaybackParams playbackParams = new PlaybackParams(bundle);
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rotateView != null) {
                            // Percent of position over duration, worked out in double; 30000 of
                            // 120000 gives 25. setProgress clamps the result to 0–100.
                            rotateView.setProgress((int) (playbackParams.position * 1.0 / playbackParams.duration * 100.0));
                        }
                    }
                });
            }
        }

        @Override
        public void loadPlayTaskerFinish(Bundle bundle) {

        }

        @Override
        public void cancel(int what, int position) {
            // Acts only while the float is dismissed. If DownloadController still has task what, the
            // float stays dismissed. Otherwise the player is reopened, but only while the cover
            // view is attached.
            if (PlayFloatManager.getInstance().dismissed) {
                if (DownloadController.getInstance().hasTask(what)) {
                    return;
                }
                PlayRotateView rotateView = PlayFloatView.this.rotateView;
                if (rotateView != null && rotateView.isAttachedToWindow()) {
                    // dismissed is cleared before the player is reopened.
                    PlayFloatManager.getInstance().dismissed = false;
                    PlayFloatManager.getInstance().openClubPlayer(true);
                }
            }
        }
    }

    /**
     * Non-null only while it is registered with PluginRely.
     */
    public PlayStateListener playStateListener;

    private boolean checkNonPositive(int id) {
        return id <= 0;
    }

}
