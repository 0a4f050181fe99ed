/*
 * Opens a reading-timeout page once reading time beyond a baseline passes a threshold, and again
 * after each further hour. setReadTime must run first, because it sets the baseline and the first
 * threshold; before that the threshold is 0. checkTimeout compares elapsed seconds with the
 * threshold, and it does nothing while paused.
 */
package read.monitor;

import android.os.Bundle;

import readconfig.ThemeColorResolver;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 累计阅读接近6小时（至少再读30分钟）后弹出阅读超时页面，
 * 此后每隔1小时再弹出一次；暂停期间不弹出
 */
public class ReadTimeoutMonitor {

    public int nextThresholdSeconds;

    public int readTime;
    public boolean paused = false;

    public static final int SIX_HOURS_SECONDS = 21600;
    public static final int ONE_HOUR_SECONDS = 3600;

    public static final int HALF_HOUR_SECONDS = 1800;

    private void showTimeoutPage() {
        String mUrl = PluginUtil.makePluginUrl(
                "pluginweb_pub_bookstore2", "ReadTimeoutFragment");

        Bundle mArgs = new Bundle();
        mArgs.putBoolean("isNightMode", ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
        int isBackgroundColor = ThemeColorResolver.resolve(ConfigMgr.getInstance().getReadConfig().mUseTheme).backgroundColor;
        mArgs.putInt("isBackgroundColor", isBackgroundColor);

        // The page gets the night-mode flag and the theme's background color, and is started with
        // request code 8482.
        PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), mUrl, mArgs, 8482, true);

    }

    public ReadTimeoutMonitor() {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * The first threshold is never below 30 minutes; e.g. a baseline of 20400 s gives max(1800,
     * 1200) = 1800, and a baseline of 0 gives 21600.
     */
    public void setReadTime(int readTime) {
        this.readTime = readTime;
        if (readTime > SIX_HOURS_SECONDS) {
            nextThresholdSeconds = HALF_HOUR_SECONDS;
        } else {
            nextThresholdSeconds = Math.max(HALF_HOUR_SECONDS, SIX_HOURS_SECONDS - readTime);
        }
    }

    public void checkTimeout(int readTimeSeconds) {
        if (paused) {
            return;
        }

        int threshold = readTimeSeconds - readTime;
        // The elapsed time must be strictly greater; e.g. 21601 against 21600 opens the page and
        // moves the threshold to 25200. Checks skipped while paused do not shift the threshold.
        if (threshold > nextThresholdSeconds) {
            showTimeoutPage();
            nextThresholdSeconds = nextThresholdSeconds + ONE_HOUR_SECONDS;
        }
    }
}
