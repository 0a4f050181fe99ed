/*
 * Hooks that PDFReaderActivity forwards to its top fragment: menu opening, focus loss, the end of
 * the enter animation, and the top and bottom views.
 */
package com.torbedor.iReader.pdf;

import android.view.Menu;
import android.view.View;

import java.util.ArrayList;

public interface PDFReaderController {
    boolean onMenuOpened(int featureId, Menu menu);

    void onWindowFocusChanged(boolean hasFocus);

    void onEnterAnimationComplete();

    ArrayList<View> getBottomView();

    ArrayList<View> getTopView();
}
