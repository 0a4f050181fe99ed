/*
 * Holds one app-wide Context in a static field that callers set and read.
 */
package app.reader.util;

import android.content.Context;

/**
 * 静态Context引用持有者
 */
public class AppContextHolder {

    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

}
