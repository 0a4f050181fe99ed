package com.torbedor.iReader.ui.view;

import android.content.Context;

import com.torbedor.iReader.online.ui.ProgressWebView;

/**
 * A ProgressWebView (pull-to-refresh around a web view) that also passes nested scrolls on to
 * its own parent, so it can sit inside a scrolling container.
 */
public class NestedScrollWebView extends ProgressWebView {

    /**
     * @param enableJavascriptInterface whether the page gets the app's JavaScript interface
     */
    public NestedScrollWebView(Context context, boolean enableJavascriptInterface) {
        super(context, enableJavascriptInterface);
        setNestedScrollingEnabled(true);
    }
}
