package anim;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A time-based animation that its host steps from its draw code: each call of computeFrame,
 * update or updateFrame works out the progress from the time since start, passes the
 * interpolated value (0 to 1) to onUpdate and applyTransformation, and asks the host to draw the
 * next frame while the animation runs. Subclasses apply the value.
 */
public class PageAnimator {

    /** Repeats start over from 0. */
    public static final int REPEAT_RESTART = 1;
    /** Repeats run back and forth. */
    public static final int REPEAT_REVERSE = 2;
    /** A repeat count that never ends. */
    public static final int INFINITE = -1;

    /**
     * Told about the animation's start, repeats, cancellation and end.
     */
    public interface AnimatorListener {

        void onAnimationStart(PageAnimator animator);

        void onAnimationCancel(PageAnimator animator);

        void onAnimationRepeat(PageAnimator animator);

        void onAnimationEnd(PageAnimator animator);
    }

    private long duration = 300L;
    private Interpolator interpolator = new LinearInterpolator();
    private int repeatCount;
    private int repeatMode = REPEAT_RESTART;
    private AnimatorListener listener;

    private boolean running;
    private long startTime;
    private int iteration;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** How often the animation runs again after the first time; INFINITE for ever. */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /** REPEAT_REVERSE runs every second pass backwards; any other value restarts each pass. */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setListener(AnimatorListener listener) {
        this.listener = listener;
    }

    /**
     * Starts from the beginning, also when already running. The first frame is applied on the
     * host's next draw.
     */
    public void start() {
        iteration = 0;
        onStart();
    }

    /**
     * Called by start. Subclasses may set up the run first and then call super.onStart, which
     * marks the start time and tells the listener.
     */
    public void onStart() {
        running = true;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        if (listener != null) {
            listener.onAnimationStart(this);
        }
    }

    /** Stops where it is without applying the end value. */
    public void cancel() {
        if (!running) {
            return;
        }
        running = false;
        if (listener != null) {
            listener.onAnimationCancel(this);
        }
        onFinish();
    }

    /** True before the first start and once the animation has ended or been cancelled. */
    public boolean isFinished() {
        return !running;
    }

    public boolean isRunning() {
        return running;
    }

    /** Steps the animation for host, a view, and redraws the view while it runs. */
    public boolean computeFrame(View host) {
        boolean more = step();
        if (more && host != null) {
            host.postInvalidateOnAnimation();
        }
        return more;
    }

    /** Same as computeFrame. */
    public boolean update(View host) {
        return computeFrame(host);
    }

    /** Steps the animation for host, a drawable, and redraws it while it runs. */
    public boolean updateFrame(Drawable host) {
        boolean more = step();
        if (more && host != null) {
            host.invalidateSelf();
        }
        return more;
    }

    /**
     * Applies the value for the current time. Returns true while more frames follow.
     */
    private boolean step() {
        if (!running) {
            return false;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        float fraction = duration <= 0 ? 1f : (now - startTime) / (float) duration;
        boolean ended = false;
        if (fraction >= 1f) {
            if (repeatCount == INFINITE || iteration < repeatCount) {
                int passes = (int) fraction;
                iteration += passes;
                startTime += passes * duration;
                fraction -= passes;
                if (listener != null) {
                    listener.onAnimationRepeat(this);
                }
            } else {
                fraction = 1f;
                ended = true;
            }
        }
        if (repeatMode == REPEAT_REVERSE && iteration % 2 == 1) {
            fraction = 1f - fraction;
        }
        float value = interpolator == null ? fraction : interpolator.getInterpolation(fraction);
        onUpdate(value);
        applyTransformation(value);
        if (ended) {
            running = false;
            onEnd();
            if (listener != null) {
                listener.onAnimationEnd(this);
            }
            onFinish();
        }
        return running;
    }

    /** Receives the interpolated value of each frame. */
    public void onUpdate(float value) {
    }

    /** Receives the interpolated value of each frame, after onUpdate. */
    public void applyTransformation(float value) {
    }

    /** Called when the animation has run to its end, after the last value was applied. */
    public void onEnd() {
    }

    /** Called whenever the animation stops: after onEnd and the listener, or after a cancel. */
    public void onFinish() {
    }
}
