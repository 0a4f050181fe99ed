package app.book;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

/**
 * Tells whether a book file is one the read-aloud player can voice: plain text, epub and the
 * serialized epub kept by the online reader. Other files, such as pdf or comics, are not.
 */
public class BookFileChecker {

    public static boolean isSupported(String bookPath) {
        if (TextUtils.isEmpty(bookPath)) {
            return false;
        }
        String ext = FILE.getExt(bookPath).toLowerCase();
        return "txt".equals(ext) || "epub".equals(ext) || "zyepub".equals(ext);
    }
}
