package com.torbedor.iReader.ui.view;

import android.content.Context;

import com.torbedor.iReader.online.ui.CustomWebView;

/**
 * The web view inside a ProgressWebView: a CustomWebView that hands its vertical scrolls to the
 * enclosing pull-to-refresh layout through nested scrolling.
 */
public class CustomNestWebView extends CustomWebView {

    /**
     * @param enableJavascriptInterface whether the page gets the app's JavaScript interface
     */
    public CustomNestWebView(Context context, boolean enableJavascriptInterface) {
        super(context, enableJavascriptInterface);
        setNestedScrollingEnabled(true);
    }
}
