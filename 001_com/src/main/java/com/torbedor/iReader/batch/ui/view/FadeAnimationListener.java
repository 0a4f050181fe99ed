package com.torbedor.iReader.batch.ui.view;

import android.view.animation.Animation;

/**
 * Ends a cover fade cleanly: when the fade finishes, the animation is cancelled, which leaves the
 * cover at full opacity (FadeAnimation.cancel applies alpha 1) even if the last frame stopped
 * short of it.
 */
public class FadeAnimationListener implements Animation.AnimationListener {

    private final BookCoverView.FadeAnimation animation;

    public FadeAnimationListener(BookCoverView.FadeAnimation animation) {
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation a) {
    }

    @Override
    public void onAnimationEnd(Animation a) {
        animation.cancel();
    }

    @Override
    public void onAnimationRepeat(Animation a) {
    }
}
