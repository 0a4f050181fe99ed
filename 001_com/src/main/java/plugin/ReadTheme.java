package plugin;

import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * Private directories of the plugins.
 */
public class ReadTheme {

    /**
     * App-private directory for the optimized dex files of loaded plugins.
     */
    public static String getDexCacheDir() {
        return APP.getAppContext().getDir("dex", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }

    /**
     * Plugins installed in the app's internal storage.
     */
    public static String getInsidePluginDir() {
        return PATH.getDataDataRoot() + PATH.FOLDER_NAME + "/plugins/";
    }
}
