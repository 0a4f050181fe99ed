/*
 * Carries the slider and the drag offset captured at release into the end of the mark layout's
 * return animation. When that animation ends, it posts a BookMarkToggleTask on the activity
 * handler, which acts on that offset.
 */
package reader.overlay;

import android.view.animation.Animation;

/**
 * 书签动画监听
 */
public class BookMarkAnimListener implements Animation.AnimationListener {
    public final BookMarkSlider slider;
    public final float translationY;

    public BookMarkAnimListener(BookMarkSlider slider, float translationY) {
        this.slider = slider;
        this.translationY = translationY;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        BookMarkSlider.getActivity(slider).mHandler.post(new BookMarkToggleTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
