package resource;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/**
 * Puts the resources bundled in the APK where the app reads them from: the built-in skin is
 * copied into the skin directory before the theme is set up.
 */
public class ResourceManager {
    public static final ResourceManager INSTANCE = new ResourceManager();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        APP.initInnerSkin();
    }
}
