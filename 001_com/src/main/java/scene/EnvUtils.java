package scene;

import com.torbedor.iReader.app.Device;

import app.util.StorageUtils;

/**
 * The device state a failure scene is judged by.
 */
public class EnvUtils {

    public static boolean isNetworkAvailable() {
        return Device.getNetType() != -1;
    }

    public static boolean isSdcardAvailable() {
        return StorageUtils.isSdCardMounted();
    }
}
