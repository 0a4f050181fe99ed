package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;

import com.torbedor.iReader.online.ui.CustomWebView;

/**
 * The web view of a CommonWindow. Pages in it talk to the app through the same JS bridge as the
 * other pages (for example modal_dialog_close); it never shows the loading dialog, because the
 * window itself stays hidden until its page is loaded.
 */
public class WindowWebView extends CustomWebView {

    public WindowWebView(Context context) {
        super(context);
        setmIsNeedShowProgress(false);
    }
}
