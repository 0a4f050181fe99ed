/*
 * Builds path strings for a book's DRM files under PATH.getDRMDir() or
 * PATH.getValviVioBookDir(bookId). It only joins strings and never touches the disk.
 */
package drm.path;

import com.torbedor.iReader.app.PATH;

import java.io.File;

public class DrmPaths {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    /**
     * 获取 drm 书籍nextroot 目录路径
     */
    public static final String getDirPath(int bookId) {
        // Ends with a separator so chapter file names can be appended, as getNextChapterPath does.
        return PATH.getDRMDir() + bookId + ".zyesnext" + File.separator;
    }

    public static final String getNextFilePath(int bookId) {
        // Same name as getDirPath but without the trailing separator.
        return PATH.getDRMDir() + bookId + ".zyesnext";
    }

    public static final String getNextChapterPath(int bookId, int chapterIndex) {
        // Example: book 12, chapter 3 gives the DRM dir plus 12.zyesnext, a separator, then
        // 3.zyesnext.
        return getDirPath(bookId) + chapterIndex + ".zyesnext";
    }

    public static final String getZyesnPath(int bookId) {
        return PATH.getDRMDir() + bookId + ".zyesn";
    }

    public static final String getZyesnChapterPath(int bookId, int chapterIndex) {
        // A flat name in the DRM dir rather than a subdirectory, e.g. book 12, chapter 3 gives
        // 12_3.zyesn.
        return PATH.getDRMDir() + bookId + "_" + chapterIndex + ".zyesn";
    }

    public static final String getEpubNextPath(int bookId, int chapterIndex) {
        // Same nested layout as getNextChapterPath, but rooted in the book's own directory from
        // PATH.getValviVioBookDir.
        return PATH.getValviVioBookDir(bookId) + ".zyesnext" + File.separator
                + chapterIndex + ".zyesnext";
    }

    public static final String getEpubZyesnPath(int bookId, int chapterIndex) {
        return PATH.getValviVioBookDir(bookId) + ".zyesn" + File.separator
                + chapterIndex + ".zyesn";
    }

}
