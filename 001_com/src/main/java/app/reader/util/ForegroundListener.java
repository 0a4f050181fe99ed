/*
 * Callbacks for the whole app entering the foreground or background.
 */
package app.reader.util;

/**
 * 前后台切换回调
 */
public interface ForegroundListener {

    void onForeground();

    void onBackground();

}
