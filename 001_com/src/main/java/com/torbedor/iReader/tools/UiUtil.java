package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small view helpers: text baselines and the soft keyboard.
 */
public class UiUtil {

    /**
     * The baseline y that centres one line drawn with paint vertically in the view's height.
     */
    public static int getVerticalBaseLineY(View view, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) ((view.getHeight() - metrics.bottom - metrics.top) / 2);
    }

    /**
     * Focuses view and shows the soft keyboard for it.
     */
    public static void requestVirtualKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the soft keyboard shown for view's window.
     */
    public static void hideVirtualKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
