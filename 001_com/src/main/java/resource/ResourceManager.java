package resource;

import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;

/**
 * Puts the resources bundled in the APK where the app reads them from: the built-in skin is
 * copied into the skin directory before the theme is set up, and the reading themes and spacing
 * presets (preference files in the assets' theme folder) into the preferences directory.
 */
public class ResourceManager {
    public static final ResourceManager INSTANCE = new ResourceManager();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        APP.initInnerSkin();
        // Only missing files are copied, so a theme the user changed is kept.
        try {
            for (String name : context.getAssets().list("theme")) {
                Util.copy(context, "theme/" + name, PATH.getSharePrefsDir(), name);
            }
        } catch (IOException e) {
            LOG.e(e);
        }
    }
}
