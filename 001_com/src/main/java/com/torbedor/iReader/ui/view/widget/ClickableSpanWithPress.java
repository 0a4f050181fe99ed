/*
 * Draws a span of clickable text in one of two colors. updateDrawState uses pressedColor while the
 * pressed flag is set and normalColor otherwise, and underlines only when underLine is set.
 * onClick is empty, so setPressed is the only way to change the color, and the change shows on the
 * next redraw.
 */
package com.torbedor.iReader.ui.view.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

public class ClickableSpanWithPress extends ClickableSpan {
    public final int normalColor;
    public final int pressedColor;
    public boolean pressed;
    @VersionCode(11010)
    public boolean underLine;


    public ClickableSpanWithPress(int normalColor) {
        this.normalColor = normalColor;
        // With no explicit pressed color, it is derived from normalColor by Util.getAlphaColor
        // with a factor of 0.6.
        pressedColor = Util.getAlphaColor(0.6f,normalColor);
    }

    public ClickableSpanWithPress(int normalColor, int pressedColor) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
    @VersionCode(11010)
    public void setUnderLine(boolean underLine){
        this.underLine = underLine;
    }

    @Override
    public void onClick(View widget) {

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(pressed ? pressedColor : normalColor);
        if (underLine){
            ds.setUnderlineText(true);
            // linkColor follows the same pressed state, so an underlined span matches its text
            // color in both states.
            ds.linkColor = pressed ? pressedColor : normalColor;
        }else {
            ds.setUnderlineText(false);
        }
    }
}
