package com.torbedor.iReader.View.box.listener;

/**
 * A view that fades its night mask in or out.
 */
public interface NightAnimationInterface {

    void onAnimating(boolean isAnim);

    void startNightAnim(boolean fadeIn);
}
