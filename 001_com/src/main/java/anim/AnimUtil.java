package anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Small view animations.
 */
public class AnimUtil {

    /**
     * Moves view vertically from translation fromY to toY over duration ms. The view's
     * translationY is set to toY at once and a translate animation shows the way there, so the
     * view keeps its final place whatever happens to the animation. listener may be null.
     */
    public static void animateTranslationY(View view, float fromY, float toY, long duration, boolean fillAfter,
                                           Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        view.setTranslationY(toY);
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY - toY, 0);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
