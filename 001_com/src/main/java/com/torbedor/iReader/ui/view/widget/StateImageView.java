package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its state: while pressed, or when disabled, the image is drawn
 * half transparent.
 */
public class StateImageView extends ImageView {

    public static final float STATE_ALPHA = 0.5f;

    public StateImageView(Context context) {
        super(context);
    }

    public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        boolean dimmed = isPressed() || !isEnabled();
        setImageAlpha(dimmed ? (int) (255 * STATE_ALPHA) : 255);
    }
}
