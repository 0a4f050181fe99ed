package app.cover;

import java.io.File;

/**
 * A cover path is usable when it names a non-empty file on the device.
 */
public class CoverPathChecker {

    public static boolean isValid(String coverPath) {
        if (coverPath == null || coverPath.length() == 0) {
            return false;
        }
        File file = new File(coverPath);
        return file.isFile() && file.length() > 0;
    }
}
