package android.support.extend.swipeRefreshLayout.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

/**
 * A round image view on a filled circle with a shadow, the holder of a refresh spinner. Its
 * animation start and end are reported to the listener set with setAnimationListener.
 */
public class CircleImageView extends ImageView {

    public static final float SHADOW_ELEVATION = 4;

    public Animation.AnimationListener mListener;
    public ShapeDrawable mBackground;

    public CircleImageView(Context context, int color) {
        super(context);
        mBackground = new ShapeDrawable(new OvalShape());
        mBackground.getPaint().setColor(color);
        ViewCompat.setElevation(this, SHADOW_ELEVATION * getResources().getDisplayMetrics().density);
        ViewCompat.setBackground(this, mBackground);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            mListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }

    /**
     * Colours the circle.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (mBackground != null) {
            mBackground.getPaint().setColor(color);
            invalidate();
        }
    }
}
