package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.WebFragment;

import widget.ActivityContentView;

/**
 * The online page: the url of the intent ("url") is shown in a WebFragment. The other extras
 * (rightStr, naviIndex, backAction, ...) go to the fragment as its arguments. Payment results
 * reach the page through ActivityOnlineBase.
 */
public class ActivityOnline extends ActivityOnlineBase {

    /**
     * Set when an online page closes: the next load in a page web view (the page below) drops
     * its back history (ProgressWebView).
     */
    public static boolean sFinishing;

    public WebFragment webFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityContentView rootView = new ActivityContentView(this);
        setContentView(rootView);
        webFragment = WebFragment.newInstance(createArguments(getIntent()));
        getCoverFragmentManager().startFragment(webFragment, rootView);
    }

    /**
     * The fragment's arguments: a copy of the intent's extras.
     */
    public Bundle createArguments(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? new Bundle() : new Bundle(extras);
    }

    @Override
    public void finish() {
        sFinishing = true;
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment's view is made once the activity starts; from then on the payment
        // results of ActivityOnlineBase go to its web view.
        if (webView == null && webFragment != null) {
            webView = webFragment.getWebView();
        }
    }
}
