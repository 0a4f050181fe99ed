package apm;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/**
 * The context the crash monitor works in.
 */
public class PlatformInfo {

    public static Context getContext() {
        return APP.getAppContext();
    }

    public static Context getAppContext() {
        Context context = APP.getAppContext();
        return context == null ? null : context.getApplicationContext();
    }
}
