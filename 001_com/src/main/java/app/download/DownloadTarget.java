/*
 * Describes one book to download by id, URL, file name, size and catalogue fields, and derives the
 * local file path under the book directory.
 */
package app.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public class DownloadTarget {

    public String getLocalPath() {
        String ext = FILE.getExt(fileName);
        // With no extension on fileName, the file is saved under bookId with "ebk3" as its
        // extension.
        if (TextUtils.isEmpty(ext)) ext = "ebk3";
        return PATH.getBookDir() + bookId + "." + ext;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName) && totalSize > 0;
    }

    public String bookId;
    public String url;
    public String fileName;
    public String checksum;
    public int totalSize;
    public int status;
    public int priority;
    public int type;
    public int id;
    public String name;
    public int genreId;
    public String genreName;
    public int orderId;
}
