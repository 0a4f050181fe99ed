/*
 * Accepts a path only when the file exists, is non-empty and has an extension from FILE.getExt
 * exactly equal to epub or zyepub.
 */
package upload;

import com.torbedor.iReader.tools.FILE;

public class EpubFileChecker {

    public static boolean isEpubFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        if (!FILE.isExist(filePath)) {
            return false;
        }
        if (FILE.getSize(filePath) <= 0) {
            return false;
        }
        String ext = FILE.getExt(filePath);
        if ("epub".equals(ext) || "zyepub".equals(ext)) {
            return true;
        }
        return false;
    }

}
