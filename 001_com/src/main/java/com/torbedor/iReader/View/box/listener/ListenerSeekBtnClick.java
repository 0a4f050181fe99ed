package com.torbedor.iReader.View.box.listener;

/**
 * Told when a step button beside a seek bar is tapped: the bar's progress, the button's step, and
 * whether the step would go past the maximum or below 0.
 */
public interface ListenerSeekBtnClick {

    void onClick(int progress, int step, boolean isMaxValue, boolean isMinValue);
}
