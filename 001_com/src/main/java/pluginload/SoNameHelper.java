package pluginload;

import com.torbedor.iReader.plugin.PluginUtil;

import java.io.File;

/**
 * Where a plugin's native library is once installed: the plugin's lib directory for this device
 * (PluginUtil.getLibFileInside) and the library file name, "x" and "libx.so" both naming libx.so.
 */
public class SoNameHelper {

    public static String buildFinalSoName(String pluginId, String soName) {
        String fileName = soName.startsWith("lib") && soName.endsWith(".so") ? soName : System.mapLibraryName(soName);
        return PluginUtil.getLibFileInside(pluginId) + File.separator + fileName;
    }
}
