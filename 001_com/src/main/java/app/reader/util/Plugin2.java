package app.reader.util;

import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;

/**
 * Carries the app's foreground and background changes to the loaded modules: attach when the app
 * comes to the front, dettach when it goes to the background.
 */
public class Plugin2 {

    private static final Plugin2 INSTANCE = new Plugin2();

    public static Plugin2 getInstance() {
        return INSTANCE;
    }

    public void onAppForeground() {
        for (IModule module : ModuleManager.instance().mModules.values()) {
            module.attach();
        }
    }

    public void onAppBackground() {
        for (IModule module : ModuleManager.instance().mModules.values()) {
            module.dettach();
        }
    }
}
