package scroll;

import android.webkit.WebView;

/**
 * Told when a web view's content scrolls.
 */
public interface WebViewScrollListener {

    void onScrollChanged(WebView view, int l, int t, int oldl, int oldt);
}
