package fileutil;

import java.io.File;

/**
 * Checks local files before they are used.
 */
public class FileChecker {

    /**
     * A path naming an existing, non-empty file.
     */
    public static boolean isValid(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }
}
