/*
 * WebView that saves and restores its scroll position as fractions of the scroll range and routes
 * URLs before loading. Input that is null, empty or the bare server domain shows a placeholder
 * page; links outside the domain go to the system through ACTION_VIEW; links on the domain load in
 * place with a chosen initial scale, after ConfigManager builds the final URL.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.tools.Util;

import app.server.ServerUrlProvider;

import config.ConfigManager;

public class BookView_Web extends WebView {

    public BookView_Web(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context) {
        super(context);
        Util.disableAccessibility(context);
    }

    public void reset() {
    }

    /**
     * Returns 0 unless both range and offset are positive; e.g. scrollX 300 in a range of 1200
     * gives 0.25, which scrollToRatio turns back into 300.
     */
    public float getHorizontalScrollRatio() {
        int range = computeHorizontalScrollRange();
        int x = getScrollX();
        if (range > 0 && x > 0)
            return x / (float) range;
        return 0;
    }

    public float getVerticalScrollRatio() {
        int y = getScrollY();
        int range = computeVerticalScrollRange();
        if (y > 0 && range > 0)
            return y / (float) range;
        return 0;
    }

    public void scrollToRatio(float hr, float vr) {
        // The int cast truncates, so a ratio of 0.3333 over a range of 1000 lands on 333.
        int x = (int) (computeHorizontalScrollRange() * hr);
        int y = (int) (computeVerticalScrollRange() * vr);
        scrollTo(x, y);
        invalidate();
    }

    /**
     * One-shot scale for the next in-domain load; it starts at 0 and loadUrl resets it to -1 after
     * use.
     */
    public int pendingScale;

    public void setPendingScale(int scale) {
        this.pendingScale = scale;
    }

    public void loadUrl(String url) {
        ServerUrlProvider manager = ServerUrlProvider.getInstance();
        // For these inputs a page printing the url is shown; only null stops here, the other cases
        // go on to the routing below.
        if (url == null || url.length() < 1 || manager.getDomain().equalsIgnoreCase(url))
        {
            String html = "<html><body><table width='100%25' height='100%25' border=0><tr><td align=center valign=middle><b><br><br>";
            html += String.format("%s", url);
            html += "</b></td></tr></table></body></html>";
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            if (url == null) {
                return;
            }
        }
        // 外部链接交给系统打开
        if(url.toLowerCase().contains("b10/app") || !url.toLowerCase().contains(manager.getDomain())) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                getContext().startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (pendingScale >= 0) {
            setInitialScale(pendingScale);
            pendingScale = -1;
        } else {
            // getScale returns a factor, so 1.5 becomes an initial scale of 150 percent, keeping
            // the current zoom for the new page.
            setInitialScale((int) (getScale() * 100));
        }
        super.loadUrl(ConfigManager.getInstance().buildUrl(url));
    }
}
